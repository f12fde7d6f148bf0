// Stand-in for a Firebase Realtime Database reference (com.google.firebase.database): a path
// into the in-memory tree held by g.
package com.google.firebase.database;

public class e {

    private final g database;
    private final String path;

    e(g database, String path) {
        this.database = database;
        this.path = path;
    }

    // The child reference at this relative path.
    public e a(String child) {
        return new e(database, path.length() == 0 ? child : path + "/" + child);
    }

    // Stores the value here, replacing what was here and below; null removes.
    public void a(Object value) {
        database.set(path, value);
    }

    // Removes the value here and everything below it.
    public void a() {
        database.remove(path);
    }
}
