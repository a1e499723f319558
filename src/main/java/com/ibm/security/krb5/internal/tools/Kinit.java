package com.ibm.security.krb5.internal.tools;

import com.ibm.security.jgss.i18n.Messages;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.KrbAsRep;
import com.ibm.security.krb5.KrbAsReq;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.ccache.CredentialsCache;
import com.ibm.security.krb5.internal.ccache.Credential;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * This class obtains and caches an initial ticket granting ticket for
 * the specified principal.
 */
public class Kinit {

    private KerberosToolOptions options;
    /**
     * Creates a Kinit instance which gets the tickets for
     * the given client, and stores them in the given
     * credential cache.
     *
     * @param argv the command arguments.
     */
    public Kinit(String[] argv) throws IOException,
                                       RealmException,
                                       KrbException {

        Config config = Config.getInstance();

        // Without arguments the default tool options are used.
        if (argv == null || argv.length == 0)
          options = new KerberosToolOptions();
        else
          options = new KerberosToolOptions(argv);
          
        String clientPrinStr = null;
        PrincipalName clientPrin = options.getPrincipal();
        if (clientPrin != null)
            clientPrinStr = clientPrin.toString();
        String password = options.password; // null if not given

        EncryptionKey [] keys = null;
        boolean useCredentials = options.isStoreKey();
        int eTypes[] = null; // Encryption types

        if (useCredentials == false)
        {
            // A client principal is needed to request a ticket with a password.
            if (clientPrinStr == null)
            {
                throw new KrbException(xorDecode(""), null); //$NON-NLS-1$

            }

            if (password == null)
            {
                // No password was given, so it is read from stdin.
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                Messages messages = Messages.getInstance();
                System.out.println(messages.formatMessage(xorDecode(""), new String[] {clientPrinStr})); //$NON-NLS-1$
                System.out.flush();
                password = reader.readLine();
                if (debug) {
                    System.out.println(xorDecode("")); //$NON-NLS-1$
                }
            }
        }
        else
        {
            if (debug) {
                System.out.println(xorDecode("")); //$NON-NLS-1$
            }
            Credentials serviceCredentials = null;
            File keytabFile = null;
            String keytabFilename = options.getKeytabPath();
            if (keytabFilename != null)
            {
               if (debug) {
                   System.out.println(xorDecode("") + keytabFilename); //$NON-NLS-1$
               }
               keytabFile = new File(keytabFilename);
            }

            serviceCredentials = Credentials.
                                      getServiceCreds(clientPrinStr, keytabFile);

            if (serviceCredentials == null)
            {
                if (clientPrinStr != null)
                    throw new KrbException(xorDecode(""), new String[] {clientPrinStr}); //$NON-NLS-1$
                else
                    throw new KrbException(xorDecode(""), null); //$NON-NLS-1$
            }
            else if (clientPrinStr == null) {
                   clientPrin = serviceCredentials.getClient();
                   if (clientPrin != null)
                     clientPrinStr = clientPrin.toString();
            }

            // Service keys used in place of a password
            keys = serviceCredentials.getServiceKeys();

            if ((keys == null) || (keys.length == 0))
            {
              if (clientPrinStr != null)
                throw new KrbException(xorDecode(""), new String[] {clientPrinStr}); //$NON-NLS-1$
              else
                throw new KrbException(xorDecode(""), null); //$NON-NLS-1$
            }

            if (debug) {
                System.out.println(xorDecode("") + keys.length); //$NON-NLS-1$
            }

            // Collect the distinct encryption types of the keys
            {
              int index;
              Integer type;
              Integer[] uniq;
              Vector  ta = new Vector(keys.length);

              for (int ii = 0 ; ii < keys.length; ii++)
              {
                type = new Integer(keys[ii].getEType());
                index = ta.indexOf(type);
                if (index == -1)
                  ta.add(type);          // Unique
              }
              uniq = (Integer[])ta.toArray(new Integer[0]);

              // Copy into an int array
              eTypes = new int[uniq.length];

              for (int ii = 0; ii < eTypes.length; ii++)
                eTypes[ii] = uniq[ii].intValue();
            }

            if (debug) {
                System.out.println(xorDecode("") + eTypes.length); //$NON-NLS-1$
            }
        }

        KDCOptions opts = new KDCOptions();

        // Possibly exercise some user options
        //
        applyOption(1, options.forwardable, opts);
        applyOption(3, options.proxiable, opts);
        applyOption(8, options.renewable ? 1 : 0, opts);

        String realm  = options.getRealm();

        if (realm == null) {
            realm = config.getDefaultRealm();
        }

        if (debug){
            System.out.println(xorDecode("") + realm); //$NON-NLS-1$
        }
        PrincipalName serverPrincipal =
                new PrincipalName(xorDecode("") + realm); //$NON-NLS-1$

        serverPrincipal.setRealm(realm);

        if (debug){
            System.out.println(xorDecode(""));
        }

        KrbAsReq asInit;

        try
        {
            // Local addresses are only sent when the options ask for them
            HostAddresses addrs = null;
            if (options.isPromptPassword())
                addrs = HostAddresses.getLocalAddresses();


            if (useCredentials)
            {
                asInit = new KrbAsReq(keys[0], // Use the first service key.
                                      opts,
                                      clientPrin,
                                      serverPrincipal,
                                      null,
                                      null,
                                      null,
                                      eTypes, // given encryption types
                                      addrs,  // address list
                                      null);
            }
            else
            {
                asInit = new KrbAsReq(new StringBuffer(password), // Use the password.
                                      opts,
                                      clientPrin,
                                      serverPrincipal,
                                      null,
                                      null,
                                      null,
                                      null,   // no encryption types
                                      addrs,  // address list
                                      null);
            }
        }
        catch (KrbException ke) { throw ke; }
        catch (Exception e) { throw new KrbException(e.toString(), true);}

        if (debug){
            System.out.println(xorDecode("") +
                               realm);
        }

        asInit.send();

        if (debug){
            System.out.println(xorDecode(""));
        }

        // Send the ticket request and get response.
        // With service keys, each key is tried until one gets a reply.

        KrbAsRep asRep = null;

        if (useCredentials)
        {
            KrbCryptoException kce = null;

            for (int ii = 0; ii < keys.length; ii++)
            {
                if (debug)
                   System.out.println(xorDecode("") +
                                      EncryptedData.encTypeToString(keys[ii].getEType()));

                try
                {
                asRep = asInit.getReply(keys[ii]);
                break;
                }
                catch (KrbCryptoException ke)
                { kce = ke; }
            }

            if (asRep == null)
            {
                if (kce != null)
                    throw kce;
                else
                    throw new KrbException(xorDecode(""), null); //$NON-NLS-1$
            }
        }
        else
            asRep = asInit.getReply(new StringBuffer(password));

        // Store the received ticket in the credentials cache.
        Credential tgt = (asRep.setCredentials());

        CredentialsCache cache = CredentialsCache.find(clientPrin,
                          ((new File(options.ccacheName)).getCanonicalPath()));

        if (cache == null)
        {
            // no cache found, create a new one
            cache = CredentialsCache.create(clientPrin, options.ccacheName);
        }

        cache.addCredential(tgt);
        cache.save();

        if (options.password == null)
        {
          Messages messages = Messages.getInstance();
          System.out.println(messages.getMessage(xorDecode("")));      //$NON-NLS-1$
          System.out.println(messages.formatMessage(xorDecode(""),      //$NON-NLS-1$
           new String[]{options.ccacheName}));
        }

        if (debug)
           System.out.println(xorDecode(""));

        // Set in the process properties the ccache path.
        System.setProperty(xorDecode(""),    //$NON-NLS-1$
          options.ccacheName);
        options = null;
    }

    /**
     * Applys a KDC option to the list of options:
     * -1 clears the flag, 1 sets it, other values leave it unchanged.
     */
    private static void applyOption(int option, int value, KDCOptions opts) {
        switch(value) {
          case -1:
             opts.set(option, false);
             break;
          case 1 :
             opts.set(option, true);
             break;
        }
    }

    /**
     * Main routine to start this program.
     */
    public static void main(String args[]) {
        try {
            new Kinit(args);
        } catch (Exception e) {
            System.err.println(e.toString());
            System.out.flush();
        }
        return;
    }


    private static String xorDecode(String in) {
        char [] ca = in.toCharArray();
        int len = ca.length, i = 0;

        while (i < len) {
            ca[i] = (char)(ca[i] ^ xorKeys[i%5]);
            i++;
        }
        return new String(ca);
    }
    
    private static final int xorKeys[] = { 0x3b, 0x74, 0x13, 0x63, 0x18 };

    private static boolean debug = Boolean.getBoolean(xorDecode("")); //$NON-NLS-1$
}
