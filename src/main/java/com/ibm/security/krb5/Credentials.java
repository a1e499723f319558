/*
 * Holds either an issued Kerberos ticket (client, server, session key, flags, times, addresses) or
 * a principal paired with one or more long-term service keys. Static methods produce such objects
 * from a named or streamed credentials cache, from a KDC AS exchange, from a keytab file or
 * stream, through cross-realm service ticket lookup, or from a native library when no default
 * cache is found. The static defaultCache is shared by every instance and static call: it is
 * opened lazily, replaced when it belongs to another principal, and set to null whenever a cached
 * lookup fails. The methods that change it are synchronized. Service keys are cloned both when
 * stored and when returned. The native library load is tried at most once.
 */
package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.CrossRealmCredentials;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.ktab.KeyTab;
import com.ibm.security.krb5.internal.ktab.StreamKeyTab;
import com.ibm.security.krb5.internal.ktab.KeyTabEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Date;

/**
 * This class represents a Kerberos client credentials object, which
 * encapsulates the client, the server, an encryption key, the ticket
 * flags, authentication time, start time, timeframe during which the
 * ticket is valid, as well as the forwardable and proxyable capabilities
 * of the ticket.
 */


public class Credentials {
    /**
     * These ticket fields are filled only by the ten-argument constructor; the principal-and-key
     * constructors leave them null and set only client and serviceKeys.
     */
    Ticket ticket;
    PrincipalName client;
    PrincipalName server;
    EncryptionKey sessionKey;
    TicketFlags ticketFlags;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    HostAddresses clientAddresses;

    // the key for the server, used to decrypt tickets
    EncryptionKey[] serviceKeys;

    /**
     * Read once at class load with Boolean.getBoolean, so changing the system property later has
     * no effect; the property name comes from decode.
     */
    private static boolean debugEnabled = Boolean.getBoolean(decode(""));
    /**
     * Static and shared, so getCache on any instance returns this one cache rather than one tied
     * to that instance.
     */
    private static CredentialsCache defaultCache = null;

    /**
     * Together these two flags make loadNativeLibrary attempt the load at most once, even when
     * that attempt fails.
     */
    private static boolean nativeLoaded = false;
    private static boolean nativeLoadAttempted = false;
    /**
     * Implemented in the library loaded by loadNativeLibrary; getDefaultNativeCreds calls it only
     * after nativeLoaded is true.
     */
    private static native Credentials acquireDefaultNativeCreds();

    /**
     * Stores each argument as given, with no null checks and no copies.
     */
    public Credentials(Ticket ticket, PrincipalName client, PrincipalName server,
                EncryptionKey key, TicketFlags flags, KerberosTime authTime,
                KerberosTime startTime, KerberosTime endTime,
                KerberosTime renewTill, HostAddresses clientAddresses) {
        this.ticket = ticket;
        this.client = client;
        this.server = server;
        this.sessionKey = key;
        this.ticketFlags = flags;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.clientAddresses = clientAddresses;
    }

    /**
     * This method may be used to construct a Credentials/ tickets object
     * from raw ticket data. This method should be used in preference
     * to the other constructor when reconstituting tickets from a
     * serialized credentials object.
     *
     * NB:  A credentials object constructed with this method
     * will not have had its flags checked by anything, so it is up to you
     * to make sure the combination makes sense.
     *
     * @param asn1Ticket byte array containing an ASN1 encoded Ticket
     * @exception KrbException, IOException
     */
    public Credentials(byte[] asn1Ticket,
                       String cName,
                       String sName,
                       byte[] sessionKey,
                       int eType,
                       boolean[] flags,
                       Date authTime,
                       Date startTime,
                       Date endTime,
                       Date renewTill,
                       InetAddress[] cAddrs)
        throws KrbException, IOException {
        // Optional values are converted only when non-null, so a null Date or address array leaves
        // that field null; ticket, names and key are always constructed from their arguments.
        this(new Ticket(asn1Ticket),
             new PrincipalName(cName),
             new PrincipalName(sName),
             new EncryptionKey(eType, sessionKey),
             (flags == null ? null : new TicketFlags(flags)),
             (authTime == null ? null : new KerberosTime(authTime)),
             (startTime == null ? null : new KerberosTime(startTime)),
             (endTime == null ? null : new KerberosTime(endTime)),
             (renewTill == null ? null : new KerberosTime(renewTill)),
             (cAddrs == null ? null : new HostAddresses(cAddrs)));
    }


    /**
     * Constructs new credentials object.
     *
     * @see PrincipalName
     */
    public Credentials(PrincipalName principalName, EncryptionKey key)
        throws RealmException {
        // Both arguments are checked before use because key is dereferenced by clone below.
        if (principalName == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }
        if (key == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }

        this.client = principalName;

        // A single key is wrapped in a one-element array so that the getServiceKey methods handle
        // both constructors the same way.
        serviceKeys = new EncryptionKey[1];
        serviceKeys[0] = (EncryptionKey) key.clone();

        if (debugEnabled) {
            System.out.println(decode("") + EncryptedData.encTypeToString(serviceKeys[0].getEType()));
        }
    }

    public Credentials(String name, EncryptionKey key) throws RealmException {
        this(new PrincipalName(name), key);
    }

    public Credentials(String name, EncryptionKey[] key) throws RealmException {
        this(new PrincipalName(name), key);
    }

    /**
     * Constructs new credentials/tickets object.
     *
     * @see PrincipalName
     */
    public Credentials(PrincipalName principalName, EncryptionKey[] keys)
        throws RealmException {
        if (principalName == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }
        if (keys == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }

        this.client = principalName;

        // Every element of keys must be non-null, because each one is cloned.
        serviceKeys = new EncryptionKey[keys.length];
        for (int i = 0; i < keys.length; i++) {
            serviceKeys[i] = (EncryptionKey) keys[i].clone();
        }

        if (debugEnabled) {
            // The debug output gives the key count, then one line per key with a 1-based index and
            // its encryption type name.
            System.out.println(decode("") + keys.length + decode(""));
            for (int i = 0; i < keys.length; i++) {
                System.out.println(decode("") + (i+1) + decode("") +
                    EncryptedData.encTypeToString(serviceKeys[i].getEType()));
            }
        }
    }

    public final PrincipalName getClient() {
        return client;
    }

    /**
     * @return the server PrincipalName
     */
    public final PrincipalName getServer() {
        return server;
    }

    /**
     * Retrieves the session key.
     * @return the session key
     */
    public final EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /**
     * Gets the issue time of the ticket.
     *
     * @return the issue time of the ticket
     */
    public final Date getStartTime() {
        // Each time getter converts only a non-null KerberosTime and returns null otherwise.
        return (startTime == null) ? null : startTime.toDate();
    }

    /**
     * Gets the expiration time of this ticket, or null if
     * it is not set.
     *
     * @return the expiration time of the ticket
     */
    public final Date getEndTime() {
        return (endTime == null) ? null : endTime.toDate();
    }

    /**
     * Gets the renew expiration time of the ticket.
     *
     * @return the renew expiration time of the ticket
     */
    public final Date getRenewTill() {
        return (renewTill == null) ? null : renewTill.toDate();
    }

    /**
     * Gets the ticket flags.
     *
     * @return the ticket flags
     * @see com.ibm.security.krb5.internal.TicketFlags
     */
    public final boolean[] getFlags() {
        // ticketFlags is dereferenced without a null check, so this works only on objects built
        // with non-null flags.
        return ticketFlags.toBooleanArray();
    }

    /**
     * Gets the client addresses for the ticket, can be null.
     *
     * @return the addresses for the ticket.
     */
    public final InetAddress[] getClientAddresses() {
        return (clientAddresses == null) ? null:
            clientAddresses.getInetAddresses();
    }

    /**
     * Gets the ticket's data DER-encoded, for applications who don't speak
     * ASN.1
     */
    public final byte[] getEncoded() {
        // When encoding fails this returns null; the exception is printed only in debug mode.
        byte[] out = null;
        try {
            out = ticket.asn1Encode();
        } catch (Asn1Exception e) {
            if (debugEnabled) System.out.println(e);
        } catch (IOException e) {
            if (debugEnabled) System.out.println(e);
        }
        return out;
    }

    /**
     * Returns false whatever ticketFlags holds.
     */
    public boolean isRenewable() {
        return (false);
    }

    /**
     * Returns the ticket.
     */
    public Ticket getTicket() {
        return ticket;
    }

    /**
     * Returns the ticket flags.
     */
    public TicketFlags getTicketFlags() {
        return ticketFlags;
    }

    /**
     * Checks for the CREDS delegate flag.
     * @return true if set to delegatable
     */
    public boolean checkDelegate() {
        // Reads flag index 13; any exception from the lookup is swallowed and the result stays
        // false.
        boolean retVal = false;
        try {
            retVal = ticketFlags.get(13);
        }
        catch (Exception e) { }

        return retVal;
    }


    /**
     * Returns the cached krb5 TGT.
     */
    public static Credentials acquireTGTFromCache(PrincipalName principalName,
                                                  String ccacheName)
        throws KrbException, IOException {
            // Returns null when no cache is found; otherwise it converts the cache's default
            // credential.
            CredentialsCache cache = CredentialsCache.getInstance(principalName, ccacheName);
        return (cache == null) ? null : cache.getDefaultCreds().toCredentials();
    }

    /**
     * Returns the cached krb5 TGT.
     */
    public static Credentials acquireTGTFromCache(PrincipalName principalName,
                                                  InputStream inStream)
        throws KrbException, IOException {
        CredentialsCache cache = CredentialsCache.getInstance(principalName, inStream);
        return (cache == null) ? null : cache.getDefaultCreds().toCredentials();
    }


    /**
     * Gets a TGT from the KDC for the given principal and key.
     */
    public static Credentials acquireTGT(PrincipalName principalName,
                                         EncryptionKey key)
        throws KrbException, IOException {
        // Order matters: the request is built from the key, sent, and then its reply is decrypted
        // with the same key.
        if (principalName == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }

        if (key == null) {
            ErrorMessages.reportInvalidArgument(decode(""));
        }

        KrbAsReq as_req = new KrbAsReq(principalName, key);
        as_req.send();
        KrbAsRep as_rep = as_req.getReply(key);
        return as_rep.getCreds();
    }

    /**
     * Gets the default credentials.
     */
    public static synchronized Credentials acquireDefaultCreds() {
            // The first call opens the default cache and keeps it in the shared field for later
            // calls. When no cache exists, the native library is used instead.
            Credentials result = null;

        if (defaultCache == null) {
            defaultCache = CredentialsCache.getInstance();
        }

        if (defaultCache != null) {
            if (debugEnabled) System.out.println(decode(""));
            result = defaultCache.getDefaultCreds().toCredentials();
        }
        else {
                result = getDefaultNativeCreds();
        }

        return result ;
    }

    /**
     * Passes a null realm, which acquireCreds then resolves from the name or from the
     * configuration.
     */
    static Credentials acquireCredsFor(String user) {
        return acquireCreds(user, null);
    }

    /**
     * Gets general credentials for a given user principal.
     */
    public static Credentials acquireCreds(String user, String realm) {
        Credentials result = null;

        try {
            PrincipalName principal = new PrincipalName(user);

            // Resolution cases: for "user1" with a null realm, the configured default realm is
            // used, and a missing default gives null. For "user1@R" with a null realm, the realm
            // becomes R. For "user1@R" with realm S, the principal keeps R but the cache lookup
            // uses S.
            if (realm == null && principal.getRealm() == null)
                realm = Config.getInstance().getDefaultRealm();

            if (principal.getRealm() == null) {
                if (realm == null)
                        return null;
                    principal.setRealm(realm);
            }
            else if (realm == null) realm = principal.getRealmString();

            if (realm != null)
                result = acquireCachedCreds(principal, realm, null, null);
        } catch (Exception ex) { result = null; }

        return result;
    }

    public static Credentials getServiceCreds(String serviceName,
                                              File keyFile) {
        // If a name is given, it is parsed and given the default realm when it has none; a parse
        // error or a missing default realm returns null.
        PrincipalName serviceP=null;
        if (serviceName != null) {
            try {
                serviceP = new PrincipalName(serviceName);
                if (serviceP.getRealm() == null) {
                    // get default realm
                    String defaultRealm =
                        Config.getInstance().getDefaultRealm();
                    if (defaultRealm == null)
                        return null;
                    else
                        serviceP.setRealm(defaultRealm);
                    }
            } catch (Exception ee) {
                if (debugEnabled) {
                    System.out.println(decode("") + serviceName + decode("") + ee.toString());
                }
                return null;
            }
        }

        KeyTab ktab = null;

        // A null keyFile selects the default keytab.
        if (keyFile==null) {
            ktab = KeyTab.getInstance();
        } else {
            ktab = KeyTab.getInstance(keyFile);
        }

        if (ktab == null) {
            return null;
        }

        // With no name given, the service is taken from the entry the keytab returns for a null
        // principal; no such entry means null.
        if (serviceP==null) {
            KeyTabEntry k =ktab.getEntry(serviceP);
            if (k==null) {
                return null;
            } else {
                serviceP=k.getService();
            }

        }

        if (serviceP==null) return null;

        try {
            // All keys the keytab holds for the principal are copied into the new object; any
            // exception becomes null.
            return new Credentials(serviceP, ktab.getKeys(serviceP));
        } catch (Exception ee) {
            if (debugEnabled) {
                System.out.println(decode("")  + ee.toString());
            }
            return null;
        }

    }


    /**
     * Gets the service credentials from the KeyTab class.
     */
    public static Credentials getServiceCreds(PrincipalName princ,
                                              InputStream inStream)
        throws IOException, KrbException {
        // Unlike the file variant, this one does not fill in a default realm and lets exceptions
        // propagate.
        StreamKeyTab ktab = new StreamKeyTab(inStream);
        PrincipalName serviceP = princ;

        if (princ == null) {
            KeyTabEntry k = ktab.getEntry(princ);
            if (k == null)
                return null;
            else
                serviceP = k.getService();
                if (serviceP == null)
                    return null;
        }
        return new Credentials(serviceP, ktab.getKeys(serviceP));
    }

    /**
     * Looks up, in the shared cache, a credential for a service principal formed from a decoded
     * prefix, the realm, '@' and the realm again. Every failure path clears defaultCache so the
     * next call reopens it.
     */
    private static synchronized Credentials acquireCachedCreds(PrincipalName princ, String realmname,
                                                  String ccachename, LoginOptions options)  {
        Credentials result = null;
        try {
            if (princ != null && realmname != null) {
                PrincipalName servicePrincipal = new PrincipalName(
                                                     decode("") + realmname + '@' + realmname);
                Realm realm = new Realm(realmname);
                // drop the cache if it belongs to another principal
                if (defaultCache != null && !defaultCache.getPrincipal().match(princ)) {
                    defaultCache.close();
                    defaultCache =null;
                }
                // The cache is reopened for princ, by name when ccachename is given.
                if (defaultCache == null) {
                    if (ccachename == null)
                        defaultCache = CredentialsCache.getInstance(princ);
                    else defaultCache =CredentialsCache.getInstance(princ, ccachename);
                }
                // A cache that holds no credentials is treated as absent.
                if (defaultCache == null || defaultCache.getCredentials() == null) {
                    defaultCache = null;
                    return null;
                }
                Credential cred = defaultCache.getCreds(options, servicePrincipal, realm);
                // An invalid credential also drops the cache, so a later call reads it again
                // rather than reusing it.
                if (cred == null || (!cred.isValid())) {
                    defaultCache = null;
                    return null;
                }

                if (debugEnabled)
                    System.out.println(decode(""));

                result = cred.toCredentials() ;
            }
        } catch (Exception e) {
            result = null;
        }
        // This also covers exceptions caught above, so that no half-used cache stays shared.
        if (result == null)
            defaultCache = null;

        return result;

    }

    public static Credentials acquireServiceCreds(String service, Credentials thisClientCred) throws Exception {
        // The string is parsed as a ServiceName; options and addresses default to null.
        ServiceName serviceP = new ServiceName(service);

        return acquireServiceCreds(serviceP, thisClientCred, null/*KDCOptions*/, null/*HostAddresses*/);

    }

    public static Credentials acquireServiceCreds(PrincipalName service, Credentials thisClientCred)
                                                  throws Exception {
        return acquireServiceCreds(service, thisClientCred, null/*KDCOptions*/, null/*HostAddresses*/);
    }

    public static Credentials acquireServiceCreds(PrincipalName service, Credentials thisClientCred,
                                                  KDCOptions options, HostAddresses addrs) throws KrbException, Exception {
        // All work is delegated to CrossRealmCredentials; in debug mode a non-null result is
        // printed.
        Credentials result = CrossRealmCredentials.getCrossRealmCredentials(service, thisClientCred, options, addrs);
        if (debugEnabled && result != null) {
            System.out.println(decode(""));
            printCredentials(result);
        }
        return result;
    }

    /**
     * Returns the static cache shared by all instances, which may be null or replaced by later
     * static calls.
     */
    public CredentialsCache getCache() {
        return defaultCache;
    }

    /**
     * Returns a clone of the first stored key; for keytab-built objects that is the keytab's first
     * key for the principal.
     */
    public EncryptionKey getServiceKey() {
        return (serviceKeys == null) ? null :
            (EncryptionKey) serviceKeys[0].clone();
    }

    /**
     * Linear search that returns a clone of the first key with a matching type. For example, with
     * keys of types 17 and 18, asking for 18 returns the second key and asking for 23 returns
     * null.
     */
    public EncryptionKey getServiceKey(int eType) {
        if (serviceKeys == null)
            return null;

        for (int i = 0; i < serviceKeys.length; i++) {
            if (serviceKeys[i].getEType() == eType)
                return (EncryptionKey) serviceKeys[i].clone();
        }
        return null;
    }

    public EncryptionKey[] getServiceKeys() {
        // Builds a new array of clones so that callers cannot change the stored keys through it.
        EncryptionKey[] k = (serviceKeys == null) ? null :
            new EncryptionKey[serviceKeys.length];
        if (k != null)
            for (int i = 0; i < serviceKeys.length; i++)
                k[i] = (EncryptionKey) serviceKeys[i].clone();

        return k;

    }

    /**
     * Sets a single service key; fails if service keys are already set.
     */
    public void setServiceKey(EncryptionKey serviceKey) throws Exception {
        // Both setters reject null input and refuse to replace keys that are already set.
        if (serviceKey == null)
            ErrorMessages.reportError(decode(""));
        if (this.serviceKeys != null)
            ErrorMessages.reportError(decode(""));

        this.serviceKeys = new EncryptionKey[1];

        this.serviceKeys[0] =  (EncryptionKey) serviceKey.clone();
    }

    /**
     * Sets the service keys; fails if service keys are already set.
     */
    public void setServiceKeys(EncryptionKey[] serviceKeys) throws Exception {
        if (serviceKeys == null)
            ErrorMessages.reportError(decode(""));
        if (this.serviceKeys != null)
            ErrorMessages.reportError(decode(""));

        // Copies element by element with clones, as the array constructor does; a null element
        // fails at clone.
        this.serviceKeys = new EncryptionKey[serviceKeys.length];

        for (int i = 0; i < serviceKeys.length; i++)
            this.serviceKeys[i] = (EncryptionKey) serviceKeys[i].clone();
    }

    /**
     * Dereferences client, server, ticket, startTime and endTime, so it expects a fully built
     * ticket credential; it is called only for non-null results in debug mode.
     */
    private static void printCredentials(Credentials creds) {
        System.out.println(decode(""));
        System.out.println(decode("") + creds.client.toString());
        System.out.println(decode("") + creds.server.toString());
        System.out.println(decode("") + creds.ticket.getRealm().toString());
        System.out.println(decode("") + creds.ticket.getServer().toString());
        System.out.println(decode("") + creds.startTime.getTime());
        System.out.println(decode("") + creds.endTime.getTime());
        System.out.println(decode(""));
    }

    /**
     * nativeLoadAttempted is set before the attempt, so a failed load is never retried during this
     * class's lifetime.
     */
    private static synchronized void loadNativeLibrary() {
        if (nativeLoaded)
            return;
        if (nativeLoadAttempted)
            return;

        nativeLoadAttempted = true;

        try {
            // The load runs LoadNativeLibraryAction inside doPrivileged, so it uses this class's
            // permissions; nativeLoaded is set only if no exception is thrown.
            AccessController.doPrivileged(new LoadNativeLibraryAction());
            nativeLoaded = true;
        }
        catch (PrivilegedActionException e) {
            if (debugEnabled)
                e.getException().printStackTrace();
        }
        catch (Exception otherEx) {
            if (debugEnabled)
                otherEx.printStackTrace();
        }

    }

    public static Credentials getDefaultNativeCreds() {

        // Returns null when the library could not be loaded.
        loadNativeLibrary();

        if (nativeLoaded)
            return  acquireDefaultNativeCreds() ;

        if (debugEnabled)
            System.out.println(decode(""));

        return null;
    }

    public Date getAuthTime() {
        return (authTime == null) ? null : authTime.toDate();
    }

    /**
     * Renews a credential
     */

    public Credentials renew() throws KrbException, IOException {
        // Sends a TGS request with KDC option bits 30 and 8 set, using this credential for
        // authentication, to the same server and with the same client addresses. The reply is
        // decrypted with this credential, and a new Credentials is returned while this object is
        // left unchanged.
        KDCOptions options = new KDCOptions();
        options.set(30, true);
        options.set(8, true);
            // now send the TGS_REQ message
        KrbTgsReq tgsReq = new KrbTgsReq(
                                    options,
                                    this,
                                    server,
                                    null, null, null, null,
                                    clientAddresses,
                                    null, null, null);
            // now get the new TGT authentication information from the TGS_REP message
        tgsReq.send();
        KrbTgsRep tgsRep = tgsReq.getReply(this);
        return tgsRep.getCreds();
    }


      /**
       * XORs each character with one of five constants chosen by its index mod 5, so indexes 0 and
       * 5 use the same constant. Applying the function twice gives back the input.
       */
      private static String decode(String s) {
         char[] c = s.toCharArray();
         for (int i=0, len=c.length; i<len; i++) {
            switch (i%5) {
               case 0: c[i] = (char) (c[i] ^ '^'); break;
               case 1: c[i] = (char) (c[i] ^ 13); break;
               case 2: c[i] = (char) (c[i] ^ 57); break;
               case 3: c[i] = (char) (c[i] ^ 93); break;
               default: c[i] = (char) (c[i] ^'"'); break;
            }
         }
         return new String(c);
      }
      }
