package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Audio cutter, video cutter, video to GIF and frame grabber: pick, set the range, export. */
@RunWith(RobolectricTestRunner.class)
public class RangeJobsTest {

    @After
    public void resetStore() {
        Store.reset();
    }

    /** Six seconds of video at 10 frames a second. */
    private static File video() throws Exception {
        return Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=6:size=64x48:rate=10");
    }

    /** Picks the six-second media, sets the range to 00:00:01-00:00:04 with the +/- buttons and presses export. */
    private static void exportSecondsOneToFour(Activity screen, File media) throws Exception {
        Jobs.pick(screen, media);
        Jobs.prepare(screen, media, 6000);
        screen.findViewById(R.id.ssp).performClick();
        screen.findViewById(R.id.tom).performClick();
        screen.findViewById(R.id.tom).performClick();
        screen.findViewById(R.id.export).performClick();
    }

    @Test
    public void audioCutterKeepsOnlyTheRange() throws Exception {
        File audio = Jobs.make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=6");
        exportSecondsOneToFour(Jobs.open(R.id.cutter, R.id.audio), audio);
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
        assertEquals("Success, find the file inside DOCUMENTS/Frame_Grabber", Jobs.ok());
        File folder = Jobs.output("Frame_Grabber", "clip.mp4");
        assertEquals(30, folder.list().length);
        for (int i = 1; i <= 30; i++) assertTrue(new File(folder, "image-" + i + ".png").exists());

        screen.findViewById(R.id.export).performClick();
        assertEquals("Output folder already exists. Did we already grab the frames of the file?", Jobs.ok());
        assertEquals(30, folder.list().length);
    }

    @Test
    public void anEmptyNameWritesNothing() throws Exception {
        exportSecondsOneToFour(Jobs.open(R.id.cutter, R.id.video), video());
        assertEquals("Please enter a valid output filename", Jobs.save("", 1));
        assertFalse(Jobs.output("trimmed-video", "").exists());
    }
}
