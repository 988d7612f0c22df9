package ca.garbenia.musictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.util.List;

public class PremiumCheckTest extends WatchTestBase {

    private static final String CHECK = "ca.garbenia.MUSIC_TIME_PREMIUM_CHECK";

    private Intent askPremium() {
        app.sendBroadcast(new Intent(CHECK));
        // Robolectric hands the answer, addressed to another package, back to this app's receiver
        // too, so only the delivery of the query is run.
        shadowOf(Looper.getMainLooper()).runOneTask();
        List<Intent> answers = shadowOf(app).getBroadcastIntents();
        // Only the query's delivery ran, so the last broadcast is the answer.
        Intent answer = answers.get(answers.size() - 1);
        assertEquals("ca.garbenia.musicboss", answer.getPackage());
        return answer;
    }

    @Test
    public void answersWithTheStoredPremiumFlag() {
        // The default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertFalse(askPremium().getBooleanExtra("result", true));
        PersistenceHelper.setUserPurchasedPremium(app, true);
        assertTrue(askPremium().getBooleanExtra("result", false));
    }
}
