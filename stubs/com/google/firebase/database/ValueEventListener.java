// Stand-in for Firebase's ValueEventListener.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {
    void onDataChange(@NonNull DataSnapshot snapshot);

    /**
     * The in-memory database here never calls this, unlike Firebase, which calls it when a listen
     * fails or is denied.
     */
    void onCancelled(@NonNull DatabaseError error);
}
