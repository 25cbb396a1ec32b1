/*
 * Drives five audio features end to end through their real screens. Each test builds its input
 * media with ffmpeg, opens a screen from the main menu with the subscription paid, and picks files
 * through the document picker. It then fills the save dialog and reads the file under Documents
 * with ffprobe. The content variants hand the screen a content URI with no file path and check
 * that the whole file still reaches the output. Outputs are checked by stream types, codecs, sizes
 * and durations within 0.1 s, and refused saves by their toast and by the absence of any output.
 */
package com.torrilia.mediaeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;

import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Add audio, remove audio, extract audio, audio to video and the format converter: pick, name, save. */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {

    /**
     * Every Jobs.open adds a purchase to static billing state, and a test may change the response
     * code, so both are cleared after each test; without this they would carry into the next test
     * in the same JVM.
     */
    @After
    public void resetStore() {
        Store.reset();
    }

    /** A 2 s video with a 2 s sound. */
    private static File video() throws Exception {
        // testsrc gives 2 s of 160x120 video at 10 frames a second and sine a 1000 Hz tone;
        // -shortest ends the file with the shorter input, so both streams last 2 s.
        return Jobs.make("clip.mp4", "-f", "lavfi", "-i", "testsrc=duration=2:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=1000:duration=2", "-shortest");
    }

    /**
     * Each call writes into its own temporary folder, so two tones in one test never overwrite
     * each other despite the shared name.
     */
    private static File tone(int seconds) throws Exception {
        return Jobs.make("tone.wav", "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds);
    }

    @Test
    public void addPutsTheNewAudioUnderTheVideo() throws Exception {
        File video = video();
        File audio = tone(3);
        Add screen = Jobs.open(R.id.multimedia, R.id.add);
        Button choose = screen.findViewById(R.id.choose);
        // The choose button takes the video first; its label then changes, so the next pick is
        // read as the audio and the order of the two picks matters.
        Jobs.pick(screen, video);
        assertEquals("choose audio", choose.getText().toString());
        Jobs.pick(screen, audio);
        // Format index 1 on this screen gives the .mp4 read below.
        assertEquals("Success, find the file inside DOCUMENTS/video-audio-mix", Jobs.save("mix", 1));
        // A successful save returns the button to its first step, ready for a new video.
        assertEquals("choose video", choose.getText().toString());
        File out = Jobs.output("video-audio-mix", "mix.mp4");
        // Exactly two streams, one video and one audio, so the video's own 1000 Hz sound is not
        // kept next to the new one.
        assertEquals("video\naudio", Jobs.probe(out, "stream=codec_type"));
        // 3 s: the new audio's length, not the video's 2 s sound.
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void addCopiesPicksWithNoFilePathInFull() throws Exception {
        Add screen = Jobs.open(R.id.multimedia, R.id.add);
        // Both picks arrive as content URIs whose streams report nothing available; the 3 s
        // duration below only holds if each was read to its end.
        Jobs.pick(screen, Jobs.content(video()));
        Jobs.pick(screen, Jobs.content(tone(3)));
        assertEquals("Success, find the file inside DOCUMENTS/video-audio-mix", Jobs.save("whole", 1));
        File out = Jobs.output("video-audio-mix", "whole.mp4");
        assertEquals("video\naudio", Jobs.probe(out, "stream=codec_type"));
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void removeDropsTheAudio() throws Exception {
        File video = video();
        Remove screen = Jobs.open(R.id.multimedia, R.id.remove);
        Jobs.pick(screen, video);
        // Format index 0 here writes .mkv; existingOutputIsKept shows index 1 aiming at .mp4.
        assertEquals("Success, find the file inside DOCUMENTS/mute-video", Jobs.save("mute", 0));
        File out = Jobs.output("mute-video", "mute.mkv");
        assertEquals("video", Jobs.probe(out, "stream=codec_type"));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void aPickWithNoFilePathIsCopiedIntoFilesMedia() throws Exception {
        Remove screen = Jobs.open(R.id.multimedia, R.id.remove);
        Jobs.pick(screen, Jobs.content(video()));
        // The pick is copied into files/media under the name asserted here before anything is
        // saved.
        assertTrue(new File(screen.getFilesDir(), "media/mediaclipmp4").exists());
        assertEquals("Success, find the file inside DOCUMENTS/mute-video", Jobs.save("copy", 0));
        File out = Jobs.output("mute-video", "copy.mkv");
        assertEquals("video", Jobs.probe(out, "stream=codec_type"));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
        // After the save the copy is gone and files/media is empty.
        assertEquals(0, new File(screen.getFilesDir(), "media").list().length);
    }

    @Test
    public void videoAudioKeepsOnlyTheAudio() throws Exception {
        File video = video();
        VideoAudio screen = Jobs.open(R.id.videoaudio);
        Jobs.pick(screen, video);
        // Index 1 on this screen writes an MP3, checked by its codec below.
        assertEquals("Success, find the file inside DOCUMENTS/Video2Audio", Jobs.save("sound", 1));
        File out = Jobs.output("Video2Audio", "sound.mp3");
        assertEquals("audio", Jobs.probe(out, "stream=codec_type"));
        assertEquals("mp3", Jobs.probe(out, "stream=codec_name"));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void videoAudioCopiesAPickWithNoFilePathInFull() throws Exception {
        VideoAudio screen = Jobs.open(R.id.videoaudio);
        Jobs.pick(screen, Jobs.content(video()));
        assertEquals("Success, find the file inside DOCUMENTS/Video2Audio", Jobs.save("whole", 1));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(Jobs.output("Video2Audio", "whole.mp3"), "format=duration")), 0.1);
    }

    @Test
    public void headphoneShowsTheImageAsLongAsTheAudio() throws Exception {
        // One red 160x120 frame serves as the still picture.
        File image = Jobs.make("still.png", "-f", "lavfi", "-i", "color=c=red:size=160x120", "-frames:v", "1");
        File audio = tone(3);
        Headphone screen = Jobs.open(R.id.headphone);
        Jobs.pick(screen, image);
        // Picking the image shows it at once in the preview.
        assertNotNull(((ImageView) screen.findViewById(R.id.image)).getDrawable());
        Jobs.pick(screen, audio);
        assertEquals("Success, find the file inside DOCUMENTS/A2VConverter", Jobs.save("song", 1));
        File out = Jobs.output("A2VConverter", "song.mp4");
        // Only the video stream has a width and height, and it keeps the image's 160x120.
        assertEquals("160\n120", Jobs.probe(out, "stream=width,height"));
        // One duration per stream in stream order: index 0 is the picture, index 1 the sound.
        String[] durations = Jobs.probe(out, "stream=duration").split("\n");
        assertEquals(3.0, Double.parseDouble(durations[1]), 0.1);
        // Debian's ffmpeg 5.1 ends the looped picture late under -shortest, by the encoder's delay,
        // which varies with the machine's cores: only the picture's lower bound is fixed.
        assertTrue(Double.parseDouble(durations[0]) >= 2.9);
        // Grabs the frame at 2 s, scaled to a single pixel of raw RGB, three bytes, so the red
        // image must still be on screen that far in.
        byte[] rgb = Files.readAllBytes(Jobs.make("frame.rgb", "-ss", "2", "-i", out.getPath(),
                "-frames:v", "1", "-s", "1x1", "-f", "rawvideo", "-pix_fmt", "rgb24").toPath());
        // Java bytes are signed, so each one is masked with 0xff to read 0-255 before the colour
        // test; 255 would otherwise read as -1.
        assertTrue((rgb[0] & 0xff) > 200 && (rgb[1] & 0xff) < 50 && (rgb[2] & 0xff) < 50);
    }

    @Test
    public void headphoneCopiesPicksWithNoFilePathInFull() throws Exception {
        File image = Jobs.make("still.png", "-f", "lavfi", "-i", "color=c=red:size=160x120", "-frames:v", "1");
        Headphone screen = Jobs.open(R.id.headphone);
        Jobs.pick(screen, Jobs.content(image));
        Jobs.pick(screen, Jobs.content(tone(3)));
        assertEquals("Success, find the file inside DOCUMENTS/A2VConverter", Jobs.save("whole", 1));
        File out = Jobs.output("A2VConverter", "whole.mp4");
        assertEquals("160\n120", Jobs.probe(out, "stream=width,height"));
        assertEquals(3.0, Double.parseDouble(Jobs.probe(out, "stream=duration").split("\n")[1]), 0.1);
    }

    @Test
    public void convertWritesTheTypedFormat() throws Exception {
        File audio = tone(2);
        Convert screen = Jobs.open(R.id.convert);
        Jobs.pick(screen, audio);
        // Index -1 clicks no format: this screen takes the format from the extension typed in the
        // name.
        assertEquals("Success, find the file inside DOCUMENTS/IAVConverter", Jobs.save("name.mp3", -1));
        File out = Jobs.output("IAVConverter", "name.mp3");
        assertEquals("mp3", Jobs.probe(out, "stream=codec_name"));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(out, "format=duration")), 0.1);
    }

    @Test
    public void convertCopiesAPickWithNoFilePathInFull() throws Exception {
        Convert screen = Jobs.open(R.id.convert);
        Jobs.pick(screen, Jobs.content(tone(2)));
        assertEquals("Success, find the file inside DOCUMENTS/IAVConverter", Jobs.save("whole.mp3", -1));
        assertEquals(2.0, Double.parseDouble(Jobs.probe(Jobs.output("IAVConverter", "whole.mp3"), "format=duration")), 0.1);
    }

    @Test
    public void convertFailsOnAnUnknownExtension() throws Exception {
        File audio = tone(1);
        Convert screen = Jobs.open(R.id.convert);
        Jobs.pick(screen, audio);
        // An extension with no known format ends in the failure toast and writes nothing.
        assertEquals("Conversion failed", Jobs.save("name.xyz", -1));
        assertFalse(Jobs.output("IAVConverter", "name.xyz").exists());
    }

    @Test
    public void emptyNameWritesNothing() throws Exception {
        File video = video();
        VideoAudio screen = Jobs.open(R.id.videoaudio);
        Jobs.pick(screen, video);
        assertEquals("Please enter a valid output filename", Jobs.save("", 1));
        // File drops the trailing slash left by an empty name, so this checks that the Video2Audio
        // folder itself was never created.
        assertFalse(Jobs.output("Video2Audio", "").exists());
    }

    @Test
    public void existingOutputIsKept() throws Exception {
        File video = video();
        File existing = Jobs.output("mute-video", "mute.mp4");
        // Both calls must return true, so neither the folder nor the file may exist before the
        // test makes them; the file is left empty.
        assertTrue(existing.getParentFile().mkdirs() && existing.createNewFile());
        Remove screen = Jobs.open(R.id.multimedia, R.id.remove);
        Jobs.pick(screen, video);
        // Index 1 aims at mute.mp4, the file made above, so the save is refused.
        assertEquals("Output file path already exists", Jobs.save("mute", 1));
        // Still zero bytes: the existing file was not overwritten.
        assertEquals(0, existing.length());
    }
}
