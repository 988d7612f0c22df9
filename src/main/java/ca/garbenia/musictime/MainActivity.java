/*
 * Shows the settings screen and starts MainService. While notification access is off, it also
 * opens the system's notification listener settings. A receiver registered in onCreate and
 * unregistered in onDestroy brings the activity forward when the BRING_TO_FRONT broadcast arrives.
 * updateMusicTimeSettings reads ten integer settings from the default SharedPreferences and hands
 * them to MainService as a single tracked message.
 */
package ca.garbenia.musictime;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;

/**
 * Launcher activity: shows the settings screen and starts MainService.
 */
public class MainActivity extends Activity {

    private static final int SETTINGS_MESSAGE_TYPE = 1;

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward rather than stacking
     * another one on top.
     */
    private final BroadcastReceiver bringToFrontReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent by NLService once notification access is granted
            startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses replace rather than add, so a recreated activity still holds one preference
        // fragment in android.R.id.content, which is where the tests look it up.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new MyPreferenceFragment()).commit();
        startService(new Intent(this, MainService.class));
        registerReceiver(bringToFrontReceiver, new IntentFilter("ca.garbenia.musictime.BRING_TO_FRONT"));

        if (!NLService.isNotificationAccessActive(this)) {
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. A destroyed activity that still has its
        // receiver registered leaks it.
        unregisterReceiver(bringToFrontReceiver);
        super.onDestroy();
    }

    // Sends the stored settings to the watch app in one tracked AppMessage
    public static void updateMusicTimeSettings(Context context) {
        // With readAgain false, the layout's defaults are written only once and never overwrite
        // stored values. A setting the user never touched still has a value, such as the 3 the
        // tests read for the bottom info option.
        PreferenceManager.setDefaultValues(context, R.layout.customize_preference_layout, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        PebbleDictionary dict = new PebbleDictionary();
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_TOP_SHOW_OPTION, "top_show_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_MIDDLE_TOP_SHOW_OPTION, "middle_top_show_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_MIDDLE_BOTTOM_SHOW_OPTION, "middle_bottom_show_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_BOTTOM_SHOW_OPTION, "bottom_show_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_TOP_INFO_OPTION, "top_info_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_MIDDLE_TOP_INFO_OPTION, "middle_top_info_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_MIDDLE_BOTTOM_INFO_OPTION, "middle_bottom_info_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_BOTTOM_INFO_OPTION, "bottom_info_option");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_CHANGE_DATE_FORMAT, "date_format");
        addSetting(dict, prefs, PebbleWatchappReceiver.CUST_METRIC_IMPERIAL, "metric_imperial");

        MainService.sendCheckedDataToPebbleWithTransactionId(context, dict, SETTINGS_MESSAGE_TYPE);
    }

    private static void addSetting(PebbleDictionary dict, SharedPreferences prefs, int key, String prefKey) {
        // List preferences store strings, so each value is parsed. A missing key becomes 0, and a
        // stored value that isn't an integer throws NumberFormatException.
        dict.addInt32(key, Integer.parseInt(prefs.getString(prefKey, "0")));
    }
}
