package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.VideoView;

import com.android.billingclient.api.Store;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Drives a feature screen as its user does: pick, prepare, save through the dialog, and reads the result. */
final class Jobs {

    private Jobs() {
    }

    /** Starts the app with the subscription paid and opens a screen by tapping the given views in turn. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int... taps) throws Exception {
        Store.subscribe();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int tap : taps) {
            screen.findViewById(tap).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next)
                    .setup().get();
        }
        return (T) screen;
    }

    /** Makes a media file with ffmpeg from its arguments, e.g. "-f", "lavfi", "-i", "sine=duration=5". */
    static File make(String name, String... args) throws Exception {
        File file = new File(Files.createTempDirectory("media").toFile(), name);
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y"));
        command.addAll(List.of(args));
        command.add(file.getPath());
        assertEquals(0, new ProcessBuilder(command).redirectInput(new File("/dev/null")).inheritIO().start().waitFor());
        return file;
    }

    /** Taps the screen's choose button and answers the ACTION_OPEN_DOCUMENT it starts with the given file. */
    static void pick(Activity screen, File file) {
        pick(screen, Uri.fromFile(file));
    }

    static void pick(Activity screen, Uri uri) {
        screen.findViewById(R.id.choose).performClick();
        Intent request;
        do {
            request = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(request.getAction()));
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Serves the file under a content URI that has no file path, through a stream that, like a
     * provider's pipe, reports nothing available ahead of each read.
     */
    static Uri content(File file) throws Exception {
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + file.getName().replace('.', '_'));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file) {
            @Override
            public int available() {
                return 0;
            }
        });
        return uri;
    }

    /** Prepares the screen's player as if it had loaded a file of the given length. */
    static void prepare(Activity screen, File file, int durationMs) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        VideoView video = screen.findViewById(R.id.video);
        shadowOf(video).getOnPreparedListener().onPrepared(player);
    }

    /**
     * Types the name into the latest dialog, picks the format at the given index (-1: none) and
     * presses "ok", then waits for the worker and returns the toast.
     */
    static String save(String name, int format) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        ViewGroup layout = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(0)).setText(name);
        if (format >= 0) shadowOf(dialog).clickOnItem(format);
        return ok();
    }

    /** Presses "ok" in the latest dialog, then waits for the worker and returns the toast. */
    static String ok() throws Exception {
        ShadowToast.reset();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 600 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }

    /** A file under Documents/<folder>/. */
    static File output(String folder, String name) {
        return new File(Environment.getExternalStorageDirectory(), "Documents/" + folder + "/" + name);
    }

    /** Asks ffprobe for one field of the file, e.g. "format=duration" or "stream=codec_type". */
    static String probe(File file, String entries) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entries,
                "-of", "default=noprint_wrappers=1:nokey=1", file.getPath()).redirectInput(new File("/dev/null")).start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) out.append(line.trim()).append('\n');
        }
        process.waitFor();
        return out.toString().trim();
    }
}
