/*
 * Turns headset broadcasts into calls on the shared JoeDevMedia instance. Unplugging a wired
 * headset, or the system's audio-becoming-noisy signal, pauses playback and reports a disconnect.
 * Plugging a headset in only reports a connect.
 */
package elralor.joedevmedia.repacked;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import elralor.joedevmedia.JoeDevMedia;

public final class HeadsetReceiver extends BroadcastReceiver {
    private JoeDevMedia media;

    public HeadsetReceiver(JoeDevMedia media) {
        this.media = media;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
            // The extra is 0 when unplugged and 1 when plugged; a missing extra yields -1, which
            // matches neither branch and is ignored.
            int state = intent.getIntExtra("state", -1);
            if (state == 0) {
                // A disconnect is reported only when something was playing, so an idle player
                // raises no event.
                if (this.media.exoPlayer != null && this.media.exoPlayer.isPlaying()) {
                    this.media.Pause();
                    this.media.HeadphonesDisconnected();
                }
            } else if (state == 1) {
                this.media.HeadphonesConnected();
            }
        } else if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY") && this.media.exoPlayer != null && this.media.exoPlayer.isPlaying()) {
            this.media.Pause();
            this.media.HeadphonesDisconnected();
        }
    }
}
