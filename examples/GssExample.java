/*
 * Walks the GSS-API steps in the order a caller uses them: the provider is added before the
 * manager is built, and one name is reused for canonicalizing and for the context. Each step that
 * can fail has its own catch, so a failure is printed and the next step still runs.
 */
import com.ibm.security.jgss.GSSManagerImpl;
import com.ibm.security.jgss.IBMJGSSProvider;

import java.security.Security;
import java.util.Arrays;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;

/**
 * Uses the GSS-API provider as a library caller does: installs the provider,
 * then creates a name, acquires a credential and creates a context, printing
 * what each step returns or the exception it stops with.
 */
public class GssExample {

    public static void main(String[] args) throws Exception {
        // With no argument the target is "host@localhost", which names service "host" on machine
        // "localhost".
        String peer = (args.length > 0) ? args[0] : "host@localhost";

        // addProvider returns the 1-based position, or -1 when a provider of that name is already
        // installed.
        int position = Security.addProvider(new IBMJGSSProvider());
        System.out.println("provider installed at position " + position);

        GSSManager manager = new GSSManagerImpl();
        System.out.println("mechanisms: " + Arrays.asList(manager.getMechs()));

        GSSName name = manager.createName(peer, GSSName.NT_HOSTBASED_SERVICE);
        System.out.println("name: " + name + " (type " + name.getStringNameType()
                + ", MN " + name.isMN() + ")");
        try {
            System.out.println("canonical name: " + name.canonicalize(null));
        } catch (GSSException e) {
            System.out.println("canonicalize stopped: " + e);
        }

        try {
            // INITIATE_ONLY asks for a credential used only to start contexts; it is not passed to
            // createContext below.
            GSSCredential cred = manager.createCredential(GSSCredential.INITIATE_ONLY);
            System.out.println("credential: " + cred);
        } catch (GSSException e) {
            System.out.println("createCredential stopped: " + e);
        }

        try {
            // A null mechanism and a null credential select the defaults.
            GSSContext context = manager.createContext(name, null, null,
                    GSSContext.DEFAULT_LIFETIME);
            System.out.println("context: " + context);
            // The initiator's first call has no peer token, so an empty array with offset and
            // length 0 is passed; a failure here is also reported as "createContext stopped".
            byte[] token = context.initSecContext(new byte[0], 0, 0);
            System.out.println("first token: " + token.length + " bytes");
        } catch (GSSException e) {
            System.out.println("createContext stopped: " + e);
        }
    }
}
