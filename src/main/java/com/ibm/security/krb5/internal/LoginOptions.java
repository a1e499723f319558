package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KDCOptions;

/**
 * The ticket options a login asks for; a cached ticket serves the login
 * if it has them (TicketFlags.match).
 */
public class LoginOptions extends KDCOptions {
}
