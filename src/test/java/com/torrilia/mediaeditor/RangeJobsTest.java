/*
 * Tests the four range screens. Each pick gets a 6 s length through Jobs.prepare, the +/- buttons
 * move the start and the end, and export saves that range through the dialog. The shared helper
 * sets 00:00:01-00:00:04, so each output should last 3 s, or, for the frame grabber, hold 30
 * frames at the clip's 10 frames a second. Further tests cover content picks exported twice, a
 * step field with no number, the format kept after a failed save, and the Gif screen leaving
 * nothing scheduled on the main looper once destroyed.
 */
package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

/** Audio cutter, video cutter, video to GIF and frame grabber: pick, set the range, export. */
@RunWith(RobolectricTestRunner.class)
public class RangeJobsTest {

    /**
     * Clears the static purchase and response code that every Jobs.open sets, so no test sees
     * state left by another.
     */
    @After
    public void resetStore() {
        Store.reset();
    }

    /** Six seconds of video at 10 frames a second. */
    private static File video() throws Exception {
        // 6 s at 10 frames a second is 60 frames of 64x48.
        return Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=6:size=64x48:rate=10");
    }

    /** Picks the six-second media, sets the range to 00:00:01-00:00:04 with the +/- buttons and presses export. */
    private static void exportSecondsOneToFour(Activity screen, File media) throws Exception {
        exportSecondsOneToFour(screen, Uri.fromFile(media), media);
    }

    /** The same, picking the media under the given URI. */
    private static void exportSecondsOneToFour(Activity screen, Uri uri, File media) throws Exception {
        // The media file is passed as well because prepare registers the length under the file's
        // path, whatever URI was picked.
        Jobs.pick(screen, uri);
        // Reports 6000 ms, so the range starts as 00:00:00-00:00:06.
        Jobs.prepare(screen, media, 6000);
        // With the screen's starting step, one ssp press moves the start to 00:00:01 and two tom
        // presses bring the end from 00:00:06 to 00:00:04.
        screen.findViewById(R.id.ssp).performClick();
        screen.findViewById(R.id.tom).performClick();
        screen.findViewById(R.id.tom).performClick();
        // Export opens the dialog that the test then fills or confirms.
        screen.findViewById(R.id.export).performClick();
    }

    @Test
    public void audioCutterKeepsOnlyTheRange() throws Exception {
        File audio = Jobs.make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=6");
        exportSecondsOneToFour(Jobs.open(R.id.cutter, R.id.audio), audio);
        // Index 1 on the audio cutter writes .mp3; 4 minus 1 gives the 3 s checked below.
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", Jobs.save("cut", 1));
        File out = Jobs.output("trimmed-video", "cut.mp3");
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void videoCutterKeepsOnlyTheRange() throws Exception {
        exportSecondsOneToFour(Jobs.open(R.id.cutter, R.id.video), video());
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", Jobs.save("cut", 1));
        File out = Jobs.output("trimmed-video", "cut.mp4");
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void gifLastsTheRangeAtItsFps() throws Exception {
        // fps is typed before the pick; the 3 s range at 5 frames a second should then give 15
        // frames.
        Gif screen = Jobs.open(R.id.gif);
        ((EditText) screen.findViewById(R.id.fps)).setText("5");
        exportSecondsOneToFour(screen, video());
        assertEquals("Success, find the file inside DOCUMENTS/V2Gif", Jobs.save("anim", -1));
        File out = Jobs.output("V2Gif", "anim.gif");
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
        assertEquals("15", Jobs.probe(out, "stream=nb_frames"));
    }

    @Test
    public void grabWritesEachFrameOfTheRangeOnce() throws Exception {
        Grab screen = Jobs.open(R.id.grab);
        exportSecondsOneToFour(screen, video());
        // This screen's dialog asks for no name or format, so only ok is pressed.
        assertEquals("Success, find the file inside DOCUMENTS/Frame_Grabber", Jobs.ok());
        // The frames go into a folder named after the picked file.
        File folder = Jobs.output("Frame_Grabber", "clip.mp4");
        // 3 s at 10 frames a second makes 30 frames, numbered image-1 to image-30 with none
        // repeated or skipped.
        assertEquals(30, folder.list().length);
        for (int i = 1; i <= 30; i++) assertTrue(new File(folder, "image-" + i + ".png").exists());

        screen.findViewById(R.id.export).performClick();
        // A second export finds the folder and refuses, leaving the 30 frames as they were.
        assertEquals("Output folder already exists. Did we already grab the frames of the file?", Jobs.ok());
        assertEquals(30, folder.list().length);
    }

    @Test
    public void anEmptyNameWritesNothing() throws Exception {
        exportSecondsOneToFour(Jobs.open(R.id.cutter, R.id.video), video());
        assertEquals("Please enter a valid output filename", Jobs.save("", 1));
        // With an empty name File points at the trimmed-video folder itself, which must not have
        // been created.
        assertFalse(Jobs.output("trimmed-video", "").exists());
    }

    /** Opens export again on the screen's selection, saves under the name and returns the toast. */
    private static String exportAgain(Activity screen, String name, int format) throws Exception {
        screen.findViewById(R.id.export).performClick();
        return Jobs.save(name, format);
    }

    @Test
    public void audioCutterCopiesAPickWithNoPathWholeAndExportsItTwice() throws Exception {
        File audio = Jobs.make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=6");
        AudioCutter screen = Jobs.open(R.id.cutter, R.id.audio);
        // The content URI is picked while prepare still reads the length from the file.
        exportSecondsOneToFour(screen, Jobs.content(audio), audio);
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", Jobs.save("whole", 1));
        // A second export of the same copied pick also lasts 3 s, so the copy outlives the first
        // export.
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", exportAgain(screen, "again", 1));
        for (String name : new String[]{"whole.mp3", "again.mp3"})
            assertEquals(3.0, Double.parseDouble(Jobs.probe(Jobs.output("trimmed-video", name), "format=duration")), 0.1);
    }

    @Test
    public void videoCutterCopiesAPickWithNoPathWholeAndExportsItTwice() throws Exception {
        File video = video();
        VideoCutter screen = Jobs.open(R.id.cutter, R.id.video);
        exportSecondsOneToFour(screen, Jobs.content(video), video);
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", Jobs.save("whole", 1));
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", exportAgain(screen, "again", 1));
        for (String name : new String[]{"whole.mp4", "again.mp4"})
            assertEquals(3.0, Double.parseDouble(Jobs.probe(Jobs.output("trimmed-video", name), "format=duration")), 0.1);
    }

    @Test
    public void gifCopiesAPickWithNoPathWholeAndExportsItTwice() throws Exception {
        File video = video();
        Gif screen = Jobs.open(R.id.gif);
        exportSecondsOneToFour(screen, Jobs.content(video), video);
        assertEquals("Success, find the file inside DOCUMENTS/V2Gif", Jobs.save("whole", -1));
        assertEquals("Success, find the file inside DOCUMENTS/V2Gif", exportAgain(screen, "again", -1));
        for (String name : new String[]{"whole.gif", "again.gif"})
            assertEquals(3.0, Double.parseDouble(Jobs.probe(Jobs.output("V2Gif", name), "format=duration")), 0.1);
    }

    /** The user removes the grabbed frames to grab the same pick again. */
    @Test
    public void grabCopiesAPickWithNoPathWholeAndGrabsItAgain() throws Exception {
        File video = video();
        Grab screen = Jobs.open(R.id.grab);
        exportSecondsOneToFour(screen, Jobs.content(video), video);
        assertEquals("Success, find the file inside DOCUMENTS/Frame_Grabber", Jobs.ok());
        // For a content pick the folder takes the copy's name, mediaclipmp4 as in files/media, not
        // clip.mp4.
        File folder = Jobs.output("Frame_Grabber", "mediaclipmp4");
        assertEquals(30, folder.list().length);
        // The folder must be emptied and removed, or the next grab would be refused as in
        // grabWritesEachFrameOfTheRangeOnce.
        for (File frame : folder.listFiles()) assertTrue(frame.delete());
        assertTrue(folder.delete());

        screen.findViewById(R.id.export).performClick();
        // Grabbing again from the same copy writes all 30 frames anew.
        assertEquals("Success, find the file inside DOCUMENTS/Frame_Grabber", Jobs.ok());
        assertEquals(30, folder.list().length);
    }

    @Test
    public void aStepThatIsNoNumberLeavesTheRange() throws Exception {
        File video = video();
        // The same check runs on each of the four range screens.
        for (int[] taps : new int[][]{{R.id.cutter, R.id.audio}, {R.id.cutter, R.id.video}, {R.id.gif}, {R.id.grab}}) {
            Activity screen = Jobs.open(taps);
            Jobs.pick(screen, video);
            Jobs.prepare(screen, video, 6000);
            ((EditText) screen.findViewById(R.id.seekStep)).setText("");
            // With the step field emptied, each of the four buttons is pressed once and must leave
            // the range at 00:00:00-00:00:06.
            for (int step : new int[]{R.id.ssp, R.id.ssm, R.id.top, R.id.tom}) screen.findViewById(step).performClick();
            assertEquals("00:00:00", ((TextView) screen.findViewById(R.id.ss)).getText().toString());
            assertEquals("00:00:06", ((TextView) screen.findViewById(R.id.to)).getText().toString());
        }
    }

    /** A format picked in a dialog left with no name is the one shown when export opens again. */
    @Test
    public void cuttersShowTheFormatTheyWillUse() throws Exception {
        File video = video();
        for (int[] taps : new int[][]{{R.id.cutter, R.id.audio}, {R.id.cutter, R.id.video}}) {
            Activity screen = Jobs.open(taps);
            exportSecondsOneToFour(screen, video);
            // An empty name with format 2 picked: the save fails.
            assertEquals("Please enter a valid output filename", Jobs.save("", 2));
            screen.findViewById(R.id.export).performClick();
            // Export again shows item 2 still checked.
            assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
        }
    }

    @Test
    public void gifLeavesNoRangeLoopRunning() throws Exception {
        // No taps: this only marks the subscription paid and starts the main menu, so Gif can be
        // built directly below.
        Jobs.open();
        ActivityController<Gif> gif = Robolectric.buildActivity(Gif.class).setup();
        File video = video();
        Jobs.pick(gif.get(), video);
        // A second prepared call, as when the player prepares again; the screen must not leave an
        // extra loop behind.
        Jobs.prepare(gif.get(), video, 6000);
        Jobs.prepare(gif.get(), video, 6000);
        // Runs the screen to the end of its life.
        gif.pause().stop().destroy();
        // Advances the main looper's clock by 5 s, running anything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A zero next time means nothing is left scheduled, so no repeating range check outlived
        // the screen.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
