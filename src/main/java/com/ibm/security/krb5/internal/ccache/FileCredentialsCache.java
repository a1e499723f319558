/*
 * Holds a Kerberos credential cache in memory as a list of credentials tied to one client
 * principal. The reading constructors parse the stream in load: version, a header only for
 * VERSION_1284, the principal, then credentials until the stream reports nothing available.
 * addCredential replaces older entries for the same server, the lookup methods scan the list, and
 * save writes version, header, principal and credentials to the writer in list order. save needs a
 * constructor that was given an OutputStream.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class FileCredentialsCache extends CredentialsCache {

    /**
     * The default version and a null header are what save writes for a cache built by the
     * output-only constructor.
     */
    private int version = CcacheVersions.VERSION_1283;

    private CacheHeader header;
    private PrincipalName principal;
    private Realm realm;
    private Vector credentials = new Vector();
    
    /**
     * Boolean.getBoolean is true only when the named system property equals "true", ignoring case.
     */
    private boolean debug = Boolean.getBoolean(decodeString(""));
    private CCacheInputStream input = null;
    private CcacheWriter output = null;

    /**
     * Parses the whole stream at construction, so every stored credential is in memory once the
     * constructor returns.
     */
    public FileCredentialsCache(PrincipalName p, InputStream in) throws IOException, KrbException {

        if (in == null) {
            ErrorMessages.reportIllegalArgument(decodeString(""));
            principal = p;
            load();
            return;

        }

        input = new CCacheInputStream(in);

        principal = p;
        load();

    }

    /**
     * Nothing is read here: the credential list starts empty, and version and header keep their
     * defaults for save.
     */
    public FileCredentialsCache(PrincipalName p, OutputStream out) {

        if (out == null) {
            ErrorMessages.reportIllegalArgument(decodeString(""));

        } else {
            output = new CcacheWriter(out);
        }

        if (p == null) {
            ErrorMessages.reportIllegalArgument(decodeString(""));
        }

        principal = p;

    }

    /**
     * Loads from the input first, then attaches a writer so the loaded and added credentials can
     * be saved back.
     */
    public FileCredentialsCache(PrincipalName pPri, InputStream in, OutputStream out)
            throws IOException, KrbException {
        this(pPri, in);

        output = new CcacheWriter(out);
    }

    private synchronized void load() throws KrbException, IOException {
        version = input.readVersion();

        // Versions 0x0501 to 0x0503 carry no header; an unknown version is reported with its hex
        // value appended, e.g. 0x0505 appends "505".
        switch (version) {
            case CcacheVersions.VERSION_1281:
                header = null;
                break;

            case CcacheVersions.VERSION_1282:
                header = null;
                break;

            case CcacheVersions.VERSION_1283:
                header = null;
                break;

            case CcacheVersions.VERSION_1284:
                header = input.readHeader();
                break;

            default:
                header = null;
                ErrorMessages.reportError(
                        decodeString(""),
                        new String[] { decodeString("")
                                + Integer.toHexString(version) });
                break;
        }

        PrincipalName p = input.readPrincipal();
        //
        // Must have same principal.
        //
        if (principal != null) {
            // A principal passed to the constructor must match the stored one; if none was passed,
            // the stored principal is adopted.
            if (!principal.match(p)) {
                ErrorMessages.reportIllegalState(decodeString(""));
            }
        } else
            principal = p;

        realm = principal.getRealm();

        // Reading ends when available() returns zero, so the stream must report its remaining
        // bytes for every credential to be loaded.
        while (input.available() > 0) {
            credentials.addElement(input.readCredentials());
        }

    }

    /**
     * An entry matches when its server name components and realm both equal the new one's,
     * ignoring case. A match whose end time is at or before the new one is removed; a match that
     * ends later is kept. Example: cached end 100, new end 200 removes the cached entry and
     * appends the new one; new end 50 keeps the cached entry. If any match existed and none was
     * removed, the new credential is dropped; otherwise it is appended.
     */
    public void addCredential(Credential pCredential) {
        if (pCredential == null) {
            ErrorMessages.reportIllegalArgument(decodeString(""));
        }

        boolean serverFound = false;
        boolean replaced = false;

        Credential cachedCredential = null;

        int endTimeComparison;

        if (!credentials.isEmpty()) {

            for (int i = 0; i < credentials.size(); i++) { // Find match

                cachedCredential = (Credential) credentials.elementAt(i);

                if (!namesEqual(pCredential.server.getNameStrings(),
                        cachedCredential.server.getNameStrings()))
                    continue;

                if (!pCredential.server.getRealmString()
                        .equalsIgnoreCase(cachedCredential.server.getRealmString()))
                    continue;

                serverFound = true;

                long expl = pCredential.endTime.getTime();
                long cl = cachedCredential.endTime.getTime();

                endTimeComparison = expl < cl ? -1 : (expl == cl ? 0 : 1);

                if (endTimeComparison < 0) {
                    continue;
                }

                if (debug) {
                    System.out.println(decodeString(""));
                }

                // Discard the old ones
                //
                credentials.removeElementAt(i--);
                // The index was stepped back before removal so the element that shifts into slot i
                // is still checked.
                replaced = true;

            }
            if (serverFound && !replaced) {
                return;
            }
            if (debug) {
                System.out.println(decodeString(""));
            }
        }

        // New credentials go at the end, which makes them the first found by getDefaultCreds'
        // backward scan.
        credentials.addElement(pCredential);
    }

    public PrincipalName getPrincipal() {
        return principal;
    }

    public synchronized void save() throws IOException, KrbException {
        if (output == null) {
            ErrorMessages.reportIllegalState(decodeString(""));

        }

        // Writes version and header first, then the principal, then each credential in list order;
        // an empty list writes nothing after the principal.
        output.writeHeader(version, header);
        output.writePrincipal(principal);

        Credential[] cs = getCredentials();
        if (cs != null) {
            for (int i = 0; i < cs.length; i++) {
                output.writeCredential(cs[i]);
            }
        }

    }

    /**
     * Compares component by component ignoring case; arrays of different lengths never match,
     * while {"HOST","a"} and {"host","A"} do.
     */
    boolean namesEqual(String[] a, String[] b) { // Does NOT consider Realm
        if (a.length != b.length) {
            return false;
        }

        for (int i = 0; i < a.length; i++) {
            if (!a[i].equalsIgnoreCase(b[i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns null rather than an empty array when there are no credentials, so every caller
     * checks for null; otherwise a new array in list order.
     */
    public Credential[] getCredentials() {

        if (credentials.isEmpty()) {
            return null;
        }

        Credential[] creds = new Credential[credentials.size()];

        for (int i = 0; i < credentials.size(); i++) {
            creds[i] = (Credential) credentials.elementAt(i);
        }

        return creds;
    }

    /**
     * With null options this is lookupCredential; otherwise the first credential in list order
     * whose server matches, whose realm string is exactly equal and whose flags match the options.
     */
    public Credential getCreds(LoginOptions o, PrincipalName service, Realm r) {
        if (o == null) {
            return lookupCredential(service, r);
        }

        Credential[] credentials = getCredentials();

        if (credentials == null) {
            return null;
        }

        for (int i = 0; i < credentials.length; i++) {
            if (service.match(credentials[i].server)
                    && r.toString().equals(credentials[i].realm.toString())
                    && credentials[i].flags.match(o))
                return credentials[i];
        }
        return null;
    }

    /**
     * Realms are compared with case-sensitive string equality here, unlike addCredential, which
     * ignores case; the first match in list order is returned.
     */
    public Credential lookupCredential(PrincipalName service, Realm r) {
        Credential[] credentials = getCredentials();

        if (credentials == null) {
            return null;
        }

        for (int i = 0; i < credentials.length; i++) {
            if (service.match(credentials[i].server)
                    && r.toString().equals(credentials[i].realm.toString()))
                return credentials[i];
        }
        return null;
    }

    public Credential getDefaultCreds() {

        Credential[] credentials = getCredentials();
        if (credentials == null) {
            return null;
        }
        // Scanning from the end returns the most recently added credential whose server string
        // starts with the given prefix.
        for (int i = credentials.length - 1; i >= 0; i--) {
            if (credentials[i].server.toString()
                    .startsWith(decodeString("")))
                return credentials[i];
        }
        return null;
    }

    /**
     * Only drops references; the streams given to the constructors are not closed here.
     */
    public void close() {
        credentials = null;
        principal = null;
        realm = null;
        input = null;
        output = null;
    }
    
    // XOR-decodes an obfuscated string constant.
    private static String decodeString(String string) {
        char[] cs = string.toCharArray();

        int i = 0;
        while (i < cs.length) {
            // The mask character is picked by index modulo 5, so index 9 uses the fifth one and
            // index 10 the first again.
            cs[i] ^=
                    i % 5 == 0
                            ? '='
                            : i % 5 == 1
                                    ? '3'
                                    : i % 5 == 2 ? 'y' : i % 5 == 3 ? '\017' : '\012';
            i++;
        }

        return new String(cs);
    }
}
