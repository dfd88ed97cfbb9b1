/*
 * Runs the player as a foreground service. onCreate registers the notification channel on Android
 * O and later. Each start command then fetches the JoeDevMedia singleton, asks it for a
 * notification and promotes the service under JoeDevMedia.NOTIFICATION_ID, or stops the service
 * when there is no instance or that step throws. Bound clients get a MediaServiceBinder wrapping
 * this service and can reach the player through getPlayer. On destruction the player's
 * notification is dismissed and the foreground state is dropped.
 */
package elralor.joedevmedia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import elralor.joedevmedia.repacked.MediaServiceBinder;

public class JoeDevMediaService extends Service {

    private static final String TAG = "JoeDevMediaService";
    /**
     * ID of the channel created in createNotificationChannel; on O and later a notification must
     * name a channel that already exists.
     */
    public static final String CHANNEL_ID = "JoeDevMediaServiceChannel";

    /**
     * Reassigned from the singleton in both onCreate and onStartCommand, so it holds whatever
     * instance was current at the latest of those calls, or null if none existed.
     */
    private JoeDevMedia player;
    /**
     * Created once per service object and returned to every client that binds.
     */
    private final IBinder binder = new MediaServiceBinder(this);

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Servicio creado");

        // Obtener la instancia de JoeDevMedia
        player = JoeDevMedia.getInstance();

        // onCreate runs before the first onStartCommand, so the channel exists by the time
        // startForeground posts on it.
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Servicio iniciado");

        // Obtener la instancia de JoeDevMedia
        player = JoeDevMedia.getInstance();

        if (player != null) {
            try {
                // Mostrar la notificación usando el método del componente
                Notification notification = player.showNotification();

                // Iniciar el servicio en primer plano
                startForeground(JoeDevMedia.NOTIFICATION_ID, notification);

                Log.d(TAG, "Notificación foreground iniciada");
            } catch (Exception e) {
                // Any exception, including one thrown by startForeground, stops the service
                // instead of leaving it running without a notification.
                Log.e(TAG, "Error al mostrar notificación", e);
                stopSelf();
            }
        } else {
            Log.w(TAG, "Instancia de JoeDevMedia no disponible");
            stopSelf();
        }

        // Si el servicio se cierra inesperadamente, reiniciarlo
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Servicio destruido");

        // Ocultar la notificación usando el método del componente
        if (player != null) {
            // Skipped when no singleton was found at start, since player is then null.
            player.dismissNotification();
        }

        // Passing true also removes the notification that was shown with startForeground.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so older devices skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        "JoeDevMedia Service",
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription("Reproductor de música JoeDevMedia");
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(false);
                // Clearing the sound keeps the channel silent despite its high importance.
                channel.setSound(null, null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                }

                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) {
                    // Creating a channel whose ID already exists does not change its importance.
                    manager.createNotificationChannel(channel);
                    Log.d(TAG, "Canal de notificación creado");
                }

            } catch (Exception e) {
                // Failures are only logged; the service keeps running without a registered
                // channel.
                Log.e(TAG, "Error al crear canal de notificación", e);
            }
        }
    }

    // Método para verificar si el player está disponible
    public boolean isPlayerAvailable() {
        // True once onCreate or onStartCommand has found a singleton instance.
        return player != null;
    }

    // Método para obtener el player desde el servicio
    public JoeDevMedia getPlayer() {
        return player;
    }
}
