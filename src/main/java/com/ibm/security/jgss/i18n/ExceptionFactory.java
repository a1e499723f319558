package com.ibm.security.jgss.i18n;

/**
 * The error reporters of {@link ErrorMessages} under the name the wrap tokens
 * use (throwGSSException).
 */
public class ExceptionFactory extends ErrorMessages {
}
