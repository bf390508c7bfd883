/*
 * Checked exception declared by BlockchainStorage's pop, top, fromHeight and getTxMedianSize; its
 * constructors pass the message and cause to Exception.
 */
package rnd.bytecoin.storage.blockchain;

public class EmptyBlockchainStorageException extends Exception {

    public EmptyBlockchainStorageException() {
    }

    public EmptyBlockchainStorageException(String message) {
        super(message);
    }

    public EmptyBlockchainStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
