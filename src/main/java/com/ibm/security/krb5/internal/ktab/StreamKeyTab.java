/*
 * Keeps keytab entries in a Vector that load fills once from the constructor's input stream; save
 * writes them back in list order when an output stream was given. Lookups scan from the end, so
 * the most recently appended match wins. indexOf, addKey and removeEntry scan from the front and
 * touch only the first match. addKey replaces that first match with a new DES key one key version
 * higher and appends it at the end. The version field starts at 1282, which is 0x0502, and load
 * replaces it with the version read.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.DesParity;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A keytab read from an input stream and written to an output stream by
 * save(); KeyTab keeps one in a file.
 */
public class StreamKeyTab {

	private KeyTabInputStream reader;

	/**
	 * This is null when the object was built with only an input stream, and then save throws
	 * IOException.
	 */
	private KeyTabOutputStream writer;

	private int version;

	private Vector entries;

	private boolean debug;

	public StreamKeyTab(InputStream inputstream)
			throws IOException, KrbException {
		reader = null;
		writer = null;
		version = 1282;
		entries = new Vector();
		// The flag is the Boolean system property whose name decodeString yields. It only controls
		// the size printout in load.
		debug = Boolean.getBoolean(decodeString(""));
		if (inputstream == null) {
			throw new IllegalArgumentException(decodeString(
					""));
		} else {
			// The whole keytab is read here, so a read error is thrown from the constructor
			// itself.
			reader = new KeyTabInputStream(inputstream);
			load(reader);
			return;
		}
	}

	public StreamKeyTab(InputStream inputstream, OutputStream outputstream)
			throws IOException, KrbException {
		// Loading runs first, so version holds the version read from the input by the time it is
		// handed to the writer below.
		this(inputstream);
		if (outputstream == null) {
			throw new IllegalArgumentException(decodeString(
					""));
		} else {
			writer = new KeyTabOutputStream(outputstream, version);
			return;
		}
	}

	public StreamKeyTab(OutputStream outputstream)
			throws IOException, KrbException {
		reader = null;
		writer = null;
		version = 1282;
		entries = new Vector();
		debug = Boolean.getBoolean(decodeString(""));
		if (outputstream == null) {
			throw new IllegalArgumentException(decodeString(
					""));
		} else {
			writer = new KeyTabOutputStream(outputstream);
			return;
		}
	}

	private void load(KeyTabInputStream kis)
			throws IOException, RealmException {
		// The version is read before any entry because readEntry is given it for every record.
		version = kis.readVersion();
		int keylistSize = 0;
		// Records are read until the stream reports no bytes available. Each record starts with a
		// 32-bit size that readEntry receives along with the version.
		while (kis.available() > 0) {
			keylistSize = kis.readInt();
			if (debug)
				System.out.println((new StringBuffer())
						.append(
								decodeString(""))
						.append(keylistSize).toString());
			KeyTabEntry entry = kis.readEntry(keylistSize,
					version);
			// An entry read as null is dropped, so entries never holds null.
			if (entry != null)
				entries.addElement(entry);
		}
	}

	public KeyTabEntry getEntry(PrincipalName principal) {
		if (entries == null)
			return null;
		int endIndex = entries.size() - 1;
		// without a principal the last entry is returned
		if (principal == null)
			return endIndex < 0 ? null : (KeyTabEntry) entries.elementAt(endIndex);
		// The scan runs newest first. With two entries for the same principal, the one appended
		// later, such as a key added by addKey, is returned.
		for (int i = endIndex; i >= 0; i--) {
			KeyTabEntry entry = (KeyTabEntry) entries.elementAt(i);
			if (entry.service.match(principal))
				return entry;
		}

		return null;
	}

	public EncryptionKey getKey(PrincipalName principal, int keyType) {
		if (entries == null)
			return null;
		if (principal == null)
			throw new IllegalArgumentException(decodeString(
					""));
		KeyTabEntry entry = null;
		boolean matches = false;
		// As in getEntry, the newest entry that matches the principal and also has the requested
		// key type wins. An entry that matches the principal with another type is passed over.
		for (int i = -1 + entries.size(); i >= 0; i--) {
			entry = (KeyTabEntry) entries.elementAt(i);
			matches = entry.service.match(principal);
			if (matches)
				if (entry.getKeyType() == keyType)
					return entry.getKey();
		}

		return null;
	}

	public EncryptionKey[] getKeys(PrincipalName principal) {
		if (entries == null)
			return null;
		if (principal == null)
			throw new IllegalArgumentException(decodeString(
					""));
		Vector vector = new Vector();
		EncryptionKey key = null;
		KeyTabEntry entry = null;
		boolean matches = false;
		// Keys come out newest first. When nothing matches, the method returns null, not an empty
		// array.
		for (int i = -1 + entries.size(); i >= 0; i--) {
			entry = (KeyTabEntry) entries.elementAt(i);
			matches = entry.service.match(principal);
			if (matches)
				if ((key = entry.getKey()) != null)
					vector.add(key);
		}

		if (vector.size() == 0)
			return null;
		else
			return (EncryptionKey[]) vector.toArray(new EncryptionKey[0]);
	}

	public EncryptionKey getFirstKey(PrincipalName principal) {
		// getEntry searches from the end, so this is the key of the last matching entry. A null
		// principal yields the key of the last entry in the list.
		KeyTabEntry entry = getEntry(principal);
		if (entry == null)
			return null;
		else
			return entry.getKey();
	}

	public boolean containsEntry(PrincipalName principal) {
		if (principal == null)
			throw new IllegalArgumentException(decodeString(
					""));
		if (entries != null)
			for (int i = 0; i < entries.size(); i++)
				if (((KeyTabEntry) entries.elementAt(i)).service
						.match(principal))
					return true;

		return false;
	}

	public void addKey(PrincipalName service, String password)
			throws KrbCryptoException {
		// The key is always type 1, made by DesParity.stringToKey from the password followed by
		// the principal's salt.
		byte key[] = DesParity.stringToKey(password
				+ service.getSalt());
		int keyType = 1;
		int index = indexOf(service);
		int keyVersion = 1;
		// a replaced key gets the next key version number
		if (index != -1) {
			KeyTabEntry oldEntry = (KeyTabEntry) entries.elementAt(index);
			keyVersion = oldEntry.keyVersion;
			entries.removeElementAt(index);
			keyVersion++;
		}
		KeyTabEntry newEntry = new KeyTabEntry(service,
				service.getRealm(), new KerberosTime(System
						.currentTimeMillis()), keyVersion, keyType, key);
		entries.addElement(newEntry);
	}

	int indexOf(PrincipalName service) {
		int index = -1;
		if (service == null)
			throw new IllegalArgumentException(decodeString(
					""));
		if (entries != null)
			for (int i = 0; i < entries.size(); i++)
				if (service.match(((KeyTabEntry) entries.elementAt(i))
						.getService()))
					return i;
		return index;
	}

	public KeyTabEntry[] getEntries() {
		KeyTabEntry ktes[] = null;
		if (entries == null)
			return null;
		ktes = new KeyTabEntry[entries.size()];
		for (int i = 0; i < ktes.length; i++)
			ktes[i] = (KeyTabEntry) entries.elementAt(i);

		return ktes;
	}

	public synchronized void save()
			throws IOException {
		if (writer == null)
			throw new IOException(decodeString(""));
		// Every call writes the header and then every entry in list order.
		writer.writeHeader();
		for (int i = 0; i < entries.size(); i++)
			writer.writeEntry((KeyTabEntry) entries.elementAt(i));
	}

	public void removeEntry(PrincipalName service) {
		// Only the first match from the front is removed; later entries for the same principal
		// remain.
		int entryIndex = indexOf(service);
		if (entryIndex != -1)
			entries.removeElementAt(entryIndex);
	}

	// XOR-decodes an obfuscated string constant
	private static String decodeString(String s) {
		// Each character is XORed with the key character at its index modulo five, so applying the
		// method twice returns the input.
		char key[] = { 'O', 'f', 'o', '\004', '\002' };
		char ac[] = s.toCharArray();
		for (int i = 0, j = ac.length; i < j; i++)
			ac[i] = (char) (ac[i] ^ key[i % key.length]);

		final char[] value = ac;
		return new String(value);
	}

}
