/*
 * Provides an SSL context on top of SSLBase: it holds one session cache per role, the key and
 * trust managers passed to init, the cipher-strength flags and enabled suites, and the
 * client-authentication mode. Construction sets the flags and enables every suite in
 * allCipherSuites, and init then registers each manager with the base class, unwrapping known
 * wrapper types first. During a handshake, selectAuthType records an auth type from the key
 * exchange. The verify methods then convert the peer's CertificateChainNode list to X.509
 * certificates and offer it to each trust manager in turn, accepting on the first that does not
 * throw. getInstance lazily builds one shared context from the platform's default manager
 * factories.
 */
package com.ibm.jsse;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.CertificateChainNode;
import com.ibm.sslite.HandshakeState;
import com.ibm.sslite.SSLAlertException;
import com.ibm.sslite.SSLBase;

final class SSLContextImpl extends SSLBase {

    /**
     * Session cache for the server role; the constructors give it cache type 0, while clientCache
     * gets type 1.
     */
    SessionCache serverCache;

    SessionCache clientCache;

    /**
     * The array exactly as passed to init; init also registers its entries with the base class
     * through addManager.
     */
    KeyManager[] keyManagers;

    /**
     * The array exactly as passed to init; every verify method walks it in index order, so an
     * earlier manager that accepts a chain decides the result before later ones are asked.
     */
    TrustManager[] trustManagers;

    SecureRandom secureRandom;

    /**
     * Shared context built by getInstance; it is read and written only inside that
     * class-synchronized method.
     */
    private static SSLContextImpl defaultInstance;

    /**
     * Set once by the static initializer and copied into each instance's debugOn by the
     * constructors; the static conversion helpers read it directly.
     */
    private static boolean debug;

    /**
     * Holds the value from the most recent selectAuthType call; the verify methods pass it to the
     * trust managers, so it is null until selectAuthType has run.
     */
    private String authType;

    // 0 = no client auth, 1 = client auth wanted, 2 = client auth needed
    private byte clientAuthMode = 0;

    /**
     * setCipherLevel maps this level to cipherB and cipherC on and cipherD off, and both
     * constructors without a level use it.
     */
    private final int LEVEL_DEFAULT = 0;

    /**
     * setCipherLevel maps this level to cipherB alone.
     */
    private final int LEVEL_B = 20;

    /**
     * setCipherLevel maps this level to cipherC alone.
     */
    private final int LEVEL_C = 30;

    /**
     * setCipherLevel maps this level to cipherD alone.
     */
    private final int LEVEL_D = 31;

    /**
     * setCipherLevel maps this level to all three flags on.
     */
    private final int LEVEL_A = 10;

    /**
     * Read in setCipherSuiteNames at the same index as a matching cipherSuiteNames entry, so the
     * two arrays are meant to be parallel.
     */
    private final int[] cipherLevels = {};

    /**
     * The only names setCipherSuiteNames accepts; a match selects the level at the same index in
     * cipherLevels.
     */
    private final String[] cipherSuiteNames = {
        decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString(""),
        decryptString("")
    };

    /**
     * Whitelist for setCipherSuites, which rejects any name not listed here; both constructors
     * pass this whole array, so a new context starts with every listed suite enabled.
     */
    static final String[] allCipherSuites = {
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
        decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
    	decryptString(""),
        decryptString(""),
        decryptString("")
    };

    static {
        // The property is read inside doPrivileged so that a restrictive security manager does not
        // stop class loading; a null result leaves debug false.
        String propString = (String) AccessController.doPrivileged(new DebugPropertyAction());
        if (propString != null)
            debug = propString.equalsIgnoreCase(decryptString(""));
    }

    /**
     * Order matters here: the level flags are set before the suites are applied, and debugOn is
     * copied first so that any debug output during setup follows the property.
     */
    SSLContextImpl() {
        serverCache = new SessionCache();
        serverCache.setCacheType(0);
        clientCache = new SessionCache();
        clientCache.setCacheType(1);

        debugOn = debug;

        setCipherLevel(LEVEL_DEFAULT);

        // enable every supported cipher suite
        setCipherSuites(allCipherSuites);
    }

    /**
     * Same as the default constructor, except the level is given by the caller; a value that
     * setCipherLevel does not recognise leaves the cipher flags at whatever SSLBase starts them
     * at.
     */
    SSLContextImpl(int level) {
        serverCache = new SessionCache();
        serverCache.setCacheType(0);
        clientCache = new SessionCache();
        clientCache.setCacheType(1);

        debugOn = debug;

        setCipherLevel(level);

        // enable every supported cipher suite
        setCipherSuites(allCipherSuites);
    }

    /**
     * Returns the chain as javax.security.cert certificates, or null when node is null or any
     * certificate fails to parse (the stack trace prints only when debug is set).
     */
    static final X509Certificate[] toX509Certificates(CertificateChainNode node) {
        if (node != null) {
            // First pass counts the nodes: the walk stops at a null next() or at a node whose
            // next() returns itself, so a chain A to B where B points to B gives a length of 2
            // rather than looping forever.
            int i = 1;
            CertificateChainNode nextNode, tempNode = node;

            while (((nextNode = tempNode.next()) != null) &&
                    (tempNode != nextNode)) {
                tempNode = nextNode;
                i++;
            }

            X509Certificate[] result = new X509Certificate[i];

            try {
                // Second pass starts again from the head and decodes each node's encoding in
                // order, so result[0] is always the head of the chain.
                for (i = 0; i < result.length; i++) {
                    result[i] = X509Certificate.getInstance(node.getEncoded());
                    node = node.next();
                }

                return result;

            } catch (CertificateException e) {
                if (debug) e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Like toX509Certificates, but it builds java.security.cert certificates through a
     * CertificateFactory, which is looked up again for each certificate; it returns null on a null
     * node or on a parse failure.
     */
    static final Certificate[] toCertificates(CertificateChainNode node) {
        if (node != null) {
            int i = 1;
            CertificateChainNode nextNode, tempNode = node;

            while (((nextNode = tempNode.next()) != null) &&
                    (tempNode != nextNode)) {
                tempNode = nextNode;
                i++;
            }

            // The array's runtime type is java.security.cert.X509Certificate[], although it is
            // declared as Certificate[], so callers may cast it to the narrower array type.
            Certificate[] result = new java.security.cert.X509Certificate[i];

            try {

                for (i = 0; i < result.length; i++) {
                    result[i] = (java.security.cert.X509Certificate) 
                    CertificateFactory.getInstance(decryptString("")).generateCertificate(new ByteArrayInputStream(node.getEncoded()));
                    node = node.next();
                }
                return result;

            } catch (java.security.cert.CertificateException e) {
                if (debug) e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Lazily creates the shared context under the class lock; defaultInstance is assigned only
     * after init succeeds, so a failed attempt leaves it null and the next call tries again.
     */
    static synchronized SSLContextImpl getInstance() {
        if (defaultInstance != null) {
            return defaultInstance;
        }

        try {
            KeyManagerFactory kmf = null;
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the trust factory fall back to its own default trust source.
            tmf.init((KeyStore) null);
            kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            // Initialising with a null keystore and password lets the key factory choose its
            // default key material, if it has any.
            kmf.init(null, null);
            SSLContextImpl impl = new SSLContextImpl();
            impl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            defaultInstance = impl;
        } catch (Exception e) {
            // Any failure from the factories or from init is rethrown unchecked, with the cause's
            // message appended to a fixed prefix.
            throw new RuntimeException(decryptString("")+e.getMessage());
        }

        return defaultInstance;
    }

    /**
     * Validates every name before applying any of them: null entries are skipped, and the first
     * name not found in allCipherSuites throws IllegalArgumentException carrying that name. The
     * accepted names are joined with trailing spaces, so {X, null, Y} becomes "X Y ", and that
     * string goes to applyCipherSuites in the base class.
     */
    final void setCipherSuites(String[] cipherSuites) {
        boolean ciphfound = false;

        StringBuffer suiteBuffer = new StringBuffer();
        for (int i = 0; i < cipherSuites.length; i++) {
            ciphfound = false;
            if (cipherSuites[i] == null)
                continue;

            for (int j = 0; j < allCipherSuites.length; j++) {
                if (cipherSuites[i].compareTo(allCipherSuites[j]) == 0) {
                    ciphfound = true;
                    suiteBuffer.append(cipherSuites[i]);
                    suiteBuffer.append(" ");
                    break;
                }
            }

            if (!ciphfound) {
                throw new IllegalArgumentException(cipherSuites[i]);
            }
        }

        try {
            applyCipherSuites(suiteBuffer.toString());
        } catch (SSLAlertException e) { // every suite was checked against allCipherSuites above
            throw new IllegalArgumentException();
        }

    }

    /**
     * Returns whatever the base class reports as currently enabled, which reflects the last
     * successful setCipherSuites call.
     */
    final String[] getEnabledCipherSuites() {
        return listCipherSuites();
    }

    /**
     * Derives the suite list from the three cipher flags. cipherB and cipherC add one name each;
     * cipherD adds two names plus a third when B and C are both set; without cipherD, one name is
     * added when B and C are both set. For example, the default level (B and C on, D off) gives 3
     * names, and LEVEL_A gives 5. Any exception prints a message and makes the method return null.
     */
    final synchronized String[] buildCipherSuiteList() {
        String[] suiteList = null;
        try {

            Vector supportedVector = new Vector();
            if (cipherB) {
                supportedVector.add(decryptString(""));
            }

            if (cipherC) {
                supportedVector.add(decryptString(""));
            }

            if (cipherD) {
                supportedVector.add(decryptString(""));
                supportedVector.add(decryptString(""));
                if (cipherB && cipherC) {
                    supportedVector.add(decryptString(""));
                }
            } else {
                if (cipherB && cipherC) {
                    supportedVector.add(decryptString(""));
                }
            }

            if (debug) {
                java.lang.System.out.println(decryptString("")+ supportedVector.toString());
            }

            suiteList = (String[]) supportedVector.toArray(new String[0]);
        } catch (Exception e) {
            java.lang.System.out.println(decryptString(""));
        }

        return suiteList;
    }

    /**
     * Rejects a null array, then requires each name to equal an entry of the instance
     * cipherSuiteNames array, throwing IllegalArgumentException with the first unknown name before
     * any level is changed.
     */
    final void setCipherSuiteNames(String[] cipherSuiteNames)
    throws IllegalArgumentException {
        boolean ciphfound = false;

        StringBuffer suiteBuffer = new StringBuffer();
        if (cipherSuiteNames == null)
            throw new IllegalArgumentException(decryptString(""));

        for (int i = 0; i < cipherSuiteNames.length; i++) {
            ciphfound = false;
            for (int j = 0; j < this.cipherSuiteNames.length; j++) {
                if (cipherSuiteNames[i].equals(this.cipherSuiteNames[j])) {
                    ciphfound = true;
                    suiteBuffer.append(cipherSuiteNames[i]);
                    suiteBuffer.append(" ");
                    break;
                }
            }

            if (!ciphfound) {
                throw new IllegalArgumentException(cipherSuiteNames[i]);
            }
        }

        StringTokenizer st = new StringTokenizer(suiteBuffer.toString());

        // Each accepted name applies its mapped level in turn, and setCipherLevel overwrites all
        // three flags for a known level, so for a list of several names the last name's level is
        // the one that stays.
        synchronized (this) {
            int tokenLvl = LEVEL_DEFAULT;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                for (int i = 0; i < this.cipherSuiteNames.length; i++) {
                    if (token.equals(this.cipherSuiteNames[i])) {
                        tokenLvl = cipherLevels[i];
                    }
                }
                setCipherLevel(tokenLvl);
            }
        }
    }

    /**
     * Passing false clears the mode to 0 even if want mode was set, so whichever of
     * setNeedClientAuth and setWantClientAuth runs last decides the mode.
     */
    public void setNeedClientAuth(boolean flag) {
        clientAuthMode = flag ? (byte) 2 : (byte) 0;

        // Set external indication of clientAuth
        if (clientAuthMode != 0) {
            clientAuthRequested = true;
        } else {
            clientAuthRequested = false;
        }
    }

    public boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * Passing false also clears a previously set need mode; clientAuthRequested is true for both
     * want (1) and need (2).
     */
    public void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? (byte) 1 : (byte) 0;

        // Set external indication of clientAuth
        if (clientAuthMode == 0) {
            clientAuthRequested = false;
        } else {
            clientAuthRequested = true;
        }
    }

    public boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Stores both arrays, then registers a handler per non-null entry. Key managers: a
     * ProxyKeyManager registers its provider directly; an X509KeyManagerAdapter is unwrapped to
     * its legacy manager, and through a LegacyX509KeyManagerWrapper to the wrapped one, so a proxy
     * underneath also registers its provider; anything else recognised is wrapped in a
     * CombinedKeyTrustManager with no trust side. Unrecognised types throw KeyManagementException.
     * Because the fields are assigned first, a throw leaves them set and keeps the managers
     * already added.
     */
    final void init(KeyManager[] keyManagers, TrustManager[] trustManagers,
            SecureRandom secureRandom) throws KeyManagementException {
        this.keyManagers = keyManagers;
        this.trustManagers = trustManagers;

        if (keyManagers != null) {
            for (int i = 0; (i < keyManagers.length) && (keyManagers != null); i++) {
                if (keyManagers[i] == null) continue;
                if (keyManagers[i] instanceof ProxyKeyManager) {
                    addManager(((ProxyKeyManager) keyManagers[i]).provider); 
                } else if (keyManagers[i] instanceof com.ibm.net.ssl.X509KeyManagerAdapter) {
                    com.ibm.net.ssl.X509KeyManagerAdapter pkmgr = (com.ibm.net.ssl.X509KeyManagerAdapter) keyManagers[i];
                    
                    // When the adapter's legacy manager is not a proxy, the adapter itself, not
                    // the unwrapped object, is what gets wrapped for the base class.
                    Object kmgr = pkmgr.getLegacyManager();
                    if (kmgr instanceof com.ibm.net.ssl.LegacyX509KeyManagerWrapper) {
                        com.ibm.net.ssl.LegacyX509KeyManagerWrapper ws = (com.ibm.net.ssl.LegacyX509KeyManagerWrapper) kmgr;
                        
                        kmgr = ws.getWrappedManager();
                        if (kmgr instanceof ProxyKeyManager) {
                            addManager(((ProxyKeyManager) kmgr).provider); 
                        } else {
                            addManager(new CombinedKeyTrustManager((X509KeyManager) keyManagers[i],
                                    null, secureRandom));
                        }
                    } else if (kmgr instanceof com.ibm.net.ssl.X509KeyManager) {
                        addManager(new CombinedKeyTrustManager((X509KeyManager) keyManagers[i],
                                null, secureRandom));
                    } else {
                        throw new KeyManagementException();
                    }
                    
                } else if (keyManagers[i] instanceof X509KeyManager) {
                    addManager(new CombinedKeyTrustManager((X509KeyManager) keyManagers[i],
                            null, secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
        }

        // Mirrors the key-manager pass: a KeyStoreTrustManager contributes its chainValidator
        // directly, adapters and wrappers are unwrapped the same way, and other X509TrustManagers
        // are wrapped in a CombinedKeyTrustManager with no key side.
        if (trustManagers != null) {
            for (int i = 0; (i < trustManagers.length) && (trustManagers != null); i++) {
                if (trustManagers[i] == null) continue;
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    addManager(((KeyStoreTrustManager) trustManagers[i]).chainValidator); 
                } else if (trustManagers[i] instanceof com.ibm.net.ssl.X509TrustManagerAdapter) {
                    com.ibm.net.ssl.X509TrustManagerAdapter pkmgr = (com.ibm.net.ssl.X509TrustManagerAdapter) trustManagers[i];
                    
                    Object kmgr = pkmgr.getLegacyManager();
                    if (kmgr instanceof com.ibm.net.ssl.LegacyX509TrustManagerWrapper) {
                        com.ibm.net.ssl.LegacyX509TrustManagerWrapper ws = (com.ibm.net.ssl.LegacyX509TrustManagerWrapper) kmgr;
                        
                        kmgr = ws.getWrappedManager();
                        if (kmgr instanceof KeyStoreTrustManager) {
                            addManager(((KeyStoreTrustManager) kmgr).chainValidator); 
                        } else {
                            addManager(new CombinedKeyTrustManager(null,
                                    (X509TrustManager) trustManagers[i], secureRandom));
                        }
                    } else if (kmgr instanceof com.ibm.net.ssl.X509TrustManager) {
                        addManager(new CombinedKeyTrustManager(null, (X509TrustManager) trustManagers[i],
                                secureRandom));
                    } else {
                        throw new KeyManagementException();
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    addManager(new CombinedKeyTrustManager(null, (X509TrustManager) trustManagers[i],
                            secureRandom));
                } else {
                    throw new KeyManagementException();
                }
            }
        }
    }

    /**
     * Records the auth type for the negotiated key exchange before any certificate is checked, so
     * the verify methods later in the same handshake can pass it to the trust managers; the return
     * value is the context's accepted flag.
     */
    protected boolean selectAuthType(Object ctx, HandshakeState state) {
        if (debugOn) System.out.println(decryptString("")+ctx+"");

        authType = mapAuthType(state.getKeyExchange());

        return ((HandshakeContext) ctx).accepted;
    }

    /**
     * Delegates the message to the HandshakeContext, whose process result becomes this method's
     * result.
     */
    protected boolean processMessage(Object ctx, HandshakeState state, byte[] selector) {
        if (debugOn) System.out.println(decryptString("")+ctx+"");

        return ((HandshakeContext) ctx).process(state);
    }

    /**
     * On the client side (the server sent no certificate), it succeeds if any X509TrustManager
     * accepts a null chain for the current auth type. On the server side, it succeeds only in want
     * mode (1); need mode and no client auth both return false.
     */
    protected boolean verifyNoCertificate(Object ctx) {
        if (debugOn) System.out.println(decryptString("")+ctx+"");

        if (((HandshakeContext) ctx).clientMode) {
            if (debugOn) System.out.println(decryptString(""));

            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(null, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue looking for a trust manager that will accept the
                        // empty chain
                    }
                }
            }
        } else if (clientAuthMode == 1) {
            return true;
        }
        return false;
    }

    /**
     * A chain that is present but fails to convert is rejected at once, while a null chain is
     * passed on as a null array. As client it asks each trust manager checkServerTrusted; as
     * server it first accepts a missing chain in want mode, then asks checkClientTrusted. The
     * first manager that does not throw makes the result true; managers that are not
     * X509TrustManagers are skipped, and if none accept, the result is false.
     */
    protected boolean verifyPeerCertificate(Object ctx, CertificateChainNode chain) {
        if (debugOn) System.out.println(decryptString("")+
        		ctx+"");

        java.security.cert.X509Certificate[] mappedChain = convertCertificates(chain);
        if ((chain != null) && (mappedChain == null)) return false;

        if (((HandshakeContext) ctx).clientMode) { // server is peer
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        } else { // client is peer
            if (clientAuthMode == 1 && chain == null) {
                return true;
            }

            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same acceptance rule as verifyPeerCertificate, except that on the server side there is no
     * want-mode shortcut, so a null client chain must be accepted by a trust manager itself.
     */
    protected boolean verifyTrust(Object ctx, CertificateChainNode chain) {
        if (debugOn) System.out.println(decryptString("")+ctx+"");

        java.security.cert.X509Certificate[] mappedChain = convertCertificates(chain);
        if ((chain != null) && (mappedChain == null)) return false;

        if (((HandshakeContext) ctx).clientMode) { // server is peer
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        } else { // client is peer
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        }

        return false;
    }

    /**
     * Applies the same per-manager acceptance loop as verifyTrust to the converted chain; the
     * result comes only from the trust managers.
     */
    protected boolean verifyCertificateChain(Object ctx, CertificateChainNode chain,
            CertificateChainNode certRevocationList, SSLAlertException alert) {
        if (debugOn) System.out.println(decryptString("")+
        		ctx+"");

        java.security.cert.X509Certificate[] mappedChain = convertCertificates(chain);
        if ((chain != null) && (mappedChain == null)) return false;

        if (((HandshakeContext) ctx).clientMode) { // server is peer
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkServerTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        } else { // client is peer
            for (int i = 0; (trustManagers != null) && (i < trustManagers.length); i++) {
                if (trustManagers[i] instanceof KeyStoreTrustManager) {
                    try {
                        ((KeyStoreTrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                } else if (trustManagers[i] instanceof X509TrustManager) {
                    try {
                        ((X509TrustManager) trustManagers[i]).checkClientTrusted(mappedChain, authType);
                        return true;
                    } catch (java.security.cert.CertificateException e) {
                        // continue
                    }
                }
            }
        }

        return false;
    }

    /**
     * Differs from toCertificates in three ways: one CertificateFactory serves the whole chain,
     * any Exception (not just certificate errors) yields null, and stack traces depend on the
     * instance debugOn. A null chain returns null without error.
     */
    private java.security.cert.X509Certificate[] convertCertificates(CertificateChainNode chain) {
        java.security.cert.X509Certificate[] mappedChain = null;
        if (chain != null) {
            int i = 1;
            CertificateChainNode nextNode, tempNode = chain;

            // The count stops at null or at a node pointing to itself, the same way the static
            // converters count, so a self-looping tail is counted once.
            while (((nextNode = tempNode.next()) != null) &&
                    (tempNode != nextNode)) {
                tempNode = nextNode;
                i++;
            }

            mappedChain = new java.security.cert.X509Certificate[i];

            try {
                CertificateFactory cf = CertificateFactory.getInstance(decryptString(""));

                for (i = 0; i < mappedChain.length; i++) {
                    mappedChain[i] = (java.security.cert.X509Certificate) cf.generateCertificate(
                            new ByteArrayInputStream(chain.getEncoded()));
                    chain = chain.next();
                }

                return mappedChain;
            } catch (Exception e) {
                if (debugOn) e.printStackTrace();
                return null;
            }
        }

        return mappedChain;
    }

    /**
     * Tests the key-exchange name for four substrings in a fixed order and returns the value
     * paired with the first that occurs, so a name containing two of them maps by the earlier
     * test. A name matching none is logged when debugOn is set and gets the fallback value.
     */
    private String mapAuthType(String keyExType) {
        String authType = null;
        if (keyExType.indexOf(decryptString("")) != -1) {
            authType = decryptString("");
        } else if (keyExType.indexOf(decryptString("")) != -1) {
            authType = decryptString("");
        } else if (keyExType.indexOf(decryptString("")) != -1) {
            authType = decryptString("");
        } else if (keyExType.indexOf(decryptString("")) != -1) {
            authType = decryptString("");
        } else {
            if (debugOn) System.out.println(decryptString("")+keyExType);
            authType = decryptString("");
        }

        return authType;
    }

    /**
     * Each known level sets all three flags together, so one call fully replaces the previous
     * level; an unknown value reaches the default branch and leaves the flags as they were.
     */
    private void setCipherLevel(int cipherLevel) {
        switch (cipherLevel) {
        case LEVEL_A:
            cipherB = true;
            cipherC = true;
            cipherD = true;
            break;
        case LEVEL_B:
            cipherB = true;
            cipherC = false;
            cipherD = false;
            break;
        case LEVEL_C:
            cipherB = false;
            cipherC = true;
            cipherD = false;
            break;
        case LEVEL_D:
            cipherB = false;
            cipherC = false;
            cipherD = true;
            break;
        case LEVEL_DEFAULT:
            cipherB = true;
            cipherC = true;
            cipherD = false;
            break;
        default:
            break;
        }
    }
    
    /**
     * Each character is XORed with one of five constants chosen by its position modulo 5, so
     * position 0 uses 7, position 1 uses 120, and position 5 uses 7 again. The do-while makes
     * exactly one pass, because redo is cleared after the first pass, and an empty input returns
     * an empty string.
     */
    private static String decryptString(String encryptedString)
    {

        char[] val = encryptedString.toCharArray();
        int len = val.length;
        int i = 0;
        boolean redo=true;
        
        do {
            if(redo){
                for (int s=0;s<len;s++){
                    switch(i%5){
                    case 0 : val[s]=(char)(val[s] ^ 7) ; break;
                    case 1 : val[s]=(char)(val[s] ^ 120) ; break;
                    case 2 : val[s]=(char)(val[s] ^ 53) ; break;
                    case 3 : val[s]=(char)(val[s] ^ 90) ; break;
                    default : val[s]=(char)(val[s] ^ 81) ; break;
                    }
                i++;
                }
            redo=false;  
        }    
        }
        while(redo);
    
        return new String(val);
    }

}
