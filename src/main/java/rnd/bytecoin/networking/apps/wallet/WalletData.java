/*
 * Holds two secret hex strings and a list of wallet entries, and stores the whole object with Java
 * serialization. Every instance method locks the instance, so saveTo writes a consistent snapshot,
 * and readFrom rebuilds a new instance from such a file.
 */
package rnd.bytecoin.networking.apps.wallet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WalletData implements Serializable {
	private String secretAHex;

	private String secretBHex;

	private List<WalletEntry> outputs = new LinkedList<>();

	public synchronized String getSecretAHex() {
		return secretAHex;
	}

	public synchronized void setSecretAHex(String secretAHex) {
		this.secretAHex = secretAHex;
	}

	public synchronized String getSecretBHex() {
		return secretBHex;
	}

	public synchronized void setSecretBHex(String secretBHex) {
		this.secretBHex = secretBHex;
	}

	/**
	 * Duplicate check is a linear scan using WalletEntry equality; an equal entry leaves the list
	 * unchanged and returns false.
	 */
	public synchronized boolean addIfAbsent(WalletEntry entry) {
		if (!outputs.contains(entry)) {
			outputs.add(entry);

			return true;
		}

		return false;
	}

	/**
	 * Callers get a copy, so iterating or changing it never touches the shared list.
	 */
	public synchronized List<WalletEntry> getOutputs() {
		return new ArrayList<>(outputs);
	}

	public synchronized void saveTo(File file) throws IOException {
		ObjectOutputStream out= new ObjectOutputStream(new FileOutputStream(file));
		try {
			out.writeObject(this);
		} finally {
			out.close();
		}
	}

	/**
	 * Locks the class, not an instance; a missing class during deserialization becomes an
	 * unchecked IllegalStateException.
	 */
	public synchronized static WalletData readFrom(File file) throws IOException {
		try (FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn)) {
			return (WalletData) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
