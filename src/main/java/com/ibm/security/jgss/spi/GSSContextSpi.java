/*
 * Defines what a mechanism's security context must do for the generic layer. Establishment runs
 * through repeated initSecContext or acceptSecContext calls, each taking the peer's mechanism
 * token and perhaps returning one to send, until isEstablished is true. Option requests come
 * before the first token. Afterwards wrap, unwrap, getMIC and verifyMIC protect messages, each in
 * a byte-array and a stream form, and dispose ends the context.
 */
package com.ibm.security.jgss.spi;

import java.io.InputStream;
import java.io.OutputStream;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Mechanism-specific security context, driven by GSSContextImpl. Context
 * tokens are passed without the GSS token header, which GSSContextImpl
 * reads and writes.
 */
public interface GSSContextSpi {

    /**
     * Processes the mechanism token of mechTokenLen bytes (a null stream
     * for the first call) and returns the next token, or null.
     */
    byte[] initSecContext(InputStream in, int mechTokenLen)
            throws GSSException;

    /** Processes the initiator's mechanism token; returns a reply or null. */
    byte[] acceptSecContext(InputStream in, int mechTokenLen)
            throws GSSException;

    /**
     * Callers repeat initSecContext or acceptSecContext until this returns true.
     */
    boolean isEstablished();

    void dispose() throws GSSException;

    /**
     * Takes the qop, whether confidentiality is wanted and the largest allowed token size, and
     * returns the largest message wrap can take under them.
     */
    int getWrapSizeLimit(int qop, boolean confReq, int maxTokenSize)
            throws GSSException;

    /**
     * The array and stream forms do the same work. As in org.ietf.jgss.GSSContext, msgProp carries
     * the requested qop and privacy in and the applied values out.
     */
    byte[] wrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    void wrap(InputStream in, OutputStream out, MessageProp msgProp)
            throws GSSException;

    byte[] unwrap(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    void unwrap(InputStream in, OutputStream out, MessageProp msgProp)
            throws GSSException;

    byte[] getMIC(byte[] inBuf, int offset, int len, MessageProp msgProp)
            throws GSSException;

    void getMIC(InputStream in, OutputStream out, MessageProp msgProp)
            throws GSSException;

    /**
     * tokBuf holds the MIC token and msgBuf the message it covers, each given as an offset and
     * length.
     */
    void verifyMIC(byte[] tokBuf, int tokOffset, int tokLen, byte[] msgBuf,
            int msgOffset, int msgLen, MessageProp msgProp)
            throws GSSException;

    void verifyMIC(InputStream tokStream, InputStream msgStream,
            MessageProp msgProp) throws GSSException;

    /**
     * The request methods ask for options, and the matching get...State methods report what the
     * context actually provides.
     */
    void requestMutualAuth(boolean state) throws GSSException;

    void requestReplayDet(boolean state) throws GSSException;

    void requestSequenceDet(boolean state) throws GSSException;

    void requestCredDeleg(boolean state) throws GSSException;

    void requestAnonymity(boolean state) throws GSSException;

    void requestConf(boolean state) throws GSSException;

    void requestInteg(boolean state) throws GSSException;

    void requestLifetime(int lifetime) throws GSSException;

    /**
     * Channel bindings, like the requested options, are set before the token exchange uses them.
     */
    void setChannelBinding(ChannelBinding cb) throws GSSException;

    boolean getCredDelegState();

    boolean getMutualAuthState();

    boolean getReplayDetState();

    boolean getSequenceDetState();

    boolean getAnonymityState();

    boolean isTransferable() throws GSSException;

    boolean isProtReady();

    boolean getConfState();

    boolean getIntegState();

    int getLifetime();

    GSSNameSpi getSrcName() throws GSSException;

    GSSNameSpi getTargName() throws GSSException;

    Oid getMech() throws GSSException;

    GSSCredentialSpi getDelegCred() throws GSSException;

    /** Sets the mechanisms to negotiate, with the credential offering them. */
    void setNegMechs(Oid[] mechs, GSSCredential cred) throws GSSException;
}
