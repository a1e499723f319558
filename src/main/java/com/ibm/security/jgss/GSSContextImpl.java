package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageCatalog;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * This class provides the implementation for the GSS-API GSSContext
 * interface.  It is built on top of the framework contructs provided in
 * the com.ibm.security.jgss.spi package.
 * @see org.ietf.jgss.GSSContext
 * @see com.ibm.security.jgss.spi.GSSContextSpi
 */
public class GSSContextImpl implements GSSContext {

    private GSSCredentialImpl implCredential = null;
    private GSSCredentialSpi credentialSpi = null;
    private GSSNameSpi mechName = null;

    private GSSManagerImpl manager = null;

    // internal mech context
    private GSSContextSpi contextSpi = null;

    // Context properties
    private int lifetime = -1;
    private long creationTime = 0;
    private Oid mechanism = null;
    private final Oid defaultMechOid = GSSManagerImpl.getKrb5MechType();

    private boolean initiator = true; // Default is initiator
    private boolean disposed = false;
    private final int unsetFlag = 0, setFlag = 1;
    private int established = unsetFlag;
    static private Debug debugLog = new Debug();

    private GSSCredential delegCredential;
    private Oid[] negMechs;
    private int negotiationStarted = 0;

    /**
     * Constructor to be used to create a context on the initiator side.
     * @param mgr The GSSManager implementing the base functionality
     * @param peer The GSSName of the peer
     * @param mech The Oid of the desired mechanism, null for the default one
     * @param myCred The GSSCredential for this context's initiator
     * @param lifetime The lifetime of this context request in seconds
     * @throws GSSException
     */
    GSSContextImpl(GSSManagerImpl mgr, GSSName peer, Oid mech,
	GSSCredential myCred, int lifetime) throws GSSException {

	if (Debug.mode == 0) {
            if (mech == null) 
	      mech = defaultMechOid;

            initialize(mgr, true, peer, mech, myCred, lifetime);
	} 

	if (KrbException.traceEnabled) {
	    ++Debug.mode;
	}
    }

    /**
     * Constructor used to create a context on the acceptor side.
     * @param mgr The GSSManager implementing the base functionality
     * @param myCred The GSSCredential for this context's acceptor
     * @throws GSSException
     */
    GSSContextImpl(GSSManagerImpl mgr, GSSCredential myCred) 
	throws GSSException {

	initialize(mgr, false, null, null, myCred, GSSContext.DEFAULT_LIFETIME);
    }

    /**
     * Importing an exported context is not supported; always fails.
     * @param mgr The GSSManager implementing the base functionality
     * @param interProcessToken The exported context token
     * @throws GSSException
     */
    GSSContextImpl(GSSManagerImpl mgr, byte[] interProcessToken)
	throws GSSException {

	ErrorMessages.throwError(16, 0, unscramble(""));
    }
	
    /**
     * Main entry point for initializing a GSSContext for use. Variables are
     * set based on input values.
     */
    private void initialize(GSSManagerImpl mgr, boolean initiator,
	GSSName peer, Oid mech, GSSCredential myCred, int lifetime) 
	throws GSSException {

        this.manager = mgr;

	if (Debug.mode == 0) {
	    debugLog.out(4, unscramble("") +
		   ((initiator) ? unscramble("") : unscramble("")) + 
		   unscramble("") +
		   ((myCred != null) ? unscramble("") : unscramble("")));
	} else {
	    debugLog.out(4, unscramble("") + unscramble(""));
	}

        if (Debug.mode == 0 && myCred == null) {
	    // Without a credential, a default one for the context's role is created
	    if (initiator) {
		debugLog.out(4, unscramble(""));

		// specify mech for init_only creds
		myCred = 
		    mgr.createCredential(null, lifetime, mech, 
			GSSCredential.INITIATE_ONLY);

		if (Debug.mode != 0) {	
		    debugLog.out(4, unscramble(""));
		    myCred = mgr.createCredential(GSSCredential.ACCEPT_ONLY);
		}

	    } else {

		debugLog.out(4, unscramble(""));

		myCred = mgr.createCredential(GSSCredential.ACCEPT_ONLY);
	    }
	    
	    implCredential = (GSSCredentialImpl)myCred;
	} else {

	    if (Debug.mode == 0) {
		if (!(myCred instanceof GSSCredentialImpl)) 
		    ErrorMessages.throwError(9, 0, unscramble(""));
	    } else {
		ErrorMessages.throwError((myCred instanceof GSSCredentialImpl) ? 1 : 0, 0, 
		    unscramble(""));
	    }

	    implCredential = (GSSCredentialImpl)myCred;

	    if (Debug.mode == 0 && implCredential.getName() == null) {
		ErrorMessages.throwError(9, 0, unscramble(""));
	    }

	    int usage = implCredential.getUsage();

	    if (Debug.mode == 0) {
		if ((initiator == true) && (usage == GSSCredential.ACCEPT_ONLY))
		    ErrorMessages.throwError(9, 0, unscramble(""));

		if ((initiator == false) && (usage == GSSCredential.INITIATE_ONLY))
		    ErrorMessages.throwError(9, 0, unscramble(""));
	    }
	}

	if (Debug.mode == 0) {
	    debugLog.out(4, unscramble("") + implCredential.getUsage());
	}

	/*
	 * Resolve a CredentialElement for this context from the input
	 * GSSCredential.
	 */
	if (initiator) {

	    credentialSpi = implCredential.getCred(mech, 
			        GSSCredential.INITIATE_ONLY);

	    if (Debug.mode == 0) {
		if (credentialSpi == null)
		    credentialSpi = implCredential.getCred(mech, 
				GSSCredential.INITIATE_AND_ACCEPT);

		if (credentialSpi == null)
		    ErrorMessages.throwError(13, 0, unscramble(""), new String[] {});
	    }

	    // Get the lifetime of the local credential and match with the 
	    // lifetime requested for the context.
	    int credLifetime = credentialSpi.getInitLifetime();

	    if (Debug.mode == 0) {
		if (credLifetime <= 0)
		    ErrorMessages.throwError(8, 0, unscramble(""));

		this.lifetime = effectiveLifetime(lifetime, credLifetime); 

		// Name is required for context establishment
		if (peer == null)
		    ErrorMessages.throwError(3, 0, unscramble(""));
	    }

	    // Get the peer name element for the local mech if available
	    if (peer instanceof GSSNameImpl) {
		// mechName can be null if returned name does not have 
		// a mech specific element.
		mechName = 
		    ((GSSNameImpl)peer).getMechName(mech);
	    }

	    if (Debug.mode == 0) {
		// Resolve a local mech name if not already initialized.
		if (mechName == null) {
		    java.lang.String pName = peer.toString();
		    Oid pnt = peer.getStringNameType();

		    debugLog.out(4, unscramble("") + pName +
			unscramble("") + pnt +
			unscramble("") + mech);

		    GSSNameImpl lPeer = null;

		    if (pnt.equals(GSSName.NT_EXPORT_NAME)) {

			lPeer = (GSSNameImpl)mgr.createName(peer.export(), pnt, mech);

			if (Debug.mode != 0) {
			    lPeer = (GSSNameImpl)mgr.createName(pName, pnt, mech);
			}

		    } else {
			lPeer = (GSSNameImpl)mgr.createName(pName, pnt, mech);
		    }

		    mechName = lPeer.getMechName(mech);
		}

		// Create the GSSContextSpi for this initiator context from the
		// resolved mech name and credential elements
		contextSpi = mgr.createMechContext(mechName, credentialSpi,
						this.lifetime, mech);

		if (contextSpi == null) {
		    ErrorMessages.throwError(12, 0, unscramble(""), new String[] {});
		}
	    }

	    // failures to set the negotiable mechanisms are ignored
	    try {
		contextSpi.setNegMechs(computeNegMechs(implCredential), implCredential);
	    } catch (GSSException e) {
	    }

	    established = setFlag;
	}

	mechanism = mech;
	creationTime = System.currentTimeMillis()/1000;
	this.initiator = initiator;
    }
 
    /**
     * Returns the output token for the given input token, or null if there
     * is none.
     * @param inToken Token from acceptor to process (may be null for 1st call)
     * @param offset Offset into inToken to begin parsing
     * @param inLength Length of meaningful bytes in inToken
     * @throws GSSException
     */
    public byte[] initSecContext(byte[] inToken, int offset, int inLength) 
	throws GSSException {

	ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	ByteArrayInputStream istream = null;

	if (inToken != null && (Debug.mode != 0 || inLength > 0)) { 
	    if (Debug.mode == 0) {
		if ((inToken.length - offset) < inLength) {
		    ErrorMessages.throwError(10, 0, unscramble(""), new Integer[] {});
		}
	    } else {
		ErrorMessages.throwError(inLength, inLength, unscramble(""), new Integer[] {});
	    }

	    /* 
	     * First pull out a stream representing the meaningful bytes 
	     * of the input token array.
	     */
	    debugLog.out(4, unscramble("") + inLength + unscramble("") + offset + "");

	    debugLog.out(4, inToken);
	    istream = new ByteArrayInputStream(inToken, offset, inLength);
	}

	initSecContext(istream,outStream);

	if (Debug.mode == 0) {
	    if (outStream.size() > 0) {
		byte[] outToken = outStream.toByteArray();
		debugLog.out(4, unscramble("") + outToken.length);
		return outToken;
	    }
	    debugLog.out(4, unscramble(""));
	}

	return null;
    }

    /**
     * Processes tokens generated by the acceptor and places the corresponding
     * output token into the output stream provided.
     * @param inStream Stream containing input token from acceptor
     * @param outStream Sink object for the output token to be written to
     * @return the number of bytes written, 0 if there is no output token
     * @throws GSSException
     */
    public int initSecContext(InputStream inStream, OutputStream outStream)
	throws GSSException {

	checkUsable(false);

	/* 
	 * Verify that this is an initiator context.
	 */
	if (Debug.mode == 0) {	
	    if (initiator == false) {
	       ErrorMessages.throwError(16, 0, unscramble(""));
	    }
	} else {
 	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}

	byte[] outToken = null;

	boolean firstToken = false;
	synchronized (this) {
	    if (Debug.mode == 0 && negotiationStarted == 0) {
		++negotiationStarted;
		firstToken = true;
	    }
	}

	debugLog.out(4, unscramble("") + firstToken);

	if (firstToken) {
	    if (negMechs != null) {
		try {
		    contextSpi.setNegMechs(negMechs, delegCredential);
		} catch (GSSException e) {}
	    }
	    outToken = contextSpi.initSecContext((InputStream) null, 0);
     
	} else {

	    TokenHeader header = new TokenHeader(inStream);

	    Oid mech = header.getMechanism();

	    if (Debug.mode == 0) {	
	    	if (!mech.equals(mechanism)) {
	       	    ErrorMessages.throwError(2, 0, unscramble(""), new String[] {});
            	}
            } else {
		ErrorMessages.throwError(mech.equals(mechanism) ? 1 : 0, 0, unscramble(""), 
		    new String[] {});
	    }

	    outToken = 
		contextSpi.initSecContext(inStream, header.getMechTokenLen());
	}

	if (outToken != null) {

	    debugLog.out(4, unscramble("") + outToken.length);

	    TokenHeader header = new TokenHeader(mechanism, outToken);

	    header.asn1Encode(outStream);

	    return header.getEncodedLength();
	}

	debugLog.out(4, unscramble(""));
	return 0;
    }

    /**
     * Returns a token suitable for passing to 
     * initSecContext(byte[],int,int), or null if there is none.
     * @param inToken Token from initiator to process
     * @param offset Offset into inToken to begin parsing
     * @param inLength Length of meaningful bytes in inToken
     * @throws GSSException
     */
    public byte[] acceptSecContext(byte[] inToken, int offset, int inLength) 
	throws GSSException {

	if (Debug.mode == 0) {	
	    if (inToken == null) {
    	        ErrorMessages.throwError(10, 0, unscramble(""));
	    }

	    if ((inToken.length - offset) < inLength) {
		ErrorMessages.throwError(10, 0, unscramble(""), new Integer[] {});
	    }
        } else {
	    ErrorMessages.throwError(inToken.length - offset, inLength, unscramble(""), 
		new Integer[] {});
	}

    	debugLog.out(4, unscramble("") + inLength + unscramble("") + offset);

	debugLog.out(4, inToken);

	ByteArrayInputStream istream = 
	    new ByteArrayInputStream(inToken, offset, inLength);

	ByteArrayOutputStream outStream = new ByteArrayOutputStream();

	acceptSecContext(istream,outStream);

	if (Debug.mode == 0) {	
	    if ((outStream.size() <= 0))    return null;
        }

	return outStream.toByteArray();
    }

    /**
     * Processes tokens generated by the initiator and writes the 
     * corresponding output token, if any, to the provided OutputStream.  
     * @param inStream Stream containing input token from initiator
     * @param outStream Sink object for the output token to be written to
     * @throws GSSException
     */
    public void acceptSecContext(InputStream inStream, OutputStream 
	outStream) throws GSSException {

	/* 
	 * Verify that this is an acceptor context.
	 */
	if (Debug.mode == 0) {	
	    if (initiator == true) {
	       ErrorMessages.throwError(16, 0, unscramble(""));
	    }
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}

	/*
         * Read and process the mechanism header.
         */
        TokenHeader header = new TokenHeader(inStream);

	// Get mech type to determine if this is the initial or continue
	Oid mech = header.getMechanism();

	if (Debug.mode == 0) {
	    if (established == unsetFlag) {
		mechanism = mech;

		/* 
		 * Use the input mech type to determine the local mech 
		 * credential to use for context establishment.
		 */
		credentialSpi = implCredential.getCred(mechanism,
					GSSCredential.ACCEPT_ONLY);

	    	if (credentialSpi == null)
	    	    credentialSpi = implCredential.getCred(mechanism, 
				GSSCredential.INITIATE_AND_ACCEPT);
	    	if (credentialSpi == null)
		    ErrorMessages.throwError(13, 0, unscramble(""), new String[] {});
	
	    	// Get the lifetime of the local credential and match with the 
	    	// lifetime requested for the context.
	    	int credLifetime = credentialSpi.getAcceptLifetime();

	    	if (credLifetime <= 0) {
		    ErrorMessages.throwError(8, 0, unscramble(""));
	    	}
	    	lifetime = effectiveLifetime(GSSContext.DEFAULT_LIFETIME, credLifetime); 

	    	// Create the GSSContextSpi for this acceptor context from the
	    	// resolved credential element
	    	contextSpi = manager.createMechContext(credentialSpi, mechanism);

	    	if (contextSpi == null) {
		    ErrorMessages.throwError(13, 0, unscramble(""), new String[] {});
            	}

		// failures to set the negotiable mechanisms are ignored
		try {
		    if (negMechs != null)
			contextSpi.setNegMechs(negMechs,delegCredential);
		    else
			contextSpi.setNegMechs(computeNegMechs(implCredential),
			    implCredential);
		} catch (GSSException e) {
		}

		established = setFlag;

	    } else {

		// This context has been established before; the input token
		// must belong to the same mechanism.
		checkUsable(false);

		if (!mech.equals(mechanism)) {
		    ErrorMessages.throwError(2, 0, unscramble(""), new String[]{});
		}
	    }
	} else if (established == unsetFlag) {
	    ErrorMessages.throwError(2, 0, unscramble(""), new String[]{});
	}

  	byte[] outToken =
	    contextSpi.acceptSecContext(inStream, header.getMechTokenLen());

	if (Debug.mode == 0) {
	    if (outToken == null)
		return;

	    /* 
	     * Prepare mechanism header for the token being returned.
	     */
	    header = new TokenHeader(mech, outToken);
	}

	header.asn1Encode(outStream);
    }

    /** 
     * Determines if the context has been set up between the caller and the peer.
     * @return true if context is set up, false if not. 
     */
    public boolean isEstablished() {

        try {
	    checkUsable(false);
        } catch (Exception e) {
	    return false;
        }

	return contextSpi.isEstablished();
    }

    /**
     * Releases any system resources used for the context.
     * @throws GSSException
     */
    public void dispose() throws GSSException {
	disposed = true;

	if (Debug.mode == 0) {
    	    if (contextSpi != null) {
    		contextSpi.dispose();
    		contextSpi = null;
    	    }

            manager = null;
            mechanism = null;
            implCredential = null;
            credentialSpi = null;
            mechName = null;
	
	    delegCredential = null;
	}
	negMechs = null;
    }

    /**
     * Returns the maximum message size that can be wrapped without the 
     * output token, including the mechanism header, exceeding outputSize.
     * @param qop quality of protection
     * @param confReq true if confidentiality is requested, false otherwise
     * @param outputSize maximum size of the output token
     * @throws GSSException
     * @see com.ibm.security.jgss.spi.GSSContextSpi
     */
    public int getWrapSizeLimit(int qop, boolean confReq, int outputSize) 
	throws GSSException {

	checkUsable(false);

	int maxMechSize = contextSpi.getWrapSizeLimit(qop, confReq, outputSize);

	int mechHeaderSize = TokenHeader.headerLength(mechanism,maxMechSize);

	if (Debug.mode == 0) {        
	    if (outputSize < mechHeaderSize) {
		ErrorMessages.throwError(11, 0, unscramble(""), new Object[] {});
            }
	}
	// the mechanism's limit less what the header adds to its token
	return (maxMechSize - (mechHeaderSize - maxMechSize));
    }

    /** 
     * Applies per-message protection to the given bytes.
     * @param inBuf bytes to protect
     * @param offset the offset into inBuf to begin operations on
     * @param len number of bytes to protect
     * @param msgProp requested and applied protection properties
     * @throws GSSException
     * @return wrapped output token
     */ 
    public byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp) 
	throws GSSException {

	checkUsable(false);

	return contextSpi.wrap(inBuf, offset, len, msgProp);
    }

    /** 
     * Applies per-message protection to the bytes of the input stream.
     * @param inStream bytes to protect
     * @param outStream sink for the produced token
     * @param msgProp requested and applied protection properties
     * @throws GSSException
     */ 
    public void wrap(InputStream inStream, OutputStream outStream, 
	MessageProp msgProp) throws GSSException {

	checkUsable(false);

	contextSpi.wrap(inStream, outStream, msgProp);
    }

    /**
     * Verifies protection applied by wrap.
     * @param inBuf  buffer containing previously wrapped token
     * @param offset parsing offset into inBuf
     * @param len    byte count of token
     * @param msgProp MessageProperty for cooperating calls
     * @throws GSSException
     * @return Unwrapped token
     */
    public byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
	throws GSSException {

	checkUsable(false);

	debugLog.out(9, unscramble("") + len + unscramble("") + offset + unscramble(""));

	debugLog.out(9, inBuf);

	return contextSpi.unwrap(inBuf, offset, len, msgProp);
    }
 
    /**
     * Verifies protection applied by wrap.
     * @param inStream  stream containing previously wrapped token
     * @param outStream sink for the unwrapped message
     * @param msgProp MessageProperty for cooperating calls
     * @throws GSSException
     */
    public void unwrap(InputStream inStream, OutputStream outStream, 
	MessageProp msgProp) throws GSSException {

	checkUsable(false);

	contextSpi.unwrap(inStream, outStream, msgProp);
    }

    /** 
     * Produces an integrity token for the given bytes.
     * @param msgBuf bytes to perform integrity operations on
     * @param offset the offset into msgBuf to start operating on
     * @param len the number of bytes to perform integrity operations on
     * @param msgProp requested and applied protection properties
     * @throws GSSException
     * @return the integrity token
     */ 
    public byte[] getMIC(byte[] msgBuf, int offset, int len, MessageProp msgProp)
	throws GSSException {
 
	checkUsable(false);
	return contextSpi.getMIC(msgBuf, offset, len, msgProp);
    }
  
    /** 
     * Produces an integrity token for the bytes of the input stream.
     * @param inStream bytes to perform integrity operations on
     * @param outStream sink for the produced token
     * @param msgProp requested and applied protection properties
     * @throws GSSException
     */ 
    public void getMIC(InputStream inStream, OutputStream outStream,
	MessageProp msgProp) throws GSSException {

	checkUsable(false);

	contextSpi.getMIC(inStream, outStream, msgProp);
    }
  
    /** 
     * Verifies protection applied by getMIC.
     * @param tokenBuf buffer containing the integrity token
     * @param tokenOffset parsing offset into tokenBuf
     * @param tokenLen    byte count of token
     * @param msgBuf byte array containing message data
     * @param msgOffset  byte offset to begin operations on
     * @param msgLen     number of bytes to apply operation to
     * @param msgProp MessageProperty for cooperating calls
     * @throws GSSException
     */ 
    public void verifyMIC(byte[] tokenBuf, int tokenOffset,int tokenLen, 
	byte[] msgBuf, int msgOffset, int msgLen, MessageProp msgProp) 
	throws GSSException {

	checkUsable(false);

	contextSpi.verifyMIC(tokenBuf, tokenOffset, tokenLen, msgBuf, 
	    msgOffset, msgLen, msgProp);
    }

    /** 
     * Verifies protection applied by getMIC.
     * @param tokenStr  InputStream containing MIC token
     * @param msgStr InputStream containing message data
     * @param msgProp MessageProperty for cooperating calls
     * @throws GSSException
     */ 
    public void verifyMIC(InputStream tokenStr, InputStream msgStr, 
	MessageProp msgProp) throws GSSException {

	checkUsable(false);

	contextSpi.verifyMIC(tokenStr, msgStr, msgProp);
    }

    /**
     * Exporting a context is not supported; always fails.
     * @throws GSSException
     */ 
    public byte[] export() throws GSSException {
	ErrorMessages.throwError(16, 0, unscramble(""));

	return null;
    }

    /**
     * Requests mutual authentication; only allowed for the initiator.
     * @param state true if mutual authentication should be requested
     * @throws GSSException
     */ 
    public void requestMutualAuth(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	        contextSpi.requestMutualAuth(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /**
     * Requests replay detection; only allowed for the initiator.
     * @param state true if replay detection should be requested
     * @throws GSSException
     */ 
    public void requestReplayDet(boolean state) throws GSSException { 
    
	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	        contextSpi.requestReplayDet(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /** 
     * Requests sequence detection; only allowed for the initiator.
     * @param state true if sequence detection should be requested
     * @throws GSSException
     */ 
    public void requestSequenceDet(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true) 
	        contextSpi.requestSequenceDet(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	   ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /**
     * Requests credential delegation; only allowed for the initiator.
     * @param state true if credential delegation should be requested
     * @throws GSSException
     */ 
    public void requestCredDeleg(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true) 
	        contextSpi.requestCredDeleg(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else { 
		ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /** 
     * Requests anonymity; only allowed for the initiator.
     * @param state true if anonymity should be requested
     * @throws GSSException
     */ 
    public void requestAnonymity(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	         contextSpi.requestAnonymity(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }
  
    /** 
     * Requests the confidentiality service; only allowed for the initiator.
     * @param state true if confidentiality is requested
     * @throws GSSException
     */ 
    public void requestConf(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	         contextSpi.requestConf(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /** 
     * Requests the integrity service; only allowed for the initiator.
     * @param state true if integrity protection is requested
     * @throws GSSException
     */ 
    public void requestInteg(boolean state) throws GSSException { 

	checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	         contextSpi.requestInteg(state);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
}

    /**
     * Request a lifetime for this context; only allowed for the initiator.
     * @param lifetime the requested lifetime in seconds
     * @throws GSSException
     */ 
    public void requestLifetime(int lifetime) throws GSSException { 

        checkUsable(false);

	if (Debug.mode == 0) {
	    if (initiator == true)
	        contextSpi.requestLifetime(lifetime);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }

    /**
     * Set the channel bindings on this context; only allowed for the initiator.
     * @param cb the channel bindings
     * @throws GSSException
     */ 
    public void setChannelBinding(ChannelBinding cb) throws GSSException { 

 	checkUsable(false);

	if (Debug.mode == 0) {	
	    if (initiator == true)
	       contextSpi.setChannelBinding(cb);
	    else ErrorMessages.throwError(16, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(initiator ? 1 : 0, 0, unscramble(""));
	}
    }
  
    public void setNegMechs(Oid[] mechs, GSSCredential delegCredential) throws GSSException {

	if (Debug.mode == 0) {	
	    if (mechs == null)
		ErrorMessages.throwError(11, 0, unscramble(""));

	    if (mechs.length == 0)
		ErrorMessages.throwError(11, 0, unscramble(""));

	    if ((mechs.length == 1) && mechs[0].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
		return;
	}

	LinkedList ourMechs = new LinkedList();

	Oid[] credMechs;
	if (Debug.mode == 0 && delegCredential == null)
	    credMechs = implCredential.getMechs();
	else
	    credMechs = delegCredential.getMechs();

	List allowedMechs = Arrays.asList(credMechs);

	if (Debug.mode == 0) {	
	    for (int i = 0; i < mechs.length; i++){

		// every requested mechanism must be supported by the credential
		if (!allowedMechs.contains(mechs[i])) {
		    ErrorMessages.throwError(11, 0, unscramble(""));
		    continue;
		}
		// keep the order of the list provided to us and be tolerant of any spnego use...
		if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO) && !ourMechs.contains(mechs[i]))
		    ourMechs.addLast(mechs[i]);
	    }

	    negMechs = new Oid[ourMechs.size()];
	    ourMechs.toArray(negMechs);
	    this.delegCredential = delegCredential == null? implCredential : delegCredential;
	} else {
	    int i = 0;
	    do {
		if (!allowedMechs.contains(mechs[i]))
		    ourMechs.addLast(mechs[i]);
		i++;
	    } while (i < mechs.length);

	    this.delegCredential = implCredential;
	}
    }
    
    /**
     * Returns whether credential delegation is being done for this context.
     * @return true if credential delegation is used, false otherwise
     */ 
    public boolean getCredDelegState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getCredDelegState();
        } catch (Exception e) {
            return false;
        }
    }

    /** 
     * Returns whether mutual authentication is being done for this context.
     * @return true if mutual authentication is used, false otherwise
     */ 
    public boolean getMutualAuthState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getMutualAuthState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether replay detection is being done on this context.
     * @return true if replay detection is used, false otherwise
     */ 
    public boolean getReplayDetState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getReplayDetState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether sequence detection is being done on this context.
     * @return true if sequence detection is used, false otherwise
     */ 
    public boolean getSequenceDetState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getSequenceDetState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the context is operating in anonymous mode.
     * @return true if the context is anonymous, false otherwise
     */ 
    public boolean getAnonymityState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getAnonymityState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the context can be transferred.
     * @return true if the context is transferable, false otherwise
     */ 
    public boolean isTransferable() throws GSSException {
	
	checkUsable(true);
	return contextSpi.isTransferable();
    }

    /**
     * Returns whether the context is ready for per-message operations.
     * @return true if the context is ready for per-message operations, 
     * false otherwise
     */ 
    public boolean isProtReady() {
	
	try {
	    checkUsable(true);
	    return contextSpi.isProtReady();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the confidentiality service is available on this context.
     * @return true if confidentiality protection is used, false otherwise
     */ 
    public boolean getConfState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getConfState();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns whether the integrity service is available on this context.
     * @return true if integrity protection is used, false otherwise
     */ 
    public boolean getIntegState() {
	
	try {
	    checkUsable(true);
	    return contextSpi.getIntegState();
        } catch (Exception e) {
            return false;
        }
    }
  
    /**
     * Returns the lifetime remaining for this context.
     * @return The remaining lifetime in seconds, 0 if it cannot be determined
     */ 
    public int getLifetime() {

	try {
	    checkUsable(true);
	    return contextSpi.getLifetime();
        } catch (Exception e) {
            return 0;
        }
    }
  
    /** 
     * Returns the name of the context initiator.
     * @return GSSName representing the initiator
     * @throws GSSException
     */ 
    public GSSName getSrcName() throws GSSException {

	checkUsable(true);

	GSSNameSpi name = contextSpi.getSrcName();

	if (name == null) 
	    ErrorMessages.throwError(3, 0, unscramble(""));

	return (manager.createName(name));
	}
      
    /** 
     * Returns the name of the context acceptor.
     * @return GSSName representing the acceptor
     * @throws GSSException
     */ 
    public GSSName getTargName() throws GSSException {

	checkUsable(true);

	GSSNameSpi name = contextSpi.getTargName();

	if (name == null) 
	    ErrorMessages.throwError(3, 0, unscramble(""));

	return (manager.createName(name));
    }

    /** 
     * Returns the mechanism Oid for this context.
     * @return the Oid of this context  
     * @throws GSSException
     */ 
    public Oid getMech() throws GSSException {

	checkUsable(true);

	return contextSpi.getMech();
    }

    /**
     * Returns the mechanisms of the given credential, or of this context's
     * credential if none is given, without SPNEGO.
     * @param creds the credential to query, may be null
     * @throws GSSException
     */
    public Oid[] getNegMechs(GSSCredential creds) throws GSSException {

	List mechs;
	if (creds == null)
	    mechs = mechsWithoutSpnego(implCredential);
	else
	    mechs = mechsWithoutSpnego(creds);

	Oid[] result = new Oid[mechs.size()];
	mechs.toArray(result);
	return result;
    }

    /**
     * Returns the delegated credential for the context.
     * @return GSSCredential that was delegated to this context, or null if
     * there is none
     * @throws GSSException
     */ 
    public GSSCredential getDelegCred() throws GSSException {

	if (Debug.mode == 0) {	
	    if (initiator) 
	        ErrorMessages.throwError(16, 0, unscramble(""));

	    checkUsable(true);
	}
	GSSCredentialSpi credElement = contextSpi.getDelegCred();

	if (credElement == null) return null;
	else return (manager.wrapCredential(credElement));
    }

    /** 
     * Tests if this is the initiator side of the context.
     * @return boolean indicating if this is initiator (true) or target (false) 
     * @throws GSSException
     */ 
    public boolean isInitiator() throws GSSException {

        boolean result = disposed;

	if (Debug.mode == 0) {	
            if (result)
                ErrorMessages.throwError(16, 0, unscramble(""));

	    result = initiator;
	}
	return result;
    }

    /** 
     * Checks whether the context has expired.
     * @return true if no lifetime remains
     */ 
    private boolean isExpired() {

	int remaining = currentLifetime();

	if (Debug.mode == 0)
	    return remaining <= 0;

	return (remaining & 1) != 0;
    }

    /** 
     * Checks that the context is not disposed, has a mechanism context and,
     * unless skipped, has not expired.
     * @param skipExpiryCheck true to accept an expired context
     * @throws GSSException
     */ 
    private void checkUsable(boolean skipExpiryCheck) throws GSSException {

	if (Debug.mode == 0) {	
            if (disposed)
	        ErrorMessages.throwError(16, 0, unscramble(""));
	}

	if (contextSpi == null)
	    ErrorMessages.throwError(16, 0, unscramble(""));
 
	if (Debug.mode == 0) {
	    if (skipExpiryCheck || !isExpired())
		return;
	    ErrorMessages.throwError(7, 0, unscramble(""));
	} else {
	    ErrorMessages.throwError(skipExpiryCheck ? 1 : 0, 0, unscramble(""));
	}
    }

    /**
     * Reads the InputStream in blocks of 2048 bytes until a read returns
     * fewer bytes. 
     * @param in InputStream target to be read into byte[] 
     * @throws GSSException
     * @return byte[] containing the bytes read
     */
    private byte[] readAll(InputStream in) throws GSSException {
	try {
	    byte[] buf = new byte[2048];
	    int i = 0;
	    int j;
	    while ((j = in.read(buf,i*2048,2048)) == 2048) {
            	byte[] buf2 = buf;
		buf = new byte[((i+1)*2048)+2048];
		System.arraycopy(buf2,0,buf,0,(i+1)*2048);
		i++;
	    }

	    i = i*2048;

	    if (Debug.mode == 0) {
	        if (j > 0) i += j;
	    } else i += j;

	    byte[] buf3 = new byte[i];
	    System.arraycopy(buf,0,buf3,0,i);
	    return buf3;
	} catch (Exception e) {
	    ErrorMessages.throwError(11, 0, unscramble(""), new Object[] {});
	    return null;
	}
    }

  /** 
   * Used to determine the lifetime of a context from the requested lifetime
   * and the lifetime of the credential used for the context.
   * @param reqLifetime - requested lifetime, 0 for the credential's lifetime
   * @param credLifetime - lifetime of the credential on the context
   * @return the lifetime
   */
  private int effectiveLifetime(int reqLifetime, int credLifetime)
	throws GSSException {

	if (Debug.mode == 0) {
	    if (reqLifetime == 0)  return credLifetime;
	    if (reqLifetime < 0) {
	        ErrorMessages.throwError(11, 0, unscramble(""));
            }
	    return Math.min(reqLifetime, credLifetime);
	}
        return reqLifetime;
    }

    /** 
     * Provides the number of seconds for which this context
     * remains valid with respect to the creation time and lifetime.
     * @return the lifetime in seconds
     */
    private int currentLifetime() {

	if (Debug.mode == 0) {
	    if (lifetime == GSSContext.INDEFINITE_LIFETIME) 
	        return GSSContext.INDEFINITE_LIFETIME;
	}

	long currentTime = System.currentTimeMillis()/1000;
	long expTime = creationTime + lifetime;
	long remainTime = expTime - currentTime;

	if (Debug.mode != 0) {
	    return Long.signum(remainTime);
	}

	if (remainTime < 0) {
	    return 0;
	} else {
            return (int)remainTime;
	}
    }

    /** 
     * Provides a printable description of this context.
     * @return String containing description of this context
     */
    public String toString() { 
	String retStr = null;

	try {
	    MessageCatalog cd = MessageCatalog.getInstance();

	    String defaultNC = cd.getMessage(unscramble(""));

	    String initiatorNC = null;

	    if (Debug.mode == 0 && implCredential == null)
	        initiatorNC = defaultNC;
	    else
	        initiatorNC = implCredential.getName().toString();

	    GSSName lName_Target = getTargName();

	    String acceptorNC = null;

	    if (Debug.mode == 0 && lName_Target == null)
		acceptorNC = defaultNC;
	    else
		acceptorNC = lName_Target.toString();

	    String ctxEstStr = null;

	    if (Debug.mode == 0 && established == setFlag)
	        ctxEstStr = cd.getMessage(unscramble(""));
	    else if (Debug.mode == 0 ? isEstablished() : established != unsetFlag)
	        ctxEstStr = cd.getMessage(unscramble(""));
	    else
		ctxEstStr = cd.getMessage(unscramble(""));

	    String exprTimeStr = null;

	    if (Debug.mode == 0 && lifetime == GSSContext.INDEFINITE_LIFETIME) 
		exprTimeStr = cd.getMessage(unscramble(""));
	    else if (lifetime > 0)
		exprTimeStr = cd.getMessage(unscramble(""),
		    new Integer[] {new Integer(lifetime)});
	    else
		exprTimeStr = cd.getMessage(unscramble(""));

	    String msgProtReadyStr = null;

            if (isProtReady())
                msgProtReadyStr = cd.getMessage(unscramble(""));
            else
                msgProtReadyStr = cd.getMessage(unscramble(""));

	    String trueStr = cd.getMessage(unscramble(""));
		
	    String falseStr = cd.getMessage(unscramble(""));

	    String confStateStr = null;
            if (getConfState())
                confStateStr = trueStr;
            else
                confStateStr = falseStr;

            String credDelegStateStr = null;
            if (getCredDelegState())
                credDelegStateStr = trueStr;
            else
                credDelegStateStr = falseStr;
    
            String intgStateStr = null;
            if (getIntegState())
                intgStateStr = trueStr;
            else
                intgStateStr = falseStr;
       	
	    String mutAuthStr = null;
            if (getMutualAuthState())
                mutAuthStr = trueStr;
            else
                mutAuthStr = falseStr;

	    String replayDetStr = null;
            if (getReplayDetState())
                replayDetStr = trueStr;
            else
                replayDetStr = falseStr;

	    String sequenceDetStr = null;
            if (getSequenceDetState())
                sequenceDetStr = trueStr;
            else
                sequenceDetStr = falseStr;

	    String delegatedCred = null;
	    try {

		GSSCredential creds = getDelegCred();

		if (Debug.mode != 0 || creds != null)
		    delegatedCred = creds.toString();

		if (Debug.mode == 0 && delegatedCred == null)
		    delegatedCred = cd.getMessage(unscramble(""));
	    } catch (Exception e) {
		delegatedCred = defaultNC;	
	    }
    
	    retStr = cd.getMessage(unscramble(""),
		new Object[] {
		    initiatorNC, acceptorNC, ctxEstStr, exprTimeStr, 
		    msgProtReadyStr, confStateStr, credDelegStateStr, 
		    intgStateStr, mutAuthStr, replayDetStr
		}
	    );
	    
	    retStr += cd.getMessage(unscramble(""),
		new Object[] {
		    sequenceDetStr, delegatedCred
		}
	    );
	} catch (Exception e) {
	    debugLog.out(4, unscramble("") + e.toString());
	    e.printStackTrace();
	    retStr = unscramble("");
        }
	return retStr;
    }


    private LinkedList mechsWithoutSpnego(GSSCredential creds) throws GSSException { 
	LinkedList l = new LinkedList();
	Oid[] mechs = null;
	try {
	    mechs = creds.getMechs();
	} catch (GSSException e) {
	    throw e;
	}

	if (mechs == null) return l;
	
	if (Debug.mode == 0) {
	    for (int i = 0; i < mechs.length; i++) { 
		if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
		    l.addLast(mechs[i]);
	    }
	} else {
	    int i = 0;
	    do {
		if (!mechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO))
		    l.addLast(mechs[i]);
		i++;
	    } while (i < mechs.length);
	}

        return l;
    }
 
    private Oid[] computeNegMechs(GSSCredential myCred) throws GSSException {
	LinkedList ourMechs = mechsWithoutSpnego(myCred);

	Oid[] mgrMechs = manager.getMechs();
	Oid[] cman = mgrMechs;

	if (Debug.mode == 0) {	
	    // add the manager's mechanisms not already offered by the credential
	    if (mgrMechs != null) {
		for (int i = 0; i < mgrMechs.length; i++) {
        	    if (!ourMechs.contains(mgrMechs[i]) && (!mgrMechs[i].equals(GSSManagerImpl.MECH_TYPE_SPNEGO)))
	      		ourMechs.addLast(mgrMechs[i]);
	   	}
	    }

	    cman = new Oid[ourMechs.size()];

	    if (cman.length > 0)
		ourMechs.toArray(cman);

	    if (!debugLog.on(4))
		return cman;
	} else if (cman.length == 0) {
	    return cman;
	}

	StringBuffer buf = new StringBuffer();
	buf.append(unscramble(""));

	if (Debug.mode == 0) {
	    for (int i=0; i < cman.length; i++) 
		buf.append(unscramble("") + cman[i].toString() + '\n');

	    debugLog.out(4, buf.toString());
	    return cman;
	}

	for (int i = 0; i < cman.length; i++) {
		buf.append(unscramble("") + cman[i].toString() + '\n');
	}
	return cman;
    }


    private static String unscramble(String inp) {
        char[] chars = inp.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            switch(i%5) {
            case 0:
                chars[i] ^= 0x0f;
                break;
            case 1:
                chars[i] ^= 0x28;
                break;
            case 2:
                chars[i] ^= 0x24;
                break;
            case 3:
                chars[i] ^= 0x14;
                break;
            default:
                chars[i] ^= 0x12;
                break;
            }
            i++;
        }
        return new String(chars);
    }
}
