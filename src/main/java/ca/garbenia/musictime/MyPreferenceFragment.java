package ca.garbenia.musictime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Adapter;

/**
 * Settings screen whose SharedPreferences changes are pushed on to the watch app through
 * MainActivity.updateMusicTimeSettings.
 */
public class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "MyPreferenceFragment";

    int NEVER=0;
    int ALWAYS=1;
    int ON_SHAKE=2;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.customize_preference_layout);
        
        // This listener is built but never attached to any preference, so onPreferenceChange never
        // runs from here; the shared-preference listener below is what forwards changes.
        Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((Preference.OnPreferenceChangeListener)getActivity()).onPreferenceChange(preference, newValue);
				
				MainActivity.updateMusicTimeSettings(getActivity().getApplicationContext());
				
				return true;
			}
		}; 
    }

	@Override
	public void onResume() {
	    super.onResume();
	   
	    // Listen for preference changes while visible
	    getPreferenceScreen().getSharedPreferences()
	            .registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // Stop listening for preference changes
	    getPreferenceScreen().getSharedPreferences()
	            .unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {		
	    // Push the changed settings to the watch app
		Log.i(TAG, "OnSharedPreferenceChanged in phone app");
		// getActivity() can be null if a change arrives after the fragment detaches; any exception
		// from the push is swallowed so a settings write never crashes the screen.
		try {
			MainActivity.updateMusicTimeSettings(getActivity().getApplicationContext());
		} catch (Exception ex) { }
	}
	
	private void updatePreferenceSummaries() {
		
	}
	
	private void setEnabledDisabledStates() {
	    
	}
	
    /**
     * Throws NullPointerException if prefKey is not in the inflated hierarchy, since
     * findPreference returns null then.
     */
    private void setPreferenceSummary(String prefKey, String value) {
    	Preference pref = findPreference(prefKey);
    	pref.setSummary(value);
    }
    
    /**
     * Depth-first search for the screen that directly holds key; a null rootScreen starts from the
     * top-level screen, and null is returned when no level contains the key.
     */
    private PreferenceScreen findPreferenceScreenForPreference( String key, PreferenceScreen rootScreen ) {
        if(rootScreen == null) {
            rootScreen = getPreferenceScreen();
        }

        Adapter listAdapter = rootScreen.getRootAdapter();
        // getItem returns Preference objects here, so the cast assumes the adapter lists
        // preferences only.
        for(int i = 0; i < listAdapter.getCount(); i++) {

            // First check if this is the key we're looking for
            String thisPrefKey = ((Preference)listAdapter.getItem(i)).getKey();
            if (thisPrefKey != null && thisPrefKey.equals(key)) {

                // Found it, the current rootScreen is the good one
                return rootScreen;

            }
            // If not, check if this item is a sub screen
            else if (listAdapter.getItem(i).getClass().equals(PreferenceScreen.class)) {

                // So find in this sub screen
                PreferenceScreen ps = findPreferenceScreenForPreference( key, (PreferenceScreen)listAdapter.getItem(i) );

                // If it has been found in this sub screen
                if ( ps != null )
                    return ps;

            }
        }

        // If the key could not be found at that level or below, return null to indicate that
        return null;
    }
    
    private void openPreference( String key ) {
        // First find in which screen the preference you're looking for is (null if it is not found)
        PreferenceScreen ps = findPreferenceScreenForPreference(key, null );
        // If the preference has been found
        if ( ps != null ) {
            // Simulates a tap on the item at the preference's order, which assumes order equals
            // its adapter position in that screen.
            ps.onItemClick(null, null, findPreference(key).getOrder(), 0);
        }
    }
}
