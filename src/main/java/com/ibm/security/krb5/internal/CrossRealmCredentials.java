package com.ibm.security.krb5.internal;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.KrbTgsReq;
import com.ibm.security.krb5.PrincipalName;

public class CrossRealmCredentials {

    /**
     * CrossRealmCredentials() constructor
     */
    public CrossRealmCredentials () {
    }

    /**
     * Establish cross realm credentials based on a specified service
     * principal name.
     * <p>
     * @param servicePrincipalName is the service principal name.
     * @param clientCredentials contains the client credentials.
     * @param options specifies the Kerberos 5 options.  If options is
     * not null, we send the final TGS request with these options.
     * @param addresses specifies the client addresses passed with the
     * final TGS request.
     * @exception KrbException if a Kerberos 5 failure occurs
     * @exception Exception if a general failure occurs
     * @return the cross realm credentials object, otherwise returns null
     * if no cross realm credentials were acquired.
     */
    public static Credentials getCrossRealmCredentials (final PrincipalName servicePrincipalName,
                                 Credentials clientCredentials,
                                 KDCOptions options,
                                 final HostAddresses addresses)
        throws KrbException, Exception
    {
        if (servicePrincipalName == null) ErrorMessages.reportInvalidArgument (unscramble (""));
        if (clientCredentials == null) ErrorMessages.reportInvalidArgument (unscramble (""));

        PrincipalName pn = servicePrincipalName;
        String s_realm = pn.getRealmString ();
        String c_realm = clientCredentials.getClient().getRealmString();
        String d_realm = Config.getInstance().getDefaultRealm();  // default

        if (c_realm == null) {
            PrincipalName sp = clientCredentials.getServer ();
            if (sp != null) {
                c_realm = sp.getRealmString();
            }
        }
        if (c_realm == null) c_realm = d_realm; // default

        if (s_realm == null) {
            s_realm = c_realm;
            pn.setRealm (s_realm);
        }

        if (c_realm.equals (s_realm)) {
            if (debug) System.out.println (unscramble (""));
            return requestTgsCredentials (
                servicePrincipalName, clientCredentials, options, addresses);
        }

        String[] realms = RealmMapper.getRealms (c_realm, s_realm);
        if (realms == null || realms.length == 0) {
            if (debug) System.out.println (unscramble (""));
            ErrorMessages.reportFailure (unscramble (""));
        }

        int forwardTrial = 0;
        String nextRealm = null;
        Credentials tgsCredentials = null;
        Credentials lTgsCredentials = clientCredentials;
        Credentials finalCredentials = null;

        // Walk the realm path: from the current realm, ask for a ticket
        // towards the server realm and follow wherever the returned ticket
        // leads along the path.
        while (forwardTrial < realms.length) {
            PrincipalName newServicePrincipalName = new ServiceName (
                unscramble (""), s_realm, realms[forwardTrial]);
            if (debug) System.out.println (unscramble ("")
                    + forwardTrial + unscramble ("")
                    + newServicePrincipalName);
            try {
                tgsCredentials = requestTgsCredentials (
                    newServicePrincipalName, lTgsCredentials, null, null);
            } catch (Exception e) {
                tgsCredentials = null;
            }

            // No ticket for the server realm: try the realms further along
            // the path, starting from the far end.
            if (tgsCredentials == null) {
                if (debug) System.out.println (unscramble (""));
                for (int l = realms.length - 1; tgsCredentials == null; l--) {
                    if (l <= forwardTrial) {
                        break;
                    }
                    newServicePrincipalName = new ServiceName (
                        unscramble (""), realms[l], realms[forwardTrial]);
                    if (debug) System.out.println (unscramble ("")
                        + l + unscramble ("")
                        + newServicePrincipalName);
                    try {
                        tgsCredentials = requestTgsCredentials (
                            newServicePrincipalName, lTgsCredentials, null, null);
                    } catch (Exception e) {
                        tgsCredentials = null;
                    }
                }
            }
            if (tgsCredentials == null) {
                if (debug) System.out.println (unscramble (""));
                break;
            }

            // The instance component names the realm the ticket leads to.
            nextRealm = tgsCredentials.getServer().getInstanceComponent();
            if (debug) System.out.println (unscramble (""));
            if (nextRealm.equals (s_realm)) {
                finalCredentials = tgsCredentials;
                break;
            }

            // Continue from that realm if it lies further along the path.
            int i;
            for (i = forwardTrial + 1; i < realms.length; i++) {
                if (nextRealm.equals (realms[i])) {
                    break;
                }
            }
            if (i >= realms.length) {
                break;
            }
            forwardTrial = i;
            lTgsCredentials = tgsCredentials;
            if (debug) System.out.println (unscramble ("")
                + forwardTrial);
        }

        Credentials returnCreds = null;
        if (finalCredentials != null) {
            if (debug) {
                System.out.println (unscramble (""));
                System.out.println (unscramble ("") + pn);
            }
            try {
                returnCreds = requestTgsCredentials (pn,
                                               finalCredentials, options,
                                               addresses);
            } catch (Exception e) {
                returnCreds = null;
            }
        }
        if (returnCreds == null) {
            ErrorMessages.reportFailure (unscramble (""));
            return null;
        }
        return returnCreds;
    }

    /**
     * Retrieve TGS credentials
     */
    private static Credentials requestTgsCredentials (PrincipalName servicePrincipal,
                                                      Credentials clientCredentials,
                                                      KDCOptions kdcOptions,
                                                      HostAddresses addresses)
        throws KrbException, Exception {
        KrbTgsReq req = new KrbTgsReq (
            kdcOptions != null? kdcOptions :new KDCOptions(),
            clientCredentials,
            servicePrincipal,
            null,
            null,
            null,
            null,
            addresses,
            null,
            null,
            null);

        req.send();
        return req.getReply(clientCredentials).getCreds();
    }

    // Reverses the XOR encoding applied to string literals.
    private static String unscramble (String str) {
        char[] c = str.toCharArray();
        int maxlen = c.length;
        for (int i = 0; i < maxlen; i++) {
            c[i] = (char) ((char) c[i] ^ (char) (i % 5 == 0? 80:
                                                 i % 5 == 1? 96:
                                                 i % 5 == 2? 77:
                                                 i % 5 == 3? 126:
                                                 14));
        }
        return new String (c);
    }

    private static boolean debug = Boolean.getBoolean (unscramble (""));
}
