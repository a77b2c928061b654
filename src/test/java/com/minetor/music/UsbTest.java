/*
 * Exercises USB playback end to end through HeadUnit, where run parses the state printed after
 * each typed line. It then tests UsbLibrary's scan and title rules and PlaybackService.randomOther
 * directly. Before each test, three silent WAV files of 4, 5 and 3 seconds are written into a
 * folder under /storage and a new HeadUnit is launched; afterwards the whole folder tree is
 * deleted. The other test classes also call the static wav method to make their files. scanned
 * must come before select: it scans and grants file access.
 */
package com.minetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import car.HeadUnit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * USB access, playback, removal, keys and back through the stand-in head unit, then the USB rules
 * they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private final File stick = new File("/storage/welt-usb-test");
    private HeadUnit car;

    @Before public void stick() throws IOException {
        wav("a.wav", 4);
        wav("b.wav", 5);
        wav("c.wav", 3);
        car = new HeadUnit(System.out);
        car.launch();
    }

    @After public void remove() throws IOException {
        // Sorting paths in reverse puts each child before its parent folder, so every folder is
        // already empty when its turn comes. Files.walk does not follow the symbolic link one test
        // adds, so the link itself is deleted, not the folder it points to.
        Files.walk(stick.toPath()).map(java.nio.file.Path::toFile).sorted((x, y) -> y.compareTo(x))
                .forEach(File::delete);
    }

    /** Writes a silent mono 8 kHz 16-bit WAV file of the given length. */
    static void wav(File file, int seconds) throws IOException {
        file.getParentFile().mkdirs();
        // 8000 samples per second at 2 bytes each gives 16000 bytes a second, so 4 seconds give
        // 64000 bytes of zeros.
        int data = 16000 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The 44-byte header holds: RIFF size as 36 plus the data size, a 16-byte fmt chunk with
        // format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000, block align 2 and 16 bits, then the
        // data chunk's length.
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[data]);
        }
    }

    private void wav(String name, int seconds) throws IOException { wav(new File(stick, name), seconds); }

    private JSONObject run(String line) throws Exception {
        car.line(line);
        return new JSONObject(car.state());
    }

    private String select(String name) { return "selectTrack {\"id\":\"" + new File(stick, name).getPath() + "\"}"; }

    /** The title of the track after name on the whole stick, which may hold other folders too. */
    private String after(String name) {
        List<UsbLibrary.Track> all = UsbLibrary.scan();
        for (int i = 0; i < all.size(); i++)
            if (all.get(i).id.equals(new File(stick, name).getPath())) return all.get((i + 1) % all.size()).title;
        throw new AssertionError(name + " not on the stick");
    }

    private void scanned() throws Exception {
        run("scanUsb");
        run("grant");
    }

    @Test public void scanAsksForAccessAndDenialLeavesTheError() throws Exception {
        run("scanUsb");
        JSONObject denied = run("deny");
        assertEquals("Разрешите доступ к файлам, чтобы читать музыку с USB", denied.getString("error"));
        run("scanUsb");
        JSONObject granted = run("grant");
        assertTrue(granted.getJSONObject("capabilities").getBoolean("usb"));
        assertEquals("", granted.getString("error"));
        // After denial and a second scan, the grant clears the error, and selecting b.wav plays it
        // under its file name without the extension.
        assertEquals("b", run(select("b.wav")).getString("title"));
    }

    @Test public void playsPausesSkipsAdvancesAndRestoresAfterRestart() throws Exception {
        scanned();
        JSONObject playing = run(select("c.wav"));
        assertEquals("c", playing.getString("title"));
        assertTrue(playing.getBoolean("playing"));
        assertFalse(run("pause").getBoolean("playing"));
        // next after a pause follows the library order that after computes, not a fixed name.
        assertEquals(after("c.wav"), run("next").getString("title"));
        run(select("a.wav"));
        // a.wav lasts 4 seconds: 4 seconds and then 1 more pass its end, so playback moves on to b
        // and keeps playing.
        run("wait 4");
        JSONObject advanced = run("wait 1");
        assertEquals("b", advanced.getString("title"));
        assertTrue(advanced.getBoolean("playing"));
        run("wait 1");
        run("pause");
        // After one second of b and a pause, restart must bring back b at a position of at least
        // 1000 ms.
        JSONObject restored = run("restart");
        assertEquals("b", restored.getString("title"));
        assertTrue(restored.getLong("position") >= 1000);
    }

    @Test public void ejectPausesWithTheMessage() throws Exception {
        scanned();
        run(select("a.wav"));
        JSONObject ejected = run("eject");
        assertFalse(ejected.getBoolean("playing"));
        assertEquals("USB-накопитель отключён", ejected.getString("error"));
    }

    @Test public void mediaButtonAndNotificationActionActOnUsb() throws Exception {
        scanned();
        run(select("a.wav"));
        // 87 is KEYCODE_MEDIA_NEXT; button broadcasts its down and up events to
        // MediaButtonReceiver, and notify next taps the notification's third action.
        assertEquals("b", run("button 87").getString("title"));
        assertEquals("c", run("notify next").getString("title"));
        assertFalse(run("notify toggle").getBoolean("playing"));
        assertTrue(run("session play").getBoolean("playing"));
    }

    @Test public void backWithNoOverlayLeavesAndWithOneStays() {
        // back true answers the page's back callback as handled, so the activity stays; false lets
        // it finish.
        car.line("back true");
        assertFalse(car.activity().isFinishing());
        car.line("back false");
        assertTrue(car.activity().isFinishing());
    }

    @Test public void scanRootsSkipsHiddenUnsupportedAndLinkedTwiceInOrder() throws Exception {
        wav("Sub/D.WAV", 1);
        wav(".hidden/e.wav", 1);
        wav(".f.mp3", 1);
        Files.write(new File(stick, "notes.txt").toPath(), new byte[1]);
        Files.createSymbolicLink(new File(stick, "link").toPath(), new File(stick, "Sub").toPath());
        // Sub is listed as a root on its own and is also reached from the stick folder and through
        // the link; its file must still appear only once.
        List<UsbLibrary.Track> found = UsbLibrary.scanRoots(Arrays.asList(stick, new File(stick, "Sub")));
        // Ids are full paths; cutting the folder path and its separator leaves names relative to
        // the folder.
        String[] ids = found.stream().map(track -> track.id.substring(stick.getPath().length() + 1))
                .toArray(String[]::new);
        // The upper-case .WAV extension is accepted. The hidden folder, the hidden .f.mp3 and the
        // text file add nothing.
        assertEquals(Arrays.asList("a.wav", "b.wav", "c.wav", "Sub/D.WAV"), Arrays.asList(ids));
    }

    @Test public void trackTitlesComeFromFileNames() {
        // The title is the name without its last extension; a name that is only a dot and an
        // extension is kept whole.
        assertEquals("song", new UsbLibrary.Track(new File("/x/song.mp3")).title);
        assertEquals(".mp3", new UsbLibrary.Track(new File("/x/.mp3")).title);
        assertEquals("a.b", new UsbLibrary.Track(new File("/x/a.b.ogg")).title);
    }

    @Test public void shuffleNeverRepeatsTheCurrentTrack() {
        for (int i = 0; i < 200; i++) {
            // randomOther(current, count) is drawn 200 times over 5 tracks: it must never return 2
            // and must stay within 0 to 4.
            int next = PlaybackService.randomOther(2, 5);
            assertNotEquals(2, next);
            assertTrue(next >= 0 && next < 5);
        }
        // With 2 tracks, the only other index is forced: from 0 the result is 1.
        assertEquals(1, PlaybackService.randomOther(0, 2));
    }

    @Test public void unreadableFileStopsOnItWithTheError() throws Exception {
        // 64 zero bytes do not open as an audio file, so playback fails.
        Files.write(new File(stick, "broken.mp3").toPath(), new byte[64]);
        scanned();
        run(select("broken.mp3"));
        JSONObject failed = run("wait 2");
        assertFalse(failed.getBoolean("playing"));
        assertEquals("Не удалось открыть аудиофайл. Проверьте формат и USB", failed.getString("error"));
        // The failed file stays the current track, so the error belongs to it.
        assertEquals(new File(stick, "broken.mp3").getPath(), failed.getString("currentTrackId"));
    }

    @Test public void lastTrackWithoutRepeatStopsAndRepeatAllWraps() throws Exception {
        scanned();
        List<UsbLibrary.Track> all = UsbLibrary.scan();
        UsbLibrary.Track last = all.get(all.size() - 1);
        run("selectTrack {\"id\":\"" + last.id + "\"}");
        // Seeking to duration minus 500 ms leaves half a second, so one second of waiting passes
        // the end; the short wait first lets the duration arrive in the state.
        long end = run("wait 0.2").getLong("duration") - 500;
        run("seek {\"position\":" + end + "}");
        JSONObject stopped = run("wait 1");
        assertEquals(last.title, stopped.getString("title"));
        assertFalse(stopped.getBoolean("playing"));
        // After the repeat line, reaching the same end again wraps to the library's first track
        // and keeps playing.
        run("repeat");
        run("play");
        run("seek {\"position\":" + end + "}");
        JSONObject wrapped = run("wait 1");
        assertEquals(all.get(0).title, wrapped.getString("title"));
        assertTrue(wrapped.getBoolean("playing"));
    }
}
