/*
 * Builds service principal names through PrincipalName; each constructor chooses a different name
 * type.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.PrincipalName;

/**
 * The name of a service principal, "service/instance@REALM".
 */
public class ServiceName extends PrincipalName {

    /**
     * Parses a service name of the type KRB_NT_SRV_HST (3), e.g.
     * "host/name.domain@REALM".
     */
    public ServiceName(String name) throws RealmException {
        super(name, 3);
    }

    /**
     * Creates the name "service/instance@realm" of the type
     * KRB_NT_SRV_INST (2).
     */
    public ServiceName(String service, String instance, String realm)
            throws RealmException {
        super(new String[] { service, instance }, 2);
        // The realm is set after the components because the two-argument PrincipalName constructor
        // used here takes no realm.
        setRealm(realm);
    }
}
