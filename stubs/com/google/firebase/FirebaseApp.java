// Stand-in for Firebase app start-up (com.google.firebase): remembers the application it was
// started for; the database is then an in-memory one (see database.FirebaseDatabase).
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static Context app;

    public static void initializeApp(Context context) {
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // The application started last, or null before any start-up.
    public static Context app() {
        return app;
    }
}
