// Stand-in for Firebase's DatabaseError.
package com.google.firebase.database;

public class DatabaseError {
    /**
     * Unlike Firebase's error, this holds no code or details.
     */
    private final String message;

    private DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
