package com.ibm.security.auth.module;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.i18n.MessageCatalog;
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
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/** This <code>LoginModule</code> authenticates users using Kerberos protocols. 

<p>
The <code>Krb5LoginModule</code> obtains a TGT and/or service keys, either
from a password, a keytab or a ticket cache, and stores them in the
subject's private credentials on commit.

@see javax.security.auth.spi.LoginModule
@see javax.security.auth.Subject 
*/
public class Krb5LoginModule implements LoginModule {

    /**
     * Configuration that the LoginContext provides.
     */
    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map sharedState;
    private Map options;

    /**
     * Things we need in getting a TGT or a ticket.
     */
   private KDCOptions kdcOptions;
    private String username;
    private PrincipalName clientPrincipal;
    private char password[] = null;
    private String ticketCachePath;
    private InputStream ticketCacheStream;
    private String keytabPath;
    private InputStream keytabStream;
    private Callback[] callbacks;
    private KerberosKey[] keys;
    private KerberosTicket ticket;
    private KerberosPrincipal kerberosPrincipal;
    private Debug debug = new Debug();

    /**
     * The default login status that is initialized at construction. 
     */
    private boolean loginSucceeded = false;

    /**
     * Set to true when commit succeeds.
     */
    private boolean committed = false;

    /**
     * Settings derived from the options.
     */
    private boolean usePassword = true;
    private boolean useNativeCache = false;
	private boolean useKeytab = false;
    private boolean forwardable = false;
    private boolean proxiable = false;
    private boolean renewable = false;
    private int credentialSource;

    /**
     * Values of credentialSource: which credentials end up in the subject.
     */
    private static final int TICKET_AND_KEYS = 0;
    private static final int TICKET_ONLY = 1;
    private static final int KEYS_ONLY = 2;

    private static final String EMPTY_TEXT = "";
    private static final String BLANK_TEXT = "";

    /**
     * True if an informational message is shown before prompting.
     */
    boolean displayMessages;


    /**
     * True if a failed login with the shared password may be retried
     * with a prompted one.
     */
    boolean tryFirstPass;

    /**
     * True if the password in the shared state is used.
     */
    boolean useSharedPassword;

    /**
     * True if a password is set in shared state.
     */
    boolean hasPassword;

    /**
     * The set of valid options.
     */
    private static HashMap knownOptions = new HashMap(16);

    /**
     * The count of instances created while tracing is enabled.
     */
    public static int instanceCount = 0;


	/*
	 * Verify that only known options are passed to the module.
	 */
	static {
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
        knownOptions.put(decodeString(""), null);
	}

    /*
	 * Constructor that counts the <code>Krb5LoginModule</code> instances
	 * when trace is enabled. All authentication functionality is
	 * provided by the methods of a <code>LoginModule</code>.
	 *
     * @see javax.security.auth.spi.LoginModule
	 */
	public Krb5LoginModule() {
        if (KrbException.traceEnabled)
            instanceCount++;

        credentialSource = TICKET_ONLY;
	}
	
	
	/*
	 * Initialize this <code>Krb5LoginModule</code>, setting the
	 * subject, callbackHandler, sharedState, and options to the
	 * provided parameter.
	 *
	 * @param subject The <code>Subject</code> to authenticate.
	 * @param handler A <code>CallbackHandler</code> to produce a prompt.
     * @param sharedState Stored elements that are shared across multiple modules.
     * @param options Configuration used for this login module.
	 */
    public void initialize(
		Subject subject,
		CallbackHandler handler,
		Map sharedState,
		Map options) {
	
		// Make sure any private credentials are reset.
		reset();
	
		this.subject = subject;
		this.callbackHandler = handler;
		this.sharedState = sharedState;
		this.options = options;
	}
	
	
	/*
	 * This methods authenticates the <code>Subject</code>, using
	 * the options of this module. The <code>Subject</code> does not become
	 * authenticated until the <code>commit</code> method is invoked.
	 *
	 * @return TRUE if the login was successful and FALSE of the login failed.
	 * @exception LoginException Thrown if the authentication failed.
	 */
	public boolean login() throws LoginException {
		parseOptions(options);

		if (useSharedPassword || tryFirstPass) {
			Object userPwd = sharedState.get(decodeString(""));
			if (userPwd == null) {
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			}
            else if (userPwd instanceof char[]) {
				this.password = ((char[]) userPwd).clone();
				hasPassword = true;
			}
            else if (userPwd instanceof String) {
				this.password = ((String) userPwd).toCharArray();
				hasPassword = true;
			}
            else {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			}
		}

		try {
			loginSucceeded = authenticate();
		} catch (LoginException le) {
			if (!tryFirstPass || !hasPassword) {
				clearPassword();
				throw le;
			}
			loginSucceeded = false;
		} catch (Exception e) {
			clearPassword();
			throw new LoginException(e.toString());
		}

		// Retry with a prompted password when the shared one failed.
		if (!loginSucceeded && tryFirstPass && hasPassword) {
			clearPassword();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		
			try {
				loginSucceeded = authenticate();
			} catch (LoginException le) {
				loginSucceeded = false;
				clearPassword();			
				throw le;
			}
		}

        if (!loginSucceeded) {
			clearPassword();
			return false;
		} else {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			if (tryFirstPass) {
				try {
                    if (username != null && !sharedState.containsKey(decodeString(""))) {
                        sharedState.put(decodeString(""), username);
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + username + decodeString(""));
					}

				    if (password != null) {
                        if (!sharedState.containsKey(decodeString(""))) {
                            sharedState.put(decodeString(""), password.clone());
                            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
						}
					}
				} catch (Exception e) {
					// A failure to update the shared state does not
					// fail the authentication request.
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + e);
				}
			}
			clearPassword();
			return loginSucceeded;
		}
	}

	
	/* This method clears the password which is useful for cleaning up
	 * after a failed authentication attempt.
	 */
	private void clearPassword() {
		if (password == null)
			return;
		try {
			Arrays.fill(password, '\0');
			password = null;
		} catch (Exception e) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		}
	
	}
	
	
	/* This may be called twice, once in the regular authentication phase,
	 * and once again when a retry with a prompted password is allowed.
	 */
	private boolean authenticate() throws LoginException {
		Credentials credential = null;
		
		switch(credentialSource) {
		case TICKET_AND_KEYS: {
            Credentials serviceCredential = usePassword ? getPasswordCreds(): getKeytabCreds();
			if (serviceCredential == null) {
                if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
                    String source = (usePassword ? decodeString("") : decodeString(""));
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, source + decodeString(""));
				}
                loginSucceeded = false;
				return false;
			}

            if (ticketCachePath == null && !useNativeCache) {
				credential = getCredentialsWithEtypes(serviceCredential);
			} else {			
				 credential = getTicketCacheCreds();
			}
			
			if (credential != null) {
				try {
					credential.setServiceKeys(serviceCredential.getServiceKeys());
				}
				catch (Exception e) {
                    ErrorMessages.loginError(decodeString(""), new String[]{});
				}
			}
			
			break;
		}
			
		case TICKET_ONLY:
            credential = usePassword ? getKdcCredentials() : getTicketCacheCreds();
			break;
			
		case KEYS_ONLY:
            credential = usePassword ? getPasswordCreds(): getKeytabCreds();
			break;
			
		default:
            ErrorMessages.loginError(decodeString(""), new Integer[]{});
		}
		
		if (credential == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			return false;
		}
		
		try {
            kerberosPrincipal = new KerberosPrincipal(
                    credential.getClient().toString());
            if (credentialSource == TICKET_ONLY
                    || credentialSource == TICKET_AND_KEYS) {
                ticket = new KerberosTicket(
                        credential.getEncoded(),
                        kerberosPrincipal,
                        new KerberosPrincipal(
                                credential.getServer().toString()),
                        credential.getSessionKey().getBytes(),
                        credential.getSessionKey().getEType(),
                        credential.getFlags(),
                        credential.getAuthTime(),
                        credential.getStartTime(),
                        credential.getEndTime(),
                        credential.getRenewTill(),
                        credential.getClientAddresses());
            }
            if (credentialSource == KEYS_ONLY
                    || credentialSource == TICKET_AND_KEYS) {
                // Pair each service key with the principal.
                EncryptionKey serverKeys[] = credential.getServiceKeys();
                if (serverKeys == null) {
                    ErrorMessages.credentialError(decodeString(""));
                }
                keys = new KerberosKey[serverKeys.length];
                for (int j = 0; j < serverKeys.length; j++) {
                    Integer kvno = serverKeys[j].getKeyVersionNumber();

                    keys[j] = new KerberosKey(
                            kerberosPrincipal,
                            serverKeys[j].getBytes(),
                            serverKeys[j].getEType(),
                            kvno == null ? 0 : kvno.intValue());
                }

            }
		} catch (LoginException le) {
			throw le;
		} catch (Exception e) {
            ErrorMessages.loginFailed(decodeString(""), new String[]{});
		}
        if (tryFirstPass) {
            username = kerberosPrincipal.getName();
        }
        return true;
	}
	
	/*
	 * The second part of the authentication process. This method
	 * associates the Kerberos principal and credentials with the
	 * Subject.
	 *
	 * @returns TRUE if the Subject was succesfully authenticated.
	 * @exception LoginException This exception is thrown if the 
	 * credentials could not be added.
	 */
	public boolean commit() throws LoginException {
		if (!loginSucceeded) {
			reset();
			return false;
		}

		try {
			AccessController.doPrivileged(new ClearKrb5LM(this));
		} catch (PrivilegedActionException pae) {
			throw new LoginException(
				pae.getException().toString());
		} catch (Exception e) {
			throw new LoginException(e.toString());
		}
	
		committed = true;
		return true;
	}
	
	
	/* 
	 * The abort phase of the authentication process. This method
	 * releases any resources held for the Subject and resets the
	 * Krb5LoginModule to its default state.
	 *
	 * @return TRUE in all cases.
	 */
	public boolean abort() throws LoginException {
		if (committed) {
			logout();
			return true;
		}
		reset();
		return true;
	}
	
	
	/*
	 * Removes what this module added to the Subject when it was
	 * committed and resets the LoginModule.
	 *
	 * @return the result of the removal, or TRUE if nothing was committed.
	 */
	public boolean logout() throws LoginException {
		boolean retVal = true;
		if (committed) {
			retVal = ((Boolean) AccessController.doPrivileged(new LogoutKrb5LM(this)))
				.booleanValue();
		}
		reset();
		return retVal;
	}
	
	
	/**
     * This method parses the options supplied to the LoginModule and
	 * sets the module's settings from them.
	 *
	 *	 @param options A map that contains options key and values.
	 *	 @exception LoginException This exception may be thrown if an unknown
	 *	 option is in the map, or if there is an invalid value for
	 *	 an accepted option.
	 */
	private void parseOptions(Map options) throws LoginException {
		// Reject options that this module does not know.
		validateKeys(options);

		String value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				BitSet levels = new BitSet();
				levels.set(Debug.OPTS_ALL);
				debug = new Debug(levels);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
					BitSet levels = new BitSet();
					levels.set(Debug.OPTS_OFF);
					debug = new Debug(levels);
				} else {
					ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + value);
		}
		
		value = (String) options.get(decodeString(""));
		if (value != null) {
			username = value;
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
								+ username);
		}
		
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString(""))) {
				credentialSource = KEYS_ONLY;				
			}
			else {
				if (value.equalsIgnoreCase(decodeString(""))) {
					credentialSource = TICKET_ONLY;		
				}
				else {
					if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
						credentialSource = TICKET_AND_KEYS;	
					} else {
                        ErrorMessages.loginError(decodeString(""), new String[]{});
					}				
				}
			}
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
								+ getStatusMessage(credentialSource));			
		}
		else
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
								+ getStatusMessage(credentialSource) + decodeString(""));
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			ticketCachePath = value;
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
								+ ticketCachePath);
		}	
	
		value = (String) options.get(decodeString(""));
		if (value == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		} else {
			if ((value.equalsIgnoreCase(decodeString(""))) || (value.equalsIgnoreCase(decodeString("")))) {
				useNativeCache = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			} else {
				if ((value.equalsIgnoreCase(decodeString(""))) || (value.equalsIgnoreCase(decodeString("")))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
                    ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			keytabPath = value;
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
								+ keytabPath);
		}	
	
		value = (String) options.get(decodeString(""));
		if (value == null) {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		} else {
			if ((value.equalsIgnoreCase(decodeString(""))) || (value.equalsIgnoreCase(decodeString("")))) {
				useKeytab = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			} else {
				if ((value.equalsIgnoreCase(decodeString(""))) || (value.equalsIgnoreCase(decodeString("")))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
                    ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
	
		kdcOptions = new KDCOptions();
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				forwardable = true; 
				kdcOptions.set(1, true);
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + forwardable);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
                    ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ forwardable + decodeString(""));
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				proxiable = true;
				kdcOptions.set(3, true);
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + proxiable);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
                    ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ proxiable + decodeString(""));	
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				renewable = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + renewable);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
                    ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ renewable + decodeString(""));
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				tryFirstPass = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + tryFirstPass);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
					ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ tryFirstPass + decodeString(""));

		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				useSharedPassword = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + useSharedPassword);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
					debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
					ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
				+ useSharedPassword + decodeString(""));
	
		value = (String) options.get(decodeString(""));
		if (value != null) {
			if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
				displayMessages = true;
				debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
					+ displayMessages);
			} else {
				if (value.equalsIgnoreCase(decodeString("")) || value.equalsIgnoreCase(decodeString(""))) {
                    debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
				} else {
					ErrorMessages.loginError(decodeString(""), new String[] {});
				}
			}
		}
		else
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
				+ displayMessages + decodeString(""));
        validateOptions();
        usePassword = computeUsePassword();
        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + (usePassword ? decodeString(""): decodeString("")));
	}
	
	/**
     * This method verifies that all the keys in the option map are
     * known to this module.
     *
     * @param options The map that contains the options to parse.
     * @exception LoginException The map holds an option that is not
     * supported by the <code>Krb5LoginModule</code>.
	 */
	private void validateKeys(Map options) throws LoginException {
		Set keySet = options.keySet();
		if (keySet == null)
			return;
		String key = null;
		Iterator i = keySet.iterator();
		while (i.hasNext()) {
			try {
				key = (String) i.next();
			} catch (Exception ex) {
                ErrorMessages.loginError(decodeString(""), new String[] {});
			}
			if (!knownOptions.containsKey(key)) {
                ErrorMessages.loginError(decodeString(""), new String[]{});
			}
		}
	}
	
	private void reset() {

		// This first clear the passwords charArray.
		clearPassword();
	
		// Now clear the keys and set it to null.
		if (keys != null) {
			try {
				for (int i = 0; i < keys.length; i++) {
					keys[i].destroy();
					keys[i] = null;
				}
			} catch (Exception e) {
				// Keys that cannot be destroyed are dropped anyway.
			}
			keys = null;
		}
	
		if (ticket != null) {
			try {
				ticket.destroy();
			} catch (Exception e) {
				// A ticket that cannot be destroyed is dropped anyway.
			}
			ticket = null;
		}
		
		if (callbacks != null) {
			Arrays.fill(callbacks, null);
			callbacks = null;
		}
		credentialSource = TICKET_ONLY;
		kerberosPrincipal = null;
		username = null;
		kdcOptions = null;
		ticketCachePath = null;
        keytabPath = null;
		useKeytab = false;
        useNativeCache = false;
        renewable = false;
        usePassword = true;
		committed = false;
		try {
			if (ticketCacheStream != null) ticketCacheStream.close();
			if (keytabStream != null) keytabStream.close();
		} catch (IOException e) {
			// Streams that cannot be closed are dropped anyway.
		}
        ticketCacheStream = null;
		keytabStream = null;
	}
	
	
	/**
     * This method calculates whether the credentials are derived from a
     * password rather than read from a keytab or a ticket cache.
	 *
	 * @return True when neither the keytab nor the cache settings apply
	 * to the credential source.
     */
	private boolean computeUsePassword() throws LoginException {
		
		switch(credentialSource) {
		case TICKET_AND_KEYS:
			return keytabPath == null && !useKeytab;
			
		case TICKET_ONLY:
			return ticketCachePath == null && !useNativeCache;
			
		case KEYS_ONLY:
			return keytabPath == null && !useKeytab;
			
		default:
            ErrorMessages.loginError(decodeString(""), new Integer[]{});
		}		
		return false;
	}
	
	private void validateOptions() throws LoginException {
		if (credentialSource != TICKET_AND_KEYS) {
			if (ticketCachePath != null || useNativeCache) {
				if (keytabPath != null) {
                    ErrorMessages.loginRefused(decodeString(""));
				} else if (useKeytab) {
                    ErrorMessages.loginRefused(decodeString(""));
				}
			}
		}
		
		if (credentialSource == TICKET_ONLY) {
            if (keytabPath != null || useKeytab) {
                ErrorMessages.loginRefused(decodeString(""));
			}
		} else {
		  if (credentialSource == KEYS_ONLY) {
			  if (ticketCachePath != null) {
                  ErrorMessages.loginRefused(decodeString(""));
			  } else if (useNativeCache) {
                  ErrorMessages.loginRefused(decodeString(""));
			  }
		  }
		}
		 
		if (ticketCachePath != null && useNativeCache) {
            ErrorMessages.loginRefused(decodeString(""));
		}

		if (keytabPath != null && useKeytab) {
            ErrorMessages.loginRefused(decodeString(""));
		}
		
		if (forwardable || proxiable) {
			if (ticketCachePath != null) {
                ErrorMessages.loginRefused(decodeString(""));
			} else if (useNativeCache) {
                ErrorMessages.loginRefused(decodeString(""));
			}
			if (credentialSource == KEYS_ONLY) {
                ErrorMessages.loginError(decodeString(""), new String[]{});
			}
		}
		
		if (renewable) {
            if (credentialSource == KEYS_ONLY)
                ErrorMessages.loginRefused(decodeString(""));

            if (ticketCachePath != null) {
                ErrorMessages.loginRefused(decodeString(""));
            } else if (useNativeCache) {
                ErrorMessages.loginRefused(decodeString(""));
            }
		} 
		
		if (useSharedPassword) {
			if (ticketCachePath != null) {
                ErrorMessages.loginRefused(decodeString(""));
			} else if (keytabPath != null) {
                ErrorMessages.loginRefused(decodeString(""));
			} else if (useNativeCache) {
                ErrorMessages.loginRefused(decodeString(""));
			} else if (useKeytab) {
                ErrorMessages.loginRefused(decodeString(""));
			}
		}
		
		// If a cache has the stream path then open it.
		
		if (ticketCachePath != null) {
			try {
                ticketCacheStream = new URL(ticketCachePath).openStream();
			}
			catch (MalformedURLException mue) {
                ErrorMessages.loginError(decodeString(""), new String[]{});
			}
			catch (IOException ioe) {
                ErrorMessages.loginError(decodeString(""), new String[]{});
			}
		}

		// Now see if the keytabPath path points to valid data.
		
		if (keytabPath == null)
			return;			
		try {
             keytabStream = new URL(keytabPath).openStream();
		}
		catch (MalformedURLException mue) {
            ErrorMessages.loginError(decodeString(""), new String[]{});
		}
		catch (IOException ioe) {
            ErrorMessages.loginError(decodeString(""), new String[]{});
		}
	}
	
	
	private Credentials getKdcCredentials() throws LoginException, FailedLoginException {
	
		// Requests a TGT from the KDC with the client's password.
		promptForPassword();
		Credentials creds = null;

		try {
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + clientPrincipal);

			String realm = clientPrincipal.getRealmString();
			if (realm == null)
                throw new LoginException(decodeString("") + clientPrincipal);
			PrincipalName server =
				new PrincipalName(decodeString("") + realm);

			StringBuffer passwordBuffer =
				new StringBuffer();
			passwordBuffer.append(password);

			HostAddresses addresses = null;
			if (renewable == false)
				addresses = HostAddresses.getLocalAddresses();

			KrbAsReq asReq =
				new KrbAsReq(
					passwordBuffer,
					kdcOptions,
					clientPrincipal,
					server,
					null,
					null,
					null,
					null,
					addresses,
					null);

			asReq.send();
			KrbAsRep asRep = asReq.getReply(passwordBuffer);
			creds = asRep.getCreds();
		} catch (KrbException ke) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				ke.printStackTrace();			
			ErrorMessages.loginFailed(decodeString(""), new String[] {});
		} catch (Exception e) {
			if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
				e.printStackTrace();
            ErrorMessages.loginFailed(decodeString(""), new String[]{});
		}
		
		debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		
		return creds;			
	}
	
	
	/*
	 * This method requests a TGT using the service keys of the given
	 * credentials, offering every distinct encryption type among them
	 * and trying the keys in turn until one decrypts the reply.
	 */
	private Credentials getCredentialsWithEtypes(Credentials initialCreds)
		throws LoginException,
		FailedLoginException {

		try {

			PrincipalName client =
				initialCreds.getClient();
			String realm = client.getRealmString();

            if (realm == null)
                ErrorMessages.loginFailed(decodeString(""), new String[] {});
            PrincipalName serverPrincipal = new PrincipalName(
                    decodeString("") + realm);

			serverPrincipal.setRealm(realm);
			
			debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")  + client);

			EncryptionKey serviceKey[] = initialCreds.getServiceKeys();
			if ((serviceKey == null) || (serviceKey.length == 0))
                ErrorMessages.credentialError(decodeString(""));

			// Take the union of the encryption types of the keys.
			Integer encType = null;
			Vector unionSet = new Vector(serviceKey.length);
			for (int i = 0; i < serviceKey.length; i++) {
				encType = new Integer(serviceKey[i].getEType());
				int pos = unionSet.indexOf(encType);
				if (pos == -1)
					unionSet.add(encType);
			}
			Integer entry[] = (Integer[]) unionSet.toArray(new Integer[0]);
			int etypes[] = new int[entry.length];
			for (int i = 0; i < etypes.length; i++)
				etypes[i] = entry[i].intValue();
		
			HostAddresses addresses = null;
            if (renewable == false)
				addresses = HostAddresses.getLocalAddresses();
			KrbAsReq asReq =
				new KrbAsReq(
					serviceKey[0],
					kdcOptions,
					client,
					serverPrincipal,
					null,
					null,
					null,
					etypes,
					addresses,
					null);
		
			asReq.send();
			KrbCryptoException cryptoError = null;
			KrbAsRep asRep = null;

			for (int i = 0; i < serviceKey.length; i++) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
						+ EncryptedData.encTypeToString(serviceKey[i].getEType()));
		
				try {
                    asRep = asReq.getReply(serviceKey[i]);
					break;
				} catch (KrbCryptoException kce) {
					cryptoError = kce;
				}
			}
			if (asRep == null) {
				if (cryptoError != null)
					// No key could decrypt the reply.
					throw cryptoError;
				ErrorMessages.credentialError(decodeString(""));
			}

			Credentials creds = asRep.getCreds();
            debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			return creds;
		} catch (FailedLoginException fe) {
			throw fe;
		} catch (KrbException e) {
			ErrorMessages.loginFailed(decodeString(""), new String[]{});
		} catch (Exception le) {
            ErrorMessages.loginFailed(decodeString(""), new String[] {});		
		}
		
		return null;
	}
	
	
	private Credentials getTicketCacheCreds() throws FailedLoginException {
	
		// We attempt to get a client credential from the ticket cache,
		// either from the configured stream or from the native cache.
	
		debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ username);			

		try {
			PrincipalName clientPrincipal = null;
			if (username != null)
				clientPrincipal = new PrincipalName(username);
			Credentials credential = null;
		
		if (useNativeCache) {
			credential =
				Credentials.acquireTGTFromCache(clientPrincipal, (String) null);			

			// Fall back to the default native credentials, which must
			// belong to the requested principal if one was given.
			if (credential == null) {
				credential = Credentials.getDefaultNativeCreds();
				if (clientPrincipal != null) {
					PrincipalName cachedClient = credential.getClient();
					if (!cachedClient.equals(clientPrincipal)) {
						credential = null;
                        debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + cachedClient +
						  decodeString("") + clientPrincipal + decodeString(""));
					}
				}
			}
		} else {
			credential =
				Credentials.acquireTGTFromCache(
					clientPrincipal,
					ticketCacheStream);
		}
		

		if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
			if (credential != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			} else if (username != null)	{
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + username);
		}											
              else
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		}
		return credential;	
		}
		catch (KrbException le) {
            ErrorMessages.loginFailed(decodeString(""), new String[]{});
		}
		catch (Exception e) {
            ErrorMessages.loginFailed(decodeString(""), new String[] {});
		}

		return null;
	}
	
	
	private Credentials getKeytabCreds() throws FailedLoginException {
	
		debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
							+ username);			

		try {
			
			Credentials credential = null;
			
			if (useKeytab) {
				
				credential = Credentials.getServiceCreds(username,(File) null);
				
			}			
			else {
				
				PrincipalName principal = null;
				
				if (username != null) {
					principal = new PrincipalName(username, 3);
					debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("")
										+ principal);
				}
				
				credential = Credentials.getServiceCreds(principal, keytabStream);
				
			}

		if (debug.on(Debug.OPTS_CAT_CREDENTIAL)) {
			if (credential != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
			} else if (username != null) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + username);
		}
              else
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		}
		return credential;	
		}
		catch (Exception e) {
            ErrorMessages.loginFailed(decodeString(""), new String[] {});
		}
		
		return null;
	}


	/*
	 * This method derives the client's keys from the password, one for
	 * each configured default encryption type if there are any.
	 */
	private Credentials getPasswordCreds() throws LoginException {

		promptForPassword();
		
		debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") + clientPrincipal);

		Credentials credential = null;
		try {
				int[] etypes = Config.getInstance().defaultEtype(decodeString(""));
				if (etypes == null || etypes.length == 0) {					
					EncryptionKey passwordKey =
						new EncryptionKey(String.valueOf(password), clientPrincipal.getSalt());
					credential = new Credentials(clientPrincipal, passwordKey);
				} else {
					String suppliedSecret = String.valueOf(password) + clientPrincipal.getSalt();
					Integer version = new Integer(1);
					EncryptionKey keys[] = new EncryptionKey[etypes.length];
					for (int i = 0; i < keys.length; i++) {
						keys[i] = new EncryptionKey(suppliedSecret, etypes[i], version);
					}
					credential = new Credentials(clientPrincipal, keys);
				}		
		}
        catch (Exception ke) {
            ErrorMessages.loginError(decodeString(""), new String[]{});
		}
		return credential;
	}
	
	
	private void promptForPassword() throws LoginException {
	// Asks the callback handler for the user name and the password
	// where they are not known yet, and builds the client principal.
	
	if (!usePassword) {
		debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString(""));
		return;
	}
	if (callbackHandler == null) {
		throw new LoginException(
			decodeString("")
				+ (username == null ? decodeString("") : " ")
				+ decodeString(""));
	
	}
	
	PasswordCallback passwordCallback = null;
	Callback[] callbacks = new Callback[1];
	try {
        if (displayMessages) {
			try {
                callbacks[0] =
					new TextOutputCallback(
						TextOutputCallback.INFORMATION,
                            decodeString(""));
				callbackHandler.handle(callbacks);
			}
			catch (Exception ioe) {
                debug.out(Debug.OPTS_CAT_CREDENTIAL, decodeString("") +ioe);
			}
		}
		
    	if (username == null) {
			NameCallback nameCallback = new NameCallback(decodeString(""));
			callbacks[0] = nameCallback;
			callbackHandler.handle(callbacks);
		  	username = nameCallback.getName();
		}
		
        if (username != null) {
			clientPrincipal =
				new PrincipalName(
					username,credentialSource == TICKET_ONLY ? 1 : 3);

		} else {
            ErrorMessages.loginRefused(decodeString(""));
		}

		if (clientPrincipal == null) {
            ErrorMessages.loginRefused(decodeString(""));
		}   
	    
		if (password == null) {
			String prompt;
			String signOn = clientPrincipal.toString();
			if (signOn.length() > 40)
				prompt = decodeString(""); 
			else
                prompt = decodeString("");
			prompt = MessageCatalog.getInstance().formatMessage(prompt, new String[]{signOn});
			passwordCallback =
				new PasswordCallback(prompt, false);
			callbacks[0] = passwordCallback;
			callbackHandler.handle(callbacks);
			char[] password = passwordCallback.getPassword();		
			if (password == null) {
                ErrorMessages.loginRefused(decodeString(""));
			}
			this.password = new char[password.length];	
			System.arraycopy(password, 0, this.password, 0, password.length);
		}
		return;
	}
	catch (LoginException le) {
	    if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
			le.printStackTrace();		
		throw le;
	}
	catch (Exception ioe) {
		if (debug.on(Debug.OPTS_CAT_CREDENTIAL))
			ioe.printStackTrace();
		throw new LoginException(ioe.toString());
	}  
	finally {
		if (passwordCallback != null)
			passwordCallback.clearPassword();
		}
	}
	
	private String getMessage(int source) {
	
		MessageCatalog catalog = MessageCatalog.getInstance();
		
		switch(source) {
		case TICKET_AND_KEYS:
            return catalog.getMessage(decodeString(""));

		case TICKET_ONLY:
            return catalog.getMessage(decodeString(""));

		case KEYS_ONLY:
            return catalog.getMessage(decodeString(""));

		default:
            return catalog.formatMessage(decodeString(""), new Integer[] {new Integer(source)});
		
		}
	}
	
	private String getStatusMessage(int source) {
	
		switch(source) {
		case TICKET_AND_KEYS:
            return decodeString("");

		case TICKET_ONLY:
            return decodeString("");

		case KEYS_ONLY:
            return decodeString("");

		default:
            return decodeString("") + source;
		}
		
	}

    // Accessors to the module's state within the package.

	static KerberosPrincipal getPrincipal(Krb5LoginModule base) {
		return base.kerberosPrincipal;
	}
	
	static Subject getSubject(Krb5LoginModule base) {
		return base.subject;
	}
	
    static Debug getDebug(Krb5LoginModule base) {
		return base.debug;
	}
	
	static KerberosTicket getTicket(Krb5LoginModule base) {
		return base.ticket;
	}
	
	static KerberosKey[] getKeys(Krb5LoginModule base) {
		return base.keys;
	}
	
    private static String decodeString(String str) {
        // Each character is XORed with a key chosen by its position.
        char[] arr = str.toCharArray();
        int arrLen = arr.length;
        int i = 0;
        while (i < arrLen) {
            int key;
            switch (i % 5) {
                case 0: key = 11;
                break; case 1: key = 116;
                break; case 2: key = 51;
                break; case 3: key = 54;
                break; default: key = 45;
                break;
            }
            arr[i] = (char) (arr[i] ^ key);
            i++;
        }
        return new String(arr);
	}

}
