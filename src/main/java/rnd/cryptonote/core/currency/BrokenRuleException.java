/*
 * Checked exception with an optional message, for a broken rule.
 */
package rnd.cryptonote.core.currency;

public class BrokenRuleException extends Exception {
    public BrokenRuleException() {
    }

    public BrokenRuleException(String message) {
        super(message);
    }
}
