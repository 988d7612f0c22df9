/*
 * Builds MainActivity from the package's launch intent, as the launcher would. It then prints the
 * activity title, followed by each preference's title and summary on the settings screen.
 */
package ca.garbenia.musictime;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: starts MainActivity as the launcher would and prints what the settings screen
 * shows. Run it with `mvn test -Dtest=LaunchApp`.
 */
@org.junit.runner.RunWith(org.robolectric.RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ca.garbenia.musictime");
        // setup() takes the activity through create, start and resume, so the preference fragment
        // is attached before it is looked up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).getPreferenceScreen();
        System.out.println("== " + activity.getTitle() + " ==");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            System.out.println(preference.getTitle() + ": " + preference.getSummary());
        }
    }
}
