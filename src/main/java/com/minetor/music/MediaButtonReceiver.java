/*
 * Turns media-button broadcasts into PlaybackService start requests carrying the key code in the
 * "mediaKey" extra, forwarding only key-up events so each press arrives once.
 */
package com.minetor.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public final class MediaButtonReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event == null || event.getAction() != KeyEvent.ACTION_UP) return;
        context.startService(new Intent(context, PlaybackService.class)
            .putExtra("mediaKey", event.getKeyCode()));
    }
}
