/*
 * Checked exception with a message and, optionally, the underlying cause, so callers must declare
 * or catch it.
 */
package rnd.cryptonote.core.data.tx;

public class TransactionException extends Exception {

    public TransactionException(String message) {
        super(message);
    }

    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
