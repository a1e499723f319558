/*
 * Runs a JAAS login with a Subject made here, so the principals and credentials the module adds
 * land in an object main still holds. The handler answers from the captured name and password. The
 * Subject is printed after login and again after logout to show what each left in it. A failed
 * login is printed and logout still runs.
 */
import java.util.ArrayList;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Does the host's part for the Kerberos login module: a LoginContext on the
 * entry "Krb5Login" of the JAAS configuration, a callback handler that
 * answers the name and password, login() (which commits), then logout(),
 * printing the Subject's principals and credentials after each.
 *
 *   java -cp target/classes -Djava.security.auth.login.config=examples/krb5login.conf \
 *       examples/LoginExample.java [name [password]]
 */
public class LoginExample {

    public static void main(String[] args) throws Exception {
        final String name = (args.length > 0) ? args[0] : "user";
        // A char array is kept because setPassword takes one.
        final char[] password = ((args.length > 1) ? args[1] : "secret").toCharArray();

        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                // Callbacks are answered in array order, and each prompt is printed before its
                // answer is set.
                for (Callback c : callbacks) {
                    if (c instanceof NameCallback) {
                        System.out.println("asked: " + ((NameCallback) c).getPrompt());
                        ((NameCallback) c).setName(name);
                    } else if (c instanceof PasswordCallback) {
                        System.out.println("asked: " + ((PasswordCallback) c).getPrompt());
                        ((PasswordCallback) c).setPassword(password);
                    } else {
                        // Any other callback type stops handling at this point, leaving later
                        // callbacks in the array unanswered.
                        throw new UnsupportedCallbackException(c);
                    }
                }
            }
        };

        Subject subject = new Subject();
        // The constructor throws LoginException if the configuration has no "Krb5Login" entry;
        // that call is outside the try, so main ends there.
        LoginContext lc = new LoginContext("Krb5Login", subject, handler);
        try {
            lc.login();
            System.out.println("login succeeded");
        } catch (LoginException e) {
            System.out.println("login failed: " + e);
        }
        print(subject);
        // This call is outside the try, so a LoginException from logout ends main before the
        // second print.
        lc.logout();
        System.out.println("logged out");
        print(subject);
    }

    static void print(Subject subject) {
        // Each set is copied into a list so that it prints as one bracketed line.
        System.out.println("  principals: " + new ArrayList<Object>(subject.getPrincipals()));
        System.out.println("  public credentials: " + new ArrayList<Object>(subject.getPublicCredentials()));
        System.out.println("  private credentials: " + new ArrayList<Object>(subject.getPrivateCredentials()));
    }
}
