/*
 * Checked exception declared by BlockchainStorage.getOutputGlobalIndex; its constructors pass the
 * message and cause to Exception unchanged.
 */
package rnd.bytecoin.storage.blockchain;

public class OutputNotFoundException extends Exception {

    public OutputNotFoundException() {
    }

    public OutputNotFoundException(String message) {
        super(message);
    }

    public OutputNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
}
