// Stand-in for Firebase's DatabaseException (bad paths, keys, priorities or values that cannot be converted).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
