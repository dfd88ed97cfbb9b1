/*
 * Checks the media notification the component posts under JoeDevMedia.NOTIFICATION_ID: its title,
 * text, action buttons and progress; its large icon; and whether its actions and delete intent
 * drive the player. notification() reads the posted notification from the shadow
 * NotificationManager. shown() flattens it into "title | text | [buttons] | progress" so one
 * string can be asserted. tap() sends a named action's PendingIntent and lets 300 ms pass so the
 * receiver and the player can react.
 */
package elralor.joedevmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class NotificationTest extends PlayerTestBase {

    private Notification notification() {
        NotificationManager manager = (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call fetches the latest posted notification, so call it again after every change
        // instead of keeping the object.
        return shadowOf(manager).getNotification(JoeDevMedia.NOTIFICATION_ID);
    }

    private String shown() {
        Notification n = notification();
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            buttons.add(action.title.toString());
        }
        // The last part reads "live" when progress is indeterminate and "of <max>" otherwise, so a
        // file source shows its duration in milliseconds.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + buttons + " | " + (n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)
                ? "live" : "of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    /**
     * When no action has the given title nothing is sent, but the 300 ms still pass.
     */
    private void tap(String title) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
            }
        }
        pass(300);
    }

    @Test
    public void aPlayingFileShowsItsTextButtonsAndProgress() throws Exception {
        String mp3 = writeMp3("song.mp3", 5000);
        media.NotificationContent("Morning", "Radio show");
        media.Source(mp3);
        media.Play();
        // The duration becomes known only after the player prepares; the extra 300 ms lets the
        // notification be rebuilt with it.
        passUntil(() -> media.Duration() > 0);
        pass(300);
        assertEquals("Morning | Radio show | [Previous, Pause, Next] | of " + media.Duration(), shown());
        // Metadata is keyed by the file URI. Pausing and playing again makes the title and artist
        // replace the NotificationContent text. Only the start is compared, because the progress
        // part can vary.
        ShadowMediaMetadataRetriever.addMetadata("file://" + mp3, MediaMetadataRetriever.METADATA_KEY_TITLE, "So What");
        ShadowMediaMetadataRetriever.addMetadata("file://" + mp3, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles Davis");
        media.Pause();
        media.Play();
        pass(500);
        assertTrue(shown(), shown().startsWith("So What | Miles Davis | [Previous, Pause, Next]"));
    }

    @Test
    public void aLiveStreamShowsOnlyPlayPause() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            media.Source(server.url("/live/stream"));
            passUntilEvent("SourceLoaded");
            media.Play();
            pass(500);
            // A source with no known duration gets only the play/pause button and indeterminate
            // progress.
            assertTrue(shown(), shown().endsWith(" | [Pause] | live"));
        }
    }

    @Test
    public void notificationAlbumArtSetsTheLargeArt() throws Exception {
        // The MP3 carries no embedded art, yet a large icon is set at once, is still set after 300
        // ms, and stays set when the path is empty.
        media.NotificationAlbumArt(writeMp3("song.mp3", 1000), "icon.png");
        assertNotNull(notification().getLargeIcon());
        pass(300);
        assertNotNull(notification().getLargeIcon());
        media.NotificationAlbumArt("", "none.png");
        assertNotNull(notification().getLargeIcon());
    }

    @Test
    public void buttonsReachTheReceiverAndActOnThePlayer() throws Exception {
        // The playlist helper leaves entry 1 playing. Next and Previous therefore report the
        // 1-based indices 2 and 1 along with the matching paths.
        List<String> list = playTwoEntryPlaylist();
        tap("Pause");
        assertFalse(media.IsPlaying());
        tap("Play");
        assertTrue(media.IsPlaying());
        tap("Next");
        assertTrue(events().contains("MediaNext [2, " + list.get(1) + "]"));
        tap("Previous");
        assertTrue(events().contains("MediaPrevious [1, " + list.get(0) + "]"));
        // The delete intent, sent when the notification is dismissed, must both dispatch MediaStop
        // and stop JoeDevMediaService.
        notification().deleteIntent.send();
        pass(100);
        assertTrue(events().contains("MediaStop"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(JoeDevMediaService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void fastForwardAndRewindMoveTenSecondsAndOtherActionsNothing() throws Exception {
        media.Source(writeMp3("song.mp3", 60000));
        media.Play();
        pass(300);
        // Two fast forwards and one rewind on a 60 s file give a net +10 s from a start below 1 s,
        // which is the 10000 to 12000 ms window asserted. The unknown action must change nothing.
        for (String action : new String[] {"ACTION_FAST_FORWARD", "ACTION_FAST_FORWARD", "ACTION_REWIND", "ACTION_BOGUS"}) {
            form.sendBroadcast(new Intent(form, NotificationActionReceiver.class).setAction(action));
            pass(100);
        }
        int position = media.CurrentPosition();
        assertTrue("at " + position, position >= 10000 && position < 12000);
        // Exactly three SeekPositionChanged events prove the unknown action produced no seek.
        events().removeIf(e -> !e.startsWith("SeekPositionChanged"));
        assertEquals(3, events().size());
    }
}
