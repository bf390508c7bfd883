/*
 * Runs one persistence scenario against two directory-backed BlockchainStorage variants. Each
 * StorageKind opens a new instance over the same temporary directory, so reopening shows what was
 * written. Helpers build repeatable data: bytes fills 32 bytes from one seed, and baseTransaction
 * and entry build a reward block at a given height that links to a previous block identifier.
 * userTransaction builds a spending transaction with zeroed signature bytes. The scenario pushes
 * three linked entries, reopens, queries blocks, transactions and outputs, then pops the top and
 * reopens again. Further tests cover concurrent reads, refused input and the key image container.
 */
package rnd.bytecoin.storage.blockchain.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import rnd.bytecoin.storage.blockchain.BlockchainEntry;
import rnd.bytecoin.storage.blockchain.BlockchainStorage;
import rnd.bytecoin.storage.blockchain.EmptyBlockchainStorageException;
import rnd.bytecoin.storage.blockchain.InvalidBlockchainEntryException;
import rnd.bytecoin.storage.common.FileKeyImageContainer;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.core.data.tx.structure.GenInput;
import rnd.cryptonote.core.data.tx.structure.Input;
import rnd.cryptonote.core.data.tx.structure.KeyImage;
import rnd.cryptonote.core.data.tx.structure.Output;
import rnd.cryptonote.core.data.tx.structure.Target;
import rnd.cryptonote.core.data.tx.structure.ToKeyInput;
import rnd.cryptonote.core.data.tx.structure.TransactionPrefix;

public class FileBlockchainStorageTest {

    /**
     * Amount of every reward output. The scenario also calls userTransaction with it, so the user
     * outputs fall in the same amount group as the rewards.
     */
    private static final long REWARD = 7000000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Lets one scenario run against either implementation. Each open call yields a new instance
     * over the given directory, which is how a reopen is simulated.
     */
    private interface StorageKind {
        BlockchainStorage open(File dir) throws IOException;
    }

    private static final StorageKind MEMORY_INDEXING = new StorageKind() {
        @Override
        public BlockchainStorage open(File dir) throws IOException {
            return new MemoryIndexingFileBlockchainStorage(dir);
        }
    };

    private static final StorageKind FILE_INDEXING = new StorageKind() {
        @Override
        public BlockchainStorage open(File dir) throws IOException {
            return new FileIndexingFileBlockchainStorage(dir);
        }
    };

    /**
     * 32 bytes all equal to the low byte of seed; for example, seed 50 gives 32 copies of 50.
     * Seeds below 256 give distinct arrays, which serve as key images, target keys and unknown
     * ids.
     */
    private static byte[] bytes(int seed) {
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) seed);
        return bytes;
    }

    /**
     * The target key comes from the seed, so base transactions at different heights get different
     * target keys.
     */
    private static Output output(long amount, int seed) {
        return new Output(amount, new Target(Target.Type.TXOUT_TO_KEY, bytes(seed)), 0);
    }

    /**
     * One GenInput at the height and one REWARD output seeded by the height. The first prefix
     * value is height + 10, so heights 0, 1 and 2 give different transactions and ids.
     */
    private static Transaction baseTransaction(long height) throws Exception {
        return Transaction.createBaseTransaction(new TransactionPrefix(height + 10, new Input[]{new GenInput(height)},
                new Output[]{output(REWARD, (int) height)}, (byte[]) null));
    }

    /**
     * A user transaction spending the given key images, with zero bytes where its signatures stand.
     */
    public static Transaction userTransaction(long amount, byte[]... keyImages) throws IOException {
        // One ToKeyInput per key image, each of the same amount and with a one-entry key offset
        // list.
        Input[] inputs = new Input[keyImages.length];
        for (int i = 0; i < inputs.length; i++) {
            ToKeyInput input = new ToKeyInput();
            input.setAmount(amount);
            input.setKeyOffsets(new long[]{0});
            input.setKeyImage(new KeyImage(keyImages[i]));
            inputs[i] = input;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the prefix goes through the shared serialization context. Its two outputs of the
        // given amount use seeds 98 and 99, and the scenario later finds them by amount.
        Transaction.getSerializationContext().writeObject(new TransactionPrefix(0, inputs,
                new Output[]{output(amount, 98), output(amount, 99)}, (byte[]) null), out);
        // Appends 64 zero bytes per input where the signatures stand. Reading the whole array back
        // with Transaction.readFrom yields a Transaction with an id without signing anything.
        out.write(new byte[64 * inputs.length]);
        return Transaction.readFrom(out.toByteArray());
    }

    /**
     * The block's id list holds only the user transactions' ids, while the transaction list starts
     * with the base transaction. The three Varints are height, height + 1 and (height + 1) *
     * REWARD; for example, height 2 gives 2, 3 and 21000000, and the scenario reads the first back
     * through getHeight.
     */
    private static BlockchainEntry entry(long height, byte[] prevId, Transaction... userTransactions) throws Exception {
        Transaction base = baseTransaction(height);
        List<Transaction> transactions = new ArrayList<>();
        transactions.add(base);
        List<byte[]> txIds = new ArrayList<>();
        for (Transaction tx : userTransactions) {
            transactions.add(tx);
            txIds.add(tx.getId());
        }
        Block block = new Block(new Header(1, 0, 1000 + height, prevId), base, txIds);
        return new BlockchainEntry(block, transactions, Varint.valueOf(height), Varint.valueOf(height + 1),
                Varint.valueOf((height + 1) * REWARD));
    }

    @Test
    public void memoryIndexingStorageKeepsEntriesAcrossReopen() throws Exception {
        keepsEntriesAcrossReopen(MEMORY_INDEXING);
    }

    @Test
    public void fileIndexingStorageKeepsEntriesAcrossReopen() throws Exception {
        keepsEntriesAcrossReopen(FILE_INDEXING);
    }

    /**
     * Builds three linked blocks: genesis has an all-zero previous id, and each later block points
     * at the computed identifier of the one below. The only user transaction sits in the top
     * block.
     */
    private void keepsEntriesAcrossReopen(StorageKind kind) throws Exception {
        File dir = folder.newFolder();
        BlockchainStorage storage = kind.open(dir);
        Transaction userTx = userTransaction(REWARD, bytes(50));
        BlockchainEntry genesis = entry(0, new byte[32]);
        BlockchainEntry second = entry(1, genesis.getBlock().computeIdentifier());
        BlockchainEntry third = entry(2, second.getBlock().computeIdentifier(), userTx);
        storage.push(genesis);
        storage.push(second);
        storage.push(third);

        // The first instance is dropped without any close call, so every read below sees only what
        // push already wrote to dir.
        storage = kind.open(dir);
        byte[] thirdId = third.getBlock().computeIdentifier();
        assertArrayEquals(thirdId, storage.top().getBlock().computeIdentifier());
        assertEquals(1, storage.findByBlockId(second.getBlock().computeIdentifier()).getHeight().getValue());
        assertTrue(storage.hasBlock(thirdId));
        // bytes(77) is neither a block id nor a transaction id of this chain.
        assertFalse(storage.hasBlock(bytes(77)));
        assertTrue(storage.hasTransaction(userTx.getId()));
        assertFalse(storage.hasTransaction(bytes(77)));

        // With heights 0 to 2 stored, fromHeight(0) is expected to return two entries ending at
        // the top, that is, the entries above height 0.
        List<BlockchainEntry> fromGenesis = storage.fromHeight(0);
        assertEquals(2, fromGenesis.size());
        assertArrayEquals(thirdId, fromGenesis.get(1).getBlock().computeIdentifier());

        // Outputs of one amount in chain order: three rewards, then the user transaction's two outputs.
        Output userOutput = userTx.getPrefix().getOutputs()[1];
        // The rewards of heights 0, 1 and 2 take indices 0 to 2, and the user outputs seeded 98
        // and 99 take 3 and 4. So outputs[1] sits at index 4, checked both by findOutput and by
        // getOutputGlobalIndex.
        assertEquals(5, storage.getAllOutputsOfSum(REWARD).size());
        assertEquals(userOutput, storage.findOutput(REWARD, 4));
        assertEquals(4, storage.getOutputGlobalIndex(userOutput));
        // A count of 1 must give the top entry's size. A count of 100, above the three stored
        // entries, must not fail and is expected to give the height-1 entry's size.
        assertEquals(third.getTxSize().getIntValue(), storage.getTxMedianSize(1));
        assertEquals(second.getTxSize().getIntValue(), storage.getTxMedianSize(100));

        // pop returns the removed top and must also drop its block id and its transaction's id
        // from the lookups.
        assertArrayEquals(thirdId, storage.pop().getBlock().computeIdentifier());
        assertEquals(1, storage.top().getHeight().getValue());
        assertFalse(storage.hasBlock(thirdId));
        assertFalse(storage.hasTransaction(userTx.getId()));

        // The pop must survive a third open: height 1 stays on top, and only the rewards of
        // heights 0 and 1 remain for REWARD.
        storage = kind.open(dir);
        assertEquals(1, storage.top().getHeight().getValue());
        assertFalse(storage.hasBlock(thirdId));
        assertEquals(2, storage.getAllOutputsOfSum(REWARD).size());
    }

    /**
     * Two threads each look up their own block 20000 times at once, and every result must carry
     * the id asked for. Failures go into a synchronized list, because an error thrown inside a
     * thread would not fail the test by itself; the last assert reports them after both joins.
     */
    @Test
    public void blocksReadByTwoThreadsAtOnceAreTheirOwn() throws Exception {
        final BlockchainStorage storage = MEMORY_INDEXING.open(folder.newFolder());
        byte[] prevId = new byte[32];
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
        List<Thread> readers = new ArrayList<>();
        for (int height = 0; height < 2; height++) {
            storage.push(entry(height, prevId));
            // id is a fresh final local per iteration, so each thread reads a different block. It
            // also becomes the next entry's prevId.
            final byte[] id = storage.top().getBlock().computeIdentifier();
            prevId = id;
            readers.add(new Thread() {
                @Override
                public void run() {
                    try {
                        for (int i = 0; i < 20000; i++) {
                            assertArrayEquals(id, storage.findByBlockId(id).getBlock().computeIdentifier());
                        }
                    } catch (Throwable e) {
                        failures.add(e);
                    }
                }
            });
        }
        for (Thread reader : readers) {
            reader.start();
        }
        for (Thread reader : readers) {
            reader.join();
        }
        assertEquals(Collections.emptyList(), failures);
    }

    /**
     * An empty storage has no top, and an entry whose height Varint is 1 cannot be the first one
     * pushed.
     */
    @Test
    public void emptyStorageAndWrongHeightAreRefused() throws Exception {
        BlockchainStorage storage = MEMORY_INDEXING.open(folder.newFolder());
        try {
            storage.top();
            fail("Empty storage has a top.");
        } catch (EmptyBlockchainStorageException expected) {
        }
        try {
            storage.push(entry(1, new byte[32]));
            fail("Entry at height 1 pushed into an empty storage.");
        } catch (InvalidBlockchainEntryException expected) {
        }
    }

    /**
     * The user transaction's key images, seeds 1 and 2, are written by one container instance and
     * read by a new one on the same directory. The base transaction, with only a GenInput, is
     * passed along too.
     */
    @Test
    public void keyImageContainerKeepsAddedImagesAcrossReopen() throws Exception {
        File dir = folder.newFolder();
        List<Transaction> transactions = Arrays.asList(baseTransaction(0), userTransaction(REWARD, bytes(1), bytes(2)));
        new FileKeyImageContainer(dir).addAllKeyImages(transactions);

        FileKeyImageContainer container = new FileKeyImageContainer(dir);
        assertTrue(container.contains(new KeyImage(bytes(2))));
        assertFalse(container.contains(new KeyImage(bytes(3))));
        // Removal is made on one instance and checked on a newly opened one, so it must reach the
        // directory as well.
        container.removeAllKeyImages(Collections.singletonList(transactions.get(1)));
        assertFalse(new FileKeyImageContainer(dir).contains(new KeyImage(bytes(1))));
    }
}
