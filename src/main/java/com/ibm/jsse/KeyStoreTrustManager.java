/*
 * Checks TLS peer certificate chains against the certificates held in a KeyStore, acting as an
 * X509TrustManager. The constructor loads the key store into a CertificateChainValidator. Both
 * check methods hand the chain to checkChain, differing only in the isServer flag. checkChain
 * checks validity dates, builds chain nodes, asks the validator whether the head is trusted, and
 * then checkCertificateUsage checks the leaf's key usage, extended key usage and leftover critical
 * extensions. getAcceptedIssuers reads the store directly on each call.
 */
package com.ibm.jsse;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.sslite.CertificateChainNode;
import com.ibm.sslite.CertificateChainValidator;

final class KeyStoreTrustManager implements X509TrustManager {

    KeyStore keyStore;
    CertificateChainValidator chainValidator;

    /**
     * Set once in the static initializer, from the string DebugPropertyAction returns under
     * doPrivileged; it gates stack traces and chain printing.
     */
    private static boolean debugEnabled = false;

    static {
	String propString =
	    (String)AccessController.doPrivileged
		(new DebugPropertyAction());
	// With no value the flag stays false; otherwise the match ignores case.
	if (propString != null)
	    debugEnabled =
		propString.equalsIgnoreCase
		    (decode
			(""));
    }

    KeyStoreTrustManager(KeyStore keyStore) throws KeyStoreException
    {
	this.keyStore = keyStore;
	this.chainValidator = new CertificateChainValidator();
	try
	{
	    this.chainValidator.loadKeyStore(keyStore, null);
	}
	catch (Exception exception)
	{
	    if (debugEnabled)
		exception.printStackTrace();
	    // The cause is not attached, so in debug mode the printed stack trace is its only record.
	    throw new KeyStoreException();
	}
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(
     * 	X509Certificate[], String)
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
	if (debugEnabled) {
	    System.out.println
		(decode
		     (""));
	    for (int i = 0; i < chain.length; i++)
		System.out.println
		    (decode
			 ("")
		    + chain[i].toString());
	}
	// false marks the client side for both the validator's trust check and the usage rules.
	checkChain(chain,
		   false,
		   authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(
     * 	X509Certificate[], String)
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
	if (debugEnabled) {
	    System.out.println
		(decode
		     (""));
	    for (int i = 0; i < chain.length; i++)
		System.out.println
		    (decode
			 ("")
		    + chain[i].toString());
	}
	// true selects the server-side rules in isTrusted and checkCertificateUsage.
	checkChain(chain,
		   true,
		   authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {

	// Keying on the certificate itself means equal certificates stored under two aliases appear
	// once.
	HashMap certs = new HashMap();
	X509Certificate[] result = null;
	try
	{
	    Enumeration aliases = keyStore.aliases();
	    while (aliases.hasMoreElements())
	    {
		String alias = (String)aliases.nextElement();
		// Key entries are skipped; only certificate entries count as issuers.
		if (keyStore.isCertificateEntry(alias))
		{
		    Certificate currentCert =
			keyStore.getCertificate(alias);
		    if (currentCert instanceof X509Certificate)
			certs.put(currentCert, currentCert);
		}
	    }
	    // Any exception while reading the store skips this, so the method returns null, not an
	    // empty array.
	    result = new X509Certificate[certs.size()];
	    certs.values().toArray(result);
	}
	catch (Exception e) {}

	return result;
    }

    private void checkChain(X509Certificate chain[],
			    boolean isServer,
			    String authType)
	throws CertificateException
    {
        // Bad arguments raise IllegalArgumentException rather than CertificateException.
        if (chain == null || chain.length == 0)
	    throw new IllegalArgumentException
			(decode
			     (""));
        if (authType == null || authType.length() == 0)
	    throw new IllegalArgumentException
			(decode
			     (""));

	// One timestamp is used for every certificate, so all are judged at the same instant.
	Date validDate = new Date();
        int done = 0;
        CertificateChainNode head = null;
        try
	{
            // The loop ends after the first certificate whose node chains to the head; in a
            // four-entry chain where index 1 chains, indices 2 and 3 are never date-checked or
            // parsed.
            for(int i = 0; i < chain.length && done == 0; i++)
	    {
                chain[i].checkValidity(validDate);
                CertificateChainNode node =
		    new CertificateChainNode(chain[i].getEncoded(), null);
                if (i == 0)
		{
                    // The leaf becomes the head; later nodes are only tested against it, and only
                    // the head reaches isTrusted.
                    head = node;
                } else
		{
                    if(node.chainTo(head, true))
			done = 1;

		    // Every certificate between the leaf and the last one
		    // must carry the required extension.
		    if (i != chain.length - 1)
		    {
			// For a three-certificate chain only index 1 is checked; the leaf and the last entry
			// are exempt.
			checkExtensionPresent(chain[i], i);
		    }
		}
	    }
	    if(!chainValidator.isTrusted(head, isServer))
		throw new CertificateException();
	    // Only the leaf's usage is checked, after the chain is trusted.
	    checkCertificateUsage(chain[0], authType, isServer);
	}
	catch (com.ibm.sslite.SSLAlertException sslAlertException)
	{
	    // Each listed reason code gets its own message; any other code yields a
	    // CertificateException with no message.
	    if (sslAlertException.reason == 2)
		throw new CertificateException
			      (decode
				   (""));
	    else if (sslAlertException.reason == 14)
		throw new CertificateException
			      (decode
				   (""));
	    else if (sslAlertException.reason == 10)
		throw new CertificateException
			      (decode
				   (""));
	    else if (sslAlertException.reason == 23)
		throw new CertificateException
			      (decode
				   (""));
	    else throw new CertificateException();
	}
        catch(CertificateException e)
        {
            throw e;
        }

        return;
    }

    private void checkExtensionPresent(X509Certificate tempCert, int id)
	throws CertificateException
    {
	// getExtensionValue returns null when the extension is absent; the chain index and certificate
	// are printed before failing.
	if(tempCert.getExtensionValue
	       (decode
		    (""))
	   == null)
	{
	    System.out.println
		(decode
		     ("") + id);
	    System.out.println(tempCert);
	    throw new CertificateException
			  (decode
			       (""));
	}
    }

    private void checkCertificateUsage(X509Certificate x509cert,
				       String authType,
				       boolean isServer)
	throws CertificateException
    {
	// OIDs are removed from this set as they are handled, so whatever remains at the end counts as
	// unhandled.
	Set criticalExtensions = x509cert.getCriticalExtensionOIDs();
	if (criticalExtensions == null)
	    criticalExtensions = Collections.EMPTY_SET;
	criticalExtensions.remove
	    (decode
		 (""));
	criticalExtensions.remove
	    (decode
		 (""));
	criticalExtensions.remove
	    (decode
		 (""));
	boolean[] keyUsageFlags = x509cert.getKeyUsage();
	// A certificate without a KeyUsage extension skips all key usage rules.
	if (keyUsageFlags != null) {
	    // An empty array is rejected before index 0 is read.
	    if (keyUsageFlags.length == 0)
	    {
		throw new CertificateException
			      (decode
				   (""));
	    }
            boolean digitalSignature = keyUsageFlags[0];
            // The array may be shorter than three; with length 2 keyEncipherment is taken as
            // false.
            boolean keyEncipherment =
		keyUsageFlags.length >= 3 ? keyUsageFlags[2] : false;
            
	    String digitalSignatureExceptionText =
		decode
		    ("");
	    String keyEnciphermentExceptionText =
		decode
		    ("");
	    
            // Client certificates need digitalSignature whatever authType is.
            if(!isServer) {
                if(!digitalSignature)
		    throw new CertificateException
				  (digitalSignatureExceptionText);
            }
            else if(authType.indexOf(decode("")) != -1) {
                if(!digitalSignature) {
		    throw new CertificateException
				  (digitalSignatureExceptionText);
		}
            } else if(authType.indexOf(decode("")) != -1) {
                if(!digitalSignature) {
		    throw new CertificateException
				  (digitalSignatureExceptionText);
		}
            } else if(authType.indexOf(decode("")) != -1) {
                if(!digitalSignature) {
		    throw new CertificateException
				  (digitalSignatureExceptionText);
		}
            } else if(authType.indexOf(decode("")) != -1) {
                // The only branch that needs keyEncipherment; branches are tried in order, so an
                // authType matching an earlier substring never reaches it.
                if(!keyEncipherment) {
		    throw new CertificateException
				  (keyEnciphermentExceptionText);
		}
            } else {
                // An authType matching none of the substrings is rejected, with authType in the
                // message.
                if(authType.indexOf(decode("")) == -1) {
                    throw new CertificateException
			          (decode
				       ("")
			           + authType);
                }
                if(!digitalSignature) {
		    throw new CertificateException
				  (digitalSignatureExceptionText);
		}
            }
        }

	// The property is compared as a string; only a result of zero or more turns on the extended
	// key usage checks.
	if (System.getProperties().getProperty(decode(""))
	    .compareTo(decode("")) >= 0)
	{
	    List subjectPurposes = x509cert.getExtendedKeyUsage();
	    // Purposes are examined only when the certificate lists them and the critical set holds
	    // the decoded identifier, which is removed so it is not reported as unhandled.
	    if (subjectPurposes != null
		&& (criticalExtensions.contains
		    (decode
			 ("")))) {
		criticalExtensions.remove
		    (decode
			 (""));
		String exceptionText =
		    decode
			("");
		
		// A match here accepts the leaf without the side-specific purpose checks.
		if (subjectPurposes.contains
		    (decode
			 (""))) {
		    // Nothing further to check.
		} else if (!isServer) {
		    if (!subjectPurposes.contains
			(decode
			     (""))) {
			throw new CertificateException
				      (exceptionText
				       + decode
					     (""));
		    }
		} else if (!subjectPurposes.contains
			   (decode
				("")))
		{
		    throw new CertificateException
				  (exceptionText
				   + decode
					 (""));
		}
	    }
	}

        // Any critical extension not removed above fails, and the remaining set is named in the
        // message.
        if(criticalExtensions.isEmpty()) {
            return;
	} else {
	    throw new CertificateException
			  (decode
			       ("")
			   + criticalExtensions);
	}
    }

    // Decodes an obfuscated string literal with a repeating five-value XOR key.
    private static String decode(String source) {
	// Each char is XORed with a key picked by its position mod 5, so keys repeat every five chars;
	// index 7 uses the key of case 2. XOR undoes itself, so running the routine twice returns the
	// input.
	char[] crypt = source.toCharArray();
	for (int i = 0; i < crypt.length; i++) {
	    int key;
	    switch (i % 5) {
	    case 0:
		key = 8;
		break;
	    case 1:
		key = 108;
		break;
	    case 2:
		key = 76;
		break;
	    case 3:
		key = 22;
		break;
	    default:
		key = 10;
		break;
	    }
	    crypt[i] = (char) (crypt[i] ^ key);
	}
	return new String(crypt);
    }

}
