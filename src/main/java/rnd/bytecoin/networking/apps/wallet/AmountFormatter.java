/*
 * Converts between decimal coin strings and long amounts counted in hundred-millionths of a coin,
 * using one fixed eight-digit scale in both directions.
 */
package rnd.bytecoin.networking.apps.wallet;

public class AmountFormatter {
    public static final int COINS_BASE = 100000000;

    public static long parseAmount(String input) throws IllegalArgumentException {
        String[] coinsAndCents = input.split("\\.");
        if (coinsAndCents.length > 2) {
            throw new IllegalArgumentException("Illegal value: " + input);
        }
        Long coins = Long.valueOf(coinsAndCents[0]);
        long result = coins * COINS_BASE;
        if (coinsAndCents.length == 2) {
            String centsString = coinsAndCents[1];
            int length = centsString.length();
            if (length > 8) {
                throw new IllegalArgumentException("Invalid cents val: " + centsString);
            }
            Long cents = Long.valueOf(coinsAndCents[1]);
            // Scales the fraction by its digit count: in "1.5" the fraction 5 has length 1, so it
            // is multiplied by 10^7, giving 150000000 in total.
            int centsBase = (int) Math.pow(10, 8 - length);
            result += cents * centsBase;
        }
        return result;
    }

    public static String toPrintableString(long amount) {
        long coins = amount / COINS_BASE;
        long cents = amount % COINS_BASE;
        // Zero padding keeps the fraction's leading zeros, so an amount of 5 prints as
        // "0.00000005".
        return coins + "." + String.format("%08d", cents);
    }
}
