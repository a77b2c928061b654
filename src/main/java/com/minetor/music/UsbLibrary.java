/*
 * Finds playable audio files under removable-storage roots with a breadth-first walk that skips
 * hidden, unreadable and already-seen entries, and stops at fixed limits or on thread
 * interruption. scan builds the root list and hands it to scanRoots, which returns Track objects
 * sorted by path. Each Track starts with names taken from its file and can later be filled from
 * embedded tags through metadata.
 */
package com.minetor.music;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Bounded, read-only discovery of audio files on removable storage. */
final class UsbLibrary {
    /**
     * The walk stops at 5000 tracks or 50000 dequeued entries, whichever comes first; skipped
     * entries also count toward the visit limit.
     */
    private static final int MAX_AUDIO = 5000;
    private static final int MAX_VISITED = 50000;

    static final class Track {
        final String id;
        String title;
        String artist = "USB-накопитель";
        String album = "";
        long duration;

        Track(File f) {
            id = f.getAbsolutePath();
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            // Only a dot after the first character strips an extension, so "song.mp3" gives "song"
            // while ".mp3" stays whole.
            title = dot > 0 ? name.substring(0, dot) : name;
        }

        JSONObject json() throws JSONException {
            return new JSONObject()
                    .put("id", id).put("title", title).put("artist", artist).put("duration", duration);
        }

        /**
         * Tags replace the defaults only when present, and title and artist only when not blank. A
         * failure part way keeps whatever was already read, including a bad duration string, and
         * the retriever is released in every case.
         */
        void metadata() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(id);
                String v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if (v != null && !v.trim().isEmpty()) title = v;
                v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                if (v != null && !v.trim().isEmpty()) artist = v;
                v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                if (v != null) album = v;
                v = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (v != null) duration = Long.parseLong(v);
            } catch (Exception ignored) {
                // Unreadable metadata keeps the file-name defaults.
            } finally {
                try { retriever.release(); } catch (Exception ignored) {}
            }
        }
    }

    static List<Track> scan() {
        List<File> roots = new ArrayList<>();
        roots.add(new File("/mnt/udisk"));
        roots.add(new File("/mnt/usb_storage"));
        // Each child of these parents becomes its own root; the fixed roots above and the names
        // excluded below may overlap, and the canonical-path check drops any repeats.
        for (String parent : new String[]{"/storage", "/mnt/media_rw"}) {
            File[] dirs = new File(parent).listFiles();
            if (dirs == null) continue;
            for (File dir : dirs) {
                String name = dir.getName();
                // Exclude internal media and legacy roots that may duplicate /storage.
                if (!name.equals("emulated") && !name.equals("self") && !name.equals("sdcard0")) {
                    roots.add(dir);
                }
            }
        }
        return scanRoots(roots);
    }

    static List<Track> scanRoots(List<File> roots) {
        List<Track> out = new ArrayList<>();
        Set<String> canonical = new HashSet<>();
        ArrayList<File> sortedRoots = new ArrayList<>(roots);
        Collections.sort(sortedRoots);
        ArrayDeque<File> pending = new ArrayDeque<>(sortedRoots);
        int visited = 0;
        while (!pending.isEmpty() && out.size() < MAX_AUDIO
                && visited++ < MAX_VISITED && !Thread.currentThread().isInterrupted()) {
            File entry = pending.removeFirst();
            try {
                String key = entry.getCanonicalPath();
                // Deduplicating on the canonical path stops symlinks and overlapping roots from
                // yielding a file twice or looping through a directory cycle.
                if (entry.isHidden() || !entry.canRead() || !canonical.add(key)) continue;
                if (entry.isDirectory()) {
                    File[] children = entry.listFiles();
                    if (children != null) {
                        // Sorting children and queuing them at the tail keeps the walk
                        // breadth-first and ordered, so which files fit under the caps is
                        // repeatable.
                        Arrays.sort(children);
                        for (File child : children) pending.addLast(child);
                    }
                } else if (supported(entry.getName())) {
                    // The track id is the canonical path, not the path as listed.
                    out.add(new Track(new File(key)));
                }
            } catch (Exception ignored) {}
        }
        // Final order ignores case, so it can differ from the case-sensitive order used during the
        // walk.
        Collections.sort(out, new Comparator<Track>() {
            @Override public int compare(Track a, Track b) {
                return a.id.compareToIgnoreCase(b.id);
            }
        });
        return out;
    }

    static boolean supported(String name) {
        // Locale.ROOT keeps lower-casing independent of the device language; only the extension
        // suffix is matched.
        String v = name.toLowerCase(Locale.ROOT);
        return v.endsWith(".mp3") || v.endsWith(".flac") || v.endsWith(".wav") || v.endsWith(".m4a")
                || v.endsWith(".aac") || v.endsWith(".ogg") || v.endsWith(".opus");
    }
}
