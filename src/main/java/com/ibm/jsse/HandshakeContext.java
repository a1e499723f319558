/*
 * Two flags set directly by the caller; process ignores the state it is given and answers with
 * accepted alone.
 */
package com.ibm.jsse;

import com.ibm.sslite.HandshakeState;

/**
 * State of one connection's handshake: the socket layer hands it to the engine, which
 * passes it back to the context's callbacks.
 */
final class HandshakeContext {

    // this side is the client
    boolean clientMode;

    // the connection may go on
    boolean accepted;

    boolean process(HandshakeState state) {
        return accepted;
    }
}
