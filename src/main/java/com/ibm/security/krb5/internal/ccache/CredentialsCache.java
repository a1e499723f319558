/*
 * Opens, creates and reopens credentials cache files, and hands their contents to
 * FileCredentialsCache, which implements the abstract operations below. Read-only opens pass an
 * input stream that is closed once the constructor returns. find() and create() also pass an
 * output stream to the file, so that save() can write the entries back. The forms without a
 * checked exception report every failure, including a missing file, as null.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * A credentials cache. The static methods open the cache files;
 * FileCredentialsCache holds and writes their contents.
 */
public abstract class CredentialsCache {

    static int flag = 0;

    /**
     * Returns the default cache, or null if it cannot be read.
     */
    public static CredentialsCache getInstance() {
        return getInstance(DefaultCacheLocator.getDefaultCacheName());
    }

    /**
     * Returns the named cache, or null if it cannot be read.
     */
    public static CredentialsCache getInstance(String cacheName) {
        try {
            return getInstance(null, cacheName);
        } catch (Exception e) {
            return null;
        }
    }

    public static CredentialsCache getInstance(PrincipalName p)
            throws KrbException, IOException {
        return getInstance(p, (String) null);
    }

    /**
     * Returns the named cache (the default one if cacheName is null)
     * of principal p, or null if there is no such file.
     */
    public static CredentialsCache getInstance(PrincipalName p, String cacheName)
            throws KrbException, IOException {
        if (cacheName == null)
            cacheName = DefaultCacheLocator.getDefaultCacheName();
        // A missing path or a directory gives null rather than letting FileInputStream throw.
        if (!new File(cacheName).isFile())
            return null;
        InputStream in = new FileInputStream(cacheName);
        try {
            return new FileCredentialsCache(p, in);
        } finally {
            // The stream is closed even when parsing throws, and the cache has no further access
            // to it afterwards.
            in.close();
        }
    }

    public static CredentialsCache getInstance(PrincipalName p, InputStream in)
            throws KrbException, IOException {
        // The caller's stream is not closed here; its owner must close it.
        return new FileCredentialsCache(p, in);
    }

    /**
     * Opens an existing cache of principal p for update; the file is
     * rewritten by save(). Returns null if there is no usable cache.
     */
    public static CredentialsCache find(PrincipalName p, String cacheName) {
        try {
            File file = new File(cacheName);
            if (!file.isFile())
                return null;
            // The whole file is read before the FileOutputStream below is opened, because opening
            // that stream truncates the file. Reversing the order would parse an empty cache.
            byte[] data = Files.readAllBytes(file.toPath());
            return new FileCredentialsCache(p, new ByteArrayInputStream(data),
                                            new FileOutputStream(file));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes a new, empty cache of principal p, written by save().
     */
    public static CredentialsCache create(PrincipalName p, String cacheName)
            throws IOException {
        // Opening the stream creates or truncates the file at once, before save() is ever called.
        return new FileCredentialsCache(p, new FileOutputStream(cacheName));
    }

    public abstract PrincipalName getPrincipal();

    public abstract Credential[] getCredentials();

    public abstract void addCredential(Credential c);

    public abstract Credential getDefaultCreds();

    public abstract Credential getCreds(LoginOptions o, PrincipalName service, Realm r);

    public abstract void save() throws IOException, KrbException;

    public abstract void close();
}
