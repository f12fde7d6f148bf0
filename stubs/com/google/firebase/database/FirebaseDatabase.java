// Stand-in for the Firebase Realtime Database (com.google.firebase.database): one in-memory tree
// per started application, values kept by slash-separated path; nothing is sent anywhere.
package com.google.firebase.database;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Context app;
    private final TreeMap<String, Object> values = new TreeMap<String, Object>();

    private FirebaseDatabase(Context app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        Context app = FirebaseApp.app();
        if (app == null) {
            throw new IllegalStateException("Firebase is not started: call FirebaseApp.initializeApp(context) first");
        }
        if (instance == null || instance.app != app) {
            instance = new FirebaseDatabase(app);
        }
        return instance;
    }

    // The root reference.
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    // Values by path, read-only, for tests.
    public Map<String, Object> values() {
        synchronized (values) {
            return Collections.unmodifiableMap(new TreeMap<String, Object>(values));
        }
    }

    void set(String path, Object value) {
        synchronized (values) {
            remove(path);
            // A value higher up the path is replaced by the node that now holds this one.
            for (int i = path.lastIndexOf('/'); i > 0; i = path.lastIndexOf('/', i - 1)) {
                values.remove(path.substring(0, i));
            }
            if (value != null) {
                values.put(path, value);
            }
        }
    }

    void remove(String path) {
        synchronized (values) {
            if (path.length() == 0) {
                values.clear();
                return;
            }
            values.remove(path);
            Iterator<String> it = values.tailMap(path + "/").keySet().iterator();
            while (it.hasNext() && it.next().startsWith(path + "/")) {
                it.remove();
            }
        }
    }
}
