/*
 * Checked exception offering no-argument, message and message-with-cause constructors; it adds no
 * state of its own.
 */
package rnd.bytecoin.storage.common;

public class NothingFoundException extends Exception {

    public NothingFoundException() {
    }

    public NothingFoundException(String message) {
        super(message);
    }

    public NothingFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
