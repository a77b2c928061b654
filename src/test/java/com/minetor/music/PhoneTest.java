/*
 * Tests Bluetooth phone audio, calls and steering-wheel keys by feeding lines to HeadUnit; run
 * parses the JSON state printed after each line. Each test writes two 30-second silent WAV files
 * into one folder and launches a new HeadUnit whose output is captured in seen; afterwards it
 * removes the files and then the folder. playUsb has to come after launch: it scans, grants file
 * access and selects a.wav.
 */
package com.minetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import car.HeadUnit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone audio, calls and the wheel keys through the stand-in head unit. */
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
    private final File stick = new File("/storage/welt-phone-test");
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private HeadUnit car;

    @Before public void launch() throws Exception {
        UsbTest.wav(new File(stick, "a.wav"), 30);
        UsbTest.wav(new File(stick, "b.wav"), 30);
        car = new HeadUnit(new PrintStream(seen, true));
        car.launch();
    }

    @After public void remove() {
        new File(stick, "a.wav").delete();
        new File(stick, "b.wav").delete();
        stick.delete();
    }

    private JSONObject run(String line) throws Exception {
        car.line(line);
        return new JSONObject(car.state());
    }

    private void playUsb() throws Exception {
        run("scanUsb");
        run("grant");
        run("selectTrack {\"id\":\"" + new File(stick, "a.wav").getPath() + "\"}");
    }

    @Test public void bluetoothRoutesThePhoneAndItsKeysReachIt() throws Exception {
        run("phone link");
        run("phone play");
        run("source {\"source\":\"bluetooth\"}");
        // One second passes after the switch, so the route line and the phone's track details are
        // already in the printed state.
        JSONObject routed = run("wait 1");
        assertTrue(seen.toString().contains("route: BTAUDIO"));
        assertTrue(routed.getBoolean("playing"));
        assertEquals("Утренняя трасса", routed.getString("title"));
        assertEquals("Телефон водителя", routed.getString("deviceName"));
        // The waits around next give the phone time to act on the key; the new title is read a
        // second later, not from the state printed by next itself.
        run("wait 2");
        run("next");
        assertEquals("Северный ветер", run("wait 1").getString("title"));
        run("wait 1");
        run("pause");
        assertFalse(run("wait 1").getBoolean("playing"));
        // A pause typed in the app must reach the phone, which logs that the pause came from the
        // app.
        assertTrue(seen.toString().contains("phone: pause from the app"));
    }

    @Test public void callPausesUsbShowsTheCallAndResumesAfter() throws Exception {
        run("phone link");
        playUsb();
        assertTrue(run("wait 1").getBoolean("playing"));
        // HeadUnit passes one second after call start, so the pause and the call status already
        // show in the state it returns.
        JSONObject calling = run("call start");
        assertTrue(calling.getBoolean("callActive"));
        assertFalse(calling.getBoolean("playing"));
        assertEquals("Воспроизведение приостановлено на время звонка", calling.getString("status"));
        // A play line during a call must not resume playback: playing is still false a second
        // later.
        run("play");
        assertFalse(run("wait 1").getBoolean("playing"));
        // Ending the call resumes playback by itself, with no play line.
        JSONObject after = run("call end");
        assertFalse(after.getBoolean("callActive"));
        assertTrue(after.getBoolean("playing"));
    }

    @Test public void wheelKeysActOnUsbOnlyWhileItHoldsFocus() throws Exception {
        playUsb();
        String first = run("wait 1").getString("title");
        // 87 is Android's KEYCODE_MEDIA_NEXT; while the app holds audio focus, the wheel key moves
        // to another track.
        String second = run("wheel 87").getString("title");
        assertNotEquals(first, second);
        // After a full focus loss, the same key leaves the title unchanged.
        run("focus loss");
        assertEquals(second, run("wheel 87").getString("title"));
    }
}
