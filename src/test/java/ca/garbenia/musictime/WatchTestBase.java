/*
 * Test base that stands in for the phone's Pebble app. Helpers broadcast RECEIVE, ACK and NACK
 * intents into the app and read back what it broadcast. Robolectric's main looper is idled, or
 * moved forward in time, so that delayed work runs. Each test starts with the image transfer
 * cancelled, a buffer size of 126, a 144 by 168 resolution and no art-begin runnable.
 */
package ca.garbenia.musictime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plays the watch through PebbleKit's broadcasts: reads the phone's SEND intents and answers
 * with RECEIVE, RECEIVE_ACK and RECEIVE_NACK intents, as the phone's watch app would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WatchTestBase {

    static final String SEND = "com.getpebble.action.app.SEND";
    static final String FLUSH = "ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH";

    Application app;

    @Before
    public void resetStaticState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MainService keeps its state in statics, which outlive a test
        MainService.cancelCurrentImageTransfer();
        MainService.setBufferSize(126);
        MainService.setWatchResolution(144, 168);
        // The field is private, so reflection is used to set it to null.
        Field runnable = MainService.class.getDeclaredField("sendAlbumArtBeginMessageRunnable");
        runnable.setAccessible(true);
        runnable.set(null, null);
    }

    List<Intent> broadcasts(String action) {
        // Idling first delivers any pending broadcasts. The list holds every broadcast since the
        // test began, in the order sent, including those the test sent itself.
        idle();
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    List<Intent> sent() {
        return broadcasts(SEND);
    }

    Intent lastSent() {
        List<Intent> sent = sent();
        // Throws IndexOutOfBoundsException when nothing has been sent.
        return sent.get(sent.size() - 1);
    }

    static PebbleDictionary data(Intent send) throws Exception {
        // PebbleKit's SEND intent carries the dictionary as JSON in msg_data.
        return PebbleDictionary.fromJson(send.getStringExtra("msg_data"));
    }

    static int transactionId(Intent send) {
        // Returns -1 when the intent has no transaction id.
        return send.getIntExtra("transaction_id", -1);
    }

    void ack(int transactionId) {
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE_ACK").putExtra("transaction_id", transactionId));
        idle();
    }

    void nack(int transactionId) {
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE_NACK").putExtra("transaction_id", transactionId));
        idle();
    }

    /**
     * A null dictionary is sent as an empty msg_data string. Each call idles the looper, so the
     * app's reaction is finished when the call returns.
     */
    void receive(UUID uuid, int transactionId, PebbleDictionary dict) {
        app.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE").putExtra("uuid", uuid)
                .putExtra("transaction_id", transactionId).putExtra("msg_data", dict == null ? "" : dict.toJsonString()));
        idle();
    }

    static PebbleDictionary command(int cmd) {
        PebbleDictionary dict = new PebbleDictionary();
        // Key 0 holds the command number as a single unsigned byte.
        dict.addUint8(0, (byte) cmd);
        return dict;
    }

    static void idle() {
        // Runs every task that is already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(int millis) {
        // Moves the clock forward and runs the tasks that fall due, such as the work the tests
        // expect after 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // 100 pixels: the first `count` of `colour`, the rest of `rest`
    static Bitmap art(int colour, int count, int rest) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100; i++)
            bitmap.setPixel(i % 10, i / 10, i < count ? colour : rest);
        return bitmap;
    }
}
