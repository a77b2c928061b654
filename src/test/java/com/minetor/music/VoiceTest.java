/*
 * Tests voice control at three levels. First, a binder call from another app's uid through
 * HeadUnit; second, the PlaybackService voice methods, driven with a request that always answers
 * true; third, the VoiceMediaPolicy rules for argument pairs, readiness, reason texts and caller
 * authorization. The service tests poll voiceSnapshot while HeadUnit passes time in 200 ms ticks,
 * since the effects of the voice methods show up later.
 */
package com.minetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import car.HeadUnit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Voice control: the endpoint's caller check, the voice methods behind it, and VoiceMediaPolicy. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * A VoiceRequest whose single method always returns true; every service call in these tests
     * receives it.
     */
    private static final PlaybackService.VoiceRequest ACTIVE = () -> true;

    @Test public void endpointRefusesAnUnknownCaller() throws Exception {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        HeadUnit car = new HeadUnit(new PrintStream(seen, true));
        car.launch();
        // Code 2 with target 0, sent from uid 10099; the endpoint must refuse it, and the source
        // must stay usb.
        car.line("voice 2 0");
        assertTrue(seen.toString().contains("voice: refused"));
        assertEquals("usb", car.service().voiceSnapshot().optString("source"));
    }

    /** Polls as VoiceMediaControlService.poll does: three agreeing samples in a row confirm. */
    private static void confirm(HeadUnit car, String what, java.util.function.Predicate<JSONObject> sample) throws Exception {
        int stable = 0;
        // At most 50 ticks of 200 ms, 10 seconds in all; a failing sample resets the streak, so
        // three matches must come in a row.
        for (int tick = 0; tick < 50 && stable < 3; tick++) {
            car.pass(200);
            stable = sample.test(car.service().voiceSnapshot()) ? stable + 1 : 0;
        }
        if (stable < 3) fail(what + " not confirmed: " + car.service().voiceSnapshot());
    }

    @Test public void voiceMethodsSelectRadioPauseItAndSwitchBluetoothPower() throws Exception {
        HeadUnit car = new HeadUnit(new PrintStream(new ByteArrayOutputStream()));
        car.launch();
        PlaybackService service = car.service();
        service.selectVoiceSource(0, ACTIVE);
        confirm(car, "radio", s -> s.optString("source").equals("radio") && s.optBoolean("playing")
                && s.optString("error").isEmpty());
        PlaybackService.VoicePause pause = service.pauseVoiceMedia(true, ACTIVE);
        // pause.message stays null until checkVoicePause settles the outcome; that message then
        // serves as the failure text, and confirmed tells whether the pause took.
        for (int tick = 0; tick < 50 && pause.message == null; tick++) {
            car.pass(200);
            service.checkVoicePause(pause);
        }
        assertTrue(pause.message, pause.confirmed);
        assertFalse(service.voiceSnapshot().getBoolean("playing"));
        // Only a power sample taken after this moment can confirm, so a powerState of 10 that was
        // already sampled before the call does not count.
        long asked = android.os.SystemClock.elapsedRealtime();
        service.setVoiceBluetoothPower(false, ACTIVE);
        confirm(car, "power off", s -> s.optInt("powerState") == 10 && s.optLong("powerSampleAt") > asked);
    }

    @Test public void validateAcceptsOnlyKnownPairs() {
        // The highest accepted values are SOURCE 2, POWER 1 and PAUSE 0; one step beyond, a
        // negative PAUSE or the unknown kind 3 must throw IllegalArgumentException.
        VoiceMediaPolicy.validate(VoiceMediaPolicy.SOURCE, 2);
        VoiceMediaPolicy.validate(VoiceMediaPolicy.POWER, 1);
        VoiceMediaPolicy.validate(VoiceMediaPolicy.PAUSE, 0);
        int[][] wrong = {{VoiceMediaPolicy.SOURCE, 3}, {VoiceMediaPolicy.POWER, 2}, {VoiceMediaPolicy.PAUSE, -1}, {3, 0}};
        for (int[] pair : wrong) {
            try {
                VoiceMediaPolicy.validate(pair[0], pair[1]);
                fail("accepted " + pair[0] + "/" + pair[1]);
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void readinessChecksInOrderAndReasonsName() {
        // For source 2: a false second argument gives FILE_PERMISSION first; with that true, a
        // true third argument gives WAIT; otherwise a fourth argument of 0 gives NO_USB, and 1
        // gives READY.
        assertEquals(VoiceMediaPolicy.FILE_PERMISSION, VoiceMediaPolicy.readiness(2, false, true, 0, true, true));
        assertEquals(VoiceMediaPolicy.WAIT, VoiceMediaPolicy.readiness(2, true, true, 0, true, true));
        assertEquals(VoiceMediaPolicy.NO_USB, VoiceMediaPolicy.readiness(2, true, false, 0, true, true));
        assertEquals(VoiceMediaPolicy.READY, VoiceMediaPolicy.readiness(2, true, false, 1, false, false));
        // For source 1, the fifth argument turns WAIT into NO_PHONE; source 0 is READY here even
        // with the flags that block source 2.
        assertEquals(VoiceMediaPolicy.WAIT, VoiceMediaPolicy.readiness(1, false, false, 0, false, false));
        assertEquals(VoiceMediaPolicy.NO_PHONE, VoiceMediaPolicy.readiness(1, false, false, 0, true, false));
        assertEquals(VoiceMediaPolicy.READY, VoiceMediaPolicy.readiness(0, false, true, 0, false, false));
        assertEquals("На USB не найдены доступные аудиофайлы", VoiceMediaPolicy.reason(VoiceMediaPolicy.NO_USB));
        assertEquals("Подключите телефон по Bluetooth", VoiceMediaPolicy.reason(VoiceMediaPolicy.NO_PHONE));
        assertEquals("Разрешите Weltmeister Audio доступ к USB-файлам", VoiceMediaPolicy.reason(2));
        // An unknown code such as 99 gets a generic not-ready text.
        assertEquals("Источник ещё не готов", VoiceMediaPolicy.reason(99));
    }

    @Test public void authorizedRefusesEveryOtherCaller() {
        String[] wake = {VoiceMediaPolicy.PACKAGE};
        byte[][] one = {{1, 2, 3}};
        // Each case breaks one condition: a different uid, a package other than PACKAGE, null
        // packages, two signatures, or a null signature.
        assertFalse(VoiceMediaPolicy.authorized(10001, wake, 10002, one));
        assertFalse(VoiceMediaPolicy.authorized(10001, new String[]{"com.example"}, 10001, one));
        assertFalse(VoiceMediaPolicy.authorized(10001, null, 10001, one));
        assertFalse(VoiceMediaPolicy.authorized(10001, wake, 10001, new byte[][]{{1}, {2}}));
        assertFalse(VoiceMediaPolicy.authorized(10001, wake, 10001, new byte[][]{null}));
        // Even with the uid and package matching, the one signature {1, 2, 3} is refused, so uid
        // and package alone never authorize.
        assertFalse(VoiceMediaPolicy.authorized(10001, wake, 10001, one));
    }
}
