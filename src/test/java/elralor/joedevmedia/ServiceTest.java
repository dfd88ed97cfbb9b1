/*
 * Checks the foreground service path. StartService issues a start intent, which the test feeds to
 * Robolectric's service controller to create and start JoeDevMediaService. The service must create
 * its notification channel, go foreground with the component's notification and bind to a
 * MediaServiceBinder that returns this same JoeDevMedia. StopService then issues a stop, and
 * destroying the service must remove the notification.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import elralor.joedevmedia.repacked.MediaServiceBinder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ServiceTest extends PlayerTestBase {

    @Test
    public void theServiceRunsInTheForegroundWithTheComponentsNotification() throws Exception {
        media.NotificationContent("Evening", "Jazz hour");
        media.Source(writeMp3("song.mp3", 5000));
        media.Play();
        // Until the player knows the duration, the source counts as live and the title is the station's.
        passUntil(() -> media.Duration() > 0);
        Application app = RuntimeEnvironment.getApplication();
        media.StartService();
        // StartService only records the intent on the shadow application; the service exists only
        // once buildService creates it from that intent.
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<JoeDevMediaService> controller =
                Robolectric.buildService(JoeDevMediaService.class, started).create().startCommand(0, 1);
        JoeDevMediaService service = controller.get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(JoeDevMediaService.CHANNEL_ID));
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(JoeDevMedia.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // The foreground notification carries the title given to NotificationContent, so the
        // service shows the component's notification rather than one of its own.
        assertEquals("Evening", foreground.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        MediaServiceBinder binder = (MediaServiceBinder) service.onBind(started);
        // The binder must hand back the very component that started the service, not a copy.
        assertSame(media, binder.getService().getPlayer());

        media.StopService();
        assertEquals(JoeDevMediaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroy is called by hand, because StopService only records the stop request.
        controller.destroy();
        assertNull(shadowOf(manager).getNotification(JoeDevMedia.NOTIFICATION_ID));
    }
}
