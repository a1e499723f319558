/*
 * Holds one cached ticket together with the data needed to use it, supplied either field by field
 * or taken from a decrypted KDC reply. The realm is not passed in but read from the server
 * principal, so server must not be null. toCredentials() hands the ticket, principals, key, flags,
 * times and addresses to a Credentials object. The realm, authorization data, second ticket and
 * isEncInSKey stay behind in this class. The fields are package-private, set once by the
 * constructors, and only read by isValid() and the getters.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.KDCRep;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

/**
 * One ticket of a credentials cache with its session key, times, flags
 * and addresses.
 */
public class Credential {

    PrincipalName client;
    PrincipalName server;
    Realm realm;
    EncryptionKey key;
    KerberosTime authTime;
    KerberosTime startTime;
    KerberosTime endTime;
    KerberosTime renewTill;
    boolean isEncInSKey;
    TicketFlags flags;
    HostAddresses addresses;
    AuthorizationData authData;
    Ticket ticket;
    Ticket secondTicket;

    public Credential(PrincipalName client, PrincipalName server,
                      EncryptionKey key, KerberosTime authTime,
                      KerberosTime startTime, KerberosTime endTime,
                      KerberosTime renewTill, boolean isEncInSKey,
                      TicketFlags flags, HostAddresses addresses,
                      AuthorizationData authData, Ticket ticket,
                      Ticket secondTicket) {
        this.client = client;
        this.server = server;
        this.realm = server.getRealm();
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isEncInSKey = isEncInSKey;
        this.flags = flags;
        this.addresses = addresses;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    /**
     * Makes the cache entry of a KDC reply whose encrypted part has been
     * decrypted; a second ticket means the ticket is encrypted in its
     * session key.
     */
    public Credential(KDCRep rep, Ticket secondTicket) {
        // A reply without a start time gets the auth time as its start time, so this path never
        // leaves startTime null. Authorization data is always null here, and isEncInSKey is true
        // exactly when secondTicket is not null.
        this(rep.cname, rep.ticket.getServer(), rep.encKDCRepPart.key,
             rep.encKDCRepPart.authtime,
             rep.encKDCRepPart.starttime != null ? rep.encKDCRepPart.starttime
                                                 : rep.encKDCRepPart.authtime,
             rep.encKDCRepPart.endtime, rep.encKDCRepPart.renewTill,
             secondTicket != null, rep.encKDCRepPart.flags,
             rep.encKDCRepPart.caddr, null, rep.ticket, secondTicket);
    }

    public Credentials toCredentials() {
        return new Credentials(ticket, client, server, key, flags,
                               authTime, startTime, endTime, renewTill,
                               addresses);
    }

    /**
     * Tells whether the ticket is valid now.
     */
    public boolean isValid() {
        long now = System.currentTimeMillis();
        // Start is inclusive and end exclusive, so a ticket whose end time equals now is already
        // invalid. Both getTime() values are compared with System.currentTimeMillis(), so they
        // must be milliseconds since the epoch.
        return startTime.getTime() <= now && now < endTime.getTime();
    }

    public KerberosTime getStartTime() {
        return startTime;
    }

    public KerberosTime getEndTime() {
        return endTime;
    }

    /**
     * Declares RealmException although it only returns the stored field, so callers must still
     * handle it.
     */
    public PrincipalName getServer() throws RealmException {
        return server;
    }

    public int getEncryptionType() {
        // Reads the type from the session key; a credential built with a null key throws
        // NullPointerException here.
        return key.getEType();
    }

    public TicketFlags getFlags() {
        return flags;
    }

    public HostAddresses getAddresses() {
        return addresses;
    }
}
