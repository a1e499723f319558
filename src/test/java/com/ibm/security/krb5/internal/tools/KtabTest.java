/*
 * Checks the Ktab tool's add, list and delete modes against a default keytab in a temporary home.
 * Each check reads what the step printed to a captured System.out. Adding and deleting are called
 * directly on a Ktab instance whose fields are set by hand, while listing goes through main. Each
 * check sees only the output since the previous one.
 */
package com.ibm.security.krb5.internal.tools;

import static org.junit.Assert.*;

import com.ibm.security.krb5.internal.ktab.KeyTab;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KtabTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String home = System.getProperty("user.home");
    private PrintStream out = System.out;
    private InputStream in = System.in;
    private ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void newUser() {
        System.setProperty("user.home", tmp.getRoot().getPath());
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void restore() {
        System.setProperty("user.home", home);
        System.setOut(out);
        System.setIn(in);
    }

    private String[] printed() {
        // The -1 limit keeps trailing empty strings, so a final line break shows up as a last ""
        // element.
        String[] lines = printed.toString().split(System.lineSeparator(), -1);
        // The buffer is reset so the next call sees only later output.
        printed.reset();
        return lines;
    }

    @Test
    public void addsListsAndDeletesEntries() throws Exception {
        // -a, -d and -k take their value only if it does not start with the
        // hidden prefix, which every value does: the modes are driven here
        // as main would after parsing
        Ktab ktab = new Ktab();
        ktab.keyTab = KeyTab.create();
        ktab.principal = "host/localhost";
        ktab.password = "secret";
        ktab.addPrincipal();
        assertArrayEquals(new String[] {"", "host/localhost", ""}, printed());

        // A fresh main run lists the entry, so addPrincipal must already have saved it to the
        // default keytab.
        Ktab.main(new String[] {"-l"});
        assertArrayEquals(new String[] {"1 " + KeyTab.tabName(), "1 host/localhost@SECURITY.TEST", ""},
                          printed());

        // the confirmation compares the answer with a bare "": Enter deletes
        System.setIn(new ByteArrayInputStream("\n".getBytes()));
        ktab.deleteEntry();
        assertArrayEquals(new String[] {"host/localhost@SECURITY.TEST " + KeyTab.tabName(), "", ""},
                          printed());
        // With no options, only the tab name is printed and no entry follows it after the delete.
        Ktab.main(new String[0]);
        assertArrayEquals(new String[] {KeyTab.tabName(), ""}, printed());
    }
}
