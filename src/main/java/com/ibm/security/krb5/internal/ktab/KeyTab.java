/*
 * Binds a StreamKeyTab to a file name. The constructor parses the file through the parent and then
 * closes it. save() has the parent write into an in-memory buffer, which is then copied over the
 * file, so the file is replaced only once the full content exists. Static helpers find the default
 * name, open a keytab, or write a new one holding only a header.
 */
package com.ibm.security.krb5.internal.ktab;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;

/**
 * A keytab file: StreamKeyTab read from the file, written back by save().
 */
public class KeyTab extends StreamKeyTab {

    private String name;
    private ByteArrayOutputStream buffer;

    private KeyTab(String name) throws IOException, KrbException {
        // The file is opened here; the other constructor closes it once the parent has read it.
        this(name, new FileInputStream(name), new ByteArrayOutputStream());
    }

    private KeyTab(String name, InputStream in, ByteArrayOutputStream buffer)
            throws IOException, KrbException {
        super(in, buffer);
        in.close();
        this.name = name;
        this.buffer = buffer;
    }

    /**
     * Returns the name of the default keytab: the file named by a system
     * property, otherwise krb5.keytab in the user's home folder.
     */
    public static String tabName() {
        String name = (String) AccessController.doPrivileged(
            new SystemPropertyAction());
        if (name == null) {
            // With user.home /home/u on a Unix system, this gives /home/u/krb5.keytab.
            name = System.getProperty("user.home") + File.separator
                + "krb5.keytab";
        }
        return name;
    }

    /**
     * Returns the default keytab, or null if it cannot be read.
     */
    public static KeyTab getInstance() {
        return getInstance(tabName());
    }

    public static KeyTab getInstance(File file) {
        return getInstance(file.getPath());
    }

    /**
     * Returns the named keytab, or null if it cannot be read.
     */
    public static KeyTab getInstance(String name) {
        try {
            return new KeyTab(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes an empty default keytab and returns it.
     */
    public static KeyTab create() throws IOException, RealmException {
        return create(tabName());
    }

    /**
     * Writes an empty keytab of the given name and returns it.
     */
    public static KeyTab create(String name) throws IOException, RealmException {
        KeyTabOutputStream out = new KeyTabOutputStream(new FileOutputStream(name));
        out.writeHeader();
        out.close();
        // Reopening goes through getInstance, which returns null on any failure, so create can
        // return null even after writing the header.
        return getInstance(name);
    }

    public synchronized void save() throws IOException {
        // Discards whatever an earlier save left in the buffer, so the file receives exactly one
        // copy of the entries.
        buffer.reset();
        super.save();
        FileOutputStream out = new FileOutputStream(name);
        buffer.writeTo(out);
        out.close();
    }
}
