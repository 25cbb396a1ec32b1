/*
 * Tests the rotate/flip and resize screens for images and videos through the same pick-and-save
 * path as the other job tests. Transform buttons run on a worker behind a progress dialog. The
 * press helper clicks one and drives the main looper until that dialog closes, and each later save
 * click opens the dialog that Jobs.save fills. Outputs are measured with ffprobe for their size,
 * and the flipped image also through an ffmpeg downscale to 2x2 that yields each quadrant's mean
 * colour. Other tests check that a content pick is copied and kept for further turns and exports,
 * and that bad input stops with a toast.
 */
package com.torrilia.mediaeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** Rotate/flip image and video, resize image and video: pick, transform or size, save. */
@RunWith(RobolectricTestRunner.class)
public class FlipResizeJobsTest {

    /**
     * Clears the purchase added by each Jobs.open and any changed response code, which live in
     * static billing state shared by every test in the JVM.
     */
    @After
    public void resetStore() {
        Store.reset();
    }

    @Test
    public void flipImageRotatesLeftThenFlipsVertically() throws Exception {
        // Quadrants: top-left red+green, top-right green, bottom-left red, bottom-right black (blue 128 everywhere).
        File image = Jobs.make("quad.png", "-f", "lavfi", "-i", "color=black:s=200x100", "-frames:v", "1",
                "-vf", "format=rgb24,geq=r='if(lt(X,100),255,0)':g='if(lt(Y,50),255,0)':b=128");
        // Two taps: the flip entry on the main menu, then the image choice on the screen it opens.
        FlipImage screen = Jobs.open(R.id.flip, R.id.image);
        Jobs.pick(screen, image);
        // A left quarter turn runs first; press returns only after its progress dialog has closed
        // with no toast.
        press(screen, R.id.left);
        // The preview bitmap shows the turn: the 200x100 source becomes 100 wide and 200 tall.
        BitmapDrawable preview = (BitmapDrawable) ((ImageView) screen.findViewById(R.id.imageView)).getDrawable();
        assertEquals(100, preview.getBitmap().getWidth());
        assertEquals(200, preview.getBitmap().getHeight());
        press(screen, R.id.vertical);
        // Two transforms leave exactly two files under files/media; any change in how the working
        // files are kept or removed shows up here.
        assertEquals(2, new File(screen.getFilesDir(), "media").list().length);
        // The save button only opens the name and format dialog; Jobs.save then fills it and
        // presses ok.
        screen.findViewById(R.id.save).performClick();
        // Index 1 on this screen gives the .png read below.
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("turned", 1));
        File out = Jobs.output("Rotated_media", "turned.png");
        // Worked quadrants: the top-left mean stays 255,255,128, while the top-right now reads
        // 255,0,128, the red that was bottom-left, and the bottom-left reads 0,255,128, the green
        // that was top-right.
        assertEquals("100\n200", Jobs.probe(out, "stream=width,height"));
        // A left turn then a vertical flip transposes: the top-right and bottom-left quadrants swap.
        assertArrayEquals(new int[]{255, 255, 128, 255, 0, 128, 0, 255, 128, 0, 0, 128}, quadrants(out));
    }

    @Test
    public void flipVideoRotatesRightAndFlipsHorizontally() throws Exception {
        // A 2 s clip at 160x120.
        File video = Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p");
        FlipVideo screen = Jobs.open(R.id.flip, R.id.video);
        Jobs.pick(screen, video);
        // A right quarter turn, then a horizontal flip; only the turn changes the frame size.
        press(screen, R.id.right);
        press(screen, R.id.horizontal);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("turned", 1));
        // 160x120 turned a quarter becomes 120 wide and 160 high.
        assertEquals("120\n160", Jobs.probe(Jobs.output("Rotated_media", "turned.mp4"), "stream=width,height"));
    }

    @Test
    public void imageResizerSavesTheGivenSize() throws Exception {
        File image = Jobs.make("pic.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
        ImageResizer screen = Jobs.open(R.id.resize, R.id.image);
        Jobs.pick(screen, image);
        // Once the image decodes, the ss and to views show its width and height, 200 and 100.
        assertEquals("200", ((TextView) screen.findViewById(R.id.ss)).getText().toString());
        assertEquals("100", ((TextView) screen.findViewById(R.id.to)).getText().toString());
        ((EditText) screen.findViewById(R.id.width)).setText("64");
        ((EditText) screen.findViewById(R.id.height)).setText("32");
        screen.findViewById(R.id.save).performClick();
        // Index 0 on this screen writes a .jpg at the typed 64x32.
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("small", 0));
        assertEquals("64\n32", Jobs.probe(Jobs.output("Resized_media", "small.jpg"), "stream=width,height"));
    }

    @Test
    public void imageResizerRefusesAWidthThatIsNoNumber() throws Exception {
        File image = Jobs.make("pic.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
        ImageResizer screen = Jobs.open(R.id.resize, R.id.image);
        Jobs.pick(screen, image);
        ((EditText) screen.findViewById(R.id.width)).setText("wide");
        ((EditText) screen.findViewById(R.id.height)).setText("32");
        // A width that does not parse stops before any dialog: the toast is shown, no dialog
        // exists and the Resized_media folder is never made.
        screen.findViewById(R.id.save).performClick();
        assertEquals("Invalid width or height specified", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(Jobs.output("Resized_media", "").exists());
    }

    @Test
    public void videoResizerSavesTheGivenSize() throws Exception {
        File video = Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=2", "-pix_fmt", "yuv420p");
        VideoResizer screen = Jobs.open(R.id.resize, R.id.video);
        Jobs.pick(screen, video);
        // Robolectric's player knows no frame size: this one reports the video's, as a real one would.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 320;
            }

            @Override
            public int getVideoHeight() {
                return 240;
            }
        };
        // Fires the VideoView's prepared listener by hand with that player, which fills ss and to
        // with 320 and 240.
        shadowOf((VideoView) screen.findViewById(R.id.video)).getOnPreparedListener().onPrepared(player);
        assertEquals("320", ((TextView) screen.findViewById(R.id.ss)).getText().toString());
        assertEquals("240", ((TextView) screen.findViewById(R.id.to)).getText().toString());
        ((EditText) screen.findViewById(R.id.width)).setText("160");
        ((EditText) screen.findViewById(R.id.height)).setText("120");
        screen.findViewById(R.id.save).performClick();
        // Index 1 here writes .mp4.
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("small", 1));
        assertEquals("160\n120", Jobs.probe(Jobs.output("Resized_media", "small.mp4"), "stream=width,height"));
    }

    @Test
    public void flipImageCopiesAPickWithNoFilePathAndTurnsItAgainAfterExport() throws Exception {
        File image = Jobs.make("pic.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
        FlipImage screen = Jobs.open(R.id.flip, R.id.image);
        // Picked as a content URI, so the screen works on its own copy of the image.
        Jobs.pick(screen, Jobs.content(image));
        press(screen, R.id.left);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("once", 1));
        // The single left turn gives 100x200.
        assertEquals("100\n200", Jobs.probe(Jobs.output("Rotated_media", "once.png"), "stream=width,height"));
        // The export keeps the working image: the next turn and export go on from it.
        ShadowToast.reset();
        // A second left turn from the working image makes a half turn in all, so the size returns
        // to 200x100.
        press(screen, R.id.left);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("twice", 1));
        assertEquals("200\n100", Jobs.probe(Jobs.output("Rotated_media", "twice.png"), "stream=width,height"));
    }

    @Test
    public void flipVideoCopiesAPickWithNoFilePathAndTurnsItAgainAfterExport() throws Exception {
        File video = Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        FlipVideo screen = Jobs.open(R.id.flip, R.id.video);
        Jobs.pick(screen, Jobs.content(video));
        press(screen, R.id.right);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("once", 1));
        assertEquals("120\n160", Jobs.probe(Jobs.output("Rotated_media", "once.mp4"), "stream=width,height"));
        // The export keeps the working video: the next turn and export go on from it.
        ShadowToast.reset();
        // Two right turns make a half turn: back to 160x120.
        press(screen, R.id.right);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("twice", 1));
        assertEquals("160\n120", Jobs.probe(Jobs.output("Rotated_media", "twice.mp4"), "stream=width,height"));
    }

    @Test
    public void flipVideoTurnsAndSavesAFileWithAQuoteInItsName() throws Exception {
        // The picked file's name holds an apostrophe, and turning and saving must still work.
        File video = Jobs.make("it's.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1", "-pix_fmt", "yuv420p");
        FlipVideo screen = Jobs.open(R.id.flip, R.id.video);
        Jobs.pick(screen, video);
        press(screen, R.id.right);
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Rotated_media", Jobs.save("turned", 1));
        assertEquals("120\n160", Jobs.probe(Jobs.output("Rotated_media", "turned.mp4"), "stream=width,height"));
    }

    @Test
    public void imageResizerCopiesAPickWithNoFilePathAndSavesItTwice() throws Exception {
        File image = Jobs.make("pic.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
        ImageResizer screen = Jobs.open(R.id.resize, R.id.image);
        // A content pick; ss showing 200 proves the copy decodes as the image.
        Jobs.pick(screen, Jobs.content(image));
        assertEquals("200", ((TextView) screen.findViewById(R.id.ss)).getText().toString());
        ((EditText) screen.findViewById(R.id.width)).setText("64");
        ((EditText) screen.findViewById(R.id.height)).setText("32");
        screen.findViewById(R.id.save).performClick();
        // The first save, at 64x32 in .jpg.
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("small", 0));
        // The export keeps the copy of the pick, so the same pick saves again.
        screen.findViewById(R.id.save).performClick();
        // Same size fields, a second name: the dialog opens again on the same copy.
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("again", 0));
        assertEquals("64\n32", Jobs.probe(Jobs.output("Resized_media", "again.jpg"), "stream=width,height"));
    }

    @Test
    public void imageResizerSaysWhenThePickIsNoImage() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: a file that is no image decodes to null
        // Plain text in a .png file in a fresh temporary folder: the extension says image, the
        // bytes do not.
        File notes = new File(Files.createTempDirectory("media").toFile(), "notes.png");
        Files.writeString(notes.toPath(), "no image");
        ImageResizer screen = Jobs.open(R.id.resize, R.id.image);
        Jobs.pick(screen, notes);
        assertEquals("Could not read the chosen file", ShadowToast.getTextOfLatestToast());
        // With nothing decoded, save stays disabled, so no dialog can open.
        assertFalse(screen.findViewById(R.id.save).isEnabled());
    }

    @Test
    public void videoResizerCopiesAPickWithNoFilePathAndSavesItTwice() throws Exception {
        File video = Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1", "-pix_fmt", "yuv420p");
        VideoResizer screen = Jobs.open(R.id.resize, R.id.video);
        // No prepared call here: the typed 160x120 is enough to save, without the source size
        // being shown.
        Jobs.pick(screen, Jobs.content(video));
        ((EditText) screen.findViewById(R.id.width)).setText("160");
        ((EditText) screen.findViewById(R.id.height)).setText("120");
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("small", 1));
        // The export keeps the copy of the pick, so the same pick saves again.
        screen.findViewById(R.id.save).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/Resized_media", Jobs.save("again", 1));
        assertEquals("160\n120", Jobs.probe(Jobs.output("Resized_media", "again.mp4"), "stream=width,height"));
    }

    @Test
    public void flipScreensShowTheFormatTheyWillUse() throws Exception {
        File image = Jobs.make("pic.png", "-f", "lavfi", "-i", "testsrc=size=200x100", "-frames:v", "1");
        File video = Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p");
        // Runs the same check on both flip screens, image then video, with no transform pressed
        // before saving.
        for (int kind : new int[]{R.id.image, R.id.video}) {
            Activity screen = Jobs.open(R.id.flip, kind);
            Jobs.pick(screen, kind == R.id.image ? image : video);
            screen.findViewById(R.id.save).performClick();
            // An empty name with format 2 picked fails with the name toast.
            assertEquals("Please enter a valid output filename", Jobs.save("", 2));
            screen.findViewById(R.id.save).performClick();
            // Opening save again shows item 2 still checked: the failed save kept the picked
            // format.
            assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getCheckedItemPosition());
        }
    }

    /** Presses a transform button and waits until its worker has dismissed the progress dialog. */
    private static void press(Activity screen, int button) throws Exception {
        // The click starts the worker and shows a progress dialog.
        screen.findViewById(button).performClick();
        // The latest dialog is taken as the one this click showed.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Up to 600 rounds of 50 ms, about 30 s; each idle runs what the worker has posted to the
        // main looper, the dismissal included.
        for (int i = 0; i < 600 && progress.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the worker did not finish within that time.
        assertFalse(progress.isShowing());
        // A toast here means the transform reported a message; callers that already saw a toast
        // reset it first.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** The image shrunk to 2x2 by area: each quadrant's mean colour, r g b per quadrant, row by row. */
    private static int[] quadrants(File image) throws Exception {
        // Area scaling averages each quarter of the picture into one pixel; raw rgb24 on stdout
        // then holds 2x2x3 = 12 bytes, and stdin comes from /dev/null so ffmpeg reads nothing from
        // the test.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", image.getPath(), "-vf", "scale=2:2:flags=area",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "-").redirectInput(new File("/dev/null")).start();
        int[] rgb = new int[12];
        try (InputStream in = process.getInputStream()) {
            // read returns -1 at the end of the stream, so short output leaves -1 in the array and
            // fails any comparison with colour values.
            for (int i = 0; i < 12; i++) rgb[i] = in.read();
        }
        // Waits for ffmpeg to exit after all its output has been read.
        process.waitFor();
        return rgb;
    }
}
