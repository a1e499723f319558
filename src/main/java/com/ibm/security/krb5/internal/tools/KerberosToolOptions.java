/*
 * Holds the settings of a Kerberos command-line tool and works out which client principal and
 * credentials cache it should use. The no-argument constructor takes defaults only, while the
 * array constructor walks the arguments left to right, setting flags, cache name, keytab path,
 * principal and password, and then fills in whatever is still missing. resolvePrincipal reads the
 * default principal from a cache file when it can, otherwise it builds one from a user name and
 * the default realm. The shared static Ktab.flag gates almost every branch: when it is true,
 * parsing, null checks and cache validation are skipped, and printUsage may invert it.
 */
package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CCacheInputStream;
import com.ibm.security.krb5.internal.ccache.CcacheVersions;
import com.ibm.security.krb5.internal.ccache.DefaultCacheLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.AccessController;

class KerberosToolOptions {


    /**
     * Sets every option to its default and looks up the default cache name. A null cache name is
     * fatal unless Ktab.flag is set. Failure to resolve a principal only leaves it null.
     */
    public KerberosToolOptions()
        throws RuntimeException, RealmException {

        renewable = false;
        // forwardable and proxiable are three-state: 0 means not given on the command line, 1
        // means requested, -1 means refused.
        forwardable = 0;
        proxiable = 0;
        noAddresses = false;

        // Boolean.getBoolean is true only when the named system property exists and equals "true",
        // ignoring case.
        debug =  Boolean.getBoolean (decodeString(""));
        promptPassword = true;
        storeKey = false;

        ccacheName = DefaultCacheLocator.getDefaultCacheName();

        if (!Ktab.flag){
            if (ccacheName == null)
                ErrorMessages.fatal(decodeString(""));
        }

        // Resolve the current principal, silently return null if fail
        principal = resolvePrincipal();

    }
    public void setRealm(String realmKdc) throws RealmException {
        realm = realmKdc;
    }

    /**
     * Returns the realm set through setRealm if there is one, otherwise the principal's realm, or
     * null when no principal is known. When Ktab.flag is true both checks are skipped, so the
     * principal's realm is returned even if a realm was set, and principal must be non-null.
     */
    public String getRealm() {
        if (!Ktab.flag){
            if (realm != null)
                return (realm);
        }
        if (!Ktab.flag){
            if (principal == null)
                return (null);
        }
        return (principal.getRealmString());
    }

    /**
     * Parses the options, then falls back to resolvePrincipal and DefaultCacheLocator for a
     * principal or cache that was not given. The first argument that matches no option is the
     * principal and the second is the password; a third is reported as an error.
     */
    public KerberosToolOptions(String[] args)
        throws KrbException, RuntimeException, IOException {


        renewable = false;
        forwardable = 0;
        proxiable = 0;
        noAddresses = false;

        debug=Boolean.getBoolean(decodeString(""));
        promptPassword = true;
        storeKey =false;

        // Parse args for options and arguments.
        int argc = 0;
        String principalArg = null;

        // The loop runs only while Ktab.flag is false, so with the flag set no argument is
        // examined and the fallbacks below are skipped as well.
        while (!Ktab.flag){
            if (argc >= args.length)
                break;
            if (args[argc].equals(decodeString("")))
                forwardable = 1;
            else if (args[argc].equals(decodeString("")))
                forwardable = -1;
            else if (args[argc].equals(decodeString("")))
                proxiable = 1;
            else if (args[argc].equals(decodeString("")))
                proxiable = -1;
            else if (args[argc].equals(decodeString("")))
            {

                if (argc + 1 < args.length && args[argc+1].startsWith(""))
                    ErrorMessages.error(decodeString(""));
                else if (argc == args.length - 1)
                    ErrorMessages.error(decodeString(""), new String[]{});
                else {
                    // The cache value must be at least five characters long and start with a
                    // five-character prefix, compared case-insensitively. substring(5) then keeps
                    // only the part after that prefix.
                    if (args[argc+1].length() < 5 || !args[argc+1].substring(0,5).equalsIgnoreCase(decodeString("")))
                        ErrorMessages.error(decodeString(""), new String[]{});
                    ccacheName = args[argc+1].substring(5);
                    // Consumes the value so that the ++argc at the bottom of the loop moves past
                    // it.
                    argc++;
                }

            }
            else if(args[argc].equals(decodeString("")))
            {

                promptPassword = false;
            }
            else if(args[argc].equals(decodeString("")))
            {

                storeKey = true;
            }
            else if (args[argc].equals(decodeString("")))
            {

                // Only one keytab option is accepted, and its path is the following argument. Both
                // the error branches and the success branch leave storeKey set to true.
                if (keytabPath != null)
                    ErrorMessages.error(decodeString(""), new String[]{});

                else if (argc + 1 < args.length) {
                    ++argc;
                    keytabPath = args[argc];
                } else
                    ErrorMessages.error(decodeString(""), new String[]{});

                storeKey = true;
            }
            else if (args[argc].equalsIgnoreCase(decodeString("")))
            {
                // Printing usage ends the process with status 0, so no later argument is looked
                // at.
                printUsage();
                System.exit(0);
            }
            else if (principalArg == null)
            {
                // first positional argument names the principal
                principalArg = args[argc];
                try{
                    principal = new PrincipalName(principalArg);
                }
                catch(Exception ie){
                    ErrorMessages.error(decodeString(""), new String[]{});
                }

                // A principal given without a realm takes the realm from the configuration's
                // default lookup. If there is none, an error is reported.
                if (principal.getRealm() == null) {

                    String realm = Config.getInstance().getDefault(decodeString(""),
                                                                   decodeString(""));
                    if (realm != null)
                        principal.setRealm(realm);
                    else
                        ErrorMessages.error(decodeString(""));

                }
            }
            else if (password == null)
            {
                // second positional argument
                password = args[argc];
            }
            else
                ErrorMessages.error(decodeString(""));

            // Single step for every branch. The cache and keytab branches have already added one
            // for their value.
            ++argc;
        }
        if(!Ktab.flag){
            // In storeKey mode a missing principal stays null instead of being resolved.
            if (principal == null && !storeKey) {
                principal = resolvePrincipal();
            }
            if (ccacheName == null) {
                ccacheName = DefaultCacheLocator.getDefaultCacheName();
            }
            if (!Ktab.flag){
                if (ccacheName == null) {
                    ErrorMessages.fatal(decodeString(""));
                }
            }
        }
    }

    /*
     * Determines the default client principal: first from the credentials
     * cache named by a system property, otherwise from another system
     * property combined with the default realm.
     */
    PrincipalName resolvePrincipal() {
        String defaultRealm = null;

        // Without a default realm no principal can be built, so the method returns null at once
        // and does not try the cache.
        try {
            defaultRealm = Config.getInstance().getDefaultRealm();
        } catch (KrbException kre) {
            return null;
        }
        String defaultCCname = (String) AccessController.doPrivileged(
        		new CcachePropertyAction(this));
        if(!Ktab.flag){
            if (defaultCCname != null ) {
                // Names shorter than five characters skip the prefix test, which avoids an
                // out-of-range substring.
                if (defaultCCname.length() >= 5) {
                    // strip an optional five-character prefix
                    if (defaultCCname.substring(0,5).equalsIgnoreCase(decodeString(""))) {
                        defaultCCname = defaultCCname.substring(5);
                    }
                }
                // Can turn the name into null when the path cannot be canonicalized, or when
                // neither it nor its parent directory exists.
                defaultCCname = canonicalizePath(defaultCCname);
            }
        }
        if(!Ktab.flag){
            if (defaultCCname != null) {
                // try-with-resources closes the stream on every path, including the early returns
                // below.
                try (CCacheInputStream ccis = new CCacheInputStream(new FileInputStream(defaultCCname))) {
                    int iversion = ccis.readVersion();
                    // Only this cache version has a header before the principal, so other versions
                    // go straight to readPrincipal.
                    if (iversion == CcacheVersions.VERSION_1284) {
                        ccis.readHeader();
                    }
                    // read default principal
                    PrincipalName princ = ccis.readPrincipal();
                    String princRealm = princ.getRealmString();
                    if (princRealm == null) {
                        princ.setRealm(defaultRealm);
                        return princ;
                    }
                    // A cached principal from another realm makes that realm the configuration
                    // default. A failure to change it is ignored and the principal is still
                    // returned.
                    if (!princRealm.equals(defaultRealm)) {
                        try {
                            /*
                            * switch the default realm to that of the
                            * principal in the cache
                            */
                            Config.getInstance().resetDefaultRealm(princRealm);
                        } catch (KrbException kre) {
                            // no change
                        }
                    }
                    return princ;
                } catch (IOException | RealmException exc) {
                    // fall back to the property-based principal below
                }
            }
        }
        String user = (String) AccessController.doPrivileged(
        		new NamePropertyAction(this));
        if (debug) {
            System.out.println(decodeString("") + user);
        }

        if (defaultRealm != null) {
            try {
                // A realm in the user name is kept. Otherwise the default realm is used, unless
                // Ktab.flag is set. A RealmException gives null.
                PrincipalName princ = new PrincipalName(user);
                if(!Ktab.flag){
                    if (princ.getRealm() == null) {
                        princ.setRealm(defaultRealm);
                    }
                }
                return princ;
            } catch (RealmException re) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns the canonical form of the path when the file exists or its parent is a directory,
     * otherwise null. For example, a missing file whose parent directory exists still returns its
     * canonical path, so a new cache can be created there. An IOException also gives null.
     */
    String canonicalizePath(String path) {
        try {
            String cpath = null;
            if(!Ktab.flag){
                if (path == null) {
                    return null;
                }
            }
            if(!Ktab.flag){
                cpath = new File(path).getCanonicalPath();
            }


            if(!Ktab.flag){
                // Confirm existence of the path (after canonicalization)
                if (!new File(cpath).exists()) {
                    // Not a usable path unless its parent is a directory
                    File parentPath = new File(new File(cpath).getParent());
                    if(!parentPath.isDirectory()) {
                        return null;
                    }
                }
            }
            return cpath;
        } catch (java.io.IOException ioe) {
            return null;
        }
    }

    /**
     * Concatenates two catalog messages, each filled from nine arguments, and prints them as one
     * block.
     */
    void printUsage() {
        boolean flag = Ktab.flag;

        MessageCatalog m = MessageCatalog.getInstance();
        String msg = m.getMessage(decodeString(""),
                                 new String[]{
                                     decodeString(""), decodeString(""),
                                     decodeString(""), decodeString(""),
                                     decodeString(""),
                                     decodeString(""),
                                     decodeString(""),
                                     decodeString(""),
                                     decodeString("")
                                 });
        msg += m.getMessage(
                    decodeString(""),
                    new String[]{
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString(""),
                        decodeString("")
                    });
        System.out.println(msg);
        // Ktab.flag is inverted relative to the value captured on entry, and only when tracing is
        // enabled.
        if (KrbException.traceEnabled) {
            Ktab.flag = !flag;
        }
    }

    public boolean isPromptPassword() {
        return promptPassword;
    }

    /**
     * Returns the storeKey.
     */
    public boolean isStoreKey() {
        return storeKey;
    }

    /**
     * Returns the keytabPath.
     */
    public String getKeytabPath() {
        return keytabPath;
    }

    /**
     * May be null: the constructors keep a failed resolution as null, and storeKey mode can leave
     * it unset.
     */
    public PrincipalName getPrincipal() {  // get client principal name
        return principal;
    }

    /**
     * Explicit realm override, consulted first by getRealm.
     */
    public String realm;
    public boolean renewable;
    /**
     * Second positional argument. Null means none was given.
     */
    String password;
    public short forwardable;
    public short proxiable;
    public boolean verbose;
    public boolean noAddresses;
    public KerberosTime startTime;
    public KerberosTime endTime;
    public String kdcName;
    public String realmName;
    public String ccacheName;

    /**
     * Set by the constructors from arguments or resolvePrincipal. Only readable through
     * getPrincipal and getRealm.
     */
    private PrincipalName principal = null;
    private boolean debug = false;
    private boolean promptPassword = false;
    private boolean storeKey = false;
    private String keytabPath;

    // XOR-decodes an obfuscated string literal
    private static String decodeString(String str) {
        // Each character is XORed with the five-character key, cycling by index modulo 5; index 7,
        // for example, uses keys[2]. Applying it twice returns the input.
        char[] chars = str.toCharArray();
        char[] keys = new char[]{'#', 'w', '\\', 'n', '!'};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char)(chars[i] ^ keys[i % keys.length]);
        }
        return new String(chars);
    }
}
