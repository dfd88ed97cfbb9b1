/*
 * Runs a line-by-line command script against a JoeDevMedia hosted on a Robolectric Form, doing the
 * Android host's part itself. run registers the MediaStore provider, builds the form, then splits
 * each non-blank line whose first word doesn't start with # and hands it to runLine. After each
 * line it calls settle, so due main-looper work, service starts and stops, and new toasts are
 * handled before the next line. Host commands work Robolectric shadows directly; any other first
 * word is matched by name and argument count to a public JoeDevMedia method. The service
 * controller, start counter and toast count carry over from line to line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import elralor.joedevmedia.JoeDevMedia;
import elralor.joedevmedia.JoeDevMediaService;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import phone.media.MediaLibraryProvider;

/**
 * The start: an app whose Form holds a JoeDevMedia, running a blocks script (the file named by
 * -Dscript) and doing the host's part, as App Inventor and Android would, under Robolectric.
 * It prints each line it runs, each event the Form receives, each block's return value and each
 * toast. Run it with: mvn -q test -Dtest=BlocksScript -Dscript=example/demo.blocks
 */
@RunWith(RobolectricTestRunner.class)
public class BlocksScript {

    /** The app's screen: prints each event the component raises. */
    public static class ScriptForm extends Form {
        /**
         * Returning true marks every event as handled; deepToString shows nested array arguments
         * by content.
         */
        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
            System.out.println("  event " + eventName + Arrays.deepToString(args));
            return true;
        }
    }

    /**
     * Maps the short names the tags command accepts to retriever keys; an unknown name yields
     * null, which fails when unboxed for addMetadata's int key.
     */
    private static final Map<String, Integer> TAG_KEYS = Map.of(
            "title", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "artist", MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "album", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "track", MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER,
            "year", MediaMetadataRetriever.METADATA_KEY_YEAR,
            "genre", MediaMetadataRetriever.METADATA_KEY_GENRE,
            "composer", MediaMetadataRetriever.METADATA_KEY_COMPOSER,
            "bitrate", MediaMetadataRetriever.METADATA_KEY_BITRATE);

    /**
     * Names for the focus command; as with TAG_KEYS, an unknown name gives null and fails when
     * unboxed for onAudioFocusChange.
     */
    private static final Map<String, Integer> FOCUS = Map.of(
            "loss", AudioManager.AUDIOFOCUS_LOSS,
            "transient", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            "duck", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            "gain", AudioManager.AUDIOFOCUS_GAIN);

    private Form form;
    private JoeDevMedia media;
    /**
     * Null until the first started-service intent arrives, and null again after a stop destroys
     * the service.
     */
    private ServiceController<JoeDevMediaService> service;
    /**
     * Serves as the start id, so successive startCommand calls get 1, 2, 3 and so on.
     */
    private int serviceStarts;
    /**
     * Number of toasts already printed; hostSide compares it with ShadowToast's count to print
     * only new ones.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script with -Dscript=<file>");
        }
        // Registering MediaLibraryProvider under the MediaStore authority sends the media and
        // albumart inserts, and any resolver call on that authority, to it.
        Robolectric.setupContentProvider(MediaLibraryProvider.class, MediaStore.AUTHORITY);
        // setup takes the activity through create, start and resume, so the component is built on
        // a running Form.
        form = Robolectric.buildActivity(ScriptForm.class).setup().get();
        media = new JoeDevMedia(form);
        for (String line : Files.readAllLines(Paths.get(script))) {
            List<String> words = split(line.trim());
            // Lines are dropped before echoing when empty or when the first word starts with #, so
            // comments never reach runLine.
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            runLine(words.get(0), words.subList(1, words.size()));
            // Settling after every line makes each command's effects and events print before the
            // next command's echo.
            settle();
        }
    }

    private void runLine(String command, List<String> args) throws Exception {
        switch (command) {
            case "wait":
                // Advances in 10 ms steps, moving the looper clock and also sleeping 10 ms of real
                // time so background threads make progress; "wait 25" runs three steps, at t = 0,
                // 10 and 20.
                for (long t = 0; t < Long.parseLong(args.get(0)); t += 10) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    Thread.sleep(10);
                    hostSide();
                }
                break;
            case "grant":
                // Grants exactly the permissions the form last requested; with no request made
                // yet, getLastRequestedPermission gives null and this line throws.
                shadowOf(RuntimeEnvironment.getApplication())
                        .grantPermissions(shadowOf(form).getLastRequestedPermission().requestedPermissions);
                break;
            case "tags":
                String file = args.get(0);
                for (String pair : args.subList(1, args.size())) {
                    // A limit of 2 keeps later = signs in the value, so title=a=b stores "a=b"; a
                    // pair with no = has no kv[1] and throws.
                    String[] kv = pair.split("=", 2);
                    // The component reads tags as "file://<path>" and as the plain path, given or absolute.
                    String absolute = new File(file).getAbsolutePath();
                    for (String path : new String[] {file, "file://" + file, absolute, "file://" + absolute}) {
                        ShadowMediaMetadataRetriever.addMetadata(path, TAG_KEYS.get(kv[0]), kv[1]);
                    }
                }
                break;
            case "media":
                ContentValues row = new ContentValues();
                // DATA always holds the absolute path; every key=value pair becomes one more
                // column, stored as a string.
                row.put(MediaStore.Audio.Media.DATA, new File(args.get(0)).getAbsolutePath());
                for (String pair : args.subList(1, args.size())) {
                    String[] kv = pair.split("=", 2);
                    row.put(kv[0], kv[1]);
                }
                form.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
                break;
            case "albumart":
                ContentValues art = new ContentValues();
                // Links an album id to an image path through the albumart URI, so the provider can
                // answer art lookups for that album.
                art.put(MediaStore.Audio.Media.ALBUM_ID, Long.parseLong(args.get(0)));
                art.put(MediaStore.Audio.Media.DATA, new File(args.get(1)).getAbsolutePath());
                form.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), art);
                break;
            case "broadcast":
                Intent intent = new Intent(args.get(0));
                for (String pair : args.subList(1, args.size())) {
                    String[] kv = pair.split("=", 2);
                    // Every extra is put as an int, so a non-numeric value throws
                    // NumberFormatException.
                    intent.putExtra(kv[0], Integer.parseInt(kv[1]));
                }
                form.sendBroadcast(intent);
                break;
            case "focus":
                AudioManager audioManager = (AudioManager) form.getSystemService(Context.AUDIO_SERVICE);
                // Invokes the listener of the component's last focus request directly, as the
                // system would on a focus change.
                shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(FOCUS.get(args.get(0)));
                break;
            case "transport":
                transport(args);
                break;
            case "notification":
                printNotification();
                break;
            case "tap":
                // Every action whose title matches is sent, so duplicate titles fire more than
                // once; with no notification posted, notification() returns null and this throws.
                for (Notification.Action action : notification().actions) {
                    if (action.title.toString().equals(args.get(0))) {
                        action.actionIntent.send();
                    }
                }
                break;
            case "swipe":
                // deleteIntent is what the system sends when the user dismisses the notification.
                notification().deleteIntent.send();
                break;
            default:
                callBlock(command, args);
        }
    }

    /** A headset or Bluetooth button: the system hands it to the component's media session. */
    private void transport(List<String> args) {
        // Reflection reaches the session's mCbStub; calling its on* methods with the package name
        // and two zero ints runs the session callback as a hardware button would.
        Object session = ReflectionHelpers.getField(media, "mediaSession");
        Object systemSide = ReflectionHelpers.getField(session, "mCbStub");
        String name = args.get(0);
        String method = Map.of("play", "onPlay", "pause", "onPause", "next", "onNext", "previous", "onPrevious",
                "stop", "onStop", "seek", "onSeekTo", "fastforward", "onFastForward", "rewind", "onRewind").get(name);
        List<ClassParameter<?>> params = new ArrayList<>(List.of(
                ClassParameter.from(String.class, form.getPackageName()),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0)));
        // Only seek takes a position: "transport seek 5000" calls onSeekTo with a trailing long of
        // 5000.
        if (name.equals("seek")) {
            params.add(ClassParameter.from(long.class, Long.parseLong(args.get(1))));
        }
        ReflectionHelpers.callInstanceMethod(systemSide, method, params.toArray(new ClassParameter<?>[0]));
    }

    private void callBlock(String name, List<String> args) throws Exception {
        // getMethods includes inherited public methods; the first one with the right name and
        // argument count wins, so overloads with equal counts aren't told apart by type.
        for (Method method : JoeDevMedia.class.getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.size()) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(args.get(i), types[i]);
            }
            Object result = method.invoke(media, values);
            // Void blocks print nothing here; their effects show up as events printed by
            // ScriptForm.
            if (method.getReturnType() != void.class) {
                System.out.println("  " + name + " -> " + result);
            }
            return;
        }
        // Reached only when no public method has this name with this many parameters.
        throw new IllegalArgumentException("no block " + name + " with " + args.size() + " arguments");
    }

    /**
     * Converts by declared parameter type; parseBoolean gives true only for "true" in any case,
     * and any type not listed receives the raw string.
     */
    private static Object convert(String arg, Class<?> type) {
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == float.class) return Float.parseFloat(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        // Splits on commas, so "a,b" gives [a, b], copied into an ArrayList so the block gets a
        // resizable list.
        if (type == List.class) return new ArrayList<>(Arrays.asList(arg.split(",")));
        return arg;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) form.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns the notification posted under JoeDevMedia.NOTIFICATION_ID, or null when none is
        // showing.
        return shadowOf(manager).getNotification(JoeDevMedia.NOTIFICATION_ID);
    }

    private void printNotification() {
        Notification n = notification();
        if (n == null) {
            System.out.println("  notification: none");
            return;
        }
        Bundle extras = n.extras;
        List<String> buttons = new ArrayList<>();
        for (Notification.Action action : n.actions) {
            buttons.add(action.title.toString());
        }
        // progress prints "live" for an indeterminate bar and otherwise current/max, such as
        // 3000/10000; largeArt only reports whether a large icon is set.
        System.out.println("  notification: title=" + extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + extras.getCharSequence(Notification.EXTRA_TEXT)
                + " buttons=" + buttons
                + " progress=" + (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? "live"
                        : extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX))
                + " largeArt=" + (n.getLargeIcon() != null));
    }

    /** Runs what is due now, then does Android's part for what the component asked of it. */
    private void settle() {
        // idle runs only tasks already due at the current looper time; it doesn't advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
        hostSide();
    }

    private void hostSide() {
        Intent started;
        // Drains every queued start: the first one builds and creates the service with its intent,
        // and later ones only deliver another startCommand to it.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(JoeDevMediaService.class, started).create();
            }
            service.startCommand(0, ++serviceStarts);
            System.out.println("  host: JoeDevMediaService created and started");
        }
        // At most one stop is taken per call, and it is consumed even when no service exists.
        if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
            System.out.println("  host: JoeDevMediaService destroyed");
        }
        // Only the latest toast's text prints, so if two toasts appeared since the last check, the
        // earlier one is never shown.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Splits on spaces; "double quotes" keep spaces inside one argument. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        // A quoted argument loses its quotes and may be empty: Source "my song.mp3" gives [Source,
        // my song.mp3], while an unclosed quote stays part of a plain word.
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }
}
