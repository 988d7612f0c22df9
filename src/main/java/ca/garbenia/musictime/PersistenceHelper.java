/*
 * Stores and reads a premium-purchase flag in the default SharedPreferences under one fixed key.
 */
package ca.garbenia.musictime;

import android.content.Context;
import android.preference.PreferenceManager;

public class PersistenceHelper {
	
	private static final String user_purchased_premium = "user_purchased_premium";
	
	/**
	 * Store whether the user purchased premium
	 */
	public static void setUserPurchasedPremium(Context context, Boolean premium) 
	{
		// commit writes synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(user_purchased_premium, premium).commit();
	}
	
	/**
	 * Get whether the user purchased premium
	 */
	public static Boolean getUserPurchasedPremium(Context context)
	{
		// Returns false when the flag was never stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(user_purchased_premium, false);
	}
}
