/*
 * Converts core Transaction and Block objects to and from protobuf messages that carry them as
 * opaque serialized bytes. Outbound, each transaction is serialized with toByteArray and wrapped
 * in a ByteString. Inbound, the bytes are parsed with readFrom, which can throw IOException.
 */
package rnd.bytecoin.networking.proto;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import rnd.bytecoin.networking.proto.messages.Messages;
import rnd.cryptonote.core.data.block.Block;
import rnd.cryptonote.core.data.tx.Transaction;

public class ConversionUtils {
	/**
	 * Private, so the class only serves its static helpers.
	 */
	private ConversionUtils() {
	}

	public static Messages.TransactionList convert(List<Transaction> transactionList) {
		Messages.TransactionList.Builder builder= Messages.TransactionList.newBuilder();
		for (Transaction transaction : transactionList) {
			builder.addTransaction(convert(transaction));
		}

		return builder.build();
	}

	public static Messages.Transaction convert(Transaction transaction) {
		Messages.Transaction.Builder builder= Messages.Transaction.newBuilder();
		// copyFrom copies the bytes, so later changes to the array do not alter the built message.
		builder.setTransaction(ByteString.copyFrom(transaction.toByteArray()));

		return builder.build();
	}

	public static Transaction convert(Messages.Transaction transaction) throws IOException {
		return Transaction.readFrom(transaction.getTransaction().toByteArray());
	}

	/**
	 * Parses only the block bytes; the block message carries its transactions in a separate list,
	 * read by getTransactionsFrom.
	 */
	public static Block getBlockFrom(Messages.Block block) throws IOException {
		return Block.readFrom(block.getBlock().toByteArray());
	}

	public static List<Transaction> getTransactionsFrom(Messages.Block block) throws IOException {
		// Sized to the message's count and filled in message order; the first transaction that
		// fails to parse aborts the whole call with IOException.
		List<Transaction> result= new ArrayList<Transaction>(block.getTransactions().getTransactionCount());
		for (Messages.Transaction transaction : block.getTransactions().getTransactionList()) {
			result.add(convert(transaction));
		}

		return result;
	}
}
