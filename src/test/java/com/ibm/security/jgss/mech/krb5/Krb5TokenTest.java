/*
 * Builds and parses the Kerberos GSS per-message tokens (MIC and wrap), the AP-REP and KRB-ERROR
 * context tokens and the AP-REQ authenticator checksum, using keys and byte patterns the test
 * makes. For each key type the tests check which token class the factories pick, then where
 * encoding or decoding stops. assertStops is the shared check: it runs a Job, expects a
 * GSSException with a given major code and matches the first frame outside the i18n package
 * against a Class.method name, so a stop in the wrong place fails. Peer tokens are framed with
 * TokenHeader as on the wire. A few header parsers are called directly on unframed bytes to reach
 * the checks that lie past the framing.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.*;

import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.Ticket;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;

/*
 * The Kerberos mechanism tokens with keys the test makes. Building a MIC or
 * wrap token stops at its first hidden digest, cipher or Mac name, reading
 * one at the hidden mechanism OID of its framing: each test pins the
 * GSSException there.
 */
public class Krb5TokenTest {

    /**
     * Lets each scenario be passed to assertStops as a value whose body may throw any exception.
     */
    interface Job { void run() throws Exception; }

    private static final byte [] MSG = "a message".getBytes();

    /**
     * Byte i is i*7+1, so the bytes are non-zero and distinct; length 8 gives 1, 8, 15, 22, 29,
     * 36, 43, 50. The etype selects the token algorithms.
     */
    private static EncryptionKey key(int etype, int length) {
        byte [] bytes = new byte [length];
        for (int i = 0; i < length; i++)
            bytes[i] = (byte) (i * 7 + 1);
        return new EncryptionKey(bytes, etype, null);
    }

    /* A token of the given length starting with the given bytes. */
    private static byte [] token(int length, int... head) {
        // Bytes not listed stay zero, so token(24, 1, 1) is 1, 1 followed by 22 zeros. A head
        // value of -1 becomes the byte 0xFF.
        byte [] bytes = new byte [length];
        for (int i = 0; i < head.length; i++)
            bytes[i] = (byte) head[i];
        return bytes;
    }

    /* The token framed with the mechanism OID, as a peer sends it. */
    private static byte [] framed(String oid, byte [] tok) throws Exception {
        // Puts the ASN.1 header naming the given OID in front of the token, the form the byte and
        // stream readers expect before the token id.
        return new TokenHeader(new Oid(oid), tok).asn1Encode();
    }

    /* A Kerberos token from a peer; its OID is hidden here, so reading it stops at the framing. */
    private static byte [] peer(int length, int... head) throws Exception {
        return framed("1.2.840.113554.1.2.2", token(length, head));
    }

    /* The job throws the code's GSSException with this major code from Class.method. */
    private static void assertStops(int major, String where, Job job) throws Exception {
        // Any exception other than GSSException propagates, so the test errors instead of failing
        // with a clear message.
        try {
            job.run();
            fail("no GSSException from " + where);
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
            StackTraceElement [] st = e.getStackTrace();
            // Frames from the i18n package belong to the code that builds the exception, so they
            // are skipped to reach the method that raised it. For example,
            // com.ibm.security.jgss.mech.krb5.DesKeys.readTokenBytes is reduced to
            // "DesKeys.readTokenBytes".
            int i = 0;
            while (st[i].getClassName().startsWith("com.ibm.security.jgss.i18n"))
                i++;
            String c = st[i].getClassName();
            assertEquals(where, c.substring(c.lastIndexOf('.') + 1) + "." + st[i].getMethodName());
        }
    }

    /**
     * Sender side (first argument 1): a MIC over the whole message without privacy. The checksum
     * work happens in encode(), which is where the stop is expected.
     */
    private static Job mic(final EncryptionKey k) {
        return new Job() { public void run() throws Exception {
            MicToken.create(1, MSG, 0, MSG.length, new MessageProp(false), 1, true, k).encode();
        } };
    }

    /**
     * Receiver side (first argument 2). The stream flag switches between the InputStream reader
     * and the byte-array reader, so both are held to the same expectation.
     */
    private static Job verifyMic(final EncryptionKey k, final byte [] tok, final boolean stream) {
        return new Job() { public void run() throws Exception {
            MessageProp prop = new MessageProp(false);
            if (stream)
                MicToken.createFromStream(2, new ByteArrayInputStream(tok), prop, 0, false, k).decode();
            else
                MicToken.create(2, tok, 0, tok.length, prop, 0, false, k).decode();
        } };
    }

    /**
     * Wraps the whole message with privacy requested through MessageProp(true).
     */
    private static Job wrap(final EncryptionKey k) {
        return new Job() { public void run() throws Exception {
            WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(true), 1, true, k).encode();
        } };
    }

    private static Job unwrap(final EncryptionKey k, final byte [] tok, final boolean stream) {
        return new Job() { public void run() throws Exception {
            MessageProp prop = new MessageProp(false);
            if (stream)
                WrapToken.createFromStream(2, new ByteArrayInputStream(tok), prop, 0, false, k).decode();
            else
                WrapToken.createFromBytes(2, tok, 0, tok.length, prop, 0, false, k).decode();
        } };
    }

    @Test
    public void desSignTwoSealSix() throws Exception {
        // Key type 3 with an 8-byte key.
        EncryptionKey k = key(3, 8);
        assertTrue(MicToken.create(1, MSG, 0, 1, new MessageProp(false), 0, true, k) instanceof ByteArrayKrb5Token);
        assertStops(GSSException.FAILURE, "KerberosMic.hashParts", mic(k));
        // 24 bytes: 8 header bytes (token id 1,1, algorithm bytes 0,0, four 0xFF filler bytes),
        // then zeros for the sequence number and the checksum. Framed with the Kerberos OID, the
        // token stops in DesKeys.readTokenBytes in both readers.
        byte [] mic = peer(24, 1, 1, 0, 0, -1, -1, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", verifyMic(k, mic, false));
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", verifyMic(k, mic, true));
        assertStops(GSSException.FAILURE, "KerberosMic.hashParts", wrap(k));
        // A wrap header: token id 2,1, two zero algorithm pairs and two 0xFF bytes, padded to 40
        // bytes.
        byte [] tok = peer(40, 2, 1, 0, 0, 0, 0, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", unwrap(k, tok, false));
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", unwrap(k, tok, true));
    }

    @Test
    public void des3SignFiveSealEight() throws Exception {
        // Key type 16 with a 24-byte key.
        EncryptionKey k = key(16, 24);
        assertTrue(WrapToken.createFromBytes(1, MSG, 0, 1, new MessageProp(true), 0, true, k) instanceof KrbWrapToken);
        // Unlike key type 3, the MIC stops in computeKrbChecksum rather than hashParts, so this
        // key type takes its own checksum path.
        assertStops(GSSException.FAILURE, "KerberosMic.computeKrbChecksum", mic(k));
        // Algorithm bytes 4,0 and 36 bytes in all. For this key type the MIC is read only from a
        // byte array.
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", verifyMic(k, peer(36, 1, 1, 4, 0, -1, -1, -1, -1), false));
        assertStops(GSSException.FAILURE, "KerberosMic.computeKrbChecksum", wrap(k));
        // without privacy the 20-byte checksum of sign 5 is read
        byte [] tok = token(60, 2, 1, 4, 0, -1, -1, -1, -1);
        // parseHeader is called on unframed bytes, so it skips the OID framing that stops the
        // other readers. SignSealAlgorithm(5, 9) is given to the constructor directly, without
        // privacy, and the length of the returned data is pinned at 24.
        assertEquals(24, new KrbWrapToken(2, tok, 0, 60, new MessageProp(false), 0, false, k,
                new SignSealAlgorithm(5, 9)).parseHeader(tok).getData().length);
        // Here the wrap token is read only from a stream.
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", unwrap(k, peer(60, 2, 1, 4, 0, -1, -1, -1, -1), true));
    }

    @Test
    public void rc4SignFourSealSeven() throws Exception {
        // Key type 23 with a 16-byte key.
        EncryptionKey k = key(23, 16);
        // Key type 23 gets its own classes for both token kinds, so its stops move into their own
        // encode methods.
        assertTrue(MicToken.create(1, MSG, 0, 1, new MessageProp(false), 0, true, k) instanceof Rc4HmacMicToken);
        assertTrue(WrapToken.createFromBytes(1, MSG, 0, 1, new MessageProp(true), 0, true, k) instanceof Krb5WrapToken);
        assertStops(GSSException.FAILURE, "Rc4HmacMicToken.encode", mic(k));
        // Algorithm bytes 17,0 in a 24-byte MIC.
        byte [] mic = peer(24, 1, 1, 17, 0, -1, -1, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", verifyMic(k, mic, false));
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", verifyMic(k, mic, true));
        assertStops(GSSException.FAILURE, "Krb5WrapToken.encode", wrap(k));
        // Wrap header with sign bytes 17,0 and seal bytes 16,0.
        byte [] tok = peer(40, 2, 1, 17, 0, 16, 0, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", unwrap(k, tok, false));
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", unwrap(k, tok, true));
    }

    @Test
    public void unknownQopAndTokenIdAreRefused() throws Exception {
        // QOP 7 for a MIC and QOP 5 for a wrap are refused in the factory call itself, before any
        // encode is reached.
        final EncryptionKey k = key(16, 24);
        assertStops(GSSException.BAD_QOP, "MicToken.cryptoSuiteFor", new Job() { public void run() throws Exception {
            MicToken.create(1, MSG, 0, MSG.length, new MessageProp(7, false), 1, true, k);
        } });
        assertStops(GSSException.BAD_QOP, "WrapToken.cipherSuiteFor", new Job() { public void run() throws Exception {
            WrapToken.createFromBytes(1, MSG, 0, MSG.length, new MessageProp(5, true), 1, true, k);
        } });
        // Bytes starting with the wrap id 2,1 are handed to MicToken.parseToken, which refuses
        // that id.
        final byte [] wrapId = token(36, 2, 1, 4, 0, -1, -1, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "MicToken.parseToken", new Job() { public void run() throws Exception {
            MicToken.create(2, wrapId, 0, 36, new MessageProp(false), 0, false, k).parseToken(wrapId);
        } });
        // The reverse case: the MIC id 1,1 handed to WrapToken.parseHeader.
        final byte [] micId = token(60, 1, 1, 4, 0, 2, 0, -1, -1);
        assertStops(GSSException.DEFECTIVE_TOKEN, "WrapToken.parseHeader", new Job() { public void run() throws Exception {
            WrapToken.createFromBytes(2, micId, 0, 60, new MessageProp(false), 0, false, k).parseHeader(micId);
        } });
    }

    @Test
    public void tokensAreFramedWithTheMechanismOid() throws Exception {
        // Receiving a token without the OID framing fails in TokenHeader.readHeader before any
        // algorithm check.
        final EncryptionKey k = key(16, 24);
        // an unframed token is refused at its first byte
        assertStops(GSSException.DEFECTIVE_TOKEN, "TokenHeader.readHeader", verifyMic(k, token(36, 1, 1, 4, 0, -1, -1, -1, -1), false));
        // a token of another mechanism is read to its end, and no further, and refused
        byte [] other = framed("1.3.6.1.5.5.2", token(36, 1, 1, 4, 0, -1, -1, -1, -1));
        // The message is appended after the framed token so the test can see how far the stream
        // reader went.
        byte [] two = new byte [other.length + MSG.length];
        System.arraycopy(other, 0, two, 0, other.length);
        System.arraycopy(MSG, 0, two, other.length, MSG.length);
        final ByteArrayInputStream in = new ByteArrayInputStream(two);
        assertStops(GSSException.DEFECTIVE_TOKEN, "DesKeys.readTokenBytes", new Job() { public void run() throws Exception {
            MicToken.createFromStream(2, in, new MessageProp(false), 0, false, k).decode();
        } });
        // Exactly the appended bytes remain. The refused token was therefore consumed whole, at
        // the length its framing gave, without reading into the data after it.
        assertEquals(MSG.length, in.available());
        // the Kerberos OID is hidden (GSSManagerImpl), so framing a token stops there
        assertStops(GSSException.FAILURE, "TokenHeader.asn1Encode", new Job() { public void run() throws Exception {
            DesKeys.encodeToken(MSG);
        } });
    }

    @Test
    public void apRepAndKrbErrorRoundTrip() throws Exception {
        // The encoded AP-REP token starts with the two-byte id 2,0 and has no OID framing in
        // front, since a framed token would start with the ASN.1 tag.
        byte [] rep = new Krb5Token(1, new APRep(new EncryptedData(16, null, new byte [] {1, 2, 3}))).encode();
        assertEquals(2, rep[0]);
        assertEquals(0, rep[1]);
        // Decoding picks the message type from the id and exposes the parsed APRep, including the
        // etype of its encrypted part.
        Krb5Token t = new Krb5Token(2, rep, 0, rep.length).decode();
        assertEquals(Krb5Token.TYPE_AP_REP, t.getMessageType());
        assertEquals(16, t.getApRep().encPart.getEType());

        PrincipalName sname = new PrincipalName("host/h@EXAMPLE.COM");
        // A KRB-ERROR with error code 41 and a server name in realm EXAMPLE.COM; the other fields
        // are null.
        KRBError err = new KRBError(null, null, null, new KerberosTime(true), new Integer(0), 41,
                null, null, sname.getRealm(), sname, null, null);
        byte [] tok = new Krb5Token(1, err).encode();
        byte [] buf = new byte [tok.length + 1];
        // Placing the token at offset 1 of a larger buffer shows that decode uses its offset and
        // length arguments rather than reading from index 0.
        System.arraycopy(tok, 0, buf, 1, tok.length);
        t = new Krb5Token(2, buf, 1, tok.length).decode();
        assertEquals(Krb5Token.TYPE_KRB_ERROR, t.getMessageType());
        assertEquals(41, t.getKrbError().errorCode);

        // Setting the first id byte to 4 leaves an id that maps to no message type, and decode
        // refuses the token.
        tok[0] = 4;
        final byte [] bad = tok;
        assertStops(GSSException.DEFECTIVE_TOKEN, "Krb5Token.decode", new Job() { public void run() throws Exception {
            new Krb5Token(2, bad, 0, bad.length).decode();
        } });
    }

    @Test
    public void apReqChecksumReachesAcceptor() throws Exception {
        EncryptionKey k = key(16, 24);
        PrincipalName client = new PrincipalName("alice@EXAMPLE.COM");
        // Credentials holding only the client name and key k.
        Credentials creds = new Credentials(null, client, null,
                k, null, null, null, null, null, null);
        // A KRB-CRED with no tickets and a one-byte encrypted part {9}; it travels inside the
        // checksum as the delegated credential.
        KRBCred cred = new KRBCred(new Ticket [0], new EncryptedData(16, null, new byte [] {9}));
        final Krb5Token init = new Krb5Token(1, new APOptions(), creds, 7, null, 0x3e, cred, k);
        // the authenticator is built; its encryption needs a hidden cipher name
        assertStops(GSSException.FAILURE, "Krb5Token.encode", new Job() { public void run() throws Exception {
            init.encode();
        } });
        // The authenticator exists before encryption fails, so its checksum can still be read. It
        // has type 0x8003. Bytes 0-3 hold the binding length 16, least significant byte first.
        // Bytes 4-19 hold the binding. Bytes 20-23 hold 0x3e, bytes 24-25 hold 1, and from byte 26
        // come the length and encoding of the KRB-CRED.
        byte [] cksum = init.getAuthenticator().getChecksum().getBytes();
        assertEquals(0x8003, init.getAuthenticator().getChecksum().getType());
        assertArrayEquals(new byte [] {16, 0, 0, 0}, Arrays.copyOfRange(cksum, 0, 4));
        assertArrayEquals(new byte [] {0x3e, 0, 0, 0, 1, 0}, Arrays.copyOfRange(cksum, 20, 26));

        // Acceptor-side token (first argument 3) with no AP-REQ, so parseToken can be given a raw
        // checksum.
        final Krb5Token acc = new Krb5Token(3, (APReq) null);
        acc.parseToken(cksum);
        // parseToken reads the word at bytes 20-23 back; getSeqNumber returns it as 0x3e.
        assertEquals(0x3e, acc.getSeqNumber());
        // The KRB-CRED is decoded from the bytes after its length field, and its one-byte
        // encrypted part survives.
        assertEquals(1, acc.getKrbCred().encPart.getBytes().length);
        assertArrayEquals(new byte [16], acc.getAuthData());
        // With no channel binding, the all-zero binding field matches.
        assertTrue(Krb5ChannelBinding.matches(null, acc.getAuthData()));
        // a channel binding is hashed with MD5, whose name is hidden (Md5Suite)
        final Krb5ChannelBinding cb = new Krb5ChannelBinding(new ChannelBinding(InetAddress.getByName("127.0.0.1"), null, MSG));
        // A real channel binding must be hashed before it can be compared. That failure is
        // reported as BAD_BINDINGS, not FAILURE.
        try {
            Krb5ChannelBinding.matches(cb, acc.getAuthData());
            fail("no GSSException from Krb5ChannelBinding.compute");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_BINDINGS, e.getMajor());
        }

        final byte [] shortLength = cksum.clone();
        // Byte 26 is the low byte of the credential length. Adding one makes the declared KRB-CRED
        // one byte longer than the bytes present, so parseToken refuses the checksum.
        shortLength[26]++;
        assertStops(GSSException.DEFECTIVE_TOKEN, "Krb5Token.parseToken", new Job() { public void run() throws Exception {
            acc.parseToken(shortLength);
        } });
    }
}
