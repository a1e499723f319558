/*
 * Runs one side of a Kerberos GSS-API security context, either the initiating or the accepting
 * peer, chosen by which constructor builds it. An initiator's initStep gets a service ticket,
 * creates a key and a starting sequence number, and returns an AP-REQ token; if mutual
 * authentication was requested it then reads the peer's AP-REP or KRB-ERROR reply. An acceptor's
 * acceptStep hands the AP-REQ to processApReq, which decrypts the ticket and authenticator with
 * the service key, checks them in verifyAuthenticator and the replay cache, and answers with an
 * AP-REP when the peer asks for mutual authentication. After protReady is set, wrap, unwrap,
 * getMIC and verifyMIC pick their key with selectKey and share the local and remote sequence
 * counters. The request* setters work only on an idle initiator, before the first token is made.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.EncAPRepPart;
import com.ibm.security.krb5.internal.EncKrbCredPart;
import com.ibm.security.krb5.internal.EncTicketPart;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbCredInfo;
import com.ibm.security.krb5.internal.LocalSeqNumber;
import com.ibm.security.krb5.internal.ServiceName;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.util.BitFlags;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.KeyGenerator;
import javax.security.auth.kerberos.DelegationPermission;
import javax.security.auth.kerberos.ServicePermission;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Holds the whole per-context state, so one instance serves a single handshake and the message
 * protection that follows it; nothing here is synchronized, so callers must not drive it from
 * several threads at once.
 */
class Krb5Context implements GSSContextSpi {
    
    /**
     * Bit values for contextFlags; each request* method sets or clears one of them and each
     * get*State method tests it with a mask, e.g. a mask of 0x0A means mutual authentication and
     * sequence detection were requested.
     */
    private static final int CRED_DELEG_FLAG  = 1; // 0x01
    /**
     * The same value 2 is used as the AP option bit in initStep, and processApReq reads AP option
     * bit 2 back into mutualAuth, so the two sides agree on this position.
     */
    private static final int MUTUAL_AUTH_FLAG = 2; // 0x02
    private static final int REPLAY_DET_FLAG  = 4; // 0x04
    private static final int SEQUENCE_DET_FLAG= 8; // 0x08
    private static final int CONF_FLAG        = 16; //0x10
    private static final int INTEG_FLAG       = 32; //0x20 
    /**
     * These three bit values are not read or set anywhere in this class.
     */
    private static final int FLAG_4096        = 4096; 
    private static final int FLAG_8192        = 8192;
    private static final int FLAG_16384       = 16384;
 
    /**
     * The local credential: for an initiator it supplies the ticket-granting credentials and
     * lifetime, for an acceptor its name is the expected service name and its credentials hold the
     * service keys.
     */
    private Krb5CredentialImpl credential = null;
    /**
     * Set only on the acceptor, in processApReq, when the initiator sent forwarded credentials;
     * getDelegCred hands it out.
     */
    private Krb5CredentialImpl delegatedCred = null;
    private Krb5GssName targetName = null; 
    private Krb5GssName srcName = null; 
    /**
     * Context lifetime in seconds counted from startTime; Integer.MAX_VALUE is treated as
     * unlimited by getLifetime, remainingSeconds and toString.
     */
    private int      expiryTime = -1;
    /**
     * Seconds since the epoch when the context was constructed; lifetime checks add expiryTime to
     * it.
     */
    private long     startTime = 0;
    private Krb5ChannelBinding channelBinding = null;   
    /**
     * Fixed by the constructor and never changed; it decides which handshake step is allowed,
     * which key selectKey prefers and the direction value passed to token objects.
     */
    private boolean  initiator  = true;
    /**
     * Becomes true once message protection may be used; checkEstablished rejects wrap, unwrap and
     * MIC calls while it is false.
     */
    private boolean  protReady  = false;
    /**
     * On the initiator it is copied from contextFlags in initStep; on the acceptor it is taken
     * from the AP-REQ options in processApReq and decides whether an AP-REP or a KRB-ERROR reply
     * is produced.
     */
    private boolean  mutualAuth = false;
    private boolean  keyReady = false;
    private boolean  transferable = false; 

    /**
     * Handshake states: idle before any token, initiating while an initiator waits for an AP-REP,
     * established after the last token; the state only moves forward.
     */
    private final int stateIdle         = 0;
    private final int stateInitiating   = 1;
    private final int stateEstablished  = 2;
    private int       state             = stateIdle;

    /**
     * Bit mask of requested or negotiated services, built from the *_FLAG constants; on the
     * acceptor it is replaced wholesale by the value parsed from the authenticator checksum.
     */
    private int      contextFlags  = 0;
    /**
     * Guards the request* setters together with the idle state check; this class never sets it to
     * false.
     */
    private boolean  settable = true;
    /**
     * Session key from the service ticket; the initiator gets it from the KDC reply, the acceptor
     * from the decrypted ticket part.
     */
    private EncryptionKey   sessionKey = null;
    /**
     * Random key created by the initiator in initStep and passed into the AP-REQ token; selectKey
     * prefers it on the initiator side.
     */
    private EncryptionKey   derivedKey = null;
    /**
     * Subkey from the authenticator (acceptor) or from the AP-REP (initiator); selectKey prefers
     * it on the acceptor side.
     */
    private EncryptionKey   subKey = null;
    /**
     * Counter for tokens this side sends; each wrap and getMIC call steps it, and the AP-REQ or
     * AP-REP carries its first value.
     */
    private LocalSeqNumber  localSeqNumber;
    /**
     * Counter for tokens the peer sends, seeded from the AP-REP or authenticator; it stays null if
     * the peer sent no sequence number, which turns off the sequence checks.
     */
    private LocalSeqNumber  remoteSeqNumber;         
    private Credentials     serviceCreds = null;
    private Credentials     ownCreds = null;
    private Krb5Token       contextToken = null;
    /**
     * Per-service replay cache, obtained on the acceptor's first step and used by
     * verifyAuthenticator and processApReq.
     */
    private Krb5ReplayCache replayCache = null;
    
    /**
     * Shared by every instance and by the static decodeCreds; level 4 is used for handshake
     * tracing and level 9 for unwrap input dumps.
     */
    private static Debug debug = new Debug();
    private boolean      disposed = false;
    
    /**
     * Builds an initiator context. With a null credential a default initiate-only credential is
     * created with the requested lifetime for both lifetime arguments and is not checked for a
     * name or role. A supplied credential must have a name and be usable for initiating. The
     * context lifetime is the requested lifetime capped by the credential's initiate lifetime, so
     * lifetime 600 against a credential lifetime of 3600 gives 600, and lifetime 0 gives 3600.
     */
    public Krb5Context(Krb5GssName target, Krb5CredentialImpl cred, int lifetime) throws GSSException {
        
        Krb5CredentialImpl effectiveCred = cred == null ? new Krb5CredentialImpl(null, lifetime, lifetime, GSSCredential.INITIATE_ONLY) : cred;
        // a freshly created default credential is not checked
        if (cred != null) {
            if (effectiveCred.getName() == null)
                ErrorMessages.fail(9, 0, decodeString(""));
            
            boolean flag = effectiveCred.isInitiatorCredential();
            if (!flag)
                ErrorMessages.fail(13, 0, decodeString(""));
        }
        
        // A credential with no initiate lifetime left, or a negative one, is refused here before
        // any field is set.
        int i = effectiveCred.getInitLifetime();
        if (i <= 0)
            ErrorMessages.fail(8, 0, decodeString(""));
        
        startTime = System.currentTimeMillis() / 1000L;
        // computeLifetime also refuses a negative requested lifetime, so this can report an error
        // even though i is positive.
        expiryTime = computeLifetime(lifetime, i);   
                 
        credential = effectiveCred;
        // The source name is the credential's name, so getSrcName on an initiator reports the
        // local principal.
        srcName = (Krb5GssName) effectiveCred.getName();
        targetName = target;
        initiator = true;
        state = stateIdle;
    }
    
    /**
     * Builds an acceptor context. A null credential becomes a default accept-only credential; a
     * supplied one must have a name and be usable for accepting. No lifetime is requested, so
     * computeLifetime(0, i) makes the context lifetime equal to the credential's accept lifetime.
     */
    public Krb5Context(Krb5CredentialImpl cred) throws GSSException {
       
        Krb5CredentialImpl effectiveCred = cred == null ? new Krb5CredentialImpl(GSSCredential.ACCEPT_ONLY) : cred;
        // a freshly created default credential is not checked
        if (cred != null) {
            if (effectiveCred.getName() == null)
                ErrorMessages.fail(9, 0, decodeString(""));
            boolean flag = effectiveCred.isAcceptorCredential();  
            if (!flag)
                ErrorMessages.fail(13, 0, decodeString(""));
        }
        
        int i = effectiveCred.getAcceptLifetime();
        if (i <= 0)
            ErrorMessages.fail(8, 0, decodeString(""));
        
        startTime = System.currentTimeMillis() / 1000L;
        expiryTime = computeLifetime(0, i);
        
        credential = effectiveCred;
        // The acceptor's own name is the target name; processApReq later requires the ticket's
        // server principal to match the credential's name string.
        targetName = (Krb5GssName) effectiveCred.getName();
        initiator = false;
        state = stateIdle;
    }
    
    /**
     * Building a context from an exported token is not supported, so this constructor always
     * reports an error through ErrorMessages.fail.
     */
    public Krb5Context(byte token[])
            throws GSSException {
        ErrorMessages.fail(16, 0, decodeString(""));
    }
    
    /**
     * Runs one initiator step. From the idle state it builds and returns the AP-REQ token and
     * ignores the input. In the initiating state with mutual authentication requested it parses
     * the peer's reply and returns null. In any other state it returns null without doing
     * anything. Callers pass the received token bytes with their offset and length.
     */
    private byte[] initStep(byte token[], int offset, int len)
            throws GSSException {
        byte mToken[] = null;
        // A disposed context and an acceptor context are both refused before the state is
        // inspected.
        if (disposed) {
            ErrorMessages.fail(12, 0, decodeString(""));
            return null;
        }
        if (!initiator) {
            ErrorMessages.fail(16, 0, decodeString(""));
            return null;
        }

        // First step: everything from permission checks to token encoding happens here, and the
        // state only changes once the token object exists.
        if (state == stateIdle) {
            debug.out(4, decodeString(""));    
            String name = targetName.toString();   
            // With a SecurityManager in place, ServicePermission for the target name is checked
            // before any Kerberos traffic is sent.
            checkServicePermission(name, decodeString("")); 
            
            try {
                // Gets this credential's own Kerberos credentials, which are used both to ask for
                // the service ticket and, later, for delegation.
                ownCreds = credential.getCredentials();
                debug.out(4, decodeString("") + name);    
                try {
                    // Asks for a service ticket for the target name; any failure here is printed
                    // and reported as an internal error, so sessionKey is never read after a
                    // failed request.
                    serviceCreds = Credentials.acquireServiceCreds(name, ownCreds);
                    sessionKey = serviceCreds.getSessionKey();
                } catch(Exception e) {
                    e.printStackTrace();
                    ErrorMessages.failInternal(decodeString(""), new String[0]);
                }          
                debug.out(4, decodeString("") + EncryptedData.encTypeToString(sessionKey.getEType()));
                
                // The key is created only once per context; it is passed into the token below and,
                // through selectKey, also encrypts any delegated credentials built by
                // delegateCreds.
                if (derivedKey == null){
                    derivedKey = deriveKey(sessionKey);     
                }
                
                KRBCred delegCreds = null;
                // Delegation runs only when CRED_DELEG_FLAG is set; delegateCreds may clear that
                // flag and return null if the service ticket does not allow delegation, and the
                // token is then built without credentials.
                if (getCredDelegState()) {
                    checkDelegationPermission(targetName);  
                    delegCreds = delegateCreds(targetName, ownCreds, serviceCreds);
                }
                
                // Taken after delegateCreds runs, so a cleared delegation bit is what the token
                // carries.
                int options = contextFlags;
                APOptions ap_options = new APOptions();     
                // Assigns and tests at once: the mutualAuth field takes the requested flag, and
                // the AP option bit is set only when it is true.
                if (mutualAuth = getMutualAuthState()) {
                    ap_options.set(MUTUAL_AUTH_FLAG, true);
                }                              
                // The first value of the local counter goes into the AP-REQ, so the acceptor can
                // seed its remote counter from it.
                localSeqNumber = new LocalSeqNumber();
                initSeqNumber(localSeqNumber);             
                // The leading 1 builds an outgoing token; every call in this file uses 1 for
                // tokens being built and 2 for tokens being parsed.
                contextToken = new Krb5Token(1, ap_options, serviceCreds, 
                        localSeqNumber.step(), channelBinding, options, delegCreds, derivedKey);
                state = stateInitiating;
               
                // Without mutual authentication no reply is expected, so the context is usable as
                // soon as the AP-REQ is produced; otherwise it waits in the initiating state for
                // the AP-REP.
                if (!mutualAuth) {       
                    protReady = true;
                    state = stateEstablished;
                }
                
                return contextToken.encode();    
            } catch (GSSException gsse) {    
                throw gsse;
            } catch (KrbException ke) {
                ErrorMessages.failWithArgs(11, ke.returnCode(), decodeString(""), new String[0]);
            } catch (Exception e) {
                ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
            }    
        } else if ((state == stateInitiating) && (getMutualAuthState())) { 
            // Second step: parses the peer's reply, which may be an AP-REP or a KRB-ERROR.
            try {
                Krb5Token apRep = (new Krb5Token(2, token, offset, len)).decode();
                debug.out(4, decodeString(""));          
                int type = apRep.getMessageType();
                if (type == Krb5Token.TYPE_AP_REP) {
                    debug.out(4, decodeString(""));          
                    APRep ap_rep = apRep.getApRep();
                    byte EncKrbApRepBuf[] = null;
                    // The AP-REP encrypted part is decrypted with the session key using usage
                    // value 12, the same value processApReq uses when it builds an AP-REP; DES key
                    // types also go through reset on the decrypted bytes.
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        EncKrbApRepBuf = ap_rep.encPart.decrypt(sessionKey, 12);
                        EncKrbApRepBuf = ap_rep.encPart.reset(
                                          EncKrbApRepBuf, true);
                    } else {
                        EncKrbApRepBuf = ap_rep.encPart.decrypt(sessionKey, 12);
                    }
                    debug.out(4, decodeString(""));          
                    EncAPRepPart enc_apRep = new EncAPRepPart(EncKrbApRepBuf);           
     
                    // The AP-REP can only be checked against the authenticator sent in the first
                    // step, so a missing contextToken is an error.
                    if (contextToken == null) {                   
                        ErrorMessages.fail(11, 0, decodeString(""));   
                        protReady = true;
                        state = stateEstablished;
                        return null;
                    }                   
                    
                    // Fails unless the AP-REP echoes the authenticator's time and microseconds
                    // exactly, which proves the peer could decrypt the authenticator.
                    verifyApRep(contextToken.getAuthenticator(), enc_apRep);          
                    debug.out(4, decodeString(""));          
                    // A sequence number in the AP-REP seeds the counter for incoming tokens;
                    // without one remoteSeqNumber stays null and sequence checks are skipped.
                    if (enc_apRep.getSeqNumber() != null) {
                        remoteSeqNumber = new LocalSeqNumber(enc_apRep.getSeqNumber());
                        debug.out(4, decodeString("") + enc_apRep.getSeqNumber());
                    } else {
                        debug.out(4, decodeString("")); 
                    }
                    // Stored for completeness, but selectKey on an initiator still prefers
                    // derivedKey, which initStep always sets, so this subkey is not used for
                    // wrapping.
                    subKey = enc_apRep.getSubKey(); 
                    
                    protReady = true;
                    state = stateEstablished;
                    return null;
                    
                } else if (type == Krb5Token.TYPE_KRB_ERROR) {
                    // A KRB-ERROR reply is turned into a catalog message naming the service, realm
                    // and error code, with the error's text added when present, and reported with
                    // the KDC error code as the minor status.
                    KRBError error = apRep.getKrbError();     
                    String err_msg = null;
                    MessageCatalog c = MessageCatalog.getErrorCatalog();  
                    
                    if (error.eText != null)  {
                        err_msg = c.format(decodeString(""), 
                         new Object[] {error.sname, error.realm, new Integer(error.errorCode), error.eText});
                    } else {
                        err_msg = c.format(decodeString(""), 
                         (new Object[] {error.sname, error.realm, new Integer(error.errorCode)}));
                    }
                    
                    debug.out(4, err_msg);
                    ErrorMessages.failWithText(11, error.errorCode, err_msg, true);
                    return null;
                    
                } else {                      
                    // Any other token type is a protocol error.
                    ErrorMessages.failWithArgs(10, 0, decodeString(""), new Integer[0]);
                    return null;
                }
            } catch(GSSException gsse) {
                throw gsse;
            } catch (KrbException ke) {         
                ErrorMessages.failWithArgs(11, ke.returnCode(), decodeString(""), new String[0]);
            } catch (Exception kge) {
                ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
            }
        }

        return mToken;
    }
    
    /**
     * Starts or continues the initiator handshake. In the idle state, or with a null stream or
     * zero length, there is nothing to read and initStep runs with no input; otherwise exactly
     * mechTokenLen bytes are read from the stream and passed on.
     */
    public byte[] initSecContext(InputStream is, int mechTokenLen) throws GSSException {
        byte token[] = null;
        if (!((state == stateIdle) || (is == null) || (mechTokenLen == 0))){
            try {                
                // readFully reports an error unless all mechTokenLen bytes arrive, so initStep
                // always sees a complete token.
                token = readFully(is, mechTokenLen);
                debug.out(4, decodeString("") + token.length + decodeString(""));
                debug.out(4, token);   
                return initStep(token, 0, mechTokenLen);
            } catch (GSSException gsse) {
                throw gsse;
            } catch (Exception gsse) {
                ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);        
            }
        } else
            return initStep(null, 0, 0);

        return null;
    }
    
    /**
     * Runs the acceptor side: on the first call it prepares the replay cache and local counter,
     * then parses the AP-REQ and returns either nothing, an AP-REP or, on failure with mutual
     * authentication, a KRB-ERROR token for the peer.
     */
    private byte[] acceptStep(byte mechToken[], int offset, int totalLength) 
            throws GSSException { 
        byte mToken[] = null;       
        
        // A disposed context and an initiator context are both refused before any work.
        if (disposed) {
            ErrorMessages.fail(12, 0, decodeString(""));
            return null;
        }
        if (initiator) {
            ErrorMessages.fail(16, 0, decodeString(""));
            return null;
        }

        // Setup done once while idle: permission check for the acceptor's own name, the replay
        // cache shared by that name and a fresh local counter whose first value goes into the
        // AP-REP.
        if (state == stateIdle) {
            try {
                String name = credential.getName().toString();
                checkServicePermission(name, decodeString("")); 
                replayCache = Krb5ReplayCache.getInstance(name);          
                localSeqNumber = new LocalSeqNumber();
                initSeqNumber(localSeqNumber); 
            } catch (GSSException gsse) {
               throw gsse;
            } catch (Exception e) {
                ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
                return null;
            }
        }
        
        try {
            // The leading 2 parses the incoming bytes as a received token.
            Krb5Token apReq = (new Krb5Token(2, mechToken, offset, totalLength)).decode();
            try {                
                // processApReq returns the encoded AP-REP when mutual authentication was requested
                // and null otherwise.
                mToken = processApReq(apReq);   
            } catch (GSSException gsse) {
                // mutualAuth is set inside processApReq from the AP options, so a failure before
                // that point, such as a wrong token type on a fresh context, still sees false and
                // the exception goes straight to the caller.
                if (!mutualAuth)
                    throw gsse;
                // with mutual authentication the peer gets a KRB-ERROR token
                try {
                    debug.out(4, decodeString("") 
                            + gsse.getMajor() + decodeString("") + gsse.getMinor() + "\n" + gsse);
                    // The KRB-ERROR names this acceptor's principal and realm as the service,
                    // carries the current time and the exception's minor code as its error code,
                    // and uses the exception message as the error text.
                    Krb5GssName gssName = (Krb5GssName) credential.getName();
                    PrincipalName pName = gssName.getPrincipal();
                    Realm realm = new Realm(gssName.getRealm());
                    KerberosTime currTm = new KerberosTime(true);
                    KRBError err = new KRBError(null, 
                                                null,
                                                null, 
                                                currTm, 
                                                new Integer(currTm.getMicroSeconds()), 
                                                gsse.getMinor(), 
                                                null,
                                                null, 
                                                realm, 
                                                pName, 
                                                gsse.getMessage(), 
                                                null);
                    
                    // The error token is returned instead of an exception so the peer learns why
                    // authentication failed; the context is left unestablished.
                    return (new Krb5Token(1, err)).encode();
                } catch (Exception e) {
                    ErrorMessages.failInternal(decodeString(""), new String[0]);
                }
            }
            // Reached only when processApReq succeeded; the acceptor is ready for message
            // protection at once, since no further token is expected from the initiator.
            protReady = true;
            state = stateEstablished;
            return mToken;
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }  
        
        return null;
    }

    /**
     * Reads exactly mechTokenLen bytes of the initiator's token from the stream and runs
     * acceptStep on them; a short stream is reported by readFully.
     */
    public byte[] acceptSecContext(InputStream is, int mechTokenLen) throws GSSException {
        try {
            byte token[] = readFully(is, mechTokenLen);
            debug.out(4, decodeString("") + token.length + decodeString(""));
            debug.out(4, token);
            return acceptStep(token, 0, mechTokenLen);
        } catch (GSSException ge) {
            throw ge;
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
        return null;
    }

    /**
     * True only for a live context whose handshake finished; dispose makes it false even though
     * state is not reset.
     */
    public boolean isEstablished() {
        if (!disposed && state == stateEstablished) 
            return true;
        else
            return false;
    }

    /**
     * Marks the context disposed and drops references to credentials, keys, names and tokens; the
     * sequence counters and flags stay, but every getter checks disposed first.
     */
    public void dispose()
            throws GSSException {
        disposed = true;
        credential = null;
        ownCreds = null;
        delegatedCred = null;
        serviceCreds = null;
        channelBinding = null;
        targetName = null;
        replayCache = null;
        contextToken = null;
        sessionKey = null;
        derivedKey  = null;     
        subKey = null;
    }

    /**
     * Always answers 40, whatever the option, confidentiality request or maximum token size.
     */
    public int getWrapSizeLimit(int option, boolean confReq, int maxTokenSize)
            throws GSSException {
        return 40;
    }
    
    /**
     * Wraps whatever bytes the input stream reports as available right now and writes the
     * resulting token to the output stream, if one is given.
     */
    public void wrap(InputStream inStream, OutputStream os, MessageProp msgProp) throws GSSException {
        try {
            byte inputBuf[] = null;
            // readAvailable takes only the bytes available at this moment, so a message still in
            // transit is wrapped in part.
            inputBuf = readAvailable(inStream);
            byte token[] = wrap(inputBuf, 0, inputBuf.length, msgProp);
            if (os != null) {
                os.write(token);
                os.flush();
            }
        } catch(GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
    }
    
    /**
     * Produces a wrap token for len bytes of inBuf starting at offset. The token takes the next
     * local sequence number, the direction flag and the key from selectKey; msgProp must be
     * supplied and carries the protection choices into WrapToken.
     */
    public byte[] wrap(byte inBuf[], int offset, int len, MessageProp msgProp)
            throws GSSException {
        // Disposed, not yet protection-ready and expired contexts are all refused before any key
        // is used.
        checkEstablished();
        if (msgProp == null)
            ErrorMessages.fail(11, 0, decodeString(""));
        
        try {
            EncryptionKey encryptKey = selectKey();
            // step() is called even if encoding later fails, so the local counter can advance
            // without a token being sent.
            return WrapToken.createFromBytes(1, inBuf, offset, len, msgProp, localSeqNumber.step(), initiator, encryptKey).encode();
        } catch (GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }    
        
        return null;
    }
    
    /**
     * Wraps into a caller buffer and returns the token length. It returns 0 when the caller passes
     * no output buffer, and reports an error when the space after outOffset is too small, e.g. a
     * 100-byte buffer at offset 80 leaves 20 bytes, so a 30-byte token is refused.
     */
    public int wrap(byte inBuf[], int offset, int len, byte outBuf[], int outOffset, MessageProp msgProp) throws GSSException {            
        int encryptLength = 0;
        byte encrBuf[] = wrap(inBuf, offset, len, msgProp);
        if (encrBuf == null)
            return 0;
        if (outBuf == null)
            return 0;
        int diff = outBuf.length - outOffset;
        if (diff < encrBuf.length) 
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new Integer[0]);
                    
        System.arraycopy(encrBuf, 0, outBuf, outOffset, encrBuf.length);
        encryptLength = encrBuf.length;
        
        return encryptLength;        
    }
    
    /**
     * Wraps an array slice and writes the token to the stream; with a null stream the token is
     * built, the counter advanced, and the result dropped.
     */
    public void wrap(byte inBuf[], int offset, int len, OutputStream os, MessageProp msgProp) throws GSSException {           
        byte encrBuf[] = wrap(inBuf, offset, len, msgProp);
        if (encrBuf != null) {
            if (os != null) {
                try {
                    os.write(encrBuf);
                    os.flush();
                } catch (Exception e) {
                    ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
                }
            }
        }
    }
    
    /**
     * Reads one wrap token from the input stream, unwraps it, updates sequence tracking in msgProp
     * and writes the recovered data to the output stream if one is given.
     */
    public void unwrap(InputStream inStream, OutputStream os, MessageProp msgProp) throws GSSException {
        checkEstablished();   
        if (inStream == null)
            ErrorMessages.fail(11, 0, decodeString(""));
        if (msgProp == null)
            ErrorMessages.fail(11, 0, decodeString(""));
        
        try {            
            // The key must match the one the peer used, which selectKey gives as long as both
            // sides agree on the subkey or derived key.
            EncryptionKey encryptKey = selectKey();
            // Parsing passes 0 as the sequence number, because the token's own number is read from
            // the data and checked afterwards in checkSequence.
            WrapToken tok = (WrapToken) WrapToken.createFromStream(2, inStream, msgProp, 0, initiator, encryptKey).decode();
            checkSequence(msgProp, tok);
            byte mToken[] = tok.getData();
            if (mToken != null) {
                if (os != null) {
                    os.write(mToken);
                    os.flush();
                }
            }
        } catch (GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        } 
    }
    
    /**
     * Unwraps a wrap token held in inBuf[offset..offset+len) and returns the recovered data, after
     * checkSequence has marked any gap or out-of-order number in msgProp.
     */
    public byte[] unwrap(byte inBuf[], int offset, int len, MessageProp msgProp) throws GSSException {
        checkEstablished();
        
        if (msgProp == null)
            ErrorMessages.fail(11, 0, decodeString(""));
        
        try {            
            debug.out(9, decodeString("") + len + decodeString("") + offset + decodeString(""));
            debug.out(9, inBuf);
            EncryptionKey encryptKey = selectKey();
            // The same initiator flag as wrap is passed; the token class uses it to tell which
            // side sent the token.
            WrapToken tok = (WrapToken) WrapToken.createFromBytes(2, inBuf, offset, len, msgProp, 0, initiator, encryptKey).decode();
            checkSequence(msgProp, tok);
            return tok.getData();
        } catch (GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        } 
        
        return null;
    }
    
    /**
     * Unwraps into a caller buffer and returns the data length; as with the wrap variant it
     * returns 0 with no output buffer and reports an error when the space after outOffset cannot
     * hold the data.
     */
    public int unwrap(byte inBuf[], int offset, int len, byte outBuf[], int outOffset, MessageProp msgProp) throws GSSException {
        int encryptLength = 0;
        byte tokenBytes[] = unwrap(inBuf, offset, len, msgProp);
        if (tokenBytes == null)
            return 0;
        if (outBuf == null)
            return 0;

        int diff = outBuf.length - outOffset;
        if (diff < tokenBytes.length) 
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new Integer[0]);
        
        System.arraycopy(tokenBytes, 0, outBuf, outOffset, tokenBytes.length);        
        encryptLength = tokenBytes.length;
        
        return encryptLength;
    }
    
    /**
     * Reads a wrap token from the stream and copies its data into outBuf at outOffset, returning
     * the number of bytes copied, or 0 when the token has no data or no buffer is given.
     */
    public int unwrap(InputStream is, byte outBuf[], int outOffset, MessageProp msgProp) throws GSSException {
        int lengthChecksum = 0;        
        EncryptionKey encryptKey = selectKey();
        WrapToken tok = (WrapToken) WrapToken.createFromStream(2, is, msgProp, 0, initiator, encryptKey).decode();
        checkSequence(msgProp, tok);
        byte mToken[] = tok.getData();  
        if (mToken == null)
            return 0;
        if (outBuf == null)
            return 0;
        int tokenLength = mToken.length;
        int diff = outBuf.length - outOffset;        
        if (diff < tokenLength) 
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new Integer[0]);
              
        System.arraycopy(mToken, 0, outBuf, outOffset, tokenLength);
        lengthChecksum = tokenLength;
        
        return lengthChecksum;
    }
    
    /**
     * Computes a MIC token over len bytes of inBuf, stamped with the next local sequence number
     * and signed with the key from selectKey.
     */
    public byte[] getMIC(byte inBuf[], int offset, int len, MessageProp msgProp)
            throws GSSException {
        
        checkEstablished();
        // With no MessageProp given, a default one with confidentiality off is used, since a MIC
        // never encrypts the message.
        if (msgProp == null)
            msgProp = new MessageProp(false);
        
        try {
            EncryptionKey encryptKey = selectKey();
            return MicToken.create(1, inBuf, offset, len, msgProp, localSeqNumber.step(), initiator, encryptKey).encode();
        } catch (GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }    
        
        return null;
    }

    /**
     * Takes the bytes available on the input stream as the message, computes its MIC and writes
     * the token to the output stream if one is given.
     */
    public void getMIC(InputStream inStream, OutputStream os, MessageProp msgProp)
            throws GSSException {
        try {
            byte[] inputBuf = null;
            inputBuf = readAvailable(inStream);
            byte token[] = getMIC(inputBuf, 0, inputBuf.length, msgProp);
            if (token != null) {
                if (os != null) {
                    os.write(token);
                    os.flush();
                }        
            }
        } catch(GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }    
    }
    
    /**
     * Checks a MIC token against msg[msgOffset..msgOffset+msgLen) and then, when sequence
     * detection is on and the peer sent a starting number, compares the token's sequence number
     * with the expected one, in the same way as checkSequence.
     */
    public void verifyMIC(byte inTok[], int tokOffset, int tokLen, 
            byte msg[], int msgOffset, int msgLen, MessageProp msgProp) throws GSSException {
        checkEstablished();  
        
        try {
            EncryptionKey encryptKey = selectKey();
            // Parsing passes 0 as the sequence number because the token's own number is read
            // during decode and checked below.
            MicToken tok = (MicToken) (MicToken.create(2, inTok, tokOffset, tokLen, msgProp, 0, initiator, encryptKey)).decode();
            tok.verifyMic(msg, msgOffset, msgLen);
            // A matching number advances the expected counter; a lower number sets the unsequenced
            // flag and a higher one the gap flag in msgProp, and in both cases the counter is not
            // moved, so one gap keeps being reported for every later token until numbers line up
            // again.
            if (getSequenceDetState()) {
                if (remoteSeqNumber != null) { 
                    int tokSequence = tok.getSeqNumber();
                    int remoteSequence = remoteSeqNumber.current();         
                    if (tokSequence == remoteSequence) {
                        remoteSeqNumber.step();       
                    } else if (tokSequence < remoteSequence) {
                        msgProp.setSupplementaryStates(false, false, true, false, 0, null);
                        return;
                    } else {
                        msgProp.setSupplementaryStates(false, false, false, true, 0, null);
                        return;
                    }
                }
            }
        } catch (GSSException gsse) {
            throw gsse;          
        } catch (Exception e) {          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }  
    }

    /**
     * Takes the MIC token from the first stream and the message from the bytes available on the
     * second, and checks the MIC over the whole message.
     */
    public void verifyMIC(InputStream inStream, InputStream is, MessageProp msgProp)
            throws GSSException {    
        try {
            byte msg[] = readAvailable(is);
            EncryptionKey encryptKey = selectKey();
            MicToken tok = (MicToken) MicToken.createFromStream(2, inStream, msgProp, 0, initiator, encryptKey).decode();
            tok.verifyMic(msg, 0, msg.length);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        } 
    }

    /**
     * Context export is not supported, so this always reports an error.
     */
    public byte[] export()
            throws GSSException {

        ErrorMessages.fail(16, 0, decodeString(""));
        return null;
    }

    /**
     * Sets or clears the mutual authentication request; like every request* setter it works only
     * on a live, idle initiator, and any later call is refused.
     */
    public void requestMutualAuth(boolean mutualAuth)
            throws GSSException {

        // Disposal is reported with its own code; any other reason (acceptor, handshake started,
        // not settable) is reported with code 16.
        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (mutualAuth)
            contextFlags |= MUTUAL_AUTH_FLAG;
        else
            contextFlags &= ~MUTUAL_AUTH_FLAG;
        
        return;
    }

    /**
     * Sets or clears the replay-detection request bit; the bit is stored and reported by
     * getReplayDetState.
     */
    public void requestReplayDet(boolean replayDet)
            throws GSSException {

        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (replayDet)
            contextFlags |= REPLAY_DET_FLAG;
        else
            contextFlags &= ~REPLAY_DET_FLAG;
        
        return;
    }

    /**
     * Sets or clears the sequence-detection request bit, which checkSequence and verifyMIC consult
     * before comparing sequence numbers.
     */
    public void requestSequenceDet(boolean sequenceDet)
            throws GSSException {

        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (sequenceDet)
            contextFlags |= SEQUENCE_DET_FLAG;
        else
            contextFlags &= ~SEQUENCE_DET_FLAG;
        
        return;
        
    }

    /**
     * Sets or clears the delegation request bit; initStep reads it to decide whether to call
     * delegateCreds.
     */
    public void requestCredDeleg(boolean credDeleg)
            throws GSSException {

        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (credDeleg)
            contextFlags |= CRED_DELEG_FLAG;
        else
            contextFlags &= ~CRED_DELEG_FLAG;
        
        return;
    }

    /**
     * Anonymous contexts are not supported, so any request is refused.
     */
    public void requestAnonymity(boolean anonymity)
            throws GSSException {

        ErrorMessages.fail(16, 0, decodeString(""));
    }

    /**
     * Confidentiality implies integrity, so turning confidentiality on also sets INTEG_FLAG, e.g.
     * a mask of 0x00 becomes 0x30; turning it off leaves integrity as it was.
     */
    public void requestConf(boolean conf)
            throws GSSException {

        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (conf) {
            contextFlags |= CONF_FLAG;
            contextFlags |= INTEG_FLAG;
        } else {
            contextFlags &= ~CONF_FLAG;
        }
        return;
    }

    /**
     * Turning integrity off also clears confidentiality, since confidentiality without integrity
     * is not offered; e.g. 0x30 becomes 0x00, while turning it on sets only 0x20.
     */
    public void requestInteg(boolean integ)
            throws GSSException {

        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        
        if (integ){
            contextFlags |= INTEG_FLAG;
        } else {
            contextFlags &= ~INTEG_FLAG; 
            contextFlags &= ~CONF_FLAG;
        }
        return;
    }

    /**
     * Recomputes the lifetime from the requested value and the credential's lifetime; the count
     * still runs from startTime set at construction, not from this call.
     */
    public void requestLifetime(int lifetime) throws GSSException {
        if (disposed || !settable || !initiator || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        // The guard above lets only initiators through, so this always uses getInitLifetime.
        expiryTime = computeLifetime(lifetime, 
                (initiator ? credential.getInitLifetime() : credential.getAcceptLifetime()));                       
        
        return;
    }

    /**
     * Records channel bindings for the handshake; unlike the request* setters it is allowed on
     * both sides, but only while idle and with a non-null binding.
     */
    public void setChannelBinding(ChannelBinding cb)
            throws GSSException {
        
        if (disposed || !settable || state != stateIdle) {
            if (disposed)
                ErrorMessages.fail(12, 0, decodeString(""));
            else
                ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return;
        }
        if (cb == null)
            ErrorMessages.fail(11, 0, decodeString(""));
        
        // On the initiator the binding goes into the AP-REQ token; on the acceptor processApReq
        // compares it with the peer's data and verifyAuthenticator checks its initiator address.
        channelBinding = new Krb5ChannelBinding(cb);
        
        return;
    }

    /**
     * Reports the delegation bit; on an initiator delegateCreds may clear it if the ticket does
     * not allow delegation, and on an acceptor it reflects the flags parsed from the AP-REQ.
     */
    public boolean getCredDelegState() {
        if (disposed)
            return false;
        else
            return (contextFlags & CRED_DELEG_FLAG) == CRED_DELEG_FLAG;
    }

    public boolean getMutualAuthState() {
        if (disposed)
            return false;
        else
            return (contextFlags & MUTUAL_AUTH_FLAG) == MUTUAL_AUTH_FLAG;
    }

    public boolean getReplayDetState() {
        if (disposed)
            return false;
        else
            return (contextFlags & REPLAY_DET_FLAG) == REPLAY_DET_FLAG;
    }

    /**
     * Reports the sequence-detection bit, which also turns on the sequence checks in unwrap and
     * verifyMIC.
     */
    public boolean getSequenceDetState() {
        if (disposed)
            return false;
        else
            return (contextFlags & SEQUENCE_DET_FLAG) == SEQUENCE_DET_FLAG;
    }

    /**
     * Anonymity is never offered, matching requestAnonymity.
     */
    public boolean getAnonymityState() {
        return false;
    }

    /**
     * Only the transferable field is read here; it starts false and nothing in this class sets it.
     */
    public boolean isTransferable()
            throws GSSException {
        
        if (disposed)
            return false;
        else
            return transferable;
    }

    /**
     * Protection readiness, forced to false once the context is disposed.
     */
    public boolean isProtReady() {

        if (disposed)
            return false;
        else
            return protReady;
    }

    /**
     * Confidentiality bit from contextFlags, or false after disposal.
     */
    public boolean getConfState() {

        if (disposed)
            return false;
        else
            return (contextFlags & CONF_FLAG) == CONF_FLAG;
    }

    public boolean getIntegState() {

        if (disposed)
            return false;
        else
            return (contextFlags & INTEG_FLAG) == INTEG_FLAG;
    }

    /**
     * Seconds left before the context expires, 0 once disposed or past expiry, and
     * Integer.MAX_VALUE when the lifetime is unlimited.
     */
    public int getLifetime() {
        int lifetime = 0;
        
        if (disposed)
            lifetime = 0;
        else if (expiryTime == Integer.MAX_VALUE)
            lifetime = Integer.MAX_VALUE;
        else {
            // Long arithmetic avoids int overflow; e.g. startTime 1000, expiryTime 3600 and a
            // current time of 2000 give 2600 seconds, while a current time of 5000 gives -400,
            // which is clamped to 0.
            long lifetimeLeft = startTime + expiryTime - System.currentTimeMillis() / 1000L;          
            lifetime = (int) (lifetimeLeft < 0L ? 0L : lifetimeLeft);            
        }            
        
        return lifetime;
    }

    /**
     * On an initiator this is the credential's name; on an acceptor it stays null until
     * processApReq sets it from the ticket's client principal.
     */
    public GSSNameSpi getSrcName()
            throws GSSException {

        if (disposed)
            ErrorMessages.fail(12, 0, decodeString(""));

        return srcName;
    }

    /**
     * The peer's name on an initiator, or the acceptor's own credential name on an acceptor;
     * dispose clears it to null.
     */
    public GSSNameSpi getTargName()
            throws GSSException {

        if (disposed)
            ErrorMessages.fail(12, 0, decodeString(""));

        return targetName;
    }

    /**
     * Always the Kerberos mechanism OID from Krb5MechFactory, unless the context is disposed.
     */
    public Oid getMech()
            throws GSSException {

        if (disposed)
            ErrorMessages.fail(12, 0, decodeString(""));
        
        return Krb5MechFactory.getKrb5Oid();
    }

    /**
     * Delegated credentials exist only on an established acceptor; initiators and unfinished
     * contexts are refused, and an acceptor that received none gets null.
     */
    public GSSCredentialSpi getDelegCred()
            throws GSSException {
        if (disposed || initiator || !isEstablished()) {
            if (disposed) {
                ErrorMessages.fail(12, 0, decodeString(""));
                return null;
            }
            ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);
            return null;
        }

        return delegatedCred;
    }

    /**
     * The role is reported only after the handshake has started, so an idle context is refused
     * even though initiator is already fixed.
     */
    public boolean isInitiator()
            throws GSSException {

        if (disposed) {
            ErrorMessages.fail(12, 0, decodeString(""));
            return false;
        }
        
        if (state != stateInitiating && state != stateEstablished) {
            ErrorMessages.failWithArgs(16, 0, decodeString(""), new String[0]);         
            return false;
        }
        
        return initiator;
    }

    /**
     * Returns the mechanism's default provider from Krb5MechFactory.
     */
    public Provider getProvider() {

        return Krb5MechFactory.defaultProvider();
    }
    
    /**
     * Applies sequence detection to a received wrap token when the flag is on and the peer sent a
     * starting number; e.g. with an expected value of 5, token 5 advances the counter, token 3
     * sets the unsequenced flag and token 7 sets the gap flag, the last two leaving the counter at
     * 5.
     */
    private void checkSequence(MessageProp msgProp, WrapToken token) throws GSSException {
        if (getSequenceDetState()) {
            if (remoteSeqNumber != null) { 
                int tokenSequence = token.getSeqNumber();
                int remoteSequence = remoteSeqNumber.current();         
                if (tokenSequence == remoteSequence) {
                    remoteSeqNumber.step();       
                } else if (tokenSequence < remoteSequence) {
                    msgProp.setSupplementaryStates(false, false, true, false, 0, null);
                    return;
                } else {
                    msgProp.setSupplementaryStates(false, false, false, true, 0, null);
                    return;
                }
            }
        }
    }
    
    /**
     * Reads exactly the bytes the stream reports as available; it returns null when none are
     * available and reports an error on a short read.
     */
    private byte[] readAvailable(InputStream inStream) throws GSSException {        
        byte inputBuf[] = null;
        try {
            int available = inStream.available();
            if (available < 1)
                return null;
            inputBuf = new byte[available];
            int inputLen = inStream.read(inputBuf, 0, available);
            if (inputLen != available)
                ErrorMessages.failWithArgs(10, 0, decodeString(""), new Integer[0]);
        } catch (GSSException gsse) {
            throw gsse;
        } catch (Exception e) {
            ErrorMessages.failWithArgs(10, 0, decodeString(""), new String[0]);
            return null;
        }
        
        return inputBuf;
    }
    
    /**
     * Reads exactly len bytes, looping because a stream may return fewer bytes per read; e.g. for
     * len 10 a read of 6 then a read of 4 fills the buffer, while a read that ends the stream
     * after 6 leaves bytesRead at 6 and is reported as an error.
     */
    private byte[] readFully(InputStream is, int len) throws GSSException {
        byte token[] = new byte[len];
        int bytesRead = 0;
        
        try {
            // a stream may deliver the token in several chunks
            int n;
            // The loop stops as soon as a read returns 0 or -1, so end of stream cannot spin
            // forever.
            while (bytesRead < len && (n = is.read(token, bytesRead, len - bytesRead)) > 0)
                bytesRead += n;
        } catch (Exception e) {
            ErrorMessages.failWithArgs(10, 0, decodeString(""), new String[0]);            
        }

        if (bytesRead != len) 
            ErrorMessages.failWithArgs(10, 0, decodeString(""), new Integer[0]);
        
        return token;
    }
    
    /**
     * Checks a parsed AP-REQ on the acceptor and fills the context from it: session key, peer
     * name, subkey, flags, delegated credentials and the peer's sequence number. It returns the
     * encoded AP-REP when mutual authentication was requested and null otherwise; any failure is
     * reported as a GSSException, which acceptStep may turn into a KRB-ERROR token.
     */
    private byte[] processApReq(Krb5Token apReq) throws GSSException  {

        byte mToken[] = null;        
        
        try {      
            int tokenType = apReq.getMessageType();    
            // Any token other than an AP-REQ is a protocol error.
            if (tokenType != Krb5Token.TYPE_AP_REQ)
                ErrorMessages.failWithArgs(10, 0, decodeString(""), new Integer[0]);            
            
            APReq ap_req = apReq.getApReq();            
            BitFlags requestOptions = ap_req.getOptions();
            Ticket ticket = ap_req.getTicket();
            EncryptedData encTicketData = ap_req.getEncryptedAuthenticator();      
            byte[] EncTicketPartBuf = null;    

            // Taken from AP option bit 2, the same position the initiator sets in initStep;
            // acceptStep relies on this field when deciding how to report failures.
            mutualAuth = requestOptions.get(2);
            
            // A request with AP option bit 1 set is refused.
            if (requestOptions.get(1))
                ErrorMessages.fail(16, 0, decodeString(""));

            boolean decryptDES = false;
            EncryptedData encTicketPart = ticket.getEncryptedPart();
            
            if (debug.on(4))
                debug.out(4, decodeString("") 
                         + encTicketPart.encTypeToString());            
            
            // The service key must match the ticket's encryption type; a credential with no key of
            // that type cannot accept this ticket.
            EncryptionKey serviceKey = getServiceKey2(encTicketPart.getEType());
            if (serviceKey == null)
                ErrorMessages.failWithArgs(13, 0, decodeString(""), new String[0]);

            // The ticket part is decrypted with usage value 2; DES key types also pass through
            // reset on the decrypted bytes.
            if (encTicketPart.isDesEncType()) {
                decryptDES = true;
                EncTicketPartBuf = encTicketPart.decrypt(serviceKey, 2);
                EncTicketPartBuf = encTicketPart.reset(EncTicketPartBuf, true);  
            } else {
                EncTicketPartBuf = encTicketPart.decrypt(serviceKey, 2);
            }
            
            debug.out(4, decodeString(""));            
            // The ticket part holds the session key, client name, times, flags and addresses that
            // the checks below rely on.
            EncTicketPart encTicketPartObj = new EncTicketPart(EncTicketPartBuf);
            
            // A ticket without a session key cannot decrypt the authenticator, so it is rejected
            // here.
            if ((sessionKey = encTicketPartObj.getEncryptionKey()) == null)
                ErrorMessages.fail(10, 0, decodeString(""));             
            
            debug.out(4, decodeString("") 
                     + EncryptedData.encTypeToString(sessionKey.getEType()));
            
            // Both names refer to the same principal object, so filling in its realm here also
            // affects ticketName below.
            PrincipalName servicePrincipal = ticket.getServer();   
            PrincipalName serverPrincipal = servicePrincipal; 
            if (serverPrincipal.getRealm() == null)
                serverPrincipal.setRealm(ticket.getRealm());
            // The client principal gets the ticket's client realm when it has none, so later name
            // comparisons include the realm.
            PrincipalName clientPrincipal = encTicketPartObj.getClient();
            if (clientPrincipal.getRealm() == null)
                clientPrincipal.setRealm(encTicketPartObj.getClientRealm());
            
            // The first AP-REQ sets the peer name; a later one must name the same client.
            if (srcName == null) {
                srcName = new Krb5GssName(clientPrincipal);           
            } else {
                Krb5GssName uppName = new Krb5GssName(clientPrincipal);
                if (!srcName.equals(uppName))
                    ErrorMessages.failWithArgs(10, 0, decodeString(""), new String[0]);             
            }
            
            // The ticket must be for this acceptor's own principal, compared as strings.
            String ticketName = servicePrincipal.toString();
            String targName = credential.getName().toString();
            if (!ticketName.equals(targName))
                ErrorMessages.failWithArgs(10, 0, decodeString(""), new String[0]);                
            
            byte[] decrypt;
            // The authenticator is decrypted with the session key using usage value 11; decryptDES
            // is also recomputed here from the session key type.
            if (decryptDES = EncryptedData.isDesEncType(sessionKey.getEType())){   
                decrypt = encTicketData.decrypt(sessionKey, 11);
                decrypt = encTicketData.reset(decrypt, true);
            } else {
                decrypt = encTicketData.decrypt(sessionKey, 11);
            }
            
            debug.out(4, decodeString(""));           
            Authenticator authenticator = new Authenticator(decrypt);   
            // A subkey from the authenticator becomes the preferred acceptor key in selectKey and
            // is echoed in the AP-REP.
            subKey = authenticator.getSubKey();  
            if (subKey != null)       
                debug.out(4, decodeString("") 
                         + EncryptedData.encTypeToString(subKey.getEType())); 
            // Verifies client name, times, ticket flags, channel-binding address and replay before
            // any data from the checksum is trusted.
            verifyAuthenticator(authenticator, encTicketPartObj);      
            // Context flags, delegated credentials and channel bindings all travel in the
            // authenticator checksum; without a checksum contextFlags stays 0 and none of them are
            // processed.
            if (authenticator.getChecksum() != null) {
                if (authenticator.getChecksum().getType() != Krb5Token.CHECKSUM_TYPE)
                    ErrorMessages.failWithArgs(10, 0, decodeString(""), new Integer[0]);
                // The checksum bytes are parsed back into the same token object, which then
                // exposes the flags, credentials and binding data read below.
                apReq.parseToken(authenticator.getChecksum().getBytes());
                // Replaces the acceptor's flag mask with the value parsed from the checksum, so
                // getCredDelegState below and all later flag getters report what the AP-REQ
                // carried.
                contextFlags = apReq.getSeqNumber(); 
                
                // When delegation is flagged the KRB-CRED must be present; it is decrypted with
                // selectKey, which here gives the authenticator subkey if one was sent and
                // otherwise the session key.
                if (getCredDelegState()) {
                    KRBCred krbCreds = apReq.getKrbCred();
                    if (krbCreds == null)
                        ErrorMessages.fail(10, 0, decodeString(""));                        
                    debug.out(4, decodeString(""));           
                    Credentials delegatedCredentials = decodeCreds(krbCreds, selectKey(), false);
                    delegatedCred = new Krb5CredentialImpl(delegatedCredentials);  
                } else {
                    debug.out(4, decodeString("")); 
                }
     
                byte bindingBytes[] = apReq.getAuthData();                                
                debug.out(4, decodeString(""));            
                // The peer's binding data must match the bindings set with setChannelBinding.
                if (!Krb5ChannelBinding.matches(channelBinding, bindingBytes))
                    ErrorMessages.fail(1, 0, decodeString(""));
            }
            
            // The authenticator's sequence number seeds the counter for tokens received from the
            // initiator.
            if (authenticator.getSeqNumber() != null) {
                remoteSeqNumber = new LocalSeqNumber(authenticator.getSeqNumber().intValue());
            }
            // Added only after verifyAuthenticator passed its replay check, so the first sighting
            // of this authenticator is accepted and any repeat is refused.
            replayCache.add(authenticator); 
            // The AP-REP echoes the authenticator's time and microseconds, which the initiator's
            // verifyApRep requires, along with the subkey and this side's first sequence number.
            if (mutualAuth) {                
                KerberosTime ctime = authenticator.getTime(); 
                // step() here takes the first local sequence number, which the initiator uses to
                // seed its remote counter.
                EncAPRepPart encApRepPartObj = new EncAPRepPart(ctime, ctime.getMicroSeconds(),
                        subKey, new Integer(localSeqNumber.step()));                    
                if (decryptDES)
                    encTicketPart = new EncryptedData(sessionKey, encApRepPartObj.asn1Encode(), 12);
                else 
                    encTicketPart = new EncryptedData(sessionKey, encApRepPartObj.asn1Encode(), 12);
           
                // The reply is encrypted with the session key using usage value 12, matching the
                // value the initiator decrypts with in initStep.
                APRep aprep = new APRep(encTicketPart);
                return (new Krb5Token(1, aprep)).encode();
            }
            
            return mToken;
        } catch (GSSException gsse) {          
            if (debug.on(4))
                gsse.printStackTrace();
            throw gsse;
        } catch (KrbException ke) {
            if (debug.on(4))
               ke.printStackTrace();              
            ErrorMessages.failWithArgs(11, ke.returnCode(), decodeString(""), new String[0]);
        } catch (Exception e) {
            if (debug.on(4))
              e.printStackTrace();          
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        } 
        
        return null;
    }
  
    /**
     * Looks up this credential's service key for the given encryption type; it may return null
     * when no such key exists, and the caller reports that case.
     */
    private EncryptionKey getServiceKey2(int eType) throws GSSException {
        EncryptionKey serviceKey = null;
        
        try {
            serviceKey = credential.getCredentials().getServiceKey(eType);
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
        
        return serviceKey;
    }
    
    /**
     * Gets a ticket that can be forwarded to the target and wraps it in a KRB-CRED for the AP-REQ.
     * It returns null, and clears the delegation bit, when a configuration value of 1 requires the
     * service ticket to allow delegation and it does not.
     */
    private KRBCred delegateCreds(Krb5GssName targetName, Credentials sCredentials, Credentials serviceCredential) throws GSSException {
        KRBCred cred = null; 
        try {
            // Reads an integer setting through Config, with a default.
            int useDelegateTo = Config.getInstance().getDefaultIntValue(decodeString(""),
                                                                        decodeString(""));
            debug.out(4, decodeString("") + useDelegateTo);
            if (useDelegateTo == 1){
                if (!serviceCredential.checkDelegate()){
                    // Clearing the bit makes the token and getCredDelegState show that no
                    // credentials were sent.
                    contextFlags &= ~CRED_DELEG_FLAG; 
                    debug.out(4, decodeString(""));
                    return null;
                } else {
                    debug.out(4, decodeString(""));
                }
            } else  {
                debug.out(4, decodeString("")); 
            }  
            // The KDC request sets option bit 2.
            KDCOptions opt = new KDCOptions();
            opt.set(2, true); 
            // The requested server is built in the client's own realm, from the ticket-granting
            // credentials in sCredentials.
            String clientRealm = sCredentials.getClient().getRealmString();
            ServiceName dServer = new ServiceName(
                    decodeString(""), 
                    clientRealm, 
                    clientRealm); 
            PrincipalName clientPrCreds = targetName.getPrincipal();
            // The ticket's address list is built from the target's principal.
            HostAddresses addresses = new HostAddresses(clientPrCreds);
            // Gets a fresh ticket from the KDC using the ticket-granting credentials, the options
            // and addresses above.
            Credentials tgt = Credentials.acquireServiceCreds(dServer, sCredentials, opt, addresses);
            
            debug.out(4, decodeString("") + targetName);
            
            // buildKrbCred encrypts with selectKey, which on the initiator is derivedKey, already
            // set by initStep before this is called.
            cred = buildKrbCred(addresses, tgt);                
        } catch (KrbException ke) {
            if (debug.on(4))
                ke.printStackTrace();
            ErrorMessages.failWithArgs(11, ke.returnCode(), decodeString(""), new Integer[0]);
        } catch (Exception e) {
            if (debug.on(4))
                e.printStackTrace();
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
        
        return cred;
    }
    
    /**
     * Turns a received KRB-CRED into Credentials. It accepts exactly one ticket, decrypts the
     * encrypted part with the given key, and builds the credential from the first credential info
     * entry with client and server realms filled in.
     */
    private static Credentials decodeCreds(KRBCred krbCreds, EncryptionKey eKey, boolean isInit) throws GSSException{
        // Zero or several tickets are refused, so tickets[0] and ticketInfo[0] below are the only
        // entries used.
        if (krbCreds.tickets.length != 1)
            ErrorMessages.failWithArgs(16, 0, decodeString(""), new Integer[0]);
        try {
            byte ncByte[];
            // DES keys decrypt with usage value 14, the same value buildKrbCred encrypts with,
            // followed by reset; other key types use the decrypt call without a usage value,
            // matching buildKrbCred's other branch.
            if (EncryptedData.isDesEncType(eKey.getEType())) {
                ncByte = krbCreds.encPart.decrypt(eKey, 14);
                ncByte = krbCreds.encPart.reset(ncByte, true);
            } else {
                ncByte = krbCreds.encPart.decrypt(eKey);
            }
            debug.out(4, decodeString(""));
            EncKrbCredPart encCreds = new EncKrbCredPart(ncByte);
            // The principals in the info entry get their realms from the entry's realm fields, so
            // the Credentials carry full names.
            PrincipalName cName = encCreds.ticketInfo[0].pname;
            PrincipalName sName = encCreds.ticketInfo[0].sname;
            cName.setRealm(encCreds.ticketInfo[0].prealm);
            sName.setRealm(encCreds.ticketInfo[0].srealm);
    
            return (new Credentials(krbCreds.tickets[0], cName, sName, encCreds.ticketInfo[0].key,
                                   encCreds.ticketInfo[0].flags, encCreds.ticketInfo[0].authtime,
                                   encCreds.ticketInfo[0].starttime, encCreds.ticketInfo[0].endtime,
                                   encCreds.ticketInfo[0].renewTill, encCreds.ticketInfo[0].caddr));
        } catch (KrbException e) {  
            ErrorMessages.failWithArgs(11,  e.returnCode(), decodeString(""), new String[0]);
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
        
        return null;
    }

    /**
     * Runs the acceptor's checks on a decrypted authenticator against its ticket: matching client
     * name, client time within clock skew, ticket already started and not yet ended, ticket flag
     * bit 7 clear, channel-binding address among the ticket's addresses, and no replay. Each
     * failure is reported with a Kerberos error code as the minor status.
     */
    private void verifyAuthenticator(Authenticator authenticator, EncTicketPart encTicketPart) 
            throws GSSException {
                    
        PrincipalName cNamePlusRealm;
        KerberosTime cTime = authenticator.getTime();
        PrincipalName cName = authenticator.getClient();
        try {                    
                // The authenticator's microseconds are folded into its time and its realm filled
                // in before comparing, so both the name and time checks see complete values.
                cTime.setMicroSeconds(authenticator.getMicroSeconds());
                if (cName.getRealm() == null)
                    cName.setRealm(authenticator.getRealm());
        } catch (KrbException ke) {
            ErrorMessages.failWithArgs(11, ke.returnCode(), decodeString(""), new String[0]);
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }  
        // The authenticator's client must equal the client recorded in the ticket.
        cNamePlusRealm = encTicketPart.getClient();
        if (!cName.equals(cNamePlusRealm)) { 
            String clientNameString = null;
            if (cNamePlusRealm != null)
                clientNameString = cNamePlusRealm.toString();         
            if (clientNameString != null)
                ErrorMessages.failWithArgs(10, 36, decodeString(""), new String[0]); 
            else
                ErrorMessages.failWithArgs(10, 36, decodeString(""), new String[0]); 
        }
        // The client's timestamp must fall within the allowed clock skew of the current time.
        if (!cTime.inClockSkew()) {
            debug.out(4, decodeString("") + cTime.toDate() + decodeString(""));
            ErrorMessages.failWithArgs(10, 37, decodeString(""), new Date[0]);
        }
        
        // A ticket with no start time counts from its auth time; it is refused if that time is
        // later than now by more than the clock skew.
        KerberosTime sTime = encTicketPart.getStartTime();
        if (sTime == null)
            sTime = encTicketPart.getAuthTime();
        // A single current time is used for both the start and end checks.
        KerberosTime cTime2 = new KerberosTime(true);
        // The ticket is refused when its start lies in the future beyond clock skew.
        if (sTime.greaterThanWRTClockSkew(cTime2)) {
            debug.out(4, decodeString("") + sTime.toDate() + decodeString("") + cTime2.toDate()
                    + decodeString(""));
            ErrorMessages.failWithArgs(10, 33, decodeString(""), new Date[0]);
        }
        
        // The ticket is refused once the current time passes its end time by more than the clock
        // skew.
        if (cTime2.greaterThanWRTClockSkew(encTicketPart.getEndTime())) {
            debug.out(4, decodeString("") + cTime2.toDate() + decodeString("")
                    + encTicketPart.getEndTime().toDate() + decodeString(""));
            ErrorMessages.failWithArgs(10, 32, decodeString(""), new Date[0]);             
        }

        // A ticket whose flag bit 7 is set is refused.
        BitFlags ticketFlags = encTicketPart.getTicketFlags();
        
        if (ticketFlags != null)            
            if (ticketFlags.get(7))
                ErrorMessages.fail(10, 33, decodeString(""));                    

        // the channel binding address must be one of the ticket's client addresses
        if (channelBinding != null) {
            // Runs only when channel bindings name an initiator address; a ticket without an
            // address list passes this check.
            HostAddress cbAddress = channelBinding.getInitiatorAddress();
            if (cbAddress != null) {
                HostAddresses ticketAddresses = encTicketPart.getClientAddresses();
                if (ticketAddresses != null && !(ticketAddresses.inList(cbAddress))) {
                    InetAddress cbAdr = null;
                    try {
                        cbAdr = cbAddress.getInetAddress();
                    } catch (Exception e) {
                        cbAdr = null;
                    }
                    String cbInetString = cbAdr == null ? decodeString("") : cbAdr.toString();
                    ErrorMessages.failWithArgs(10, 38, decodeString(""), new String[0]);
                }
            }
        }
        
        // Checked here but recorded only later in processApReq, after the rest of the request is
        // accepted.
        if (replayCache.isReplay(authenticator))
            ErrorMessages.fail(19, 34, decodeString(""));
    }
    
    /**
     * Initiator check of the AP-REP: the reply's time and microseconds must both equal those of
     * the authenticator this side sent, each mismatch reported with minor code 46.
     */
    private void verifyApRep(Authenticator authenticator, EncAPRepPart enc_apRep) throws GSSException {
        KerberosTime cTime = enc_apRep.getTime(); 
        KerberosTime aTime = authenticator.getTime();
        try {
            // Both times get their microseconds first so the equality below compares complete
            // timestamps.
            cTime.setMicroSeconds(enc_apRep.getMicroSeconds());
            aTime.setMicroSeconds(authenticator.getMicroSeconds());                
        } catch (Exception e) {
            ErrorMessages.failWithArgs(11, 0, decodeString(""), new String[0]);
        }
        
        if (!(cTime.equals(aTime)))
            ErrorMessages.failWithArgs(10, 46, decodeString(""), new Date[0]);
        int errorCode = 0;
        if (!enc_apRep.getMicroSeconds().equals(authenticator.getMicroSeconds())) {
            errorCode = 46;
            ErrorMessages.fail(10, errorCode, decodeString(""));
        }
    }
    
    /**
     * Combines a requested lifetime with a credential limit in seconds: 0 means take the limit,
     * negative is an error, and otherwise the smaller wins, e.g. 600 against 3600 gives 600 and
     * 7200 against 3600 gives 3600.
     */
    private int computeLifetime(int requestedLifetime, int serverLifetime) throws GSSException {
        if (requestedLifetime == 0)
            return serverLifetime;
        if (requestedLifetime < 0)
            ErrorMessages.fail(11, 0, decodeString(""));
        return Math.min(requestedLifetime, serverLifetime);
    }
    
    /**
     * Same computation as getLifetime without the disposal check; checkEstablished uses it to
     * refuse expired contexts.
     */
    private int remainingSeconds() {
        int remaining;
        
        if (expiryTime == Integer.MAX_VALUE)
            remaining = Integer.MAX_VALUE;
        else {
            long lifetimeLeft = startTime + expiryTime - System.currentTimeMillis() / 1000L;
            remaining = (int) (lifetimeLeft < 0L ? 0L : lifetimeLeft);
        }
        
        return remaining;
    }
    
    /**
     * Builds a readable summary from the context message catalog: names, state, lifetime,
     * readiness and each service flag. Any failure falls back to a fixed catalog-free string.
     */
    public String toString() {       
            String toStringBuf = null;    
            
            try {
                MessageCatalog c = MessageCatalog.getContextCatalog();
                // Used wherever a value is missing, and for the delegated credential when
                // getDelegCred refuses the call, as it does on an initiator or an unfinished
                // acceptor.
                String unknownValue = c.getString(decodeString(""));
                String ctxtNameStr = (credential == null) ? unknownValue : credential.getName().toString();
                String targetNameStr = (targetName == null) ? unknownValue : targetName.toString();                
                String ctxtStateStr = null;   
                if (state == stateInitiating) {
                    ctxtStateStr = c.getString(decodeString(""));
                } else if (state == stateEstablished) {
                    ctxtStateStr = c.getString(decodeString(""));
                } else {
                    ctxtStateStr = c.getString(decodeString(""));
                }  
                
                String ctxtLiftimeStr = null;
                // Lifetime is shown as unlimited, as a number of seconds when positive, or as a
                // third text for 0 or the unset -1.
                if (expiryTime == Integer.MAX_VALUE) {
                    ctxtLiftimeStr = c.getString(decodeString(""));
                } else if (expiryTime > 0) {
                    ctxtLiftimeStr = c.format(decodeString(""), 
                            (new Integer[] {new Integer(expiryTime)}));
                } else {
                    ctxtLiftimeStr = c.getString(decodeString(""));
                }
                 
                String isProtReadyStr = null;
                if (isProtReady()) {
                    isProtReadyStr = c.getString(decodeString(""));
                } else  {
                    isProtReadyStr = c.getString(decodeString(""));
                }
                
                String yesStr = c.getString(decodeString(""));
                String noStr = c.getString(decodeString(""));
                String ctxtConfStateStr = getConfState() ? yesStr : noStr;
                String ctxtCredDelegStr = getCredDelegState() ? yesStr : noStr;
                String ctxtIntegStr = getIntegState() ? yesStr : noStr;
                String mutualAuthStr = getMutualAuthState() ? yesStr : noStr;
                String ctxtReplayDetStr = getReplayDetState() ? yesStr : noStr;
                String ctxtSequenceDetStr = getSequenceDetState() ? yesStr : noStr;    
                
                String ctxtDelegCredStr = null;
                // getDelegCred fails on initiators and unfinished contexts, so this inner catch
                // keeps those cases from losing the whole summary.
                try {
                    GSSCredentialSpi delegCredential = getDelegCred();
                    ctxtDelegCredStr = delegCredential == null ? null : delegCredential.toString();
                    if (ctxtDelegCredStr == null)
                        ctxtDelegCredStr = c.getString(decodeString(""));
                } catch (Exception e) { 
                    ctxtDelegCredStr = unknownValue;
                }             
                
                String ctxtDetailsString;             
                // The details are split across two catalog formats, the first taking ten values
                // and the second the remaining two.
                ctxtDetailsString = c.format(decodeString(""), 
                        new Object[] { ctxtNameStr, targetNameStr, ctxtStateStr, ctxtLiftimeStr, 
                        isProtReadyStr, ctxtConfStateStr, ctxtCredDelegStr, ctxtIntegStr, 
                        mutualAuthStr, ctxtReplayDetStr });
                ctxtDetailsString += c.format(decodeString(""), 
                        new Object[] { ctxtSequenceDetStr, ctxtDelegCredStr });
                
                toStringBuf = ctxtDetailsString; 
            } catch (Exception ex) {                
                // Any failure while building the summary is logged at debug level and replaced by
                // a fixed string, so toString does not throw.
                debug.out(4, decodeString("") + ex.toString());
                toStringBuf = decodeString("");
            }
            
            return toStringBuf;
    }

    /**
     * Gives a counter its starting value: one whose current value is 0 is given a random start in
     * [0, 16384), and the value is made non-negative before init stores it.
     */
    private void initSeqNumber(LocalSeqNumber seqNum) {    
        int initialSeqNumber = seqNum.current();
        // SecureRandom gives an unpredictable starting point, so sequence numbers cannot be
        // guessed from earlier contexts.
        if (initialSeqNumber == 0)
           initialSeqNumber = new SecureRandom().nextInt(16384); 
        // Math.abs makes a negative current value positive, e.g. -5 becomes 5.
        initialSeqNumber = Math.abs(initialSeqNumber);
        seqNum.init(initialSeqNumber);        
    }
        
    /**
     * Common guard for message protection: refuses disposed contexts, contexts not yet
     * protection-ready, and contexts with no lifetime left.
     */
    private void checkEstablished() throws GSSException {
        if (disposed)
            ErrorMessages.fail(12, 0, decodeString(""));
        if (!protReady)
            ErrorMessages.fail(16, 0, decodeString(""));
        // remainingSeconds counts from startTime, so an established context stops working once its
        // lifetime runs out.
        if (remainingSeconds() <= 0)
            ErrorMessages.fail(7, 0, decodeString(""));
    }   
    
    /**
     * With a SecurityManager in place, checks DelegationPermission for the target name together
     * with a principal built from the target's realm; without one it does nothing.
     */
    private void checkDelegationPermission(Krb5GssName name) { 
        SecurityManager sm = Krb5MechFactory.getSecurityManagerIfRequired();  
        if (sm == null) {
            return;
        }
        // DelegationPermission takes two principal names in one space-separated string, built here
        // from the name and its realm.
        String serverName = "" + name.toString() + "";
        String serverTicketToken = name.getRealm();    
        String targetName = decodeString("") + serverTicketToken + "" + serverTicketToken + "";        
        DelegationPermission dp = new DelegationPermission(serverName + " " + targetName);
        
        sm.checkPermission(dp);
    }  
  
    /**
     * With a SecurityManager in place, requires ServicePermission for the given principal name and
     * action; without one it does nothing.
     */
    private void checkServicePermission(String name, String action) {        
        SecurityManager sm = Krb5MechFactory.getSecurityManagerIfRequired();
        if (sm == null)
            return;
        sm.checkPermission(new ServicePermission(name, action));        
    }

    /**
     * Picks the key for tokens and delegated credentials. Initiators prefer derivedKey, then
     * subKey, then sessionKey; acceptors prefer subKey, then derivedKey, then sessionKey. The
     * initiator creates derivedKey in initStep and sends it in the AP-REQ, and the acceptor reads
     * the authenticator subkey into subKey.
     */
    private EncryptionKey selectKey() {
        // An initiator sets derivedKey in initStep before anything else calls this, so after the
        // handshake it always uses that key.
        if (initiator) {
            if (derivedKey != null)
                return derivedKey;
            else if (subKey != null)
                return subKey;
            else
                return sessionKey;
        } else {
            // An acceptor never sets derivedKey, so it uses the authenticator subkey when the
            // AP-REQ carried one and otherwise the session key.
            if (subKey != null)
                return subKey;
            else if (derivedKey != null)
                return derivedKey;
            else
                return sessionKey;
        }
    }
    
    /**
     * Wraps forwarded credentials in a KRB-CRED: one ticket, plus an encrypted part holding its
     * session key, names, flags, times and addresses, stamped with the current time and encrypted
     * with selectKey.
     */
    private KRBCred buildKrbCred(HostAddresses dAddr, Credentials serviceCredential) throws KrbException, UnknownHostException, Exception {
    
        Date authtime = serviceCredential.getAuthTime();
        Date starttime = serviceCredential.getStartTime();
        Date endtime = serviceCredential.getEndTime();
        Date renewtill = serviceCredential.getRenewTill();
        EncryptionKey key = serviceCredential.getSessionKey();
        PrincipalName pname = serviceCredential.getClient();
        Realm prealm = serviceCredential.getClient().getRealm();
        // Absent times stay null rather than becoming empty KerberosTime values; client addresses
        // are copied into a new HostAddresses.
        KrbCredInfo credInfo = 
            new KrbCredInfo(key, prealm, pname, serviceCredential.getTicketFlags(), 
                            (authtime != null) ? new KerberosTime(authtime): null,
                            (starttime != null) ? new KerberosTime(starttime): null, 
                            (endtime != null) ? new KerberosTime(endtime): null, 
                            (renewtill != null) ? new KerberosTime(renewtill): null, 
                            serviceCredential.getTicket().getRealm(), 
                            serviceCredential.getTicket().getServer(),
                            new HostAddresses(serviceCredential.getClientAddresses()));            
        // Exactly one ticket and one info entry, which decodeCreds on the receiving side requires.
        KrbCredInfo[] credsInfo = { credInfo };
        Ticket[] ticketSet = { serviceCredential.getTicket() };
        KerberosTime tokenTime = new KerberosTime(true);
        // The encrypted part carries the current time, its microseconds, the time's getTime value
        // narrowed to int, an empty sender address and dAddr as the receiver addresses.
        EncKrbCredPart encPart = 
            new EncKrbCredPart(credsInfo, 
                               tokenTime,
                               new Integer(tokenTime.getMicroSeconds()),
                               new Integer((int)tokenTime.getTime()), 
                               new HostAddress(), dAddr);
        // Must give the key the acceptor will decrypt with; on the initiator this is derivedKey.
        EncryptionKey encryptKey = selectKey();
        EncryptedData encryptedData;
        // DES keys use usage value 14 and other types the call without a usage value, matching the
        // two branches of decodeCreds.
        if (EncryptedData.isDesEncType(encryptKey.getEType())) {
            encryptedData = new EncryptedData(encryptKey, encPart.asn1Encode(), 14);
        } else {
            encryptedData = new EncryptedData(encryptKey, encPart.asn1Encode());
        }
               
        return (new KRBCred(ticketSet, encryptedData));
    }
    
    /**
     * Creates a fresh random key of the same encryption type as the session key; only the type and
     * key version number are taken from protocolKey, not its key bytes.
     */
    private EncryptionKey deriveKey(EncryptionKey protocolKey) throws Exception {
        final int eType = protocolKey.getEType();
        // The KeyGenerator algorithm name depends on the type: one for RC4-HMAC types, one for
        // type 16 and one for all others.
        String algorithm = EncryptedData.isRc4HMacEncType(eType) ? decodeString("") :
                           (eType == 16) ? 
                               decodeString("") : decodeString("");
        
        // KeyGenerator.getInstance throws when no installed provider offers the algorithm, and
        // initStep reports that as a failure.
        KeyGenerator kg = KeyGenerator.getInstance(algorithm);
        kg.init(new SecureRandom());
        Key tmpKey = kg.generateKey();
        
        // getEncoded gives the raw key bytes, which become the EncryptionKey value.
        return new EncryptionKey(tmpKey.getEncoded(), eType,
                protocolKey.getKeyVersionNumber());     
    }
    
    /**
     * Negotiated mechanisms do not apply to this mechanism, so the call is always refused.
     */
    public void setNegMechs(Oid[] mechs, GSSCredential delegatedCred1)
            throws GSSException {
        ErrorMessages.fail(16, 0, decodeString(""));
    }

    // XOR-decodes an encoded string literal with a five-value key
    private static String decodeString(String s) {
        // Works on a copy of the characters, so the input string is unchanged.
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key is chosen by the position modulo 5, so the same five keys repeat every five
            // characters.
            switch (index % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 14;
                    break;
                default:
                    key = 89;
                    break;
            }
            // XOR is its own inverse, so running the result through this method again gives back
            // the input.
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars);
    }
}
