/*
 * Reads a Kerberos credentials cache or key table and prints its contents through localized
 * message templates. main sets the mode for an empty command line or hands the arguments to
 * parseArgs, which fills mode, cacheName, showFlags and showAddresses. main then loads store as
 * either a CredentialsCache or a KeyTab, falling back to the default location when no name was
 * given. It then calls printCache or printKeyTab, which cast store back to that type, so store
 * must be loaded to match the mode first. Message keys and fixed labels pass through decode before
 * lookup.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.Messages;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ccache.DefaultCacheLocator;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.net.InetAddress;
import java.util.Date;

/**
 * This class implements the klist utility.
 *
 */

public class Klist {
    /**
     * Holds a CredentialsCache in cache mode or a KeyTab in key table mode; printCache and
     * printKeyTab cast it, so the wrong type would throw ClassCastException.
     */
    Object store;
    char[] showFlags = new char[3];
    /**
     * Set either from the command line or, when absent, to the default cache or table name, so
     * headings and not-found messages can show which store was read.
     */
    String cacheName;
    /**
     * 'c' or 'k' after parsing; any other value, including the unset default, reaches the default
     * branch of main's switch.
     */
    char mode;
    private boolean showAddresses = false;

    public static void main(String[] args) {
        Klist klist = new Klist();
        // With no arguments the tool behaves as if cache mode was requested.
        if (args == null || args.length == 0) {
            klist.mode = 'c';
        } else {
            klist.parseArgs(args);
        }
        switch (klist.mode) {
            case 'c':
                // Without an explicit name the default cache is opened and its name recorded for
                // the output heading.
                if (klist.cacheName == null) {
                    klist.store = CredentialsCache.getInstance();
                    klist.cacheName = DefaultCacheLocator.getDefaultCacheName();
                } else {
                    klist.store = CredentialsCache.getInstance(klist.cacheName);
                }
                // A null store means the cache could not be opened, so only a message naming
                // cacheName is printed.
                if (klist.store != null) {
                    klist.printCache();
                } else {
                    klist.printMessage(decode(""));
                }
                break;
            case 'k':
                if (klist.cacheName == null) {
                    klist.store = KeyTab.getInstance();
                    klist.cacheName = KeyTab.tabName();
                } else {
                    klist.store = KeyTab.getInstance(klist.cacheName);
                }
                if (klist.store != null) {
                    klist.printKeyTab();
                } else {
                    klist.printMessage(decode(""));
                }
                break;
            default:
                // A name given without a -c or -k style option leaves mode unset; that combination
                // is rejected with the usage text.
                if (klist.cacheName != null) {
                    klist.printUsage();
                    return;
                }

                klist.store = CredentialsCache.getInstance();
                klist.cacheName = DefaultCacheLocator.getDefaultCacheName();
                if (klist.store != null) {
                    klist.printCache();
                } else {
                    klist.printMessage(decode(""));
                }
                break;

        }
    }

    void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            boolean isOption = (args[i].length() >= 2) && args[i].startsWith("");
            if (isOption) {
                // The character after the leading marker selects the option, so extra characters
                // in a longer argument are ignored.
                char option = args[i].charAt(1);
                switch (option) {
                    case 'e':
                        showFlags[0] = 'e';
                        break;
                    case 'K':
                        showFlags[1] = 'K';
                        break;
                    case 't':
                        showFlags[2] = 't';
                        break;
                    case 'c':
                        mode = 'c';
                        break;
                    case 'k':
                        mode = 'k';
                        break;
                    case 'f':
                        // 'f' overwrites the slot that 'K' uses, so with both options the later
                        // one wins; for example 'K' then 'f' leaves 'f', which suppresses key
                        // strings in printKeyTab but enables ticket flags in printCache.
                        showFlags[1] = 'f';
                        break;
                    case 'a':
                        showAddresses = true;
                        break;
                    default:
                        printUsage();
                        // An unrecognized option ends the program right after the usage text, with
                        // exit status 0.
                        System.exit(0);
                }
                continue;
            }

            if (args[i].startsWith("")) {
                printUsage();
                System.exit(0);
            } else {
                if (i == (args.length - 1))
                    cacheName = args[i];
                else {
                    printUsage();
                    System.exit(0);
                }
            }
        }
    }

    void printKeyTab() {
        KeyTabEntry[] keys = ((KeyTab) store).getEntries();
        Messages msgs = Messages.getInstance();
        System.out.println(msgs.
                getMsg(
                        decode(""),
                        new Object[]{
                                cacheName,
                                new Integer(keys.length)}));
        // An empty key table prints only the heading line with a count of zero.
        if (keys.length == 0) {
            return;
        }

        for (int i = 0; i < keys.length; i++) {
            // Entries are numbered from 1 and show service principal and key version; the optional
            // lines below follow in the fixed order etype, key, timestamp.
            System.out.println(msgs.getMsg(
                    decode(""),
                    new Object[]{
                            new Integer(i + 1),
                            keys[i].getService().toString(),
                            new Integer(keys[i].getKeyVersion())}));
            if (showFlags[0] == 'e') {
                System.out.println(msgs.getMsg(
                        decode(""),
                        new Integer[]{
                                new Integer(keys[i].getKeyType())}));
            }
            if (showFlags[1] == 'K') {
                System.out.println(msgs.getMsg(
                        decode(""),
                        new String[]{
                                keys[i].getKeyString()}));
            }
            if (showFlags[2] == 't') {
                System.out.println(msgs.getMsg(
                        decode(""),
                        new Date[]{
                                keys[i].getTimeStamp().toDate()}));
            }
        }
    }

    void printCache() {
        CredentialsCache cache = (CredentialsCache) store;
        Credential[] creds = cache.getCredentials();
        String client = cache.getPrincipal().toString();
        int lenCreds = 0;
        // A null credential array is reported the same as an empty cache.
        if (creds != null) {
            lenCreds = creds.length;
        }
        Messages msgs = Messages.getInstance();
        System.out.println(msgs.getMsg(
                decode(""),
                new Object[]{
                        cacheName,
                        client,
                        new Integer(lenCreds)}));
        if (lenCreds == 0) {
            return;
        }

        for (int i = 0; i < lenCreds; i++) {
            Date startTime = creds[i].getStartTime().toDate();
            Date endTime = creds[i].getEndTime().toDate();
            String server = null;
            // Numbering uses the array index, so a skipped entry leaves a gap; if the second
            // credential fails, the output lists entries 1 and 3.
            try {
                server = creds[i].getServer().toString();
            } catch (RealmException re) {
                // entries whose server name cannot be resolved are skipped
                continue;
            }
            System.out.println(msgs.getMsg(
                    decode(""),
                    new Object[]{
                            new Integer(i + 1),
                            server,
                            startTime,
                            endTime
                    }));
            if (showFlags[0] == 'e') {
                // The numeric encryption type is turned into a display name by getEtypeName.
                String etypeName = getEtypeName(creds[i].getEncryptionType());
                System.out.println(
                        msgs.getMsg(
                                decode(""),
                                new Object[]{etypeName}));
            }
            if (showFlags[1] == 'f') {
                String flags = creds[i].getFlags().toString();
                System.out.println(msgs.getMsg(
                        decode(""),
                        new Object[]{flags}));
            }

            if (showAddresses) {
                HostAddresses addresses = creds[i].getAddresses();
                InetAddress[] chAddresses = null;
                int numOfAddresses = 0;
                // A missing address list, or one that yields no InetAddress array, is reported as
                // zero addresses.
                if (addresses != null) {
                    chAddresses = addresses.getInetAddresses();
                    if (chAddresses != null) {
                        numOfAddresses = chAddresses.length;
                    }
                }

                System.out.println(msgs.getMsg(
                        decode(""),
                        new Object[]{
                                new Integer(numOfAddresses)}));

                if (numOfAddresses != 0) {
                    String hostName = null;
                    for (int j = 0; j < numOfAddresses; j++) {
                        // Reverse name lookup can fail; the exception is dropped and the fallback
                        // below supplies a printable form.
                        try {
                            hostName =
                                    chAddresses[j].getHostName();
                        } catch (Exception e) {
                        }
                        // When no host name is available, the address's own string form is printed
                        // instead.
                        if ((hostName == null))
                            hostName = chAddresses[j].toString();

                        System.out.println(msgs.getMsg(
                                decode(""),
                                new Object[]{
                                        hostName}));
                    }
                }
            }
        }
    }

    void printMessage(String key) {
        Messages msgs = Messages.getInstance();
        String name = cacheName;
        // Without a cache name, a localized placeholder fills the message's single argument.
        if (name == null)
            name = msgs.getMsg(decode(""));

        System.out.println(msgs.getMsg(
                key,
                new String[]{
                        name}));
    }

    /**
     * Expects the layout of Date.toString(): month from characters 4 to 7, day from 8 to 10, year
     * from index 24 on, and hours and minutes from 11 to 16; a string shorter than 24 characters
     * throws StringIndexOutOfBoundsException.
     */
    String formatDate(String date) {
        String format = date.substring(4, 7) + " " +
                date.substring(8, 10) + decode("") +
                date.substring(24) + " " +
                date.substring(11, 16);
        return format;
    }

    void printUsage() {
        Messages msgs = Messages.getInstance();
        // Each usage line is a template filled with option labels; line2 passes a literal empty
        // string as its first argument.
        String line1 = msgs.getMsg(
                decode(""),
                new String[]{
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode("")});
        String line2 = msgs.getMsg(
                decode(""),
                new String[]{
                        "",
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode(""),
                        decode("")});
        // The two filled templates are joined with no separator between them.
        String usage = line1 + line2;
        System.out.println(usage);
    }

    String getEtypeName(int etype) {
        String name;
        // Known encryption type numbers map to fixed labels; cases 4 and 6 yield an empty string
        // without calling decode.
        switch (etype) {
            case EncryptedData.ETYPE_NULL:
                name = decode("");
                break;
            case EncryptedData.ETYPE_DES_CBC_CRC:
                name = decode("");
                break;
            case EncryptedData.ETYPE_DES_CBC_MD4:
                name = decode("");
                break;
            case EncryptedData.ETYPE_DES_CBC_MD5:
                name = decode("");
                break;
            case 4:
                name = "";
                break;
            case 5:
                name = decode("");
                break;
            case 6:
                name = "";
                break;
            case 7:
                name = decode("");
                break;
            case 9:
                name = decode("");
                break;
            case 10:
                name = decode("");
                break;
            case 11:
                name = decode("");
                break;
            case 12:
                name = decode("");
                break;
            case 13:
                name = decode("");
                break;
            case 14:
                name = decode("");
                break;
            case 15:
                name = decode("");
                break;
            case EncryptedData.ETYPE_DES3_CBC_SHA1:
                name = decode("");
                break;
            case EncryptedData.KERB_ETYPE_RC4_HMAC:
                name = decode("");
                break;
            case EncryptedData.KERB_ETYPE_RC4_HMAC_EXP:
                name = decode("");
                break;
            default:
                // An unmatched type returns a localized message directly instead of a fixed label.
                return Messages.getInstance().getMsg(
                        decode(""));
        }

        return name;
    }

    /**
     * Decodes an encoded string literal by XOR-ing each character with a
     * repeating five-value key.
     */
    private static String decode(String s) {
        // toCharArray gives a fresh array, so the caller's string is unchanged while characters
        // are replaced in place.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int i = 0;
        while (i < length) {
            int key;
            // The key slot is the position modulo 5; the character at index 7 uses the slot for
            // remainder 2, and index 10 starts the cycle again.
            switch (i % 5) {
                case 0:
                    key = 54;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 120;
                    break;
                default:
                    key = 121;
                    break;
            }
            // XOR is its own inverse, so applying decode twice to the same text restores the
            // input.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
