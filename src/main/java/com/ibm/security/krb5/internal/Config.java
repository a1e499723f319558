/*
 * Loads the Kerberos configuration once per process and answers lookups by section and name.
 * getInstance creates the singleton, whose constructor picks the file path. parse then turns the
 * text into a tree of Vectors holding {name, value} pairs. getDefault, and the helpers built on it
 * for integers, the default realm, the master KDC and encryption types, walk that tree through
 * find and values. The only state that changes after loading is the default-realm override.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The Kerberos configuration, read once from a file in the krb5.conf format:
 * sections such as [libdefaults], [realms], [domain_realm] and [capaths]
 * holding <code>name = value</code> relations and <code>name = { ... }</code>
 * subsections. The file is named by the system properties read through
 * SystemPropertyReader and SystemPropertyReaderAlt, else /etc/krb5.conf.
 */
public class Config {

    /**
     * Set on the first successful getInstance call. If the constructor throws, it stays null and
     * the next call reads the file again.
     */
    private static Config singleton;

    // Each section is a Vector of {name, value} pairs in file order; a value
    // is a String, or a Vector for a subsection.
    private Vector sections;

    /**
     * While non-null, this takes precedence over default_realm from the file. Setting it back to
     * null brings the file value back.
     */
    private String defaultRealm;

    /**
     * Returns the configuration, reading the file on the first call. A
     * missing file gives an empty configuration.
     *
     * @exception KrbException if the file cannot be read or parsed.
     */
    public static synchronized Config getInstance() throws KrbException {
        if (singleton == null)
            singleton = new Config();
        return singleton;
    }

    /**
     * The path is the first non-null result of the two privileged property lookups, else
     * /etc/krb5.conf. A file that does not exist gives an empty tree, so every lookup returns
     * null. Read and syntax errors become a KrbException that names the file.
     */
    private Config() throws KrbException {
        String file = (String) AccessController.doPrivileged(new SystemPropertyReader(this));
        if (file == null)
            file = (String) AccessController.doPrivileged(new SystemPropertyReaderAlt(this));
        if (file == null)
            file = "/etc/krb5.conf";
        try {
            sections = parse(new BufferedReader(new InputStreamReader(
                    new FileInputStream(file), "UTF-8")));
        } catch (FileNotFoundException e) {
            sections = new Vector();
        } catch (IOException e) {
            throw new KrbException("Cannot read the Kerberos configuration "
                    + file + ": " + e.getMessage(), true);
        }
    }

    /**
     * current is the list that receives relations, and open stacks the enclosing lists while
     * inside braces. For example, the lines "[realms]", "R = {", "kdc = k1" and "}" give one
     * section, realms, holding R, whose list holds {kdc, k1}.
     */
    private static Vector parse(BufferedReader in) throws IOException {
        Vector top = new Vector();
        Vector current = null;
        Stack open = new Stack();
        String line;
        int lineNumber = 0;
        try {
            while ((line = in.readLine()) != null) {
                lineNumber++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#") || line.startsWith(";"))
                    continue;
                // A bracketed line starts a new section only at brace depth zero. Inside braces it
                // falls through and is parsed as a relation.
                if (line.startsWith("[") && line.endsWith("]") && open.empty()) {
                    current = new Vector();
                    top.addElement(new Object[] {
                        line.substring(1, line.length() - 1).trim(), current });
                } else if (line.startsWith("}") && !open.empty()) {
                    current = (Vector) open.pop();
                } else {
                    int eq = line.indexOf('=');
                    // A relation before any section header, or one with nothing before '=', is a
                    // syntax error reported with its line number.
                    if (eq <= 0 || current == null)
                        throw new IOException("syntax error at line " + lineNumber);
                    String name = line.substring(0, eq).trim();
                    String value = line.substring(eq + 1).trim();
                    if (value.equals("{")) {
                        Vector sub = new Vector();
                        current.addElement(new Object[] { name, sub });
                        open.push(current);
                        current = sub;
                    } else {
                        current.addElement(new Object[] { name, value });
                    }
                }
            }
        } finally {
            // The reader is closed both on success and on every error.
            in.close();
        }
        // An unmatched "{" is detected only after the whole file has been read.
        if (!open.empty())
            throw new IOException("missing } at the end");
        return top;
    }

    /**
     * Returns the value of <code>name</code> in the first section or
     * subsection called <code>section</code> that holds it, e.g.
     * ("default_realm", "libdefaults"), ("kdc", realm) or, in [capaths],
     * (server realm, client realm). Several values are joined with spaces;
     * null if there is none.
     */
    public String getDefault(String name, String section) {
        return find(sections, name, section);
    }

    /**
     * Searches depth-first in file order; string entries at this level are ignored. A nested list
     * whose name equals section is first checked directly for name. If that finds nothing, its
     * subsections are searched before moving on, and lists with other names are searched too. So a
     * realm subsection inside [realms] answers ("kdc", realm), and the first match in the file
     * wins.
     */
    private static String find(Vector table, String name, String section) {
        for (int i = 0; i < table.size(); i++) {
            Object[] entry = (Object[]) table.elementAt(i);
            if (entry[1] instanceof Vector) {
                Vector sub = (Vector) entry[1];
                String value = section.equals(entry[0]) ? values(sub, name) : null;
                if (value == null)
                    value = find(sub, name, section);
                if (value != null)
                    return value;
            }
        }
        return null;
    }

    /**
     * Looks only at this list, not its subsections. Every string value of name is joined in file
     * order with single spaces: "kdc = k1" and "kdc = k2:88" give "k1 k2:88". Returns null, never
     * an empty string, when nothing matches.
     */
    private static String values(Vector table, String name) {
        StringBuffer buf = null;
        for (int i = 0; i < table.size(); i++) {
            Object[] entry = (Object[]) table.elementAt(i);
            if (name.equals(entry[0]) && entry[1] instanceof String) {
                if (buf == null)
                    buf = new StringBuffer();
                else
                    buf.append(' ');
                buf.append((String) entry[1]);
            }
        }
        return buf == null ? null : buf.toString();
    }

    /**
     * Returns a numeric value as getDefault finds it, or
     * Integer.MIN_VALUE if it is unset or not a number.
     */
    public int getDefaultIntValue(String name, String section) {
        String value = getDefault(name, section);
        try {
            // An unset name and non-numeric text both give Integer.MIN_VALUE. Two relations with
            // the same name are joined (for example "5 10") and so also give MIN_VALUE.
            return value == null ? Integer.MIN_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the default realm: the one set by resetDefaultRealm, else
     * default_realm of [libdefaults]; null if none.
     */
    public String getDefaultRealm() {
        if (defaultRealm != null)
            return defaultRealm;
        return getDefault("default_realm", "libdefaults");
    }

    /**
     * Makes <code>realm</code> the default realm of this run.
     */
    public void resetDefaultRealm(String realm) {
        defaultRealm = realm;
    }

    /**
     * Returns the first KDC (host, optionally with a port) of the realm, or
     * null if the realm has none.
     */
    public String getMasterKDC(String realm) {
        // Takes the text before the first space of the joined kdc values. With "kdc = k1" and "kdc
        // = k2:88" the result is "k1"; a single value is returned whole.
        String kdcs = getDefault("kdc", realm);
        int space = kdcs == null ? -1 : kdcs.indexOf(' ');
        return space < 0 ? kdcs : kdcs.substring(0, space);
    }

    /**
     * Returns the encryption types named in the [libdefaults] relation
     * <code>name</code> (separated by spaces or commas), leaving out unknown
     * names; null if none is set or known.
     */
    public int[] defaultEtype(String name) {
        String value = getDefault(name, "libdefaults");
        if (value == null)
            return null;
        // Commas and spaces both separate names. types is sized for every token, and n counts only
        // the known ones. For example, "a,b c" with b unknown fills two slots, and the copy trims
        // the result to length 2.
        StringTokenizer st = new StringTokenizer(value, " ,");
        int[] types = new int[st.countTokens()];
        int n = 0;
        while (st.hasMoreTokens()) {
            int type = getType(st.nextToken());
            if (type != -1)
                types[n++] = type;
        }
        // If no name is known, this returns null, the same as an unset relation, never an empty
        // array.
        if (n == 0)
            return null;
        int[] result = new int[n];
        System.arraycopy(types, 0, result, 0, n);
        return result;
    }

    /**
     * Returns the number of an encryption type by its name, as
     * EncryptedData.stringToEncType names it; -1 if unknown.
     */
    public int getType(String name) {
        // Any exception from the lookup, not only an unknown name, becomes -1, which defaultEtype
        // skips.
        try {
            return EncryptedData.stringToEncType(name);
        } catch (Exception e) {
            return -1;
        }
    }
}
