/*
 * Checks what MainActivity does at start-up and that a changed setting reaches the watch as a
 * single ten-entry message. It also checks that a launch command from the watch app is
 * acknowledged and followed by the settings message, then, 200 ms later, by a queue flush and the
 * colour message. A non-premium user gets no art.
 */
package ca.garbenia.musictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;
import java.util.UUID;

public class MainActivityTest extends WatchTestBase {

    /**
     * Broadcast by the app when it acknowledges a message from the watch.
     */
    private static final String ACK = "com.getpebble.action.app.ACK";

    private PreferenceFragment launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void startShowsSettingsStartsServiceAndAsksForNotificationAccess() {
        assertEquals(10, launch().getPreferenceScreen().getPreferenceCount());
        ShadowApplication shadow = shadowOf(app);
        assertEquals(MainService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadow.getNextStartedActivity().getAction());

        // The system binds NLService once access is granted; that brings the app back
        Robolectric.buildService(NLService.class).create().get().onBind(new Intent());
        // Idling delivers the BRING_TO_FRONT broadcast that follows the bind, and its receiver
        // starts the activity checked next.
        idle();
        Intent front = shadow.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void changedSettingIsPushedToTheWatch() throws Exception {
        PreferenceFragment fragment = launch();
        int before = sent().size();
        ((ListPreference) fragment.findPreference("middle_top_show_option")).setValue("2");
        List<Intent> sent = sent();
        assertEquals(before + 1, sent.size());
        PebbleDictionary settings = data(sent.get(before));
        // All ten settings go out, not just the changed one. The bottom info option carries its
        // stored default of 3.
        assertEquals(10, settings.size());
        assertEquals(2L, (long) settings.getInteger(PebbleWatchappReceiver.CUST_MIDDLE_TOP_SHOW_OPTION));
        assertEquals(3L, (long) settings.getInteger(PebbleWatchappReceiver.CUST_BOTTOM_INFO_OPTION));
    }

    @Test
    public void watchLaunchIsAckedAndPushesSettingsThenTheArtSequence() throws Exception {
        Robolectric.buildService(MainService.class).create();
        FileIOService.saveBitmapToSDCard(app, art(Color.RED, 100, 0));

        PebbleDictionary launch = command(3);
        receive(UUID.randomUUID(), 11, launch);
        // A null dictionary reaches the app as an empty msg_data string.
        receive(mConstants.PEBBLE_APP_UUID, 12, null);
        assertEquals("other watch apps and empty messages are ignored", 0, broadcasts(ACK).size());

        int before = sent().size();
        receive(mConstants.PEBBLE_APP_UUID, 13, launch);
        // Only the launch carrying the watch app's UUID is acknowledged, and the acknowledgement
        // echoes its transaction id, 13.
        assertEquals(13, transactionId(broadcasts(ACK).get(0)));
        assertEquals(before + 1, sent().size());
        assertTrue(data(lastSent()).contains(PebbleWatchappReceiver.CUST_TOP_SHOW_OPTION));
        // The settings message goes out at once, while the flush waits for the 200 ms delay.
        assertEquals(0, broadcasts(FLUSH).size());

        later(200);
        assertEquals(1, broadcasts(FLUSH).size());
        PebbleDictionary colour = data(lastSent());
        assertEquals(Color.RED, (long) colour.getInteger(4));
        assertEquals(0L, (long) colour.getInteger(5));
        later(2000);
        // Only the settings and colour messages were sent, so without premium the art-size message
        // never follows.
        assertEquals("no art without premium", before + 2, sent().size());
    }
}
