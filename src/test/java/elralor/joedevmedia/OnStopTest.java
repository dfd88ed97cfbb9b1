/*
 * Verifies that OnStop tears everything down. A stream with status polling, a sleep timer and a
 * loop is started, then OnStop is called. After that, no event may reach the Form: not when the
 * status page changes, not after a long clock jump, and not on a headset broadcast. The player,
 * the sleep timer, the media session and the notification must all be gone.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class OnStopTest extends PlayerTestBase {

    @Test
    public void onStopReleasesEverythingAndNothingFiresAfterwards() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.page("/status-json.xsl", "{\"song\":\"Nina Simone - Sinnerman\"}");
            media.Source(server.url("/stream"));
            passUntilEvent("SourceLoaded");
            media.Play();
            passUntilEvent("MetadataUpdated");
            // These calls schedule work ahead of time, so the check after OnStop also covers
            // callbacks that were already pending.
            media.SleepTimer(1);
            media.Loop(1000, 5000);
            pass(500);

            media.OnStop();
            events().clear();
            // A new song on the status page, a 61 s jump of the main looper and a headset
            // broadcast each give any callback left behind a chance to fire. The event list must
            // still be empty afterwards.
            server.page("/status-json.xsl", "{\"song\":\"Chet Baker - Almost Blue\"}");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            form.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            pass(500);
        }
        assertEquals("[]", events().toString());
        assertFalse(media.IsPlaying());
        assertFalse(media.IsSleepTimerActive());
        // The session field is read by reflection, because OnStop has to null it, not just
        // deactivate it.
        assertNull(ReflectionHelpers.getField(media, "mediaSession"));
        NotificationManager manager = (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(JoeDevMedia.NOTIFICATION_ID));
    }
}
