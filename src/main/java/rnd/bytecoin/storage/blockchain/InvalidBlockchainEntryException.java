/*
 * Checked exception declared by BlockchainStorage.push; unlike the other storage exceptions it can
 * also wrap only a cause, whose toString then becomes the message.
 */
package rnd.bytecoin.storage.blockchain;

public class InvalidBlockchainEntryException extends Exception {
    public InvalidBlockchainEntryException() {
    }

    public InvalidBlockchainEntryException(String message) {
        super(message);
    }

    public InvalidBlockchainEntryException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidBlockchainEntryException(Throwable cause) {
        super(cause);
    }
}
