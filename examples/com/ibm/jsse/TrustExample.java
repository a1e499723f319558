package com.ibm.jsse;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.TrustManager;

import com.ibm.sslite.CertificateChainNode;
import com.ibm.sslite.HandshakeState;

/**
 * Builds a context whose trust store holds a test certificate authority (made with the
 * JDK's keytool), sets its suites and client auth, and asks the peer-certificate callbacks
 * and the trust manager to judge a chain issued by that CA and a self-signed one.
 */
public class TrustExample {

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("trust").toFile();
        keytool(dir, "-genkeypair -keyalg EC -alias ca -dname CN=Example_CA -ext bc:c");
        keytool(dir, "-genkeypair -keyalg EC -alias other -dname CN=Other_CA -ext bc:c");
        keytool(dir, "-genkeypair -keyalg EC -alias server -dname CN=localhost");
        keytool(dir, "-certreq -alias server -file server.csr");
        keytool(dir, "-gencert -alias ca -infile server.csr -outfile server.cer -ext ku=digitalSignature");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(new File(dir, "ks.p12"));
        ks.load(in, "changeit".toCharArray());
        in.close();
        in = new FileInputStream(new File(dir, "server.cer"));
        X509Certificate server = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(in);
        in.close();
        X509Certificate ca = (X509Certificate) ks.getCertificate("ca");
        X509Certificate other = (X509Certificate) ks.getCertificate("other");
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) files[i].delete();
        dir.delete();

        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        KeyStoreTrustManager tm = new KeyStoreTrustManager(trustStore);

        SSLContextImpl context = new SSLContextImpl();
        context.init(null, new TrustManager[] { tm }, null);
        context.setCipherSuites(SSLContextImpl.allCipherSuites);
        context.setNeedClientAuth(true);
        System.out.println("enabled suites: " + Arrays.asList(context.getEnabledCipherSuites()));
        System.out.println("need client auth: " + context.getNeedClientAuth());

        HandshakeContext handshake = new HandshakeContext();
        handshake.clientMode = true;
        handshake.accepted = true;
        System.out.println("auth type selected: "
                + context.selectAuthType(handshake, new HandshakeState("ECDHE_ECDSA")));
        judge(context, tm, handshake, "CN=localhost issued by CN=Example_CA",
                new X509Certificate[] { server, ca });
        judge(context, tm, handshake, "self-signed CN=Other_CA",
                new X509Certificate[] { other });
    }

    private static void judge(SSLContextImpl context, KeyStoreTrustManager tm,
            HandshakeContext handshake, String name, X509Certificate[] certs) throws Exception {
        CertificateChainNode chain = new CertificateChainNode(certs[0].getEncoded(), null);
        for (int i = 1; i < certs.length; i++)
            new CertificateChainNode(certs[i].getEncoded(), null).chainTo(chain, true);
        System.out.println(name + ":");
        System.out.println("  verifyPeerCertificate: " + context.verifyPeerCertificate(handshake, chain));
        try {
            tm.checkServerTrusted(certs, "ECDHE_ECDSA");
            System.out.println("  trust manager: trusted");
        } catch (Exception e) {
            System.out.println("  trust manager: " + e + " at " + e.getStackTrace()[0]);
        }
    }

    private static void keytool(File dir, String args) throws Exception {
        Vector cmd = new Vector();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args.split(" ")));
        cmd.addAll(Arrays.asList("-keystore", "ks.p12", "-storepass", "changeit"));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new Exception("keytool " + args + ": " + out);
    }
}
