/*
 * Gives CredentialsCache the path to use when no cache name is supplied.
 */
package com.ibm.security.krb5.internal.ccache;

import java.io.File;
import java.security.AccessController;

/**
 * Finds the name of the default credentials cache: the file named by a
 * system property, otherwise krb5cc_<user name> in the user's home folder.
 */
public class DefaultCacheLocator {

    public static String getDefaultCacheName() {
        String name = (String) AccessController.doPrivileged(
            new CcachePropertyAction(new DefaultCacheLocator()));
        if (name == null) {
            // With user.home /home/u and user.name u on a Unix system, this gives
            // /home/u/krb5cc_u.
            name = System.getProperty("user.home") + File.separator
                + "krb5cc_" + System.getProperty("user.name");
        }
        return name;
    }
}
