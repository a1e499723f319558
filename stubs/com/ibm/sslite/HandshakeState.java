/*
 * Stand-in for the com.ibm.sslite TLS engine's handshake state (the engine is outside code that is
 * not in this repository): what a handshake has negotiated, as far as the JSSE layer reads it.
 */
package com.ibm.sslite;

public class HandshakeState {

    String keyExchange;

    public HandshakeState(String keyExchange) {
        this.keyExchange = keyExchange;
    }

    // Name of the negotiated key exchange.
    public String getKeyExchange() {
        return keyExchange;
    }
}
