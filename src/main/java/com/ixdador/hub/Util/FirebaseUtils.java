package com.ixdador.hub.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.FirebaseDatabase;

public class FirebaseUtils {
    private static final String PREFERENCES = "HostelHub";

    /**
     * The one preferences file of the app; Constants reads and writes the same one.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static FirebaseDatabase getDatabase() {
        return FirebaseDatabase.getInstance();
    }
}
