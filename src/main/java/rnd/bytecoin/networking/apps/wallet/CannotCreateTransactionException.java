/*
 * Checked exception that takes a message and an optional cause, and adds no state to Exception.
 */
package rnd.bytecoin.networking.apps.wallet;

public class CannotCreateTransactionException extends Exception {

    public CannotCreateTransactionException(String message) {
        super(message);
    }

    public CannotCreateTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
