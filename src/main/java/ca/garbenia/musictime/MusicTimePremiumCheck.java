/*
 * Answers a premium-status query: on the MUSIC_TIME_PREMIUM_CHECK action it broadcasts the same
 * action back, with a boolean result extra read from PersistenceHelper.
 */
package ca.garbenia.musictime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MusicTimePremiumCheck extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Intents without an action are ignored, which also keeps the equals call below from
        // failing.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (intent.getAction().equals("ca.garbenia.MUSIC_TIME_PREMIUM_CHECK")) {
            try
            {
                Intent i = new Intent();
                i.setAction("ca.garbenia.MUSIC_TIME_PREMIUM_CHECK");
                i.putExtra("result", (PersistenceHelper.getUserPurchasedPremium(context)));

                // The reply goes only to the ca.garbenia.musicboss package. It is sent
                // whether or not that package is installed.
                i.setPackage("ca.garbenia.musicboss");

                context.sendBroadcast(i);
            }
            catch (Exception e){
                Log.e("MusicTimePremiumCheck","Music Boss likely not installed");
            }

        }
    }
}
