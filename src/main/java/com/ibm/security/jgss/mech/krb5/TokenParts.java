/*
 * Carries the four results of parsing a MIC token to Rc4HmacMicToken.unwrap. unwrap checks the
 * algorithm, decrypts the sequence number with the checksum, and keeps the header and checksum for
 * verifyMic.
 */
package com.ibm.security.jgss.mech.krb5;

/*
 * The fields of a parsed MIC token (MicToken.parseToken).
 */
class TokenParts {

    private int signAlg;
    private byte [] header;
    private byte [] sndSeq;
    private byte [] sgnCksum;

    /**
     * The arrays are stored by reference, not copied.
     */
    TokenParts(int signAlg, byte [] header, byte [] sndSeq, byte [] sgnCksum) {
        this.signAlg = signAlg;
        this.header = header;
        this.sndSeq = sndSeq;
        this.sgnCksum = sgnCksum;
    }

    /* SGN_ALG */
    int getAlgorithm() {
        return signAlg;
    }

    /* The 8 header bytes. */
    byte [] getHeader() {
        return header;
    }

    /* SND_SEQ, still encrypted. */
    byte [] getEncryptedSeqNumber() {
        return sndSeq;
    }

    /* SGN_CKSUM */
    byte [] getChecksum() {
        return sgnCksum;
    }
}
