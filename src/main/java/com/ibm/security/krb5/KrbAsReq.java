package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.Nonce;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 * This class encapsulates a KRB_AS_REQ message that a client sends to the KDC
 * in order to obtain initial authentication credentials from a KDC.
 * Constructing a KrbAsReq object does not result in actual transmission of
 * information across the network; that happens in {@link #send()}. Some of the
 * arguments of the constructor are optional.
 */
public class KrbAsReq extends KdcRequest {
    private PrincipalName clientName;
    private ASReq asReq;
    private boolean debug = Boolean.getBoolean(decryptString(""));
    private static KDCOptions defaultOptions;
    private static int[] defaultEtypes;

    static {
        defaultOptions = new KDCOptions();
    }

    static {
        defaultEtypes = new int[3];
        defaultEtypes[0] = EncryptedData.ETYPE_DES3_CBC_SHA1;
        defaultEtypes[1] = EncryptedData.ETYPE_DES_CBC_MD5;
        defaultEtypes[2] = EncryptedData.ETYPE_DES_CBC_CRC;
    }

    /**
     * Constructs a KrbAsReq instance with a specified client name and default
     * values for the other fields.
     * 
     * @param name
     *            an instance of <code>PrincipalName</code> that specifies the
     *            name of the client.
     */
    public KrbAsReq(PrincipalName name) throws KrbException, IOException {
        this((EncryptionKey) null, defaultOptions, name, null, null, null, null,
                null, null, null);
    }

    /**
     * Constructs a KrbAsReq instance from a specified client name and an
     * encryption key. The other fields have default values.
     * 
     * @param name
     *            an instance of <code>PrincipalName</code> that specifies the
     *            name of the client.
     * @param key
     *            an instance of <code>EncryptionKey</code> used for the
     *            pre-authentication data of the request.
     */
    public KrbAsReq(PrincipalName name, EncryptionKey key) throws KrbException,
            IOException {
        this(key, defaultOptions, name, null, null, null, null, null, null, null);
    }

    /**
     * Constructs a KrbAsReq instance from a specified client name and a
     * password. The other fields have default values.
     * 
     * @param name
     *            an instance of <code>PrincipalName</code> that specifies the
     *            name of the client.
     * @param pwd
     *            an instance of <code>StringBuffer</code> that contains the
     *            client's password.
     */
    public KrbAsReq(PrincipalName name, StringBuffer pwd) throws KrbException,
            IOException {
        this(pwd, defaultOptions, name, null, null, null, null, null, null, null);
    }

    /**
     * Constructs a KrbAsReq instance from a password. A key is derived from the
     * password and the salt of the client and is destroyed once the request
     * has been built.
     * 
     * @param pwd
     *            an instance of <code>StringBuffer</code> that contains the
     *            client password, or null for no pre-authentication data.
     * @param options
     *            an instance of <code>KDCOptions</code> that specifies the
     *            options in the request.
     * @param cname
     *            an instance of <code>PrincipalName</code> that is the name
     *            of the Client principal.
     * @param sname
     *            an instance of <code>PrincipalName</code> that is the name
     *            of the Server principal. If null, a default name in the
     *            client's realm is used.
     * @param from
     *            the optional start time for the ticket; only used when option
     *            6 is set.
     * @param till
     *            the optional end time for the ticket. If null, a new
     *            <code>KerberosTime</code> is used.
     * @param rtime
     *            the optional renew time for the ticket; only used when option
     *            8 is set.
     * @param etypes
     *            a <code>int</code> array of requested encryption types. If
     *            null, the configured default list is used.
     * @param sender
     *            an instance of <code>HostAddresses</code> with the optional
     *            addresses of the host sending the request.
     * @param tickets
     *            an array of additional <code>Ticket</code>s.
     */
    public KrbAsReq(StringBuffer pwd, KDCOptions options, PrincipalName cname,
            PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int[] etypes, HostAddresses sender,
            Ticket[] tickets) throws KrbException, IOException {
        int mode = Asn1Exception.mode;
        EncryptionKey pa_key = null;

        if (pwd != null) {
            pa_key = new EncryptionKey(new String(pwd),
                    cname.getSalt());
        }

        try {
            if (mode == 0) {
                if (this.debug)
                    System.out.println(decryptString("") + cname.getSalt());
            }
            buildRequest(pa_key, options, cname, sname, from, till, rtime,
                    etypes, sender, tickets);
        } finally {
            if (mode != 0 || pa_key != null)
                pa_key.destroy();
        }
    }

    /**
     * Constructs a KrbAsReq instance from a supplied encryption key.
     * 
     * @param key
     *            an instance of <code>EncryptionKey</code> used for the
     *            pre-authentication data, or null for none.
     * @param options
     *            an instance of <code>KDCOptions</code> that specifies the
     *            options in the request.
     * @param cname
     *            an instance of <code>PrincipalName</code> that is the name
     *            of the Client principal.
     * @param sname
     *            an instance of <code>PrincipalName</code> that is the name
     *            of the Server principal. If null, a default name in the
     *            client's realm is used.
     * @param from
     *            the optional start time for the ticket; only used when option
     *            6 is set.
     * @param till
     *            the optional end time for the ticket. If null, a new
     *            <code>KerberosTime</code> is used.
     * @param rtime
     *            the optional renew time for the ticket; only used when option
     *            8 is set.
     * @param etypes
     *            a <code>int</code> array of requested encryption types. If
     *            null, the configured default list is used.
     * @param sender
     *            an instance of <code>HostAddresses</code> with the optional
     *            addresses of the host sending the request.
     * @param tickets
     *            an array of additional <code>Ticket</code>s.
     */
    public KrbAsReq(EncryptionKey key, KDCOptions options, PrincipalName cname,
            PrincipalName sname, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int[] etypes, HostAddresses sender,
            Ticket[] tickets) throws KrbException, IOException {
        buildRequest(key, options, cname, sname, from, till, rtime, etypes,
                sender, tickets);
    }

    KrbAsReq(KDCOptions options, PrincipalName cname, PrincipalName sname,
            KerberosTime from, KerberosTime till, KerberosTime rtime,
            int[] etypes, HostAddresses sender, Ticket[] tickets)
            throws KrbException, IOException {
        buildRequest(null, options, cname, sname, from, till, rtime, etypes,
                sender, tickets);
    }

    private void buildRequest(EncryptionKey key, KDCOptions options,
            PrincipalName cname, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] etypes,
            HostAddresses sender, Ticket[] tickets) throws KrbException,
            IOException {
        int mode = Asn1Exception.mode;
        boolean option = options.get(2);
        if (mode == 0) {
            // these options are not allowed in an initial request
            if (option || options.get(4)
                    || options.get(28)
                    || options.get(30)
                    || options.get(31)) {
                throw new KrbException(101);
            }
            option = options.get(6);
        }

        if (!option) {
            from = null;
        }

        if (!options.get(8) || mode != 0)
            rtime = null;

        clientName = cname;
        PAData[] pa = null;

        PAEncTSEnc pa_enc = new PAEncTSEnc();
        byte[] temp = pa_enc.asn1Encode();
        if (key != null) {
            EncryptedData key_cipher;
            if (EncryptedData.isDesEncType(key.getEType()))
                key_cipher = new EncryptedData(key, temp, 1);
            else {
                key_cipher = new EncryptedData(key, temp, 1);
            }

            pa = new PAData[1];
            pa[0] = new PAData(2, key_cipher.asn1Encode());
        }

        if (mode == 0) {
            if (this.debug)
                System.out.println(decryptString(""));

            asReq = createAsReq(pa, options, cname, cname.getRealm(), sname,
                    from, till, rtime, etypes, sender, tickets);
        }

        this.request = this.asReq.asn1Encode();
    }

    public KrbAsRep getReply(StringBuffer pwd) throws KrbException, IOException {
        if (pwd == null) {
            ErrorMessages.report(decryptString(""));
        }
        EncryptionKey pa_key = null;
        try {
            pa_key = new EncryptionKey(new String(pwd), this.clientName.getSalt());
            return getReply(pa_key);
        } finally {
            if (Asn1Exception.mode != 0 || pa_key != null)
                pa_key.destroy();
        }
    }

    public void send() throws IOException, KrbException {
        String realmStr = null;
        int mode = Asn1Exception.mode;
        if (mode != 0 || this.clientName != null) {
            realmStr = this.clientName.getRealmString();
        }
        sendRequest(realmStr);
    }

    public KrbAsRep getReply(EncryptionKey key) throws KrbException,
            IOException {
        return new KrbAsRep(this.reply, key, this);
    }

    ASReq createAsReq(PAData[] pa, KDCOptions options, PrincipalName cname,
            Realm realm, PrincipalName sname, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] etype,
            HostAddresses addresses, Ticket[] tickets) throws Asn1Exception,
            KrbApErrException, RealmException, UnknownHostException {
        int mode = Asn1Exception.mode;
        if (this.debug) {
            System.out.println(decryptString(""));
        }

        if (mode == 0 && sname == null) {
            sname = new PrincipalName(decryptString("") + realm.toString(), 0);
        }

        if (mode == 0 && till == null) {
            till = new KerberosTime();
        }

        if (mode == 0 && etype == null) {
            etype = getDefaultEtypes();
        }

        if (this.debug && etype != null) {
            StringBuffer tb = new StringBuffer(decryptString(""));
            for (int i = 0; i < etype.length; i++) {
                tb.append("").append(i + 1).append(decryptString("")).append(
                        EncryptedData.encTypeToString(etype[i]));
            }
            System.out.println(tb.toString());
        }

        KDCReqBody kdcB = new KDCReqBody(options, cname, realm, sname, from,
                till, rtime, Nonce.value(), etype, addresses, null,
                tickets);

        return new ASReq(pa, kdcB);
    }

    ASReq getAsReq() {
        return this.asReq;
    }

    private int[] getDefaultEtypes() {
        int[] etypes = null;

        try {
            etypes = Config.getInstance().defaultEtype(decryptString(""));
        } catch (KrbException e) {
            if (this.debug)
                System.out.println(decryptString("") + e.getMessage());
        }
        if (Asn1Exception.mode == 0) {
            if (etypes == null) {
                etypes = defaultEtypes;
            }
        }

        return etypes;
    }

    private static String decryptString(String s) {
        char[] ac = s.toCharArray();
        int n = ac.length;
        for (int i = 0; i < n; i++) {
            int n4 = i % 5;
            ac[i] = (char) (ac[i] ^ (n4 != 0 ? ((n4 != 1) ? ((n4 != 2) ? ((n4 != 3) ? '8' : 'l') : 'y') : '1') : '\u0003'));
        }
        return new String(ac);
    }
}
