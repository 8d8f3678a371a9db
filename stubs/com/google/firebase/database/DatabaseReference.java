package com.google.firebase.database;

/**
 * Stand-in for Firebase's database reference (see FirebaseDatabase): the app only keeps one.
 */
public class DatabaseReference {
}
