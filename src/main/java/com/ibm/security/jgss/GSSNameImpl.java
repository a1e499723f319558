package com.ibm.security.jgss;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.jgss.spi.GSSNameSpi;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * GSSNameImpl implements the GSSName interface, holding a printable name and
 * its mechanism name elements.
 */
public class GSSNameImpl implements GSSName {

	static byte[] EXPORT_NAME_HEADER = { 0x04, 0x01 };

	public static Oid NT_HOSTBASED_SERVICE_RFC2743;
	static {
		try {
			NT_HOSTBASED_SERVICE_RFC2743 = new Oid(
					decodeString(""));
		} catch (Exception e) {
			Debug debug = new Debug();
			debug.out(5,
					new StringBuffer().append(decodeString(""))
							.append(e).toString());
		}
	}

	/* Printable form of the name */
	private String printableName = null;

	private Oid nameType = null;

	private Oid defaultMech = GSSManagerImpl.getKrb5MechType();

	private GSSNameSpi mechNameSpi = null;

	private GSSManagerImpl manager = null;

	private Hashtable mechNames = new Hashtable(4);

	private Debug debug = new Debug();

	/**
	 * Creates a GSS-API Name from a string. An exported name type is imported
	 * into its mechanism name element right away.
	 *
	 * @param nameStr
	 *            a string representation of the name.
	 * @param nameType
	 *            an OID describing a supported name type.
	 * @exception GSSException
	 */
	GSSNameImpl(GSSManagerImpl gssmgr, String nameStr,
			Oid nameType) throws GSSException {

		if (Debug.mode == 0) {
			if (nameStr == null)
				ErrorMessages.throwGSSException(3, 0, decodeString(""));
			this.nameType = nameType;
			this.manager = gssmgr;
			this.printableName = nameStr;
		}
		if (Debug.mode == 0) {
			if (nameType == null)
				return;
		}
		if (nameType.equals(NT_EXPORT_NAME)) {
			byte[] bytes = null;
			try {
				bytes = nameStr.getBytes(decodeString(""));
			} catch (Exception ex) {
				bytes = nameStr.getBytes();
			}
			/* Process the exported name specially */
			GSSNameSpi mech = importExportName(bytes);
			Oid mechanism = mech.getMechanism();
			this.mechNames.put(mechanism, mech);
			this.mechNameSpi = mech;
		}
	}

	/**
	 * Creates a GSS-API Name from a byte array. An exported name type is
	 * imported into its mechanism name element right away.
	 *
	 * @param bytes
	 *            a byte representation of the name.
	 * @param nameType
	 *            an OID describing a supported name type.
	 * @exception GSSException
	 */
	GSSNameImpl(GSSManagerImpl gssmgr, byte[] bytes,
			Oid nameType) throws GSSException {

		if (Debug.mode == 0) {
			if (bytes == null)
				ErrorMessages.throwGSSException(3, 0, decodeString(""));
			this.nameType = nameType;
			this.manager = gssmgr;
		}
		if (Debug.mode == 0) {
			if (nameType != null) {
				if (nameType.equals(GSSName.NT_EXPORT_NAME)) {
					/* Process the exported name specially */
					GSSNameSpi mech = importExportName(bytes);
					Oid mechanism = mech.getMechanism();
					this.printableName = mech.toString();
					this.mechNames.put(mechanism, mech);
					this.mechNameSpi = mech;
					return;
				}
			}
			try {
				this.printableName = new String(bytes, decodeString(""));
			} catch (Exception ex) {
				this.printableName = new String(bytes);
			}
		}
	}

	/**
	 * Creates a name from its string representation and canonicalizes it for
	 * the given mechanism, or for the default mechanism if none is given.
	 */
	GSSNameImpl(GSSManagerImpl gssmgr, String nameStr,
			Oid nameType, Oid mech) throws GSSException {
		this(gssmgr, nameStr, nameType);
		if (Debug.mode == 0) {
			if (mech == null) {
				mech = this.defaultMech;
			}
		}
		this.canonicalize(mech);
	}

	/**
	 * Creates a name from its byte representation and canonicalizes it for
	 * the given mechanism, or for the default mechanism if none is given.
	 */
	GSSNameImpl(GSSManagerImpl gssmgr, byte[] bytes,
			Oid nameType, Oid mech) throws GSSException {
		this(gssmgr, bytes, nameType);
		if (Debug.mode == 0) {
			if (mech == null) {
				mech = this.defaultMech;
			}
		}
		this.canonicalize(mech);
	}

	/**
	 * Compare two names for equality. Anonymous names are equal to nothing but
	 * themselves; other names are equal when their name types, printable names
	 * and mechanism names match.
	 *
	 * @param another
	 *            the Name to be compared with.
	 * @return true if they represent the same entity else false.
	 * @exception GSSException
	 */
	public boolean equals(GSSName another) throws GSSException {

		if (Debug.mode == 0) {
			if (this == another)
				return true;
		}
		if (another == null)
			return false;

		if (Debug.mode == 0) {
			if (this.isAnonymous())
				return false;
		}
		if (Debug.mode == 0) {
			if (!another.isAnonymous() && another instanceof GSSNameImpl
					&& this.buildCompositeString().equals(
							((GSSNameImpl) another).buildCompositeString()))
				return true;
		}
		return false;
	}

	/**
	 * Compare this name with an object for equality. Objects that are not
	 * GSSNames, or that fail to compare, are not equal.
	 *
	 * @param another
	 *            the Object to be compared with.
	 * @return true if they represent the same entity else false.
	 */
	public boolean equals(Object another) {
		try {
			return this.equals((GSSName) another);
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Calculates a hashcode for the object. The hash code is based on the
	 * name type and printable name, or on the mechanism names in the table.
	 */
	public int hashCode() {
		String hashCode = this.buildCompositeString();
		return hashCode.hashCode();
	}

	private String buildCompositeString() {
		String hashCode = "";
		int noOfNames = this.mechNames.size();
		if (Debug.mode == 0) {
			if (noOfNames <= 0) {
				if (this.nameType != null)
					hashCode = hashCode.concat(this.nameType.toString()).concat(
							"").concat(String.valueOf(this.printableName));
				else
					hashCode = hashCode.concat("").concat(String.valueOf(this.printableName));
				return hashCode;
			}
			hashCode = hashCode.concat(String.valueOf(noOfNames)).concat("");
		}

		GSSNameSpi mechName = null;
		Vector v = new Vector(noOfNames);
		for (Enumeration elmts = this.mechNames.elements(); elmts
				.hasMoreElements();) {
			mechName = (GSSNameSpi) elmts.nextElement();
			String compositeString = "";
			compositeString = compositeString.concat(
					String.valueOf(mechName.getMechanism())).concat(
					decodeString(""));
			compositeString = compositeString.concat(
					String.valueOf(mechName.getStringNameType())).concat(
					"").concat(String.valueOf(mechName.toString()));
			v.add(compositeString);
		}
		String[] mechElements = (String[]) v.toArray(new String[0]);
		Arrays.sort(mechElements);
		if (Debug.mode == 0) {
			for (int i = 0; i < mechElements.length; i++) {
				hashCode = hashCode.concat("").concat(mechElements[i]);
			}
		}
		return hashCode;
	}

	/**
	 * This method is used to obtain a Mechanism Name (MN) for the specified
	 * mechanism.
	 *
	 * @param mech
	 *            the Oid of the mechanism required
	 * @return a GSSName containing a single mechanism name element
	 */
	public GSSName canonicalize(Oid mech) throws GSSException {

		GSSNameSpi mechName = null;
		if (Debug.mode == 0) {
			if (mech == null)
				ErrorMessages.throwGSSException(2, 0, decodeString(""));
			mechName = (GSSNameSpi) this.mechNames.get(mech);
		}
		if (Debug.mode == 0) {
			if (mechName == null) {
				this.debug.out(5, decodeString(""));
				mechName = this
						.createMechNameSpi(this.printableName, this.nameType,
								mech);
				this.mechNames.put(mech, mechName);
				this.mechNameSpi = mechName;
			}
		} else {
			this.mechNameSpi = mechName;
		}
		return new GSSNameImpl(this.manager, mechName);
	}

	/**
	 * Exports this mechanism name as a token: the 04 01 token id, the two-byte
	 * length and DER encoding of the mechanism Oid, then the four-byte length
	 * and bytes of the mechanism's exported name.
	 *
	 * @return a byte[] representing the exported name
	 */
	public byte[] export() throws GSSException {
		if (Debug.mode == 0) {
			if (!this.isMN())
				ErrorMessages.throwGSSException(18, 0, decodeString(""));
		}
		try {
			GSSNameSpi element = (GSSNameSpi) this.mechNames.elements().nextElement();
			byte[] mechToken = element.getMechanism().getDER();
			byte[] nameToken = element.export();
			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			byte[] TOK_ID = new byte[]{(byte) 0x04, (byte) 0x01};
			bais.write(TOK_ID, 0, TOK_ID.length);
			bais.write(mechToken.length >>> 8 & 0xFF);
			bais.write(mechToken.length >>> 0 & 0xFF);
			bais.write(mechToken, 0, mechToken.length);
			bais.write(nameToken.length >>> 24 & 0xFF);
			bais.write(nameToken.length >>> 16 & 0xFF);
			bais.write(nameToken.length >>> 8 & 0xFF);
			bais.write(nameToken.length >>> 0 & 0xFF);
			bais.write(nameToken, 0, nameToken.length);
			return bais.toByteArray();
		} catch (Exception e) {
			ErrorMessages.throwGSSException(3, 0, decodeString(""),
                    new String[]{});
		}
		return null;
	}

	/**
	 * Returns a string representation for this name. This may be helpful on
	 * error messages.
	 */
	public String toString() {
		if (Debug.mode == 0) {
			if (this.mechNameSpi != null)
				return this.mechNameSpi.toString();
		}
		return this.printableName;
	}

	/**
	 * Returns the oid describing the format of the printable name.
	 *
	 * @return the Oid for the format of the printable name.
	 */
	public Oid getStringNameType() throws GSSException {
		if (Debug.mode == 0) {
			if (this.mechNameSpi != null)
				return this.mechNameSpi.getStringNameType();
		}
		return this.nameType;
	}

	/**
	 * Indicates if this name object represents an anonymous name.
	 *
	 * @return true if this object represents an anonymous name.
	 */
	public boolean isAnonymous() {
		Oid anonymousType = GSSName.NT_ANONYMOUS;
		if (Debug.mode == 0) {
			if (this.mechNameSpi != null)
				return this.mechNameSpi.isAnonymousName();
		}
		if (Debug.mode == 0) {
			if (this.nameType == null)
				return false;
		}
		return this.nameType.equals(anonymousType);
	}

	/**
	 * Indicates if this name object contains a mechanism name
	 *
	 * @return true if this object represents a mechanism name
	 */
	public boolean isMN() {
		int size = this.mechNames.size();
		if (Debug.mode == 0) {
			size = size == 1 ? 1 : 0;
		}
		return (size & 1) != 0 ? true : false;
	}

	/**
	 * Returns the name contained in this GSSName that corresponds to the
	 * specified mechanism type.
	 *
	 * @param mechOid
	 *            the Oid for the mechanism for which a representation is
	 *            needed.
	 * @return a GSSNameSpi object for the desired mechanism, or null if none
	 *         is held.
	 */
	public GSSNameSpi getMechName(Oid mechOid) {
		return (GSSNameSpi) this.mechNames.get(mechOid);
	}

	/* Accepts an externalized form of the name */
	private GSSNameSpi importExportName(byte[] bytes)
			throws GSSException {

		if (Debug.mode == 0) {
			if (bytes.length < 2)
				ErrorMessages.throwGSSException(3, 0, decodeString(""),
                        new Integer[]{});
			if (bytes[0] != EXPORT_NAME_HEADER[0]
					|| bytes[1] != EXPORT_NAME_HEADER[1]) {
				String receivedHeader = "" + Integer.toHexString(bytes[0])
						+ "" + Integer.toHexString(bytes[1]) + "";
				String expectedHeader = "" + Integer.toHexString(EXPORT_NAME_HEADER[0])
						+ "" + Integer.toHexString(EXPORT_NAME_HEADER[1]) + "";
				ErrorMessages.throwGSSException(3, 0, decodeString(""),
						new String[] {});
			}
		}
		int offset = 0;
		offset += EXPORT_NAME_HEADER.length;
		int mechElementSize = 0;
		int nameElementSize = 0;
		if (Debug.mode == 0) {
			if (bytes.length < 2 + offset) {
                ErrorMessages.throwGSSException(3, 0, decodeString(""),
                        new Integer[]{});
            }
			// lengths are unsigned big-endian
			mechElementSize = ((bytes[offset + 0] & 0xFF) << 8)
					+ ((bytes[offset + 1] & 0xFF) << 0);
		}
		offset += 2;
		if (Debug.mode == 0) {
			if (bytes.length < mechElementSize + offset)
				ErrorMessages.throwGSSException(3, 0, decodeString(""),
                        new Integer[]{});
		}
		byte[] mechEntity = new byte[mechElementSize];
		System.arraycopy(bytes, offset, mechEntity, 0, mechEntity.length);
		offset += mechElementSize;
		Oid mechOid = new Oid(mechEntity);
		if (mechOid == null)
			ErrorMessages.throwGSSException(2, 0, decodeString(""));
		if (Debug.mode == 0) {
			if (bytes.length < 4 + offset)
				ErrorMessages.throwGSSException(3, 0, decodeString(""),
                        new Integer[]{});
			nameElementSize = ((bytes[offset + 0] & 0xFF) << 24)
					+ ((bytes[offset + 1] & 0xFF) << 16) + ((bytes[offset + 2] & 0xFF) << 8)
					+ ((bytes[offset + 3] & 0xFF) << 0);
		}
		offset += 4;
		if (Debug.mode == 0) {
			if (nameElementSize < 0 || bytes.length - offset < nameElementSize)
				ErrorMessages.throwGSSException(3, 0, decodeString(""),
                        new Integer[]{});
		}
		byte[] nameElement = new byte[nameElementSize];
		System.arraycopy(bytes, offset, nameElement, 0, nameElementSize);
		return this.importMechName(nameElement, mechOid);
	}

	/*
	 * Creates an internal form containing exactly one mechanism name. Used when
	 * importing from EXPORT_NAME.
	 */
	private GSSNameSpi importMechName(byte nameElement[],
			Oid mech) throws GSSException {
		/* Grab the mechanism provider for the given mechanism */
		GSSNameSpi mechName = this.manager.createNameElement(
				nameElement, GSSName.NT_EXPORT_NAME, mech);
		return mechName;
	}

	/*
	 * Creates an internal form containing exactly one mechanism name. Used by
	 * canonicalize.
	 */
	private GSSNameSpi createMechNameSpi(String nameStr,
			Oid nameType, Oid mech) throws GSSException {
		/* Grab the mechanism provider for the given mechanism */
		GSSNameSpi mechName = this.manager.createNameElement(
				nameStr, nameType, mech);
		return mechName;
	}

	/* Wraps around a mechanism-specific name element */
	GSSNameImpl(GSSManagerImpl gssmgr, GSSNameSpi mechName) {
		this.manager = gssmgr;
		Oid mech = mechName.getMechanism();
		this.mechNames.put(mech, mechName);
		this.mechNameSpi = mechName;
		this.nameType = mechName.getStringNameType();
		this.printableName = mechName.toString();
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
				j ^= 29;
				break;
			case 1:
				j ^= 117;
				break;
			case 2:
				j ^= 103;
				break;
			case 3:
				j ^= 27;
				break;
			default:
				j ^= 11;
				break;
			}
			output[i] = (char) j;
			i++;
		}
		return new String(output);
	}

}
