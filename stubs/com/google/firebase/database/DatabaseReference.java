// Stand-in for a Firebase Realtime Database reference (com.google.firebase.database): a path
// into the in-memory tree held by FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    // The child reference at this relative path.
    public DatabaseReference child(String child) {
        return new DatabaseReference(database, path.length() == 0 ? child : path + "/" + child);
    }

    // Stores the value here, replacing what was here and below; null removes.
    public void setValue(Object value) {
        database.set(path, value);
    }

    // Removes the value here and everything below it.
    public void removeValue() {
        database.remove(path);
    }
}
