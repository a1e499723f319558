/*
 * Parses Kerberos keytab entries from a byte stream into KeyTabEntry objects. readEntry is given
 * the entry's size and the file version, then reads the realm, name components, optional name
 * type, timestamp, key version, key type and key bytes in that order. The position field holds the
 * bytes left in the current entry; readEntry sets it and readString and readTime lower it, so
 * those helpers only give meaningful bounds inside a readEntry call. Counts and lengths larger
 * than what remains raise an IOException.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.util.KrbDataInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class KeyTabInputStream extends KrbDataInputStream implements KeyTabConstants {

	/**
	 * Debug output is on only when the system property named by decodeString is set to true.
	 */
	boolean debug = Boolean.getBoolean(decodeString(""));

	/**
	 * Remaining byte budget of the entry being read, used to bound component counts and string and
	 * key lengths.
	 */
	int position;

	public KeyTabInputStream(InputStream inputstream) {
		super(inputstream);
	}

	int readInt()
			throws IOException {
		return read(4);
	}

	KeyTabEntry readEntry(int keylistSize, int version)
			throws IOException, RealmException {
		position = keylistSize;
		// A size of zero yields null without consuming any input.
		if (position == 0)
			return null;
		// a negative size marks an entry to be skipped
		if (position < 0) {
			skip(Math.abs(position));
			return null;
		}
		position -= 4;

		int nComponents = read(2);
		position -= 2;

		// version 0x0501 counts the realm among the components
		if (version == 1281)
			nComponents--;
		if (nComponents < 0 || nComponents > position)
			throw new IOException("Invalid number of principal name components in keytab entry: "
					+ nComponents);

		Realm realm = new Realm(readString());
		String components[] = new String[nComponents];
		for (int i = 0; i < components.length; i++)
			components[i] = readString();

		// version 0x0501 has no name type (unknown, 0)
		int nameType = 0;
		if (version != 1281) {
			nameType = read(4);
			position -= 4;
		}
		PrincipalName principal = new PrincipalName(components, nameType);
		principal.setRealm(realm);

		KerberosTime timestamp = readTime();
		// Masking treats the stored byte as unsigned, giving a key version from 0 to 255.
		int keyVersion = read() & 0xff;
		int keyType = read(2);
		int keyLength = read(2);
		if (keyLength < 0 || keyLength > position)
			throw new IOException("Invalid key length in keytab entry: "
					+ keyLength);
		byte keyData[] = readBytes(keyLength);
		// skip what the entry holds beyond the key (a 32-bit key version in newer files)
		if (position > keyLength + 1)
			skip(position - keyLength - 1);
		return new KeyTabEntry(principal, realm, timestamp, keyVersion,
				keyType, keyData);
	}

	byte[] readBytes(int length)
			throws IOException {
		byte bytes[] = new byte[length];
		read(bytes, 0, length);
		return bytes;
	}

	KerberosTime readTime()
			throws IOException {
		position -= 4;
		// The file stores seconds; widening to long before multiplying keeps values such as
		// 2,000,000,000 seconds from overflowing int when turned into milliseconds.
		return new KerberosTime(((long) read(4)) * 1000L);
	}

	protected String readString()
			throws IOException {
		String s = null;
		int length = read(2);
		position -= 2;
		if (length < 0 || length > position)
			throw new IOException("Invalid string length in keytab entry: " + length);
		byte bytes[] = new byte[length];
		read(bytes, 0, length);
		position -= length;
		try {
			s = new String(bytes, decodeString(""));
		} catch (UnsupportedEncodingException _ex) {
			s = new String(bytes);
		}
		if (debug)
			System.out.println((new StringBuffer()).append(
					decodeString("")).append(s).toString());
		return s;
	}

	// XOR-decodes an obfuscated string constant
	private static String decodeString(String s) {
		char key[] = { '\071', '=', '"', '\031', 'R' };

		char ac[] = s.toCharArray();
		for (int i = 0, j = ac.length; i < j; i++)
			ac[i] = (char) (ac[i] ^ key[i % key.length]);
		final char[] value = ac;
		return new String(value);
	}

}
