package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.security.AccessController;
import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSManager implementation that looks up mechanism factories by mechanism
 * Oid and creates names, credentials and contexts through them.
 */
public class GSSManagerImpl extends GSSManager {
	public static Oid MECH_TYPE_KRB5;
	public static Oid MECH_TYPE_KRB5_RFC1510;
	public static Oid MECH_TYPE_SPKM1;
	public static Oid MECH_TYPE_SPKM2;
	public static Oid MECH_TYPE_SPNEGO;
	public static final String GSS_PROVIDER_PROPERTY_PREFIX = "";
	public static final int GSS_PROVIDER_PROPERTY_PREFIX_LEN;

	static {
		try {
			MECH_TYPE_KRB5 = new Oid(decodeString(""));
			MECH_TYPE_KRB5_RFC1510 = new Oid(decodeString(""));
			MECH_TYPE_SPKM1 = new Oid(decodeString(""));
			MECH_TYPE_SPKM2 = new Oid(decodeString(""));
			MECH_TYPE_SPNEGO = new Oid(decodeString(""));
		} catch (Exception e) {
			Debug debug = new Debug();
			debug.out(5,
					new StringBuffer().append(decodeString("")).append(e)
							.toString());
		}
		GSS_PROVIDER_PROPERTY_PREFIX_LEN = GSS_PROVIDER_PROPERTY_PREFIX
				.length();
	}

	private MechRegistry mechRegistry = null;

	public GSSManagerImpl() throws GSSException {
		mechRegistry = new MechRegistry();
	}

	/**
	 * Return array of mechanisms supported by this implementation.
	 */
	public Oid[] getMechs() {
		return mechRegistry.getMechs();
	}

	/**
	 * Return array of mechanisms supported by this implementation for the given
	 * name type.
	 */
	public Oid[] getMechsForName(Oid name_type) {
		return mechRegistry.getMechsForName(name_type);
	}

	/** Return array of supported name types for the given mechanism. */
	public Oid[] getNamesForMech(Oid mech_type) throws GSSException {
		return mechRegistry.getNamesForMech(mech_type);
	}

	/** Creates a GSSName from a String name representation and a name type. */
	public GSSName createName(String nameStr, Oid nameType)
			throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType);
	}

	/** Creates a GSSName from a byte[] name representation and a name type. */
	public GSSName createName(byte[] name, Oid nameType)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType);
	}

	/**
	 * Creates a GSSName from a String name representation and a name type and
	 * canonicalizes it for the given mechanism (the default mechanism if
	 * null).
	 */
	public GSSName createName(String nameStr, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, nameStr, nameType, mech);
	}

	/**
	 * Creates a GSSName from a byte[] name representation and a name type and
	 * canonicalizes it for the given mechanism (the default mechanism if
	 * null).
	 */
	public GSSName createName(byte[] name, Oid nameType, Oid mech)
			throws GSSException {
		return new GSSNameImpl(this, name, nameType, mech);
	}

	public GSSCredential createCredential(int usage) throws GSSException {
		return new GSSCredentialImpl(this, usage);
	}

	public GSSCredential createCredential(GSSName aName,
			int lifetime, Oid mech, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime,
				mech, usage);
	}

	public GSSCredential createCredential(GSSName aName,
			int lifetime, Oid[] mechs, int usage) throws GSSException {
		return new GSSCredentialImpl(this, aName, lifetime,
				mechs, usage);
	}

	/**
	 * Creates a GSSContext for the given peer and mechanism.
	 */
	public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
			throws GSSException {
		return new GSSContextImpl(this, peer, mech, myCred, lifetime);
	}

	/**
	 * Creates a GSSContext to establish a context on the context acceptor
	 * side.
	 */
	public GSSContext createContext(GSSCredential myCred)
			throws GSSException {
		return new GSSContextImpl(this, myCred);
	}

	/** Creates a GSSContext from a previously exported context. */
	public GSSContext createContext(byte[] interProcToken)
			throws GSSException {
		return new GSSContextImpl(this, interProcToken);
	}

	public void addProviderAtFront(Provider p, Oid mech_type)
			throws GSSException {
		mechRegistry.addProviderAtFront(p, mech_type);
	}

	public void addProviderAtEnd(Provider p, Oid mech_type)
			throws GSSException {
		mechRegistry.addProviderAtEnd(p, mech_type);
	}

	/*
	 * Determines whether the local client from which the connection is being
	 * established should use the credentials in the subject or the default
	 * credentials. Defaults to true when the property is not set.
	 *
	 * @return boolean indicator
	 */
	public static boolean useSubjectCredsOnly() {
		String val = (String) AccessController
				.doPrivileged(new SystemPropertyReader());
		if (val == null)
			return true;
		else
			return new Boolean(val).booleanValue();
	}

	/*
	 * Returns the mechanism type for Krb5.
	 */
	final static Oid getKrb5MechType() {
		return MECH_TYPE_KRB5;
	}

	MechanismFactory getMechFactory(Oid mech) {
		return mechRegistry.getMechFactory(mech);
	}

	/*
	 * Creates a mechanism-specific name element from a printable name of the
	 * given name type.
	 */
	GSSNameSpi createNameElement(String printableNameForm,
			Oid printableNameType, Oid mechanism) throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getNameElement(printableNameForm, printableNameType);
	}

	/*
	 * Creates a mechanism-specific name object (internal form) from the
	 * exported representation of a mechanism name. The caller should invoke the
	 * getMechanism() method on the resulting GSSNameSpi object to find out
	 * which mechanism has created the mechanism name.
	 */
	GSSNameSpi createNameElement(byte[] exportedName,
			Oid exportedMechType, Oid mechanism) throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getNameElement(exportedName, exportedMechType);
	}

	/*
	 * Create a mechanism-specific credential element for the given mechanism.
	 */
	public GSSCredentialSpi createMechCredential(
			GSSNameSpi aName, int initLifetime, int acceptLifetime,
			int percentageUsage, Oid mechanism) throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getCredentialElement(aName, initLifetime, acceptLifetime,
				percentageUsage);
	}

	/* Create a mechanism-specific context on the context initiator side. */
	public GSSContextSpi createMechContext(
			GSSNameSpi targetName, GSSCredentialSpi myCred, int lifetime, Oid mechanism)
			throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getMechanismContext(targetName, myCred, lifetime);
	}

	/* Create a mechanism-specific context on the context acceptor side. */
	public GSSContextSpi createMechContext(GSSCredentialSpi myCred,
			Oid mechanism) throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getMechanismContext(myCred);
	}

	/*
	 * Create a mechanism-specific context from an exported
	 * context.
	 */
	public GSSContextSpi createMechContext(
			byte[] exportedContext, Oid mechanism) throws GSSException {
		MechanismFactory gsm = getMechFactory(mechanism);
		if (Debug.mode == 0) {
			if (gsm == null)
				ErrorMessages
						.throwGSSException(2, 0,
								decodeString(""),
								new String[] {});
		}
		return gsm.getMechanismContext(exportedContext);
	}

	/*
	 * Wraps a mechanism-specific name element in a GSSNameImpl.
	 */
	public GSSNameImpl createName(GSSNameSpi aNameElement)
			throws GSSException {
		return new GSSNameImpl(this, aNameElement);
	}

	/*
	 * The following method is provided for the benefit of creating a credential
	 * object from a mechanism-specific credential element.
	 */
	GSSCredentialImpl wrapCredential(GSSCredentialSpi aCredElement)
			throws GSSException {
		return new GSSCredentialImpl(this, aCredElement);
	}

	/* Decodes an encoded string constant with a five-byte XOR key. */
	private static String decodeString(String str) {
		char[] output = str.toCharArray();
		int outLen = output.length;
		int i = 0, j;
		while (i < outLen) {
			j = output[i];
			switch (i % 5) {
			case 0:
				j ^= 83;
				break;
			case 1:
				j ^= 47;
				break;
			case 2:
				j ^= 115;
				break;
			case 3:
				j ^= 110;
				break;
			default:
				j ^= 6;
				break;
			}
			output[i] = (char) j;
			i++;
		}
		return new String(output);
	}

}
