/*
 * Builds a fixed set of X.509 certificates once per JVM and keeps them in static fields for the
 * tests. It runs the JDK's keytool against a throwaway PKCS12 store in a temporary directory. make
 * creates three EC key pairs and has the CA key sign the leaf and intermediate requests in several
 * variants. It reads the self-signed certificates from the store and the issued ones from .cer
 * files, deletes the directory, then builds a one-entry trust store. Callers must call make first,
 * since every field stays null until then.
 */
package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

/**
 * Test certificates, made once at run time with the JDK's keytool: a trusted CA (the only
 * entry of trustStore), an intermediate CA both self-signed (untrusted) and signed by the
 * CA, and leaves signed by the CA (valid, expired, keyEncipherment only) or the intermediate.
 * examples/com/ibm/jsse/TrustExample.java uses them too.
 */
final class TestCerts {

    /**
     * Every field stays null until make has run, and make is the only code that sets them.
     */
    static X509Certificate ca, inter, interByCa, leaf, expired, encipherOnly, leafByInter;

    static KeyStore trustStore;

    /**
     * The method is synchronized and checks ca first, so concurrent callers run keytool at most
     * once. ca is set only after every keytool call has succeeded, so a failed run is tried again
     * on the next call.
     */
    static synchronized void make() throws Exception {
        if (ca != null) return;
        File dir = Files.createTempDirectory("jsse").toFile();
        keytool(dir, "-genkeypair -keyalg EC -alias ca -dname CN=CA -ext bc:c");
        keytool(dir, "-genkeypair -keyalg EC -alias inter -dname CN=Inter -ext bc:c");
        keytool(dir, "-genkeypair -keyalg EC -alias leaf -dname CN=leaf");
        keytool(dir, "-certreq -alias leaf -file leaf.csr");
        keytool(dir, "-certreq -alias inter -file inter.csr");
        keytool(dir, "-gencert -alias ca -infile leaf.csr -outfile leaf.cer -ext ku=digitalSignature");
        // The certificate is valid from three days ago for one day, so it expired two days before
        // the run.
        keytool(dir, "-gencert -alias ca -infile leaf.csr -outfile old.cer -startdate -3d -validity 1");
        keytool(dir, "-gencert -alias ca -infile leaf.csr -outfile enc.cer -ext ku=keyEncipherment");
        keytool(dir, "-gencert -alias ca -infile inter.csr -outfile inter.cer -ext bc:c");
        keytool(dir, "-gencert -alias inter -infile leaf.csr -outfile leaf2.cer");

        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(dir, "ks.p12"));
        ks.load(in, "changeit".toCharArray());
        in.close();
        ca = (X509Certificate) ks.getCertificate("ca");
        inter = (X509Certificate) ks.getCertificate("inter");
        leaf = read(dir, "leaf.cer");
        expired = read(dir, "old.cer");
        encipherOnly = read(dir, "enc.cer");
        interByCa = read(dir, "inter.cer");
        leafByInter = read(dir, "leaf2.cer");

        // Files go first and the directory last, because File.delete removes a directory only once
        // it is empty; failed deletes are ignored.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        dir.delete();

        trustStore = KeyStore.getInstance("PKCS12");
        // Loading with a null stream gives an empty store that can then take entries.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
    }

    private static void keytool(File dir, String args) throws Exception {
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        // The argument string is split on single spaces, so no single argument may contain a
        // space. The store name is relative and resolves against dir, because the process runs
        // there.
        cmd.addAll(Arrays.asList(args.split(" ")));
        cmd.addAll(Arrays.asList("-keystore", "ks.p12", "-storepass", "changeit"));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // Output is drained before waitFor, so a chatty keytool cannot stall on a full pipe; the
        // output is kept only for the failure message.
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new Exception("keytool " + args + ": " + out);
    }

    private static X509Certificate read(File dir, String name) throws Exception {
        FileInputStream in = new FileInputStream(new File(dir, name));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
    }
}
