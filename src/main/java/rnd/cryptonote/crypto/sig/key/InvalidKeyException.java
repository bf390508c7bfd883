/*
 * Checked exception holding a text message, which callers must catch or declare.
 */
package rnd.cryptonote.crypto.sig.key;

public class InvalidKeyException extends Exception {
	public InvalidKeyException(String message){
		super(message);
	}
}
