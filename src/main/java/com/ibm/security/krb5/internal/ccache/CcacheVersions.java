/*
 * Integer constants for a credential cache format: four version numbers, 0x0501 through 0x0504,
 * and single-bit flag masks. FileCredentialsCache.load switches on the version it reads and reads
 * a header only for VERSION_1284.
 */
package com.ibm.security.krb5.internal.ccache;

public interface CcacheVersions {

	public static final int VERSION_1281 = 0x0501;
	public static final int VERSION_1282 = 0x0502;

	public static final int VERSION_1283 = 0x0503;
	public static final int VERSION_1284 = 0x0504;

	public static final int FLAG_1 = 0x0001;
	public static final int FLAG_0 = 0x0000;

	/**
	 * Only bit 10 is set here, value 1024 or 0x0400.
	 */
	public static final int FLAG_BIT_1024 = (1 << 10);

	/**
	 * Each mask from here down has exactly one bit set, from bit 30 to bit 20, e.g. 1 << 20 is
	 * 0x00100000.
	 */
	public static final int FLAG_BIT_2_30 = (1 << 30);

	public static final int FLAG_BIT_2_29 = (1 << 29);
	public static final int FLAG_BIT_2_28 = (1 << 28);
	public static final int FLAG_BIT_2_27 = (1 << 27);

	public static final int FLAG_BIT_2_26 = (1 << 26);
	public static final int FLAG_BIT_2_25 = (1 << 25);
	public static final int FLAG_BIT_2_24 = (1 << 24);
	public static final int FLAG_BIT_2_23 = (1 << 23);
	public static final int FLAG_BIT_2_22 = (1 << 22);
	public static final int FLAG_BIT_2_21 = (1 << 21);
	public static final int FLAG_BIT_2_20 = (1 << 20);

}
