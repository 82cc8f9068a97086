/*
 * Static helpers that format seconds as hh:mm:ss and decimals as text, read and write string
 * preferences through a cache shared by the whole process, and log the SHA hash of the app's
 * signing certificates.
 */
package vn.com.valranex.kids.quizcarlogo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class Utility {

	public final static String APP_PREFERENCES = "vn.com.valranex.kids.quizcarlogo";

	public static Hashtable<String, String> htPreferences = new Hashtable<String, String>();

	// ========================================
	public static String getTimeString(long totalTimeInSecond) {
		long hours, minutes, seconds;

		// Example: 3725 s gives 1 h, 2 min and 5 s, printed as 01:02:05; each part below 10 gets a
		// leading zero, and hours of 100 or more print in full.
		hours = totalTimeInSecond / 3600;
		minutes = (totalTimeInSecond % 3600) / 60;
		seconds = totalTimeInSecond % 60;

		String result = (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes) + ":" + (seconds < 10 ? "0" + seconds : seconds);

		return result;
	}

	// =======================================
	public static String Number2String(double number, int numberOfDecial) {
		// The pattern is "#." followed by one 0 per decimal; 2 gives "#.00", which formats 3.14159
		// as 3.14.
		String decial = "#.";
		int i;
		for (i = 0; i < numberOfDecial; i++) {
			decial += "0";
		}
		DecimalFormat df = new DecimalFormat(decial);
		return df.format(number);
	}

	// ======================================
	public static String getPreference(String key, Activity currentActivity) {
		String result = "";
		// After the first read a value is cached in htPreferences, including an empty string for a
		// missing key, so later reads skip SharedPreferences.
		if (htPreferences.containsKey(key)) {
			result = htPreferences.get(key);
		} else {
			// Read preference
			SharedPreferences preferences = currentActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			result = preferences.getString(key, "");

			// Add to hashtable
			htPreferences.put(key, result);
		}

		return result;
	}

	// ========================================
	public static void setPreference(String key, String value, Activity currentActivity) {
		// Writes only when the value differs from the cached or stored one; commit writes
		// synchronously, and the cache is then updated to match.
		boolean isUpdatePreference = !getPreference(key, currentActivity).equals(value);
		if (isUpdatePreference) {
			SharedPreferences preferences = currentActivity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
			preferences.edit().putString(key, value).commit();
			htPreferences.put(key, value);
		}
	}

	// =======================================
	public static String printKeyHash(Activity context) {
		PackageInfo packageInfo;
		// Returns the Base64 SHA digest of the last signature in the loop, or null if the lookup
		// fails or there are no signatures.
		String key = null;
		try {
			// getting application package name, as defined in manifest
			String packageName = context.getApplicationContext().getPackageName();

			// Retriving package info
			packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

			for (Signature signature : packageInfo.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				key = new String(Base64.encode(md.digest(), Base64.DEFAULT));

				Log.e("Key Hash=", key);
			}
		} catch (PackageManager.NameNotFoundException e1) {
			Log.e("Name not found", e1.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e("No such an algorithm", e.toString());
		} catch (Exception e) {
			Log.e("Exception", e.toString());
		}

		return key;
	}
}
