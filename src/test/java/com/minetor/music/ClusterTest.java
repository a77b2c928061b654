/*
 * Drives the app through HeadUnit with typed lines and checks the cluster card on display 1 in two
 * ways: the capabilities.cluster flag in the pushed state, and the lines that HeadUnit and its
 * Multidisplay print into seen. Each test writes a 30-second silent WAV file and launches a new
 * HeadUnit whose output goes to seen; afterwards it deletes the file and then its folder. playUsb
 * scans, grants file access and selects the track, so every test starts from USB playback; cluster
 * runs one line and reads the flag from the state that follows it.
 */
package com.minetor.music;

import static org.junit.Assert.assertFalse;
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

/** The cluster card on display 1 through the stand-in head unit and Multidisplay. */
@RunWith(RobolectricTestRunner.class)
public class ClusterTest {
    private final File track = new File("/storage/welt-cluster-test/song.wav");
    /**
     * Collects everything HeadUnit prints; the PrintStream flushes on each println, so assertions
     * see the output at once.
     */
    private final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    private HeadUnit car;

    @Before public void launch() throws Exception {
        UsbTest.wav(track, 30);
        car = new HeadUnit(new PrintStream(seen, true));
        car.launch();
    }

    @After public void remove() {
        track.delete();
        // The folder goes after its file, because File.delete fails on a directory that is not
        // empty.
        track.getParentFile().delete();
    }

    private boolean cluster(String line) throws Exception {
        car.line(line);
        // state() returns "" before the service has pushed anything, and JSONObject rejects "", so
        // cluster needs an app that is launched and has pushed state.
        return new JSONObject(car.state()).getJSONObject("capabilities").getBoolean("cluster");
    }

    private void playUsb() throws Exception {
        car.line("scanUsb");
        car.line("grant");
        car.line("selectTrack {\"id\":\"" + track.getPath() + "\"}");
    }

    private int count(String text) {
        // A split limit of -1 keeps trailing empty pieces, so k matches always give k+1 pieces: "a
        // x b x" split on "x" gives 3 pieces, a count of 2; Pattern.quote makes text literal.
        return seen.toString().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test public void musicCardWhilePlayingRemovedOnPauseAndRadioCardForFm() throws Exception {
        playUsb();
        assertTrue(cluster("wait 1"));
        assertTrue(seen.toString().contains("cluster card shown: USB | song | USB-накопитель | 0:0"));
        assertTrue(seen.toString().contains("multidisplay: ScreenState show for com.minetor.music.cluster.music"));
        assertFalse(cluster("pause"));
        assertTrue(seen.toString().contains("multidisplay: ScreenState destroy for com.minetor.music.cluster.music"));
        assertTrue(seen.toString().contains("cluster card removed"));
        car.line("source {\"source\":\"radio\"}");
        assertTrue(cluster("wait 2"));
        assertTrue(seen.toString().contains("cluster card shown: FM | 87,5 | МГц"));
    }

    @Test public void notFoundRejectionRetriesAndOthersDoNot() throws Exception {
        // Multidisplay refuses the next registration with a not-found reason, so after one second
        // there is no card yet.
        car.multidisplay().refuseNext("reject:nfd");
        playUsb();
        assertFalse(cluster("wait 1"));
        // Seven more seconds leave room for the retry: the card appears, and the log shows at
        // least two registrations.
        assertTrue(cluster("wait 7"));
        assertTrue(count("multidisplay: registered") >= 2);
        car.line("pause");
        // A busy refusal must not be retried: the registration count taken after one second is the
        // same eight seconds later.
        car.multidisplay().refuseNext("reject:busy");
        car.line("play");
        assertFalse(cluster("wait 1"));
        int registrations = count("multidisplay: registered");
        assertFalse(cluster("wait 8"));
        assertTrue(registrations == count("multidisplay: registered"));
    }

    @Test public void displayModeOtherThanZeroHidesTheCard() throws Exception {
        playUsb();
        assertTrue(cluster("wait 1"));
        // Any display mode other than 0 must take the card down within the following seconds.
        car.multidisplay().mode(2);
        assertFalse(cluster("wait 5"));
        assertTrue(seen.toString().contains("cluster card removed"));
    }
}
