/*
 * Kerberos principal wrapped as a GSS-API name. It can be built from a string plus a name-type
 * Oid, from bytes, or directly from a PrincipalName. String input goes through initFromString to
 * resolveName. For host-based services, resolveName canonicalises the host with qualifyHost and
 * then finds a realm from a system property, from Config by host or by domain, or from the default
 * realm. User names that lack '@' get the default realm appended. export writes a four-byte
 * big-endian length followed by the name bytes, and decodeExport reads that same layout back. The
 * principal field holds the resolved name, and accessors check it for null before use.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSNameImpl;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

class Krb5GssName implements GSSNameSpi
{
    /**
     * equals, export, toString, getStringNameType and getRealm all check this for null before use.
     */
    private PrincipalName principal;
    private byte[] tokenPrefix = { 4, 1 };
    private Debug debug = new Debug();
    /**
     * Set in the static block from a string produced by unscramble. If that Oid cannot be built,
     * it stays null.
     */
    private static Oid principalNameOid;
    /**
     * The set of Oids that initFromString accepts. getNameTypes hands out this same array, so
     * callers share it.
     */
    private static final Oid[] nameTypes;

    @Override
    public Provider getProvider() {
        return Krb5MechFactory.defaultProvider();
    }

    @Override
    public boolean equals(final GSSNameSpi gssNameSpi) throws GSSException {
        if (gssNameSpi == null)
            return false;
        if (!(gssNameSpi instanceof Krb5GssName))
            return false;
        if (this.isAnonymousName() || gssNameSpi.isAnonymousName())
            return false;
        final Krb5GssName krb5GssName = (Krb5GssName)gssNameSpi;
        if (this.principal == null || krb5GssName.principal == null)
            return false;
        return this.principal.equals(krb5GssName.principal);
    }
    
    @Override
    public byte[] export() throws GSSException {
        // A name without a principal exports as an empty array rather than as a token with a zero
        // length header.
        if (this.principal == null) {
            return new byte[0];
        }
        try {
            final String s = this.principal.toString();
            byte[] bytes = null;
            try {
                // The charset name comes from unscramble. If encoding fails, the platform default
                // charset is used, so in that case the bytes can differ between machines.
                bytes = s.getBytes(unscramble(""));
            }
            catch (Exception ex) {
                bytes = s.getBytes();
            }
            final int length = bytes.length;
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The length is written big-endian, most significant byte first. For example, a
            // 300-byte name gives 00 00 01 2C followed by the 300 name bytes. decodeExport
            // reverses this.
            byteArrayOutputStream.write((length >>> 24) & 0xFF);
            byteArrayOutputStream.write((length >>> 16) & 0xFF);
            byteArrayOutputStream.write((length >>> 8) & 0xFF);
            byteArrayOutputStream.write((length >>> 0) & 0xFF);
            byteArrayOutputStream.write(bytes, 0, length);
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex2) {
            // Any failure while building the token is reported through ErrorMessages with major
            // code 3.
            ErrorMessages.throwGssException(3, 0, unscramble(""), new String[0]);
            return null;
        }
    }
    
    @Override
    public Oid getMechanism() {
        return Krb5MechFactory.getKrb5Oid();
    }
    
    @Override
    public String toString() {
        if (this.principal == null)
            return null;
        return this.principal.toString();
    }
    
    @Override
    public boolean isAnonymousName() {
        return false;
    }
    
    static Oid[] getNameTypes() {
        return Krb5GssName.nameTypes;
    }
    
    // Reads a four-byte big-endian length followed by the principal name bytes.
    private PrincipalName decodeExport(final byte[] array) throws GSSException {
        final int length = array.length;
        // The four-byte length header has to be present before it can be read.
        int n = 0 + 4;
        if (length < n) {
            ErrorMessages.throwGssException(3, 0, unscramble(""), new Integer[0]);
        }
        // Reassembles the header into an int, so bytes 00 00 01 2C give 300. If the top byte is
        // 0x80 or higher, the sum comes out negative, and the next check catches that.
        final int nameLength = ((array[0] & 0xFF) << 24) + ((array[0 + 1] & 0xFF) << 16) + ((array[0 + 2] & 0xFF) << 8) + ((array[0 + 3] & 0xFF) << 0);
        // Rejects negative lengths and lengths longer than the bytes that follow the header. Bytes
        // past nameLength are ignored.
        if (nameLength < 0 || array.length - n < nameLength) {
            ErrorMessages.throwGssException(3, 0, unscramble(""), new Integer[0]);
        }
        final byte[] nameBytes = new byte[nameLength];
        System.arraycopy(array, n, nameBytes, 0, nameLength);
        String s = null;
        try {
            s = new String(nameBytes, unscramble(""));
        }
        catch (Exception ex) {
            s = new String(nameBytes);
        }
        this.debug.out(5, new StringBuffer().append(unscramble("")).append(s).toString());
        try {
            // The decoded string is parsed by PrincipalName. A KrbException passes its return code
            // on as the minor status.
            return new PrincipalName(s);
        }
        catch (KrbException ex2) {
            ErrorMessages.throwGssException(3, ex2.returnCode(), unscramble(""), new String[0]);
        }
        catch (Exception ex3) {
            ErrorMessages.throwGssException(3, 0, unscramble(""), new String[0]);
        }
        return null;
    }
    
    private void initFromString(final String principalString, final Oid oid) throws GSSException {
        if (principalString == null) {
            ErrorMessages.throwGssException(3, 0, unscramble(""));
        }
        // A missing name type is treated as a plain user name.
        if (oid == null) {
            this.resolveName(principalString, GSSName.NT_USER_NAME);
            return;
        }
        // Any other Oid must be one of nameTypes, or the error is reported with major code 4.
        if (!oid.containedIn(getNameTypes())) {
            ErrorMessages.throwGssException(4, 0, unscramble(""), new String[0]);
        }
        this.resolveName(principalString, oid);
    }
    
    Krb5GssName(final String s, final Oid oid) throws GSSException {
        this.initFromString(s, oid);
    }
    
    Krb5GssName(final byte[] array, final Oid oid) throws GSSException {
        if (array == null) {
            ErrorMessages.throwGssException(3, 0, unscramble(""));
        }
        // Only NT_EXPORT_NAME input is parsed as an export token. All other bytes are decoded as
        // text, with the same charset fallback as export, and then resolved like a string name.
        if (oid != null && oid.equals(GSSName.NT_EXPORT_NAME)) {
            this.principal = this.decodeExport(array);
            return;
        }
        String s;
        try {
            s = new String(array, unscramble(""));
        }
        catch (UnsupportedEncodingException ex) {
            s = new String(array);
        }
        this.initFromString(s, oid);
    }
    
    Krb5GssName(final PrincipalName principal) throws GSSException {
        if (principal == null) {
            ErrorMessages.throwGssException(3, 0, unscramble(""));
        }
        this.principal = principal;
    }
    
    private void resolveName(String s, final Oid oid) throws GSSException {
        // Both host-based Oids, the GSSName constant and the RFC 2743 one, go through host
        // qualification and realm lookup.
        boolean hostBased = oid.equals(GSSName.NT_HOSTBASED_SERVICE);
        if (hostBased || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            s = this.qualifyHost(s);
            this.debug.out(5, new StringBuffer().append(unscramble("")).append(s).toString());
            // 64 is '@'. After qualifyHost, the string has the form service@host.
            final int index = s.indexOf(64);
            if (index == -1) {
                final String message = unscramble("");
                ErrorMessages.throwGssException(3, 0, message, new String[0]);
            }
            final String replace = s.replace('@', '/');
            final String substring = replace.substring(index + 1);
            this.debug.out(5, new StringBuffer().append(unscramble("")).append(substring).toString());
            Config instance = null;
            try {
                instance = Config.getInstance();
            }
            catch (KrbException ex) {
                ErrorMessages.throwGssException(11, 0, unscramble(""), new String[0]);
            }
            // A non-null value from ConfigPropertyAction overrides every Config lookup.
            final String realmProperty = (String) AccessController.doPrivileged(new ConfigPropertyAction(this));
            String realm;
            if (realmProperty == null) {
                realm = instance.getDefault(substring, unscramble(""));
            }
            else
                realm = realmProperty;
            if (realm == null) {
                // Fall back to the host's domain, then to the default realm
                String substring2 = null;
                this.debug.out(5, unscramble(""));
                final int index2 = substring.indexOf('.');
                if (index2 != -1) {
                    substring2 = substring.substring(index2);
                }
                if (substring2 != null) {
                    this.debug.out(5, new StringBuffer().append(unscramble("")).append(substring2).toString());
                    realm = instance.getDefault(substring2, unscramble(""));
                    if (realm == null) {
                        this.debug.out(5, unscramble(""));
                        realm = substring2.substring(1).toUpperCase();
                    }
                }
                else {
                    this.debug.out(5, unscramble(""));
                    realm = instance.getDefault(unscramble(""), unscramble(""));
                }
            }
            // No realm from any source means the name cannot be resolved, and major code 3 is
            // reported.
            if (realm == null) {
                ErrorMessages.throwGssException(3, 0, unscramble(""), new String[0]);
            }
            this.debug.out(5, new StringBuffer().append(unscramble("")).append(realm).toString());
            s = new StringBuffer().append(replace).append("").append(realm).toString();
        }
        else if (oid.equals(GSSName.NT_USER_NAME)) {
            Config instance2 = null;
            try {
                instance2 = Config.getInstance();
            }
            catch (Exception ex2) {
                ErrorMessages.throwGssException(11, 0, unscramble(""), new String[0]);
            }
            // A user name that already contains '@' keeps its own realm. Otherwise the default
            // realm from Config is appended.
            if (s.indexOf(64) == -1) {
                s = new StringBuffer().append(s).append("").append(instance2.getDefault(unscramble(""), unscramble(""))).toString();
            }
        }
        // Maps the Oid to a Kerberos name type: 1 for user names, 3 for host-based services, and 0
        // for anything else.
        int n = nameTypeCode(oid);
        try {
            this.principal = new PrincipalName(s, n);
        }
        catch (KrbException ex3) {
            ErrorMessages.throwGssException(3, ex3.returnCode(), unscramble(""), new String[0]);
        }
        catch (Exception ex4) {
            ErrorMessages.throwGssException(3, 0, unscramble(""), new String[0]);
        }
        this.debug.out(5, new StringBuffer().append(unscramble("")).append(this.principal.toString()).toString());
    }
    
    @Override
    public Oid getStringNameType() {
        if (this.principal == null) {
            return null;
        }
        try {
            final int nameType = this.principal.getNameType();
            this.debug.out(5, new StringBuffer().append(unscramble("")).append(nameType).toString());
            return oidForNameType(nameType);
        }
        catch (Exception ex) {
            // Any failure, including an unmapped name type from oidForNameType, is printed to
            // standard error and yields null instead of propagating.
            ex.printStackTrace();
            return null;
        }
    }
    
    private static Oid oidForNameType(final int n) throws GSSException {
        switch (n) {
            // Types 0 and 1 both map to NT_USER_NAME. A name built with the RFC 2743 host-based
            // Oid is stored as type 3, so it reports back as GSSName.NT_HOSTBASED_SERVICE, not as
            // the Oid it was built with.
            case 0:
            case 1: {
                return GSSName.NT_USER_NAME;
            }
            case 3: {
                return GSSName.NT_HOSTBASED_SERVICE;
            }
            default: {
                ErrorMessages.throwGssException(4, 0, unscramble(""), new Integer[0]);
                return null;
            }
        }
    }
    
    private static int nameTypeCode(final Oid oid) throws GSSException {
        // If principalNameOid failed to build, it is null here, and that comparison simply does
        // not match.
        if (oid.equals(GSSName.NT_USER_NAME) || oid.equals(Krb5GssName.principalNameOid)) {
            return 1;
        }
        if (oid.equals(GSSName.NT_HOSTBASED_SERVICE) || oid.equals(GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)) {
            return 3;
        }
        return 0;
    }
    
    // Turns "service@host" (or "service" for the local host) into "service@canonical-host".
    private String qualifyHost(final String s) throws GSSException {
        try {
            final String string = new Character('@').toString();
            final int index = s.indexOf(64);
            String hostName;
            String substring;
            // With no '@', the whole string is the service name and the local host name is used.
            if (index == -1) {
                hostName = InetAddress.getLocalHost().getHostName();
                substring = s;
            }
            else {
                // Rejects an empty service part or an empty host part. The startsWith check also
                // keeps index - 1 from being negative in the backslash test below.
                if (s.startsWith(string)) {
                    final String message = unscramble("");
                    ErrorMessages.throwGssException(3, 0, message, new String[0]);
                }
                else if (s.endsWith(string)) {
                    final String message = unscramble("");
                    ErrorMessages.throwGssException(3, 0, message, new String[0]);
                }
                // An '@' preceded by a backslash is rejected as an error, not treated as a literal
                // character.
                if (s.charAt(index - 1) == '\\') {
                    final String message = unscramble("");
                    ErrorMessages.throwGssException(3, 0, message, new String[0]);
                }
                // A second '@' anywhere after the first is rejected.
                if (s.indexOf(64, index + 1) != -1) {
                    final String message = unscramble("");
                    ErrorMessages.throwGssException(3, 0, message, new String[0]);
                }
                hostName = s.substring(index + 1);
                substring = s.substring(0, index);
            }
            String hostName2 = null;
            try {
                // A forward lookup followed by a reverse lookup of the resolved address gives the
                // canonical host name, so an alias resolves to the name its address maps back to.
                // If either lookup fails, the host is kept as given.
                final InetAddress byName = InetAddress.getByName(hostName);
                final InetAddress byAddress = InetAddress.getByName(byName.getHostAddress());
                hostName2 = byAddress.getHostName();
                this.debug.out(5, new StringBuffer().append(unscramble("")).append(hostName2).toString());
            }
            catch (Exception ex) {
                this.debug.out(5, unscramble(""));
                hostName2 = null;
            }
            if (hostName2 != null) {
                hostName = hostName2;
            }
            // Only the host part is lower-cased. The service part keeps its case.
            return new StringBuffer().append(substring).append(string).append(hostName.toLowerCase()).toString();
        }
        catch (GSSException ex2) {
            // Validation errors pass through unchanged. Other failures, such as getLocalHost
            // failing, are reported with major code 11.
            throw ex2;
        }
        catch (Exception ex3) {
            ErrorMessages.throwGssException(11, 0, unscramble(""), new String[0]);
            return null;
        }
    }

    String getRealm() {
        // Uses the principal's own realm when one is present, and otherwise the configured default
        // realm.
        String realmString = null;
        if (this.principal != null) {
            realmString = this.principal.getRealmString();
        }
        if (realmString == null) {
            realmString = getDefaultRealm();
        }
        return realmString;
    }

    PrincipalName getPrincipal() {
        return this.principal;
    }
    
    static String normalizeName(String name) throws GSSException {
        return toPrincipalName(name).toString();
    }
    
    /**
     * Always treats the input as a host-based service name, so it goes through host
     * canonicalisation and realm lookup. A null name is replaced by a string from unscramble.
     */
    static PrincipalName toPrincipalName(String name) throws GSSException {
        if (name == null) {
            name = unscramble("");
        }
        return new Krb5GssName(name, GSSName.NT_HOSTBASED_SERVICE).getPrincipal();
    }
    
    static String getDefaultRealm() {
        Config instance;
        try {
            instance = Config.getInstance();
        }
        catch (KrbException ex) {
            return null;
        }
        // A non-null result from PropertyAction, run under doPrivileged, wins over the Config
        // default. If Config cannot be loaded, null is returned before that lookup happens.
        final String s = (String) AccessController.doPrivileged(new PropertyAction());
        if (s == null) {
            return instance.getDefault(unscramble(""), unscramble(""));
        }
        return s;
    }
    
    // XORs each character with a repeating five-value key.
    private static String unscramble(final String s) {
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int i = 0;
        boolean b = length > -1;
        while (true) {
            if (b) {
                if (i >= length) {
                    return new String(charArray);
                }
                b = false;
            }
            else {
                final char[] array = charArray;
                final int n = i;
                int xorKey;
                // The key for index i is chosen by i % 5, so index 6 uses slot 1, which is 90.
                // This key differs from the one in ConfigPropertyAction, so the two helpers are
                // not interchangeable.
                switch (i % 5) {
                    case 0: {
                        xorKey = 55;
                        break;
                    }
                    case 1: {
                        xorKey = 90;
                        break;
                    }
                    case 2: {
                        xorKey = 59;
                        break;
                    }
                    case 3: {
                        xorKey = 109;
                        break;
                    }
                    default: {
                        xorKey = 20;
                        break;
                    }
                }
                array[n] = (char)(charArray[i] ^ xorKey);
                ++i;
                b = true;
            }
        }
    }
    
    static {
        try {
            // If building this Oid fails, the failure is only logged through Debug, and
            // principalNameOid stays null.
            Krb5GssName.principalNameOid = new Oid(unscramble(""));
        }
        catch (Exception ex) {
            final Debug debug = new Debug();
            final String message = unscramble("");
            debug.out(5, new StringBuffer().append(message).append(ex).toString());
        }
        // nameTypes is assigned outside the try so it exists even when principalNameOid failed. In
        // that case its last slot is null.
        nameTypes = new Oid[] { GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743, Krb5GssName.principalNameOid };
    }
}
