/*
 * Checks KeySetOps on freshly generated key pairs. A block template's reward output, paid to a
 * parsed address, must be recognised through the owner's view key and be spendable through its
 * spend key. Address strings must round-trip and altered ones must be refused. KeyFactory must
 * reject a public key that is not a curve point and a short private key. All addresses share one
 * Varint prefix.
 */
package rnd.cryptonote.core.keyset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.util.Collections;

import org.junit.Test;

import rnd.bytecoin.storage.common.BlockchainUtils;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;
import rnd.cryptonote.crypto.sig.key.InvalidKeyException;
import rnd.cryptonote.crypto.sig.key.KeyFactory;
import rnd.cryptonote.crypto.sig.key.KeyPair;
import rnd.cryptonote.crypto.sig.key.PublicKey;

public class KeySetOpsTest {

    /**
     * A different prefix, 7, must make parsing fail.
     */
    private static final byte[] PREFIX = Varint.valueOf(6).toByteArray();

    private final KeyFactory keyFactory = new KeyFactory();

    private KeySetOps newKeySet() {
        KeyPair a = keyFactory.generateKeyPair();
        KeyPair b = keyFactory.generateKeyPair();
        return new KeySetOps(a.getPrivateKey(), b.getPrivateKey(), a.getPublicKey(), b.getPublicKey());
    }

    @Test
    public void rewardOutputIsRecognisedAndSpendableByTheOwnerOnly() throws Exception {
        KeySetOps owner = newKeySet();
        // The template pays the address parsed back from the owner's own string, not the owner
        // object, so the string must carry the public keys.
        KeySetOps address = KeySetOps.parseAddress(PREFIX, owner.toAddress(PREFIX));
        Block template = BlockchainUtils.createBlockTemplate(0, 0, new byte[32], Collections.emptyList(),
                BlockchainUtils.CURRENCY_RULES, keyFactory.generateKeyPair(), address);

        TransactionPrefix prefix = template.getBaseTransaction().getPrefix();
        PublicKey publicR = keyFactory.decodePublicKey(ExtraInfo.parse(prefix.getExtra()).getTxPubKey());
        // The checked reward output sits at index 1, and that index is the first argument of each
        // derivation below.
        Output output = prefix.getOutputs()[1];
        PublicKey target = keyFactory.decodePublicKey(output.getTarget().getPublicKey());

        // Both the view-key derivation and the public key of the spend-key derivation must give
        // the target. Index 0 or another key set must not.
        assertEquals(target, owner.calculateFromViewKey(1, publicR));
        assertEquals(target, keyFactory.generatePublicKey(owner.calculateFromSpendKey(1, publicR)));
        assertNotEquals(target, owner.calculateFromViewKey(0, publicR));
        assertNotEquals(target, newKeySet().calculateFromViewKey(1, publicR));
    }

    @Test
    public void addressRoundTripsAndBadAddressesAreRefused() {
        KeySetOps keySet = newKeySet();
        String address = keySet.toAddress(PREFIX);
        assertEquals(address, KeySetOps.parseAddress(PREFIX, address).toAddress(PREFIX));

        // Character 20 becomes '2', or '3' if it already is '2', so the string differs in exactly
        // one place.
        char changed = address.charAt(20) == '2' ? '3' : '2';
        assertRefused(PREFIX, address.substring(0, 20) + changed + address.substring(21));
        assertRefused(Varint.valueOf(7).toByteArray(), address);
        assertRefused(PREFIX, address.substring(0, address.length() - 1));
        // Character 20 replaced with '0' must also be refused.
        assertRefused(PREFIX, address.substring(0, 20) + '0' + address.substring(21));
    }

    private static void assertRefused(byte[] prefix, String address) {
        try {
            KeySetOps.parseAddress(prefix, address);
            fail("Address accepted: " + address);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void invalidKeyEncodingsAreRefused() {
        // First byte 2 and the rest zero is expected not to decode to a curve point.
        byte[] noPoint = new byte[32];
        noPoint[0] = 2;
        try {
            keyFactory.decodePublicKey(noPoint);
            fail("Not a curve point accepted.");
        } catch (InvalidKeyException expected) {
        }
        try {
            // 31 bytes must be refused as too short.
            keyFactory.decodePrivateKey(new byte[31]);
            fail("Short private key accepted.");
        } catch (InvalidKeyException expected) {
        }
    }
}
