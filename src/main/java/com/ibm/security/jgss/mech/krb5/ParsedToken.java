/*
 * Holds the pieces a wrap token is split into, so later steps can read the algorithms, header,
 * encrypted sequence number, checksum and data without parsing again.
 */
package com.ibm.security.jgss.mech.krb5;

/*
 * The fields of a parsed wrap token (WrapToken.parseHeader).
 */
class ParsedToken {

    private int signAlg;
    private int sealAlg;
    private byte [] header;
    private byte [] sndSeq;
    private byte [] sgnCksum;
    private byte [] data;

    /**
     * The arrays are stored as given, not copied. Changing one afterwards changes what the getters
     * return.
     */
    ParsedToken(int signAlg, int sealAlg, byte [] header, byte [] sndSeq,
            byte [] sgnCksum, byte [] data) {
        this.signAlg = signAlg;
        this.sealAlg = sealAlg;
        this.header = header;
        this.sndSeq = sndSeq;
        this.sgnCksum = sgnCksum;
        this.data = data;
    }

    /* SGN_ALG */
    int getSignAlg() {
        return signAlg;
    }

    /* SEAL_ALG */
    int getSealAlgorithm() {
        return sealAlg;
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

    /* Confounder, message and padding, sealed or not. */
    byte [] getData() {
        return data;
    }
}
