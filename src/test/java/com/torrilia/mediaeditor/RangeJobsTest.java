package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void audioCutterKeepsOnlyTheRange() throws Exception {
        File audio = Jobs.make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=6");
        AudioCutter screen = Jobs.open(R.id.cutter, R.id.audio);
        screen.findViewById(R.id.choose).performClick();
        Jobs.pick(screen, audio);
        Jobs.prepare(screen, audio, 6000);
        screen.findViewById(R.id.ssp).performClick();
        screen.findViewById(R.id.tom).performClick();
        screen.findViewById(R.id.tom).performClick();
        screen.findViewById(R.id.export).performClick();
        assertEquals("Success, find the file inside DOCUMENTS/trimmed-video", Jobs.save("cut", 1));
        File out = Jobs.output("trimmed-video", "cut.mp3");
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }
}
