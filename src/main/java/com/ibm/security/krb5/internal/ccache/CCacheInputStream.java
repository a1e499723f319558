/*
 * Parses a Kerberos credential cache stream field by field, using the inherited read, read16,
 * read32, readString and readBytes helpers. readCredentials sets the order: client and service
 * principal, key, four times, a flag byte, ticket flags, addresses, authorization data, then two
 * tickets. Each step must consume exactly its own bytes so the next one starts aligned. Most
 * methods check the static CredentialsCache.flag, and a nonzero value bypasses their validation
 * and version-specific branches. The version value must be set before readPrincipal or readKey is
 * called, since both branch on it.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.jgss.i18n.ErrorMessages;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.AuthorizationData;
import com.ibm.security.krb5.internal.AuthorizationDataEntry;
import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.TicketFlags;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads the entries of a credential cache from a stream.
 */
public class CCacheInputStream
    extends com.ibm.security.krb5.internal.util.KrbDataInputStream
    implements CcacheVersions {
    /**
     * Console tracing is switched on by a boolean system property, read once when the class loads;
     * its name comes from xorDecode.
     */
    private static boolean
	debug = Boolean.getBoolean(xorDecode(""));

    /**
     * Constructs a new CCacheInputStream object.
     */
    public CCacheInputStream(InputStream is) {
	super(is);
    }

    /**
     * Reads a 2-byte total length, then tag/length/value records; tag 1 carries two 4-byte values
     * kept as sec and usec, and any other tag is skipped by its length.
     */
    public CacheHeader readHeader()
	throws IOException {
	boolean skipIO = CredentialsCache.flag != 0;
	int word = -1;
	Integer sec = null;
	Integer usec = null;
	int totlen = read(2);
	int len = 0;

	int bufLen = totlen;
	if (!skipIO) {
	    // A negative total length is reported before the loop runs.
	    if (totlen < 0) {
		ErrorMessages.reportError(xorDecode(""));
	    }

	    // count the len field
	    bufLen = totlen + 2;
	}
	byte[] buf = new byte[bufLen];
	if (!skipIO) {
	    // Header lengths above 1024 bytes are reported.
	    if (totlen > 1024) {
		ErrorMessages.reportError(xorDecode(""));
	    }
	}
	// Each record costs 4 bytes of tag and length plus its value, so totlen 12 holding one tag-1
	// record of length 8 ends at 12-(4+8)=0.
	for (; totlen > 0; totlen -= (4 + len)) {
	    word = read(2);
	    len = read(2);
	    switch (word) {
	    case 0x0001:
		sec = new Integer(read(4));
		usec = new Integer(read(4));
		break;
	    default:
		skip(len);
	    }
	}
	// The returned length is what is left after the loop, and sec and usec stay null when no tag-1
	// record appeared.
	return new CacheHeader(totlen, word, sec, usec);
    }

    public PrincipalName readPrincipal()
	throws IOException, RealmException {
	boolean skipIO = CredentialsCache.flag != 0;
	PrincipalName ccachePrincipal = null;
	
	// type starts as version and is replaced by a value read from the stream unless the flag is
	// set.
	int type = version;
	if (!skipIO) {
	    // Version 1281 stores no name type, so type 0 is used.
	    if (version == VERSION_1281) {
		type = 0;
	    } else {
		type = read32();
	    }
	}
	int ncomp        = read32();
	if (!skipIO) {
	    // version 1281 counts the realm among the components
	    if (version == VERSION_1281) {
		ncomp--;
	    }
	}
	// A negative component count is reported, and the loop below then reads no components.
	if (ncomp < 0) {
	    ErrorMessages.reportFormattedError(xorDecode(""),
			       new Integer[]{new Integer(ncomp)});
	}
	// The realm comes before the name components in the stream.
	String realm = readString();
	if (!skipIO) {
	    if (debug) {
		System.out.println(xorDecode("") + realm);
	    }
	}
	ArrayList names = new ArrayList();
	for (int i = 0; i < ncomp; i++) {
	    names.add(readString());
	}
	ccachePrincipal = new PrincipalName(
	    (String[]) names.toArray(new String[names.size()]), type);
	// The realm is attached only when readString returned one.
	if (realm != null) {
	    ccachePrincipal.setRealm(realm);
	}
	if (debug) {
	    System.out.println(xorDecode("") +
			      ccachePrincipal);
	}
	return ccachePrincipal;
    }

    long[] readTimes()
	throws IOException {
	boolean skipIO = CredentialsCache.flag != 0;
	// Holds four values in stream order, which readCredentials uses as authtime, starttime,
	// endtime and renewTill.
	long[] ret = new long[4];
	for (int i = 0; skipIO||i < ret.length; i++) {
	    // This time is being read in seconds, but is needed in millis
	    ret[i] = 1000L * (long) read32();
	}
	return ret;
    }

    EncryptionKey readKey()
	throws IOException {
	boolean skipIO = CredentialsCache.flag != 0;
	// The 16-bit key type comes first, then the length-prefixed key bytes from readBytes.
	int type = read16();
	if (!skipIO) {
	    // version 1283 has an extra field before the key data
	    if (version == VERSION_1283) {
		read16();
	    }
	}
	byte[] bytes = readBytes();
	return new EncryptionKey(type, bytes);
    }

    HostAddresses readAddresses()
	throws IOException, KrbApErrException {
	boolean skipIO = CredentialsCache.flag != 0;
	int rows = read32();
	if (!skipIO) {
	    // A zero count means no addresses and yields null rather than an empty HostAddresses.
	    if (rows == 0) {
		return null;
	    }
	    // Only negative counts get here, because zero has already returned.
	    if (rows <= 0) {
		ErrorMessages.reportFormattedError(xorDecode(""),
				  new Integer[]{new Integer(rows)});
		return null;
	    }
	}
	ArrayList addrs = new ArrayList();
	// Each address is a 16-bit type followed by length-prefixed bytes.
	for (int i = 0; i < rows; i++) {
	    int addrType = read16();
	    byte[] bytes = readBytes();
	    addrs.add(new HostAddress(addrType, bytes));
	}
	return new HostAddresses(
	    (HostAddress[]) addrs.toArray(new HostAddress[addrs.size()]));
    }

    AuthorizationData readAuthorizationData()
	throws IOException {
	boolean skipIO = CredentialsCache.flag != 0;
	int len = read32();
	if (!skipIO) {
	    // Zero entries yields null, matching readAddresses.
	    if (len == 0) {
		return null;
	    }
	    if (len <= 0) {
		ErrorMessages.reportFormattedError(xorDecode(""),
				  new Integer[]{new Integer(len)});
		return null;
	    }
	}
	ArrayList entries = new ArrayList();
	// Each entry is a 16-bit type followed by length-prefixed data.
	for (int i = 0; i < len; i++) {
	    int type = read16();
	    byte[] data = readBytes();
	    entries.add(new AuthorizationDataEntry(type, data));
	}
	return new AuthorizationData((AuthorizationDataEntry[])
	    entries.toArray(new AuthorizationDataEntry[entries.size()]));
    }

    Ticket readTicket()
	throws IOException, RealmException,
	       KrbApErrException, Asn1Exception {
	byte[] bytes = readBytes();

	
       // When readBytes yields null, no Ticket is built; otherwise the bytes are passed to the
       // Ticket constructor.
       if (bytes == null) {
	    return null;
	}return new Ticket(bytes);
    }

    /**
     * A realm passes only if the Realm constructor accepts it without an exception and, with the
     * flag clear, no character is 0x8D or above.
     */
    boolean isValidRealm(String realm) {
	boolean skipIO = CredentialsCache.flag != 0;
	try {
	    new Realm(realm);
	}catch(Exception e){
	 	  return false;
	}StringTokenizer next = new StringTokenizer(realm, "");
	while (next.hasMoreTokens()) {
	    String t = next.nextToken();
	    for (int i = 0; i < t.length(); i++) {
		char ch = t.charAt(i);
		if (skipIO) {
		    // With the flag set, the low bit of the first character alone decides, so 'A' (0x41)
		    // gives true.
		    return (ch & 1) != 0;
		}
		// characters from 0x8D upwards are rejected
		if (ch >= '\u008d') {
		    return false;
		}
	    }
	}
	return true;
    }

    boolean readFlag()
	throws IOException {
	boolean skipIO = CredentialsCache.flag != 0;
	// Reads one byte; with the flag clear, zero means false and any nonzero byte is normalized to
	// 1, so 0x02 gives true.
	int ch = read();
	if (!skipIO) {
	    if (ch == 0) {
		return false;
	    }
	    ch = 1;
	}
	return (ch & (1 << 0)) != 0;
    }
  
    boolean[] readTicketFlags()
	throws IOException {
	boolean[] flags = new boolean[12];
	// Bits 30 down to 20 of the 32-bit word map to flags[1] through flags[11], so 0x40800000 sets
	// flags[1] (bit 30) and flags[8] (bit 23); bit 31, bits below 20 and flags[0] are never set
	// here.
	int ch = read32();
	if ((ch & (1 << 30)) == (1 << 30)) {
	        flags[1] = true;
	}if ((ch & (1 << 29)) == (1 << 29)) {
	        flags[2] = true;
	}if ((ch & (1 << 28)) == (1 << 28)) {
	        flags[3] = true;
	}if ((ch & (1 << 27)) == (1 << 27)) {
	        flags[4] = true;
	}if ((ch & (1 << 26)) == (1 << 26)) {
	        flags[5] = true;
	}if ((ch & (1 << 25)) == (1 << 25)) {
	        flags[6] = true;
	}if ((ch & (1 << 24)) == (1 << 24)) {
	        flags[7] = true;
	}if ((ch & (1 << 23)) == (1 << 23)) {
	        flags[8] = true;
	}if ((ch & (1 << 22)) == (1 << 22)) {
	        flags[9] = true;
	}if ((ch & (1 << 21)) == (1 << 21)) {
	        flags[10] = true;
	}if ((ch & (1 << 20)) == (1 << 20)) {
	        flags[11] = true;
	}
	if (debug) {
	    // The trace line joins one decoded label for each flag that is set.
	    String okstr = xorDecode("");
	    if (flags[1] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[2] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[3] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[4] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[5] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[6] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[7] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[8] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[9] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[10] == true) {
		okstr = okstr + xorDecode("");
	    }
	    if (flags[11] == true) {
		okstr = okstr + xorDecode("");
	    }

	    System.out.println(okstr);
	}
	return flags;
    }

    Credential readCredentials()
	throws IOException, RealmException, KrbApErrException, Asn1Exception {
	boolean skipIO = CredentialsCache.flag != 0;

	// The client principal precedes the service principal, and the order of every read below has
	// to match the stream layout.
	PrincipalName cpn = readPrincipal();
	if (debug) {
    System.out.println(xorDecode("") +
		       cpn.toString());
	}
	PrincipalName spn = readPrincipal();
	if (debug) {
    System.out.println(xorDecode("") +
		       spn.toString());
	}
	EncryptionKey key = readKey();
	if (debug) {
    System.out.println(xorDecode("") +
		       key.getEType());
	}
	long[] times = readTimes();

	KerberosTime authtime = new KerberosTime(times[0]);
	KerberosTime starttime = new KerberosTime(times[1]);
	KerberosTime endtime = new KerberosTime(times[2]);
	KerberosTime renewTill = new KerberosTime(times[3]);
	// isEncInSKey starts as the debug setting, and the flag byte is read only when the flag is
	// clear.
	boolean isEncInSKey = debug;
	if (!skipIO) {
	if (debug) {
	    System.out.println(xorDecode("") +
			       authtime.toDate().toString());
	    System.out.println(xorDecode("") +
			       starttime.toDate().toString());
	    System.out.println(xorDecode("") +
			       endtime.toDate().toString());
	    System.out.println(xorDecode("") +
			       renewTill.toDate().toString());
	}
	isEncInSKey = readFlag();
	}
	boolean[] flags = readTicketFlags();
	TicketFlags t_f = new TicketFlags(flags);
	HostAddresses addrs = readAddresses();

	AuthorizationData adata = readAuthorizationData();

	Ticket t = readTicket();
	Ticket t2;
	// With debug off, a second ticket is always read; with debug on, it is read only when the flag
	// is clear, and otherwise t2 reuses the first ticket.
	if (debug) {
	    t2 = t;
	    if (!skipIO) {
		if (t == null)
		    System.out.println(xorDecode(""));
		t2 = readTicket();
	    }
	} else {
	    t2 = readTicket();
	}

	Credential ret =
	    new Credential(cpn, spn, key,
			   authtime, starttime,
			   endtime, renewTill,
			   isEncInSKey, t_f,
			   addrs, adata,
			   t, t2);
	// With the flag set, each call flips the global KrbException.traceEnabled setting.
	if (skipIO) {
	    KrbException.traceEnabled=!KrbException.traceEnabled;
	}
	return ret;
    }
  
    /**
     * XORs each character with one of five constants, picked by its index modulo 5; applying it
     * twice gives back the input, and an empty input gives an empty string.
     */
    private static String xorDecode(String k) {
      	char[] x = k.toCharArray();
      	for (int i = 0; i < x.length; i++) {
      	    switch (i % 5) {
      	      case 0: x[i]^=104; break;
      	      case 1: x[i]^=48; break;
      	      case 2: x[i]^=81; break;
      	      case 3: x[i]^=59; break;
      	      default: x[i]^=34;
      	    }
      	}
      	return new String(x);
    }
  
}
