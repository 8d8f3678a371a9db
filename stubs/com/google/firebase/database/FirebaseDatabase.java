package com.google.firebase.database;

/**
 * Stand-in for Firebase's Realtime Database, which no registry here serves: only what the app
 * calls (getInstance, getReference). It stores nothing.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
