/*
 * Sends one datagram to a KDC host and port and waits for one reply. The constructor resolves the
 * host and sets the receive timeout in milliseconds.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One request and reply over UDP with a KDC. receive() throws a
 * SocketTimeoutException (an InterruptedIOException) when no reply comes
 * within the timeout.
 */
public class UDPClient {

    private InetAddress iaddr;
    private int iport;
    private DatagramSocket dgSocket;

    public UDPClient(String hostname, int port, int timeout) throws IOException {
        iaddr = InetAddress.getByName(hostname);
        iport = port;
        dgSocket = new DatagramSocket();
        dgSocket.setSoTimeout(timeout);
    }

    public void send(byte[] data) throws IOException {
        dgSocket.send(new DatagramPacket(data, data.length, iaddr, iport));
    }

    public byte[] receive() throws IOException {
        byte[] buf = new byte[65507];
        DatagramPacket dgPacketIn = new DatagramPacket(buf, buf.length);
        try {
            dgSocket.receive(dgPacketIn);
        } finally {
            // The socket is closed even when receive throws, so each client serves exactly one
            // exchange: a send followed by a receive.
            dgSocket.close();
        }
        // The reply is copied out of the oversize buffer at its real length.
        byte[] data = new byte[dgPacketIn.getLength()];
        System.arraycopy(buf, 0, data, 0, data.length);
        return data;
    }
}
