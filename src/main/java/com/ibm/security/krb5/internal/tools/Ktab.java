/*
 * Command-line tool that lists, adds or deletes keytab entries. main builds a Ktab and lets
 * parseArgs fill mode, principal, password and keyTabName from the arguments, or sets mode 'l'
 * when there are none. It then opens or creates a KeyTab and dispatches on mode to addPrincipal,
 * deleteEntry or listEntries. These methods share the instance fields, so parsing must finish
 * before the keytab is opened, and keyTab must be set before dispatch. Messages come from
 * MessageCatalog keys passed through decodeString, and most failures print a message and end the
 * process with System.exit.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is a tool to manage keytab file.
 */
public class Ktab {

	/**
	 * Opened or created in main before any mode method runs; addPrincipal, deleteEntry and
	 * listEntries all dereference it without a null check.
	 */
	KeyTab keyTab;
	/**
	 * Selects the action: 'a', 'd' or 'l'. Any other value, including the default char when the
	 * arguments hold no mode option, makes main print usage and exit.
	 */
	char mode;
	String keyTabName;
	String principal;
	/**
	 * Set only by the add option; null means addPrincipal prompts for it on standard input.
	 */
	String password;
	public static boolean flag;
	
	/**
	 * Method to manage keytab.
	 */
	public static void main(String[] args) {

		Ktab ktab = new Ktab();

		if (args == null || args.length == 0)
			ktab.mode = 'l';
		else
			ktab.parseArgs(args);
		MessageCatalog messages = MessageCatalog.getInstance();
		try {
			// Without a keytab name the default keytab is used, and only add mode may create it
			// when none exists; other modes print a message and exit with status 0.
			if (ktab.keyTabName == null) {
				ktab.keyTab = KeyTab.getInstance();
				if (ktab.keyTab == null) {
					if (ktab.mode == 'a')
						ktab.keyTab = KeyTab.create();
					else {
						System.out.println(messages.getMessage(decodeString(""))); //$NON-NLS-1$
						System.exit(0);
					}
				}
			} else {
				// A named keytab must already exist for list and delete; add mode opens it
				// regardless and falls back to creating it.
				if (ktab.mode != 'a') {
					if (new File(ktab.keyTabName).exists())
						ktab.keyTab = KeyTab.getInstance(ktab.keyTabName);
					else {
						System.out.println(messages.getMessage(decodeString(""), new String[] {ktab.keyTabName})); //$NON-NLS-1$
						System.exit(0);
					}
				} else
					ktab.keyTab = KeyTab.getInstance(ktab.keyTabName);
				// Also covers getInstance returning null for an existing named file.
				if (ktab.keyTab == null)
					ktab.keyTab = KeyTab.create(ktab.keyTabName);
			}
		} catch (RealmException e) {
			// Failures while opening the keytab end the process with status 1 before any mode
			// runs.
			System.out.println(messages.getMessage(decodeString(""), new String[] {e.toString(), })); //$NON-NLS-1$
			System.exit(1);
		} catch (IOException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {e.toString(), })); //$NON-NLS-1$
			System.exit(1);
		}

		switch (ktab.mode) {
		case 'a':
			ktab.addPrincipal();
			break;

		case 'd':
			ktab.deleteEntry();
			break;

		case 'l':
			ktab.listEntries();
			break;

		default:
			ktab.printUsage();
			System.exit(0);
		}
	}

	/**
	 * Parses specified keyTab arguments. <p>
	 *
	 * @param args keyTab arguments.  Generally, this is specified on a
	 * command line.
	 */
	void parseArgs(String[] args) {
		
		MessageCatalog messages = MessageCatalog.getInstance();
		// Only two-character arguments are read as options, keyed by their second character with
		// both cases accepted; each mode option overwrites mode, so the last one given wins.
		for (int i = 0; i < args.length; i++) {
			Character option =
				(args[i].length() == 2 && args[i].startsWith("")) ?
					new Character(args[i].charAt(1)) : null;

			// arguments that are not options are skipped
			if (option != null) {
				switch (option.charValue()) {
				case 'A':
				case 'a':
					mode = 'a';
					// Moves to the option's value; if it is absent or looks like an option, a
					// message and usage are printed and the process exits with status 0.
					i++;
					if (i < args.length && !args[i].startsWith(""))
						principal = args[i];
					else {
						System.out.println(messages.getMessage(decodeString("")));
						printUsage();
						System.exit(0);
					}
					// The password is optional: the next argument is taken only if it exists and
					// is not an option, and ++i consumes it so the loop skips it.
					if (i + 1 < args.length && !args[i+1].startsWith(""))
						password = args[++i];
					else
						password = null;
					break;

				case 'd':
				case 'D':
					mode = 'd';
					i++;
					if (i < args.length && !args[i].startsWith(""))
						principal = args[i];
					else {
						System.out.println(messages.getMessage(decodeString("")));
						printUsage();
						System.exit(0);
					}
					break;

				case 'L':
				case 'l':
					mode = 'l';
					break;

				case 'K':
				case 'k':
					i++;
					if (i < args.length && !args[i].startsWith("")) {
						// When the first five characters match the decoded prefix, ignoring case,
						// they are dropped and the remainder is used as the file name.
						if (args[i].length() >= 5 && args[i].substring(0, 5).equalsIgnoreCase(decodeString("")))
							keyTabName = args[i].substring(5);
						else
							keyTabName = args[i];
					} else {
						System.out.println(messages.getMessage(decodeString("")));
						printUsage();
						System.exit(0);
					}
					break;

				default:
					printUsage();
					System.exit(0);
				}
			}
		}
	}

	/**
	 * Adds new entry to keyTab.
	 */
	void addPrincipal() {

		PrincipalName pName = null;
		MessageCatalog messages = MessageCatalog.getInstance();
		try {
			// The realm falls back to the configured default realm; a principal that cannot be
			// parsed exits with status 1.
			pName = new PrincipalName(principal);
			if (pName.getRealm() == null)
				pName.setRealm(Config.getInstance().getDefaultRealm());
		} catch (KrbException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {principal, })); //$NON-NLS-1$
			System.exit(1);
		}

		// With no password from the command line, the user is prompted with the principal's full
		// name and one line of standard input is read.
		if (password == null) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
				System.out.println(messages.getMessage(decodeString(""), new String[] {pName.toString(), })); //$NON-NLS-1$
				System.out.flush();
				password = reader.readLine();
			} catch (IOException e) {
				System.out.println(messages.getMessage(decodeString("")));
				System.exit(1);
			}
		}
		try {
			// addKey changes the table in memory and save writes it to the file; both success
			// messages print only after save returns.
			keyTab.addKey(pName, password);
			keyTab.save();
			System.out.println(messages.getMessage(decodeString("")));
			System.out.println(messages.getMessage(decodeString(""), new String[] {principal, })); //$NON-NLS-1$
		} catch (KrbCryptoException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {principal, })); //$NON-NLS-1$
			System.exit(1);
		} catch (IOException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {principal, })); //$NON-NLS-1$
			System.exit(1);
		}
	}

	/**
	 * Lists entries in keyTab.
	 */
	void listEntries() {

		MessageCatalog messages = MessageCatalog.getInstance();
		// A null array and an empty array both report an empty keytab by name; otherwise the count
		// is printed, then one line per entry with its key version number and service principal.
		KeyTabEntry[] entries = keyTab.getEntries();
		if (entries == null) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {KeyTab.tabName(), })); //$NON-NLS-1$
			return;
		}
		if (entries.length <= 0) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {KeyTab.tabName(), })); //$NON-NLS-1$
			return;
		}
		System.out.println(messages.getMessage(decodeString(""), new Object[] {new Integer(entries.length), KeyTab.tabName(), })); //$NON-NLS-1$
		for (int i = 0; i < entries.length; i++) {
			int version = entries[i].getKey().getKeyVersionNumber();
			String name = entries[i].getService().toString();
			System.out.println(messages.getMessage(decodeString(""), new Object[] {new Integer(version), name, })); //$NON-NLS-1$
		}
	}

	/**
	 * Deletes entry from keyTab.
	 */
	void deleteEntry() {
		PrincipalName pName = null;
		MessageCatalog messages = MessageCatalog.getInstance();
		try {
			pName = new PrincipalName(principal);
			if (pName.getRealm() == null)
				pName.setRealm(Config.getInstance().getDefaultRealm());
			BufferedReader reader = new BufferedReader (new InputStreamReader(System.in));
			// Asks for confirmation; only an answer equal to one of the two accepted values,
			// ignoring case, removes the entry, while any other answer or end of input exits with
			// status 0 without saving.
			System.out.println(messages.getMessage(decodeString(""), new String[] {pName.toString(), KeyTab.tabName(), decodeString(""), })); //$NON-NLS-1$
			System.out.flush();
			String answer = reader.readLine();
			if (answer != null && (answer.equalsIgnoreCase("") || //$NON-NLS-1$
			answer.equalsIgnoreCase(decodeString("")))) { //$NON-NLS-1$
				keyTab.removeEntry(pName);
				try {
					// removeEntry alters only the in-memory table, so save is needed to persist
					// the deletion.
					keyTab.save();
				} catch (IOException e) {
					System.out.println(messages.getMessage(decodeString(""), new String[] {e.toString(), })); //$NON-NLS-1$
					System.exit(1);
				}
			} else
				System.exit(0);
		} catch (KrbException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {e.toString(), })); //$NON-NLS-1$
			System.exit(1);
		} catch (IOException e) {
			System.out.println(messages.getMessage(decodeString(""), new String[] {e.toString(), })); //$NON-NLS-1$
			System.exit(1);
		}
		// Reached only after a successful save, because every failure path exits.
		System.out.println(messages.getMessage(decodeString("")));
	}

	/**
	 * Prints usage of Ktab.
	 */
	void printUsage() {
		MessageCatalog messages = MessageCatalog.getInstance();
		String prefix = decodeString("");
		// The usage text is one message filled from the prefix and five further decoded arguments.
		System.out.println(messages.getMessage(decodeString(""), new String[] {prefix, decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""), })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}
	
	/**
	 * XORs each character with a repeating five-value key.
	 */
	private static String decodeString(String s) {
		// Each character is XORed with a key picked by its index mod 5 (82, 60, 91, 93, 99), e.g.
		// 'A' (65) at index 0 becomes 65 ^ 82 = 19; because XOR undoes itself, a second pass
		// returns the input.
		char[] chars = s.toCharArray();
		int len = chars.length;
		int i = 0;

		while (i < len) {
			int key;
			switch (i % 5) {
			case 0:
				key = 82;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 93;
				break;
			default:
				key = 99;
				break;
			}
			chars[i] ^= key;
			i++;
		}
		
		return new String(chars);
	}
}
