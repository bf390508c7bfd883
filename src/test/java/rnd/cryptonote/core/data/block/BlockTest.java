/*
 * Round-trips a base transaction and a block through their byte forms. It checks the parsed copies
 * by id, fields and identifier, including a block read through a stream that yields one byte per
 * call. Two further tests cut or rewrite the tail of a serialized block and expect Block.readFrom
 * to throw IOException.
 */
package rnd.cryptonote.core.data.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.TrickleInputStream;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.extra.ExtraInfo;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;

public class BlockTest {

    /**
     * length bytes all equal to seed's low byte, so each seed gives a recognisable array.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) seed);
        return bytes;
    }

    @Test
    public void blockAndBaseTransactionSurviveSerialization() throws Exception {
        // The second amount, 70000000000, is above the int range, so the round trip checks that
        // amounts survive as longs.
        Output[] outputs = {
                new Output(5000000L, new Target(Target.Type.TXOUT_TO_KEY, bytes(32, 1)), 0),
                new Output(70000000000L, new Target(Target.Type.TXOUT_TO_KEY, bytes(32, 2)), 1)};
        TransactionPrefix prefix = new TransactionPrefix(17, new Input[]{new GenInput(7)}, outputs, new ExtraInfo(bytes(32, 3)));
        Transaction baseTx = Transaction.createBaseTransaction(prefix);

        Transaction readTx = Transaction.readFrom(baseTx.toByteArray());
        assertArrayEquals(baseTx.getId(), readTx.getId());
        assertEquals(7, ((GenInput) readTx.getPrefix().getInputs()[0]).getHeight());
        assertEquals(outputs[1], readTx.getPrefix().getOutputs()[1]);

        Block block = new Block(new Header(1, 0, 1400000000L, bytes(32, 4), bytes(4, 5)), baseTx,
                Arrays.asList(bytes(32, 6), bytes(32, 7)));
        Block read = Block.readFrom(block.toByteArray());
        // The parsed block must give the same identifier, hold 2 transaction ids and keep their
        // order.
        assertArrayEquals(block.computeIdentifier(), read.computeIdentifier());
        assertEquals(2, read.getTxNum());
        assertArrayEquals(bytes(32, 7), read.getTxIds()[1]);
        assertArrayEquals(block.computeIdentifier(), Block.readFrom(new TrickleInputStream(block.toByteArray())).computeIdentifier());
    }

    @Test(expected = IOException.class)
    public void truncatedBlockIsRefused() throws Exception {
        Transaction baseTx = Transaction.createBaseTransaction(new TransactionPrefix(0, new Input[]{new GenInput(0)},
                new Output[0], new ExtraInfo(bytes(32, 3))));
        // A block built with a null id list. Dropping its last 2 bytes must make the read run out
        // of input rather than return a partial block.
        byte[] bytes = new Block(new Header(1, 0, 1L, bytes(32, 0)), baseTx, null).toByteArray();
        Block.readFrom(Arrays.copyOf(bytes, bytes.length - 2));
    }

    @Test(expected = IOException.class)
    public void blockDeclaringMoreTransactionsThanItHoldsIsRefused() throws Exception {
        Transaction baseTx = Transaction.createBaseTransaction(new TransactionPrefix(0, new Input[]{new GenInput(0)},
                new Output[0], new ExtraInfo(bytes(32, 3))));
        byte[] bytes = new Block(new Header(1, 0, 1L, bytes(32, 0)), baseTx, null).toByteArray();
        // Treats the last byte of the serialized block as its one-byte transaction count for the
        // null list. It replaces that byte with a Varint count of Integer.MAX_VALUE - 8 and puts
        // no ids after it. An OutOfMemoryError from sizing storage by the declared count would
        // fail this test, which expects IOException.
        byte[] txNum = Varint.valueOf(Integer.MAX_VALUE - 8).toByteArray();
        // The copy keeps all but the last byte and makes room for the longer count.
        byte[] declaring = Arrays.copyOf(bytes, bytes.length - 1 + txNum.length);
        System.arraycopy(txNum, 0, declaring, bytes.length - 1, txNum.length);
        Block.readFrom(declaring);
    }
}
