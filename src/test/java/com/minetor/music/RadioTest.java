/*
 * Checks FM radio through HeadUnit in two setups, tuning the tuner directly and going through the
 * installed stock radio app, by typing lines and reading the state pushed after each. The last two
 * tests call RadioPlayback's static stepping methods directly on arrays. launch chooses whether
 * HeadUnit installs the stock app and must run before run; all output goes to seen for the log
 * checks.
 */
package com.minetor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import car.HeadUnit;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FM on the tuner, auto-search and the stock radio through the stand-in head unit, then the
 * stepping rules of RadioPlayback.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private HeadUnit car;

    private void launch(boolean stockRadio) {
        car = new HeadUnit(new PrintStream(seen, true), stockRadio);
        car.launch();
    }

    private JSONObject run(String line) throws Exception {
        car.line(line);
        return new JSONObject(car.state());
    }

    @Test public void directRadioClaimsTunesSeeksAndKeepsPresets() throws Exception {
        launch(false);
        run("source {\"source\":\"radio\"}");
        JSONObject playing = run("wait 2");
        // Switching to radio claims the RADIO route for this package, and HeadUnit logs that
        // route.
        assertTrue(seen.toString().contains("route: RADIO for com.minetor.music"));
        assertTrue(playing.getBoolean("playing"));
        run("tune {\"frequency\":101700}");
        assertEquals(101700, run("wait 1").getInt("frequency"));
        run("seekRadio {\"direction\":1}");
        // A tune issued while the upward seek is still running does not win: two seconds later the
        // state holds 104900, the station the seek found, not 88300.
        run("tune {\"frequency\":88300}");
        assertEquals(104900, run("wait 2").getInt("frequency"));
        run("presetSave {\"slot\":2}");
        run("tune {\"frequency\":88300}");
        assertEquals(88300, run("wait 1").getInt("frequency"));
        // Slot 2 still holds 104900 after the retune to 88300, and loading it tunes back to
        // 104900.
        run("presetLoad {\"slot\":2}");
        JSONObject loaded = run("wait 1");
        assertEquals(104900, loaded.getJSONArray("presets").getInt(2));
        assertEquals(104900, loaded.getInt("frequency"));
        // After restart the source is still radio; play then brings back the saved frequency and
        // starts playing.
        assertEquals("radio", run("restart").getString("source"));
        run("play");
        JSONObject restored = run("wait 2");
        assertEquals(104900, restored.getInt("frequency"));
        assertTrue(restored.getBoolean("playing"));
    }

    @Test public void autoSearchListsStationsAndStops() throws Exception {
        launch(false);
        // air gives the tuner the frequencies a search should find; the search below must list
        // exactly these two.
        car.line("air 89100 99900");
        run("source {\"source\":\"radio\"}");
        run("wait 2");
        run("scanRadio");
        assertTrue(run("wait 1").getBoolean("radioScanning"));
        JSONObject found = run("wait 4");
        assertFalse(found.getBoolean("radioScanning"));
        assertEquals("[89100,99900]", found.getJSONArray("radioStations").toString());
        run("scanRadio");
        run("wait 1");
        // A second search is stopped one second in; the tuner logs the stop and radioScanning goes
        // back to false.
        run("stopRadioScan");
        run("wait 1");
        assertTrue(seen.toString().contains("tuner: stopped"));
        assertFalse(run("wait 1").getBoolean("radioScanning"));
    }

    @Test public void stockRadioAppTunesSeeksAndOpens() throws Exception {
        launch(true);
        run("source {\"source\":\"radio\"}");
        JSONObject playing = run("wait 3");
        // With the stock app installed, directRadio is false and playback goes through that app,
        // which logs that it is playing.
        assertFalse(playing.getBoolean("directRadio"));
        assertTrue(seen.toString().contains("stock radio: playing"));
        run("tune {\"frequency\":101700}");
        assertEquals(101700, run("wait 3").getInt("frequency"));
        run("seekRadio {\"direction\":-1}");
        // A downward seek from 101700 lands on 95500 in the stock app's setup.
        assertEquals(95500, run("wait 3").getInt("frequency"));
        run("openStockRadio");
        // openStockRadio starts the stock app's activity, which HeadUnit reports as a screen
        // opened.
        assertTrue(seen.toString().contains("screen opened: com.ivi.radio/.RadioActivity"));
    }

    @Test public void presetSlotsStepAndWrapOverValidOnes() {
        int[] bank = {88000, 0, 95000, 101750, 104000, 0};
        // Stepping skips empty slots and wraps: from slot 0 upward, empty slot 1 is skipped and
        // the result is 2; from slot 4 upward, empty slot 5 is passed and it wraps to 0; from slot
        // 0 downward, it wraps past slot 5 to 4.
        assertEquals(2, RadioPlayback.nextPresetSlot(88000, 1, bank, 0));
        assertEquals(0, RadioPlayback.nextPresetSlot(104000, 1, bank, 4));
        assertEquals(4, RadioPlayback.nextPresetSlot(88000, -1, bank, 0));
        // When the current slot is -1 (no slot matches), upward gives the first valid slot (0) and
        // downward gives the last (4).
        assertEquals(0, RadioPlayback.nextPresetSlot(99900, 1, bank, -1));
        assertEquals(4, RadioPlayback.nextPresetSlot(99900, -1, bank, -1));
        // 101750 counts as invalid here: a bank whose only nonzero entry is 101750 gives -1.
        assertEquals(-1, RadioPlayback.nextPresetSlot(88000, 1, new int[]{0, 101750, 0}, -1));
    }

    @Test public void stationsStepAndWrapAndSkipInvalid() {
        int[] stations = {95000, 88000, 104000, 101750};
        // Steps follow frequency order, not array order: upward from 88000 gives 95000, even
        // though 104000 follows 88000 in the array.
        assertEquals(95000, RadioPlayback.nextStation(88000, 1, stations));
        // Both ends wrap: upward from the highest valid 104000 gives 88000, and downward from
        // 88000 gives 104000.
        assertEquals(88000, RadioPlayback.nextStation(104000, 1, stations));
        assertEquals(104000, RadioPlayback.nextStation(88000, -1, stations));
        // A list with no valid station, or a null list, gives 0.
        assertEquals(0, RadioPlayback.nextStation(88000, 1, new int[]{101750}));
        assertEquals(0, RadioPlayback.nextStation(88000, 1, null));
    }
}
