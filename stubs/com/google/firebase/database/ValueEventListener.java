// Stand-in for Firebase Realtime Database: the listener that receives a snapshot.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
