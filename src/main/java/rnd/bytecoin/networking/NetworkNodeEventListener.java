/*
 * Callback that receives a new block together with its transaction list; instances are passed to
 * registerEventListener.
 */
package rnd.bytecoin.networking;

import java.util.List;

import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;

public interface NetworkNodeEventListener {

    void onNewBlock(Block block, List<Transaction> transactionList);
}
