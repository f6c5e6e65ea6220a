// Stand-in for Firebase Authentication: one local user, always signed in.
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final FirebaseUser currentUser = new FirebaseUser("local-user");

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Never null here, whereas Firebase returns null when no one is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
