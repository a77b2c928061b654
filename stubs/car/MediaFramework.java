/*
 * Stand-in for the car's media framework under Robolectric's MediaPlayer: it tells the player how
 * long each file plays, read from the file's own WAV header, so that prepare, play, seek, the
 * position and the end of a track run on the app's clock. A file it cannot read fails with a
 * decoding error 1 ms after it starts, before any completion, so the app's own error path runs.
 */
package car;

import android.media.MediaPlayer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public final class MediaFramework {
    private MediaFramework() { }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path = ReflectionHelpers.getField(source, "dataSource");
            ShadowMediaPlayer.MediaInfo info;
            try {
                info = new ShadowMediaPlayer.MediaInfo(wavMillis(path), 0);
            } catch (IOException unreadable) {
                info = new ShadowMediaPlayer.MediaInfo(0, 0);
                info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            }
            return info;
        });
    }

    /** Length of a RIFF/WAVE file in ms: its data chunk's size over the byte rate of its fmt chunk. */
    static int wavMillis(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            if (!"RIFF".equals(new String(tag, "US-ASCII"))) throw new IOException("not RIFF");
            in.skipBytes(4);
            in.readFully(tag);
            if (!"WAVE".equals(new String(tag, "US-ASCII"))) throw new IOException("not WAVE");
            long byteRate = 0;
            while (true) {
                in.readFully(tag);
                long size = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                String chunk = new String(tag, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    in.skipBytes(8);
                    byteRate = Integer.reverseBytes(in.readInt()) & 0xffffffffL;
                    in.skipBytes((int) size - 12);
                } else if (chunk.equals("data")) {
                    if (byteRate == 0) throw new IOException("no fmt chunk");
                    return (int) (size * 1000 / byteRate);
                } else in.skipBytes((int) size);
            }
        }
    }
}
