/*
 * Shared base for the player tests. Each test gets a fresh Robolectric activity of RecordingForm
 * holding a new JoeDevMedia, and the @After releases it with OnStop. Events dispatched by the
 * component are recorded in order as strings, and the latest arguments are kept by event name. The
 * time helpers advance the main looper in 10 ms steps and sleep 10 ms of real time alongside,
 * because the player runs on its own thread and clock. The file helpers write synthetic WAV and
 * MP3 files into the app's files directory and return absolute paths.
 */
package elralor.joedevmedia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Form;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * An app that holds one JoeDevMedia in its Form and records the events the Form receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {

    /** The app's screen: records each event as "Name [args]". */
    public static class RecordingForm extends Form {
        /**
         * Entries read "Name" when there are no arguments and "Name [x, y]" otherwise; tests
         * compare against these exact strings.
         */
        final List<String> events = new ArrayList<>();
        /**
         * Only the latest arguments per name are kept, so a second dispatch of the same event
         * overwrites the first.
         */
        final Map<String, Object[]> lastArgs = new HashMap<>();

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object[] args) {
            lastArgs.put(eventName, args);
            events.add(args.length == 0 ? eventName : eventName + " " + Arrays.toString(args));
            // Every event is reported to the component as handled.
            return true;
        }
    }

    protected ActivityController<RecordingForm> controller;
    protected RecordingForm form;
    protected JoeDevMedia media;

    @Before
    public void createApp() {
        // setup() takes the activity through create, start and resume, so the Form is ready before
        // the component is built on it.
        controller = Robolectric.buildActivity(RecordingForm.class).setup();
        form = controller.get();
        media = new JoeDevMedia(form);
    }

    @After
    public void releaseApp() {
        // Releases the player, receivers and notification so nothing carries into the next test.
        media.OnStop();
    }

    protected List<String> events() {
        return form.events;
    }

    /** Lets ms pass for the app and the player's thread. */
    protected void pass(long ms) {
        // Time advances in whole 10 ms steps, so pass(15) runs two steps, or 20 ms.
        for (long t = 0; t < ms; t += 10) {
            step();
        }
    }

    /** Lets time pass until the condition holds, for at most 10 s of app time. */
    protected void passUntil(BooleanSupplier condition) {
        // 1000 steps of 10 ms cap the wait at 10 s. A timeout does not fail here; the following
        // assertion reports it.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            step();
        }
        // Runs the main-thread tasks that are already due, so events posted in the last step are
        // dispatched before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void passUntilEvent(String prefix) {
        passUntil(() -> events().stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private static void step() {
        // The looper clock is simulated and moves only when idled, while the player thread runs on
        // real time; each step moves both by 10 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // An interrupt is turned into a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
    }

    /** Sets a playlist of two long MP3 files and plays the first through Next. */
    protected List<String> playTwoEntryPlaylist() throws Exception {
        List<String> list = Arrays.asList(writeMp3("a.mp3", 20000), writeMp3("b.mp3", 20000));
        // SetPlaylist leaves the index at 0; Next then moves to entry 1 and starts it.
        media.SetPlaylist(list);
        media.Next();
        pass(500);
        return list;
    }

    /** Writes a mono 16-bit PCM WAV file of a 440 Hz tone into the app's files. */
    protected String writeWav(String name, int ms) throws IOException {
        int rate = 8000;
        // At 8000 Hz, 1000 ms gives 8000 samples and 16000 data bytes, which with the 44-byte
        // header makes a 16044-byte file.
        int samples = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk declares size 16, PCM format 1, one channel, the rate, a byte rate of
        // rate*2, a block align of 2 and 16 bits per sample.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return writeFile(name, b.array());
    }

    /**
     * Writes an MP3 file of silent frames (MPEG-1 Layer III, 128 kbps, 44.1 kHz, mono, 26.1 ms each).
     * No MP3 decoder runs here, so the player plays it silently on its own clock.
     */
    protected String writeMp3(String name, int ms) throws IOException {
        // Frames last 26122 µs, so 1000 ms gives 1000000 / 26122 = 38 frames; the +1 makes 39 and
        // keeps the file at least the asked length.
        int frames = ms * 1000 / 26122 + 1;
        ByteBuffer b = ByteBuffer.allocate(frames * 417);
        for (int i = 0; i < frames; i++) {
            // Each frame is the 4-byte header followed by 413 zero bytes, 417 bytes in all,
            // matching the allocation above.
            b.put(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0xC0}).put(new byte[413]);
        }
        return writeFile(name, b.array());
    }

    protected String writeFile(String name, byte[] bytes) throws IOException {
        // An existing file of the same name is overwritten.
        File file = new File(form.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file.getAbsolutePath();
    }
}
