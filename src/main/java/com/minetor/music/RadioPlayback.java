/*
 * Shared state and stepping rules for a broadcast-radio controller: subclasses implement tuning,
 * seeking and transport, while this class routes call interruptions through pause and play and
 * gives static helpers that choose the next preset slot or the next station. The public flags are
 * read and written directly.
 */
package com.minetor.music;

/** Common broadcast-radio controller operations. */
abstract class RadioPlayback {
    public boolean available;
    public boolean playing;
    public boolean starting;
    public boolean ready;
    public int frequency;
    public String error = "";

    /** Pauses the tuner and then runs the optional release callback. */
    public void deactivate(Runnable released) {
        pause();
        if (released != null) released.run();
    }
    public void suspendForCall(Runnable released) { deactivate(released); }
    public boolean hasPlaybackIntent() { return playing || starting; }
    public void resumeAfterCall() { play(); }
    public boolean ownsRoute() { return false; }
    public boolean canResumeFromWheel() { return false; }
    public void resumeFromWheel() {}
    public void observeTuner(int frequency, int mute) {}

    public abstract void start();
    public abstract void tune(int frequency);
    public abstract void seek(int direction, int[] presets);
    public abstract void play();
    public abstract void pause();
    public abstract void poll();
    public abstract void close();

    /**
     * Accepts only multiples of 100 from 87500 to 108000 inclusive, so 101700 passes while 101750
     * and 108100 do not.
     */
    static boolean validFrequency(int value) { return value >= 87500 && value <= 108000 && value % 100 == 0; }

    /** Advance within one validated preset bank and wrap at its ends. */
    static int nextPresetSlot(int frequency, int direction, int[] presets, int currentSlot) {
        int slot = validFrequency(frequency) && currentSlot >= 0 && currentSlot < presets.length
                && presets[currentSlot] == frequency ? currentSlot : -1;
        if (slot < 0 && validFrequency(frequency)) {
            for (int i = 0; i < presets.length; i++) {
                if (presets[i] == frequency) {
                    slot = i;
                    break;
                }
            }
        }
        // With no matching slot, starting at the far end makes the first step land on slot 0 going
        // up or on the last slot going down; a zero direction counts as down.
        if (slot < 0) slot = direction > 0 ? presets.length - 1 : 0;
        int step = direction > 0 ? 1 : -1;
        // After presets.length steps every slot has been tried, so an empty or all-invalid bank
        // returns -1. For example, {88000, 0, 95000} at 95000 going up finds slot 2, wraps to 0
        // and returns 0.
        for (int attempts = 0; attempts < presets.length; attempts++) {
            slot = (slot + step + presets.length) % presets.length;
            if (validFrequency(presets[slot])) return slot;
        }
        return -1;
    }

    /** Advance to the next valid station, wrapping around to the first one at the end of the list. */
    static int nextStation(int frequency, int direction, int[] stations) {
        // Zero means none found. Going up keeps the smallest station above frequency and the
        // lowest overall for wrapping; going down keeps the largest below and the highest overall.
        // With {88000, 95000, 104000}, up from 104000 gives 88000 and down from 88000 gives
        // 104000; null or no valid station gives 0.
        int next = 0;
        int first = 0;
        if (stations != null) {
            for (int station : stations) {
                if (!validFrequency(station)) continue;
                if (direction > 0) {
                    if (first == 0 || station < first) first = station;
                    if (station > frequency && (next == 0 || station < next)) next = station;
                } else {
                    if (station > first) first = station;
                    if (station < frequency && station > next) next = station;
                }
            }
        }
        return next > 0 ? next : first;
    }
}
