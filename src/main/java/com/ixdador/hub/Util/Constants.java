/*
 * Holds the string values that screens store and compare (user roles, hostel genders, price sort
 * orders, hostel status and room sharing types), plus a default image URL. It also offers typed
 * helpers over the app's single preferences file, which FirebaseUtils supplies.
 */
package com.ixdador.hub.Util;

import android.content.Context;

import com.ixdador.hub.R;

public class Constants {
    public static final String USER_ADMIN = "admin";
    public static final String USER_STUDENT = "student";
    public static final String USER_SUPERADMIN = "superAdmin";

    /**
     * Values kept in Hostel.category and in a student's search gender.
     */
    public static final String MALE = "Boys";
    public static final String FEMALE = "Girls";

    /**
     * The three sort orders a student can pick for search results by price.
     */
    public static final String PRICE_NO_FILTER = "No Filter";
    public static final String PRICE_LOW_HIGH = "Low to High";
    public static final String PRICE_HIGH_LOW = "High to Low";

    public static final String HOSTEL_ENABLED = "Enabled";
    public static final String HOSTEL_DISABLED = "Disabled";

    public static final String SINGLE_SHARING = "Single";
    public static final String DOUBLE_SHARING = "Double";
    public static final String MULTIPLE_SHARING = "Multiple";

    /**
     * Default room image, shown until an owner's own image replaces it. An android.resource URL,
     * which the slider's Picasso and (through HubApplication's downloader) Universal Image Loader open.
     */
    public static final String IMAGE_URL = "android.resource://com.ixdador.hub/" + R.drawable.category_loading;

    /**
     * commit() writes synchronously, so a read straight after the call already sees the new value.
     */
    public static void storeString(Context context, String key, String value) {
        FirebaseUtils.getSharedPreferences(context).edit().putString(key, value).commit();
    }

    /**
     * Returns null for a key that was never stored.
     */
    public static String getString(Context context, String key) {
        return FirebaseUtils.getSharedPreferences(context).getString(key, null);
    }

    public static void storeBoolean(Context context, String key, boolean value) {
        FirebaseUtils.getSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Returns false for a key that was never stored, so a missing flag such as isLoggedIn reads as
     * logged out.
     */
    public static boolean getBoolean(Context context, String key) {
        return FirebaseUtils.getSharedPreferences(context).getBoolean(key, false);
    }
}
