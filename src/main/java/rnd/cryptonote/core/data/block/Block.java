/*
 * Holds a block as a header, a base transaction and the ids of the block's other transactions, and
 * converts it to and from bytes through static serialization contexts built once at class load.
 * The identifier is derived in steps: getHashData serializes the header, computes a Merkle root
 * over the base transaction id followed by the other ids, and appends the transaction count;
 * computeIdentifier then hashes that data with Keccak. The comparison helpers recompute or read
 * ids on each call rather than caching them.
 */
package rnd.cryptonote.core.data.block;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import rnd.cryptonote.core.data.block.identity.MerkleRootHashCalculator;
import rnd.cryptonote.core.data.block.io.serialization.BlockSerializer;
import rnd.cryptonote.core.data.block.io.serialization.HeaderSerializer;
import rnd.cryptonote.core.data.block.structure.Header;
import rnd.cryptonote.core.data.common.Varint;
import rnd.cryptonote.core.data.common.io.DeserializationContext;
import rnd.cryptonote.core.data.common.io.SerializationContext;
import rnd.cryptonote.core.data.tx.Transaction;
import rnd.cryptonote.crypto.Utils;
import rnd.cryptonote.crypto.hash.keccak.Keccak1600;

public class Block {

    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;

    private static final SerializationContext SERIALIZATION_CONTEXT;
    private static final DeserializationContext DESERIALIZATION_CONTEXT;

    static {
        BlockSerializer blockSerializer = new BlockSerializer();
        HeaderSerializer headerSerializer = new HeaderSerializer();

        // Both contexts reuse the Transaction contexts so the transactions inside a block use the
        // same encoding, and one serializer object per type serves both reading and writing.
        SERIALIZATION_CONTEXT = SerializationContext.createContextBuilder()
                .use(Transaction.getSerializationContext())
                .addSerializer(Block.class, blockSerializer)
                .addSerializer(Header.class, headerSerializer).createContext();

        DESERIALIZATION_CONTEXT = DeserializationContext.createContextBuilder()
                .use(Transaction.getDeserializationContext())
                .addDeserializer(Block.class, blockSerializer)
                .addDeserializer(Header.class, headerSerializer).createContext();
    }

    private final Header header;
    private final Transaction baseTransaction; // SHOULD guarantee the invariants (no inputs, one out, big enough unlock time)!

    /**
     * May be null; every reader goes through getTxNum, which treats null like an empty list.
     */
    private final List<byte[]> txIds;

    public Block(Header header, Transaction baseTransaction, List<byte[]> txIds) {
        this.header = header;
        this.baseTransaction = baseTransaction;
        this.txIds = txIds;
    }

    public Header getHeader() {
        return header;
    }

    public Transaction getBaseTransaction() {
        return baseTransaction;
    }

    public int getTxNum() {
        return txIds == null ? 0 : txIds.size();
    }

    public static SerializationContext getSerializationContext() {
        return SERIALIZATION_CONTEXT;
    }

    public static DeserializationContext getDeserializationContext() {
        return DESERIALIZATION_CONTEXT;
    }

    public static Block readFrom(byte[] bytes) throws IOException {
        return readFrom(new ByteArrayInputStream(bytes));
    }

    public static Block readFrom(InputStream inputStream) throws IOException {
        return DESERIALIZATION_CONTEXT.readObject(inputStream, Block.class);
    }

    public void writeTo(OutputStream out) throws IOException {
        SERIALIZATION_CONTEXT.writeObject(this, out);
    }

    // Some useful merkle tree related methods.

    /**
     * Should be used with great care.
     *
     * @return array of transaction ids without the base transaction id.
     */
    public byte[][] getTxIds() {
        // Returns a new outer array, so resizing it leaves the block alone, but the inner byte
        // arrays are the same objects as in the list.
        if(getTxNum() > 0) {
            return txIds.toArray(new byte[txIds.size()][]);
        } else {
            return new byte[0][];
        }
    }

    public byte[] getHashData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SERIALIZATION_CONTEXT.writeObject(header, out);
        } catch(IOException e) {
            throw new IllegalStateException("Cannot happen.", e);
        }

        byte[] baseTxId = baseTransaction.getId();
        // Slot 0 holds the base transaction id and the others follow in list order; with two ids
        // in txIds the array has three entries.
        byte[][] txIdentifiers = new byte[1 + getTxNum()][];
        txIdentifiers[0] = baseTxId;
        if(getTxNum() > 0) {
            int i = 1;
            for(byte[] txId : txIds) {
                txIdentifiers[i++] = txId;
            }
        }

        MerkleRootHashCalculator merkleRootHashCalculator = new MerkleRootHashCalculator(txIdentifiers);

        // The count appended as a varint includes the base transaction, so a block with two other
        // transactions writes 3.
        return Utils.concat(out.toByteArray(), merkleRootHashCalculator.rootHash(),
                Varint.valueOf(getTxNum() + 1).toByteArray());
    }

    public byte[] computeIdentifier() {
        Keccak1600 keccak = new Keccak1600();

        // Prefix the hash data with its length as a single byte.
        byte[] hashData = getHashData();

        // The cast keeps only the low eight bits of the length, so hash data of 300 bytes would
        // get a prefix byte of 44.
        keccak.update(Utils.concat(new byte[]{(byte) (hashData.length)}, hashData));

        return keccak.digest();
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch(IOException e) {
            throw new IllegalStateException("Cannot happen.");
        }
        return out.toByteArray();
    }

    /**
     * Compares computed identifier to the argument.
     *
     * @param anotherId anotherId
     * @return true iff arrays are equal
     */
    public boolean idEqualsTo(byte[] anotherId) {
        // Recomputes the full hash on every call, so callers comparing repeatedly pay for hashing
        // each time.
        return Arrays.equals(computeIdentifier(), anotherId);
    }

    /**
     * Compares this block's previous block identifier to the argument.
     *
     * @param id identifier of the previous block.
     * @return true iff arrays are equal
     * @see #idEqualsTo
     */
    public boolean prevIdEqualsTo(byte[] id) {
        // Only the header's stored previous id is compared; no block is fetched or hashed.
        return Arrays.equals(header.getPrevId(), id);
    }
}
