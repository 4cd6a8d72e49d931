// Stand-in for FirebaseApp: one default app per Application (a new Application means a new process), holding per-app stand-in state.
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;
    private final Map<Class<?>, Object> state = new HashMap<>();

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Returns the default app, making a new one when none exists or it belongs to another Application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (defaultApp == null || defaultApp.applicationContext != appContext) {
            defaultApp = new FirebaseApp(appContext);
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. "
                    + "Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /** Per-app state for the stand-ins: one object per type, made by factory on first use. */
    public synchronized <T> T getOrCreate(Class<T> type, Callable<T> factory) {
        Object value = state.get(type);
        if (value == null) {
            try {
                value = factory.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            state.put(type, value);
        }
        return type.cast(value);
    }
}
