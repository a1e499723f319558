/*
 * Builds and holds a Kerberos v5 GSS credential. A constructor picks how to acquire credentials
 * from the usage and from GSSManagerImpl.useSubjectCredsOnly(): either from the current Subject
 * inside privileged actions, or from the default, named and service lookups in Credentials. For
 * initiate-and-accept it copies the service keys into the ticket credentials. initialize then
 * derives a lifetime in seconds from the ticket end time and stores per-usage lifetimes relative
 * to startTime, which the lifetime getters count down against the clock. dispose clears the name
 * and credentials, while toString and logState render the state through MessageFormatter and
 * Debug.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageFormatter;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.File;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.Provider;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Kerberos v5 credential implementation. 
 */
class Krb5CredentialImpl implements GSSCredentialSpi {

    /**
     * Kerberos credentials behind this object, set by a constructor and cleared by dispose. For
     * initiate-and-accept usage it carries both the ticket and the copied service keys.
     */
    private Credentials credentials = null;
    /**
     * Holds one of the GSSCredential usage constants. The main constructor assigns it only after
     * initialize succeeds, so it stays INITIATE_ONLY until then; isInitiatorCredential and
     * isAcceptorCredential test it.
     */
    private int usage = GSSCredential.INITIATE_ONLY;
    /**
     * Accept and initiate lifetimes are stored in seconds counted from startTime, or as
     * GSSCredential.INDEFINITE_LIFETIME. initialize sets only the ones that match the usage.
     */
    private long acceptLifetime = 0;
    private long initLifetime = 0;
    /**
     * Acquisition time in whole seconds since the epoch; the lifetime getters subtract the current
     * time in the same unit.
     */
    private long startTime = 0;
    private GSSNameSpi name = null;
    /**
     * Set by dispose. Only getInitLifetime and getAcceptLifetime consult it, so getName simply
     * returns null afterwards.
     */
    private boolean disposed = false;

    /**
     * Every debug message in this class is written at level 5 through this instance.
     */
    private Debug debug = new Debug(null);
    /**
     * The credential always names the Kerberos mechanism factory's default provider.
     */
    public Provider getProvider(){return Krb5MechFactory.defaultProvider();}

    /*
     * Release credential information
     *
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#dispose()
     */
    public void dispose() throws GSSException {
        // Only the name and the Kerberos credentials are dropped; usage, lifetimes and startTime
        // keep their values.
        disposed = true;
        name = null;
        credentials = null;
    }

    /*
     * Obtain the name from this credential
     *
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#getName()
     */
    public GSSNameSpi getName() throws GSSException {
        return name;
    }

    /*
     * Returns lifetime left for initiating a security context
     *
     * @return lifetime left in seconds
     * @exception GSSException credential cannot be used
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#getInitLifetime()
     */
    public int getInitLifetime() throws GSSException {

        // A disposed credential is reported as unusable before any lifetime is computed.
        if (disposed)
            ErrorMessages.report(16, 0,
                    decodeString("")); //$NON-NLS-1$

        if (isInitiatorCredential()) {

            long timeLeft = 0;
            // INDEFINITE_LIFETIME is Integer.MAX_VALUE in org.ietf.jgss, so passing it through
            // unchanged keeps the int cast below exact.
            if (initLifetime == GSSCredential.INDEFINITE_LIFETIME)
                timeLeft = GSSCredential.INDEFINITE_LIFETIME;
            else {
                // Remaining time is startTime plus the granted lifetime minus the current second,
                // floored at zero. With startTime 1000, initLifetime 3600 and the clock at 2000 it
                // is 2600; with the clock at 5000 it is 0.
                timeLeft = startTime + initLifetime
                        - (System.currentTimeMillis()/1000);
                if (timeLeft < 0)
                    timeLeft = 0;
            }
            return (int) timeLeft;
        } else {
            // Non-initiator credentials will get a lifetime of 0
            debug.out(5,
                    decodeString("") //$NON-NLS-1$
                   ); 
            // A credential that cannot initiate reports zero rather than an error.
            return 0;
        }
    }

    /*
     * Returns lifetime left for accepting a security context
     *
     * @return lifetime left in seconds
     * @exception GSSException credential cannot be used
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#getAcceptLifetime()
     */
    public int getAcceptLifetime() throws GSSException {
        if (disposed)
            ErrorMessages.report(16, 0,
                    decodeString("")); //$NON-NLS-1$

        if (isAcceptorCredential()) {

            long timeLeft = 0;
            // Uses the same countdown as getInitLifetime. An accept lifetime that
            // setAcceptLifetime defaulted to INDEFINITE_LIFETIME is never counted down.
            if (acceptLifetime == GSSCredential.INDEFINITE_LIFETIME)
                timeLeft = GSSCredential.INDEFINITE_LIFETIME;
            else {
                timeLeft = startTime + acceptLifetime
                        - (System.currentTimeMillis() / 1000);
                if (timeLeft < 0)
                    timeLeft = 0;
            }
            return (int) timeLeft;
        } else {
            // Non-acceptor credentials will get a lifetime of 0
            debug.out(5,
                    decodeString("") //$NON-NLS-1$
                   ); 
            return 0;
        }
    }

    /*
     * Test if this is an initiate credential
     *
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#isInitiatorCredential()
     */
    public boolean isInitiatorCredential() throws GSSException {
        // INITIATE_AND_ACCEPT counts as both initiator and acceptor, so both this test and
        // isAcceptorCredential hold for it.
        return usage == GSSCredential.INITIATE_ONLY
                || usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    /*
     * Test if this is an accept credential
     *
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#isAcceptorCredential()
     */
    public boolean isAcceptorCredential() throws GSSException {
        return usage == GSSCredential.ACCEPT_ONLY
                || usage == GSSCredential.INITIATE_AND_ACCEPT;
    }

    /*
     * Returns the mechanism oid for this credential
     *
     * @see com.ibm.security.jgss.spi.GSSCredentialSpi#getMechanism()
     */
    public Oid getMechanism() {
        // The OID comes from Krb5MechFactory no matter how the credential was acquired.
        return Krb5MechFactory.getKrb5Oid();
    }

    /**
     * Constructs a krb5 credential for the given name and usage.
     *
     * @param aName
     *            Name of the credential
     * @param initLifetime
     * @param acceptLifetime
     * @param usage
     * @exception GSSException
     */
    public Krb5CredentialImpl(GSSNameSpi aName, int initLifetime,
            int acceptLifetime, int usage) throws GSSException {
        try {
            // Acquisition runs first, because the name, the start time and the lifetime checks all
            // depend on the Credentials it returns.
            credentials = acquireCredentials(aName, usage);
            // the credential's name is taken from the acquired client principal
            name = new Krb5GssName(credentials.getClient());
            debug.out(5,
                    decodeString("") + name); //$NON-NLS-1$
            // Seconds since the epoch, the same unit initialize uses for the ticket end time.
            startTime = System.currentTimeMillis() / 1000; // seconds
            // Lifetimes are validated and stored before the usage field is assigned, so initialize
            // relies on its usage argument, not on the field.
            initialize(usage, initLifetime, acceptLifetime, startTime, credentials);
            this.usage = usage;
            logState();
        } catch (GSSException e) {
            // GSSExceptions from acquisition or validation propagate unchanged; any other
            // exception becomes a report with code 11.
            throw e;
        } catch (Exception e) {
            ErrorMessages.report(11, 0,
                    decodeString(""), new String[] {}); //$NON-NLS-1$
        }
    }

    /**
     * A null name selects default credentials. Lifetimes of 0 equal
     * GSSCredential.DEFAULT_LIFETIME, so initialize applies the default rules for both sides.
     */
    Krb5CredentialImpl(int usage) throws GSSException {
        this(null, 0, 0, usage);
    }

    /**
     * Checks the conditions for initiate lifetime and sets
     */
    private void setInitLifetime(long lifetime, long initLifetime)
            throws GSSException {
        debug.out(5,
                decodeString("") //$NON-NLS-1$
                + initLifetime
                + decodeString("") //$NON-NLS-1$
               ); 
        // DEFAULT_LIFETIME (0) takes the full remaining ticket lifetime and a negative request is
        // reported. A positive request is capped by the ticket: with 36000 seconds left, a
        // 600-second request stores 600 and a 50000-second request stores 36000.
        if (initLifetime == GSSCredential.DEFAULT_LIFETIME)
            this.initLifetime = lifetime;
        else if (initLifetime <= 0)
            ErrorMessages.report(11, 0,
                    decodeString("")); //$NON-NLS-1$
        else
            this.initLifetime = Math.min(lifetime, initLifetime);
    }

    /**
     * Checks the conditions for accept lifetime and sets
     */
    private void setAcceptLifetime(long lifetime, long acceptLifetime)
            throws GSSException {
        debug.out(5,
        		decodeString("") //$NON-NLS-1$
                + acceptLifetime + decodeString("") //$NON-NLS-1$
                );
        // Unlike the initiate side, a default accept lifetime becomes INDEFINITE_LIFETIME, and a
        // positive request is stored as given without being capped by the ticket lifetime.
        if (acceptLifetime == GSSCredential.DEFAULT_LIFETIME)
            this.acceptLifetime = GSSCredential.INDEFINITE_LIFETIME;
        else if (acceptLifetime <= 0)
            ErrorMessages.report(11, 0,
                    decodeString("")); //$NON-NLS-1$
        else
            this.acceptLifetime = acceptLifetime;
    }

    /**
     * Do all the validation for initLifetime and accept Lifetime
     *
     * @param usage
     * @param initlifetime
     * @param acceptlifetime
     * @param startTime
     * @param credentials
     * @throws GSSException
     */
    private void initialize(int usage, long initlifetime, long acceptlifetime,
            long startTime, Credentials credentials) throws GSSException {
        long lifetime;
        // Missing credentials are reported with code 13 before the end time is read.
        if (credentials == null)
            ErrorMessages.report(13, 0,
                    decodeString("")); //$NON-NLS-1$

        if (credentials.getEndTime() != null) {
            // The ticket end time is converted from milliseconds to seconds to match startTime.
            long endTimeSeconds = credentials.getEndTime().getTime() / 1000;
            if (debug.on(5))
            	debug.out(5,
                    decodeString("") //$NON-NLS-1$
                    + endTimeSeconds
                    + decodeString("") //$NON-NLS-1$
                    + new Date(endTimeSeconds * 1000)); 
            // A ticket that ended at or before the acquisition second is reported with code 8.
            if (endTimeSeconds <= startTime)
                ErrorMessages.report(8, 0,
                        decodeString("")); //$NON-NLS-1$
            // The lifetime is measured from now, not from startTime: an end at 10000 with the
            // clock at 6400 gives 3600.
            lifetime = endTimeSeconds - (System.currentTimeMillis() / 1000);
            debug.out(5, decodeString("") //$NON-NLS-1$
                    + lifetime + decodeString("")); //$NON-NLS-1$
            
        } else { // no end time: assume a default lifetime
            // Credentials without an end time are given 86400 seconds.
            lifetime = 24*60*60; // 24 hours in seconds
            debug.out(5, decodeString("") //$NON-NLS-1$
                    + lifetime + decodeString("")); //$NON-NLS-1$
        }
        // A remaining lifetime of zero or less is reported with code 8 before any per-usage value
        // is stored.
        if (lifetime <= 0)
            ErrorMessages.report(8, 0,
                    decodeString("")); //$NON-NLS-1$
        // Only the lifetimes that match the usage are stored, and INITIATE_AND_ACCEPT stores both.
        // Any other usage value is reported with code 11.
        if (usage == GSSCredential.INITIATE_ONLY)
            setInitLifetime(lifetime, initlifetime);
        else if (usage == GSSCredential.ACCEPT_ONLY)
            setAcceptLifetime(lifetime, acceptlifetime);
        else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
            setInitLifetime(lifetime, initlifetime);
            setAcceptLifetime(lifetime, acceptlifetime);
        } else
            ErrorMessages.report(11, 0,
                    decodeString(""), //$NON-NLS-1$
                    new Integer[] {});
    }

    /**
     * Gives package code the underlying Kerberos credentials; the value is null after dispose.
     */
    Credentials getCredentials() {
        return credentials;
    }

    private Credentials acquireCredentials(GSSNameSpi aName, int usage)
            throws GSSException {
        Credentials credentials = null;
        // When useSubjectCredsOnly is true, tickets and keys come from the caller's Subject
        // through privileged lookups. Otherwise the default, named and service-credential lookups
        // of Credentials are used.
        if (GSSManagerImpl.useSubjectCredsOnly()) {
            if (usage == GSSCredential.INITIATE_ONLY) {
                credentials = acquireTicketCredentials(aName);
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                credentials = acquireKeyCredentials(aName);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                // For both usages the acceptor side is acquired first, and its client principal
                // names the ticket lookup, so both halves refer to the same principal.
                Credentials keyCredentials = acquireKeyCredentials(aName);
                credentials = acquireTicketCredentials(new Krb5GssName(
                        keyCredentials.getClient()));
                try {
                    // The service keys are copied onto the ticket credentials so that one
                    // Credentials object serves both initiation and acceptance. A failure here is
                    // reported with code 11.
                    credentials.setServiceKeys(keyCredentials
                            .getServiceKeys());
                } catch (Exception e) {
                    ErrorMessages.report(11, 0,
                            decodeString(""), //$NON-NLS-1$
                            new String[] {});
                }
            } else
                ErrorMessages.report(11, 0,
                        decodeString(""), //$NON-NLS-1$
                        new Integer[] {});
        } else {
            if (usage == GSSCredential.INITIATE_ONLY) {
                credentials = acquireNamedCredentials(aName);
            } else if (usage == GSSCredential.ACCEPT_ONLY) {
                credentials = acquireServiceCredentials(aName);
            } else if (usage == GSSCredential.INITIATE_AND_ACCEPT) {
                // Same order as the Subject path: service credentials first, then initiator
                // credentials for their client principal.
                Credentials serviceCredentials = acquireServiceCredentials(aName);
                credentials = acquireNamedCredentials(new Krb5GssName(
                        serviceCredentials.getClient()));
                try {
                    credentials.setServiceKeys(serviceCredentials
                            .getServiceKeys());
                } catch (Exception e) {
                    ErrorMessages.report(11, 0,
                            decodeString(""), //$NON-NLS-1$
                            new String[] {});
                }
            } else
                ErrorMessages.report(11, 0,
                        decodeString(""), //$NON-NLS-1$
                        new Integer[] {});
        }
        return credentials;
    } 

    /*
	 * This is called for acquiring credentials for initiating a security
	 * context.
	 */
    private Credentials acquireNamedCredentials(GSSNameSpi clientName)
            throws GSSException {
        String name = null;
        Credentials credentials = null;
        try {
            if (clientName == null) {
                debug.out(5,
                        decodeString("")); //$NON-NLS-1$
                // A null name asks Credentials for its default credentials.
                credentials = Credentials.acquireDefaultCreds();
            } else {
                name = clientName.toString();
                debug.out(5,
                        decodeString("") + name); //$NON-NLS-1$
                credentials = Credentials.acquireCreds(name, null);
                // credentials for another principal are not accepted
                if (credentials != null
                        && !(credentials.getClient().toString().equals(name))) {
                    // Discarding credentials for another principal lets the null check below
                    // report them like a failed lookup.
                    debug.out(5,
                            decodeString("") + credentials.getClient().toString()); //$NON-NLS-1$
                    credentials = null;
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup becomes a report with code 11.
            ErrorMessages.report(11, 0,
                    decodeString(""), new String[] {}); //$NON-NLS-1$
        }
        if (credentials == null) {
            // When no name was given, the message argument is filled with a decoded placeholder
            // text instead.
            ErrorMessages.report(13, 0,
                    decodeString(""), //$NON-NLS-1$
                    new String[] { (name == null) ? decodeString("") : name } //$NON-NLS-1$
                   ); 
        }
        debug.out(5, decodeString("") //$NON-NLS-1$
                   );
        return credentials;
    }

	/*
	 * This is called for acquiring credentials for accepting a security
	 * context.
	 */
    private Credentials acquireServiceCredentials(GSSNameSpi serviceName)
            throws GSSException {

        Credentials credentials = null;
        String name = null;
        String serviceNameStr = null;
        try {
            if (serviceName != null)
                name = serviceName.toString();

            // serviceNameStr is used only in debug output; the lookup itself receives name, which
            // stays null when no service name was given.
            serviceNameStr = (name == null) ? decodeString("") : decodeString("") //$NON-NLS-1$
                    + name;
            debug.out(5,
                    decodeString("") //$NON-NLS-1$
                    + serviceNameStr);
            // Service credentials are looked up by the string name, or by null when none was
            // given, with a null File argument.
            credentials = Credentials.getServiceCreds(name, (File) null);
        } catch (Exception e) {
            ErrorMessages.report(11, 0,
                    decodeString(""), new String[] {}); //$NON-NLS-1$
        }
        if (credentials == null)
            ErrorMessages.report(11, 0,
                    decodeString(""), new String[] {}); //$NON-NLS-1$
        debug.out(5, decodeString("")
                + serviceNameStr); //$NON-NLS-1$
        return credentials;
    }

    /**
     * Acquires initiator credentials from a Kerberos ticket looked up in a
     * privileged action.
     */
    private Credentials acquireTicketCredentials(GSSNameSpi gssName)
            throws GSSException {
        String aName = null;
        String realm = null;
        String who = null;
        // Only Krb5GssName names are accepted, because the realm is read from them. A null name
        // leaves aName, realm and who null for the lookup.
        if (gssName != null) {
            if (gssName instanceof Krb5GssName) {
                aName = gssName.toString();
                realm = ((Krb5GssName) gssName).getRealm();
                who = decodeString("") + realm + "" + realm; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                ErrorMessages.report(11, 0,
                        decodeString("")); //$NON-NLS-1$
            }
        }
        debug.out(5, decodeString("") //$NON-NLS-1$
                + ((gssName == null) ? decodeString("") : aName)); //$NON-NLS-1$

        KerberosTicket krbtoken = null;
        try {
            // The caller's AccessControlContext is captured before doPrivileged and handed to
            // TicketFinder, together with this credential, the name and the who string.
            AccessControlContext acc_save = AccessController.getContext();
            krbtoken = (KerberosTicket) AccessController
                    .doPrivileged(new TicketFinder(this, acc_save, aName, who));
        } catch (PrivilegedActionException e) {
            // The privileged action's checked exception is unwrapped and rethrown as the
            // GSSException it carries.
            throw (GSSException) e.getException();
        }
        Credentials credentials = null;
        if (krbtoken != null) {
            try {
                // The ticket's encoded form, principals, session key and type, flags, times and
                // client addresses are copied into a Credentials object, in the order its
                // constructor takes them.
                credentials = new Credentials(
                        krbtoken.getEncoded(),
                        krbtoken.getClient().getName(),
                        krbtoken.getServer().getName(),
                        krbtoken.getSessionKey().getEncoded(),
                        krbtoken.getSessionKeyType(),
                        krbtoken.getFlags(),
                        krbtoken.getAuthTime(),
                        krbtoken.getStartTime(),
                        krbtoken.getEndTime(),
                        krbtoken.getRenewTill(),
                        krbtoken.getClientAddresses());
            } catch (KrbException krbException) {
                // A KrbException and any other failure while building the Credentials are both
                // reported with code 13.
                ErrorMessages.report(13, 0,
                        decodeString(""), new String[] {} //$NON-NLS-1$
                       );
            } catch (Exception e) {
                ErrorMessages.report(13, 0,
                        decodeString(""), //$NON-NLS-1$
                        new String[] {});
            }
        }
        // A null ticket or a failed conversion ends in a code-13 report that names the requested
        // principal, or a placeholder when there is none.
        if (credentials == null) {
            ErrorMessages.report(13, 0,
                    decodeString(""), //$NON-NLS-1$
                    new String[] { (aName == null) ? decodeString("") : aName.toString() } //$NON-NLS-1$
                   );
        }
        debug.out(5, decodeString("") //$NON-NLS-1$
                );
        return credentials;
    }

    /**
     * Builds acceptor credentials from the Kerberos keys collected in a
     * privileged action.
     */
    private Credentials acquireKeyCredentials(GSSNameSpi aName)
            throws GSSException {
        String name = null;
        // A null name stays null and is passed to KeyCollector as is.
        if (aName != null)
            name = aName.toString();
        debug.out(5,
                decodeString("") //$NON-NLS-1$
                + ((name == null) ? decodeString("") : decodeString("") + name)); //$NON-NLS-1$ //$NON-NLS-2$
        KerberosKey[] kk = null;
        try {
            // As with tickets, the caller's context is saved and key collection runs in a
            // privileged action; a GSSException it carries is unwrapped the same way.
            AccessControlContext acc_save = AccessController.getContext();
            kk = (KerberosKey[]) AccessController.doPrivileged(new KeyCollector(
                    this, acc_save, name));
        } catch (PrivilegedActionException e) {
            throw (GSSException) e.getException();
        }
        Credentials credentials = null;
        if (kk != null) {
            // Each KerberosKey becomes an EncryptionKey with the same encoded bytes, key type and
            // version number, keeping the array order.
            EncryptionKey[] ek = new EncryptionKey[kk.length];
            for (int i = 0; i < kk.length; i++)
                ek[i] = new EncryptionKey(kk[i].getEncoded(), kk[i].getKeyType(),
                        new Integer(kk[i].getVersionNumber()));
            try {
                // The principal for the whole key set is read from the first key.
                credentials = new Credentials(kk[0].getPrincipal().getName(), ek);
            } catch (KrbException krbException) {
                ErrorMessages.report(13, 0,
                        decodeString(""), new String[] {}); //$NON-NLS-1$
            }
        }
        // A null key array or a KrbException from the Credentials constructor ends in a code-13
        // report.
        if (credentials == null)
            ErrorMessages.report(13, 0,
                    decodeString(""), //$NON-NLS-1$
                    new String[] {}
                    );
        debug.out(5, decodeString("")); //$NON-NLS-1$
        return credentials;
    }

    /**
     * Creates an initiator credential from existing Kerberos credentials.
     *
     * @param credentials
     * @throws GSSException
     */
    Krb5CredentialImpl(Credentials credentials) throws GSSException {
        // Wraps credentials the caller already holds, with usage fixed to INITIATE_ONLY. The zero
        // lifetimes equal DEFAULT_LIFETIME, so the initiate lifetime becomes the ticket's
        // remaining lifetime.
        usage = GSSCredential.INITIATE_ONLY;
        startTime = System.currentTimeMillis() / 1000; // seconds
        initialize(usage, 0, 0, startTime, credentials);
        // The field is assigned only after initialize has validated the credentials.
        this.credentials = credentials;
        name = new Krb5GssName(this.credentials.getClient());
        logState();
    }

    /**
     * Returns a String representation of this Krb5 CredentialImpl for printing
     * purposes
     */
    public String toString() {
        String str = null;
        try {
            // All texts come from MessageFormatter message keys. Any exception thrown while
            // building the text, such as one from a lifetime getter, leads to the fallback string
            // in the catch block.
            MessageFormatter fmt = MessageFormatter.getInstance();
            String unknown = fmt.getMessage(decodeString("")); //$NON-NLS-1$
            String mechName = getMechanism().toString();
            String nameStr = (name == null) ? unknown : name.toString();
            String usageStr = describeUsage(usage);
            DateFormat df = new SimpleDateFormat();
            // A startTime of 0 means it was never set, so the unknown text is shown.
            String startTimeMessage = (startTime > 0) ? df.format(new Date(
                    startTime * 1000)) : unknown;
            String zeroLifetimeMsg = fmt.getMessage(decodeString("")); //$NON-NLS-1$

            // Get initiate and accept lifetime Message
            String initLifetimeMessage = null;
            if (isInitiatorCredential()) {
                int lifetimeSeconds = getInitLifetime();
                // An indefinite lifetime, a positive count and zero each pick a different message;
                // a positive count is passed as an Integer argument.
                if (lifetimeSeconds == GSSCredential.INDEFINITE_LIFETIME)
                    initLifetimeMessage = zeroLifetimeMsg;
                else if (lifetimeSeconds > 0)
                    initLifetimeMessage = fmt.getMessage(decodeString(""), //$NON-NLS-1$
                            new Integer[] { new Integer(lifetimeSeconds) });
                else
                    initLifetimeMessage = fmt.getMessage(decodeString("")); //$NON-NLS-1$
            }
            // A credential that cannot initiate shows the unknown text here.
            if (initLifetimeMessage == null)
                initLifetimeMessage = unknown;

            String acceptLifetimeMessage = null;
            if (isAcceptorCredential()) {
                int lifetimeSeconds = getAcceptLifetime();
                if (lifetimeSeconds == GSSCredential.INDEFINITE_LIFETIME)
                    acceptLifetimeMessage = zeroLifetimeMsg;
                else if (lifetimeSeconds > 0)
                    acceptLifetimeMessage = fmt.getMessage(decodeString(""), //$NON-NLS-1$
                            new Integer[] { new Integer(lifetimeSeconds) });
                else
                    acceptLifetimeMessage = fmt.getMessage(decodeString("")); //$NON-NLS-1$
            }

            if (acceptLifetimeMessage == null)
                acceptLifetimeMessage = unknown;
            // Get client and server names from credentials
            PrincipalName server = null, client = null;

            // After dispose the credentials are null, so both the client and server names fall
            // back to the unknown text.
            if (credentials != null) {
                client = credentials.getClient();
                server = credentials.getServer();
            }

            String nClient = (client == null) ? unknown : client.toString();
            String nServer = (server == null) ? unknown : server.toString();

            // The eight values are positional arguments of one formatted message, in this order.
            str = fmt.getMessage(decodeString(""), //$NON-NLS-1$
                    new String[] { mechName, nameStr, usageStr, startTimeMessage,
                            initLifetimeMessage, acceptLifetimeMessage, nClient,
                            nServer, });

        } catch (Exception e) {
            debug.out(5,
            	decodeString("") //$NON-NLS-1$
                + e.toString()); 
            str = decodeString(""); //$NON-NLS-1$
        }
        return str;
    }

    /**
     * Interprets the usage from a global int to a printable String
     *
     * @param usage
     * @return the printable usage message
     */
    private static String describeUsage(int usage) throws GSSException {
        // Each of the three usage constants selects its own message key, and any other value is
        // reported with code 11. The key is then resolved through MessageFormatter.
        String descriptor = decodeString(""); //$NON-NLS-1$
        switch (usage) {
        case GSSCredential.ACCEPT_ONLY:
            descriptor = decodeString(""); //$NON-NLS-1$
            break;
        case GSSCredential.INITIATE_ONLY:
            descriptor = decodeString("");  //$NON-NLS-1$

            break;
        case GSSCredential.INITIATE_AND_ACCEPT:
            descriptor = decodeString(""); //$NON-NLS-1$
            break;
        default:
            ErrorMessages.report(11, 0,
                    decodeString(""), new Integer[] {}); //$NON-NLS-1$
        }
        MessageFormatter fmt = MessageFormatter.getInstance();
        return fmt.getMessage(descriptor);

    }

    /**
     * Logs the credential state when debugging is enabled
     */
    private void logState() {
        // Returns at once unless debug level 5 is on, so no messages are built otherwise.
        if (!debug.on(5))
            return;
        debug.out(5,
                decodeString("") //$NON-NLS-1$
                + startTime
                + decodeString("") //$NON-NLS-1$
                + new Date(startTime * 1000).toString());
        if (usage == GSSCredential.INITIATE_ONLY)
            debug.out(5, decodeString("") //$NON-NLS-1$
                    + formatLifetime(initLifetime));
        if (usage == GSSCredential.ACCEPT_ONLY)
            debug.out(5, decodeString("") //$NON-NLS-1$
                    + formatLifetime(acceptLifetime));
        // INITIATE_AND_ACCEPT passes both single-usage checks above and logs both of its lifetimes
        // here.
        if (usage != GSSCredential.INITIATE_AND_ACCEPT)
            return;
        debug.out(5, decodeString("") //$NON-NLS-1$
                + formatLifetime(initLifetime));
        debug.out(5, decodeString("") //$NON-NLS-1$
                + formatLifetime(acceptLifetime));
    }

    private String formatLifetime(long lifetime) {
        // The indefinite value gets its own text instead of a number of seconds.
        if (lifetime == GSSCredential.INDEFINITE_LIFETIME)
            return decodeString(""); //$NON-NLS-1$
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(lifetime));
        buffer.append(decodeString("")); //$NON-NLS-1$
        return buffer.toString();
    }
    
    /**
     * Lets other classes in the package write through a given credential's Debug instance.
     */
    static Debug getDebug(Krb5CredentialImpl credential){
    	return credential.debug;
    }
    
    // XORs each character with a repeating five-value key
    private static String decodeString(String s)
    {
    	// Each character is XORed with one of five key values, chosen by its index modulo 5, so
    	// index 5 reuses the key of index 0. Applying the method twice returns the input, and the
    	// length never changes.
    	char[] chars = s.toCharArray();
    	int i = 0;
    	while (i < chars.length)
    	{
    		int key;
    		switch (i % 5)
    		{
    			case 0:
    				key = 124;
    				break;
    			case 1:
    				key = 61;
    				break;
    			case 2:
    				key = 125;
    				break;
    			case 3:
    				key = 20;
    				break;
    			default:
    				key = 88;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ key);
    		i++;
    	}
    	return new String(chars);
    }

}
