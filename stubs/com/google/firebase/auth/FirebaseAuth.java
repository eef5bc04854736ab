// Stand-in for Firebase's FirebaseAuth: sign-in is not rebuilt; the signed-in user is the database node auth/currentUser.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseAuth {
    /** Seed node {uid, displayName, email, photoUrl} of the signed-in user. */
    public static final String CURRENT_USER_PATH = "auth/currentUser";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile boolean signedOut;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** The user stored at auth/currentUser, or null when there is none or after signOut(). */
    public FirebaseUser getCurrentUser() {
        if (signedOut) return null;
        DataSnapshot[] read = new DataSnapshot[1];
        // the stand-in database answers synchronously
        FirebaseDatabase.getInstance().getReference(CURRENT_USER_PATH)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                        read[0] = snapshot;
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {
                    }
                });
        DataSnapshot s = read[0];
        if (s == null || !s.hasChild("uid")) return null;
        return new FirebaseUser(s.child("uid").getValue(String.class), s.child("displayName").getValue(String.class),
                s.child("email").getValue(String.class), s.child("photoUrl").getValue(String.class));
    }

    public void signOut() {
        signedOut = true;
    }

    /** Test seam (called by FirebaseDatabase.resetForTests()): the seed user is signed in again. */
    public static void resetForTests() {
        INSTANCE.signedOut = false;
    }
}
