package net.sqlcipher;

/**
 * Stand-in for SQLCipher's SQLException: an unchecked database error, a subclass of the
 * platform's android.database.SQLException.
 */
public class SQLException extends android.database.SQLException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
