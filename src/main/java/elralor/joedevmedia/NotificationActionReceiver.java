/*
 * Turns broadcast action strings into calls on the JoeDevMedia singleton. Play resumes playback,
 * and fast-forward and rewind move by 10000 ms. Every player call is skipped when no instance
 * exists, but a stop action still stops JoeDevMediaService either way. Unknown actions are only
 * logged.
 */
package elralor.joedevmedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationActionReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "Action received: " + action);

        // Must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (action == null) {
            return;
        }

        // Obtener la instancia singleton del JoeDevMedia
        JoeDevMedia joeDevMedia = JoeDevMedia.getInstance();

        switch (action) {
            // Matching uses String.equals, so action names are case sensitive.
            case "ACTION_PLAY":
                if (joeDevMedia != null) {
                    joeDevMedia.Resume();
                }
                break;

            case "ACTION_PAUSE":
                if (joeDevMedia != null) {
                    joeDevMedia.Pause();
                }
                break;

            case "ACTION_STOP":
                if (joeDevMedia != null) {
                    joeDevMedia.Stop();
                }
                // Detener también el servicio
                Intent stopIntent = new Intent(context, JoeDevMediaService.class);
                context.stopService(stopIntent);
                break;

            case "ACTION_NEXT":
                if (joeDevMedia != null) {
                    joeDevMedia.Next();
                }
                break;

            case "ACTION_PREVIOUS":
                if (joeDevMedia != null) {
                    joeDevMedia.Previous();
                }
                break;

            case "ACTION_FAST_FORWARD":
                if (joeDevMedia != null) {
                    joeDevMedia.FastForward(10000); // 10 segundos
                }
                break;

            case "ACTION_REWIND":
                if (joeDevMedia != null) {
                    joeDevMedia.Rewind(10000); // 10 segundos
                }
                break;

            default:
                Log.w(TAG, "Acción no reconocida: " + action);
                break;
        }
    }
}
