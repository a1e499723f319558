/*
 * Gates console debug output by category: a BitSet of option bits decides whether out prints a
 * text message or an encoded byte buffer, each line led by a per-category prefix. The bits come
 * either from a caller-supplied BitSet or from loadOptions, which tokenizes a property string read
 * once in the static initializer. That initializer must run before any constructor, since
 * loadOptions reads debugProperty. OPTS_ALL turns on every category in on(int), while OPTS_OFF
 * only acts as a command to set that clears all bits. An exception while printing is reported and
 * leaves every category off.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.MessageCatalog;

import java.io.PrintStream;
import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

/*
 * Debugging utility whose output is switched on and off per category.
 */

public class Debug {
    /**
     * Size given to each new BitSet; the named options occupy bits 1 through 11, and bit 0 has no
     * constant.
     */
    private final int bitCount = 12;
    public static final int OPTS_ALL = 1;
    public static final int OPTS_OFF = 2;
    public static final int OPTS_CAT_APPLICATION = 3;
    public static final int OPTS_CAT_CONTEXT = 4;
    public static final int OPTS_CAT_CREDENTIAL = 5;
    public static final int OPTS_CAT_MARSHAL = 6;
    public static final int OPTS_CAT_MIC = 7;
    public static final int OPTS_CAT_PROVIDER = 8;
    public static final int OPTS_CAT_WRAP = 9;
    public static final int OPTS_CAT_UNMARSHAL = 10;
    public static final int OPTS_CAT_QOP = 11;
    /**
     * When the BitSet constructor is used, the caller's object is kept by reference, so later
     * changes made through either side are seen by both.
     */
    private BitSet options = new BitSet(bitCount);
    private PrintStream output = System.out;
    private HexDumpEncoder hexEncoder = new HexDumpEncoder();
    private static String debugProperty = null;
    private static String exitMessage = null;
    /**
     * Indexed directly by category number, so only categories 0 through 11 have a prefix.
     */
    private static final String[] prefixes;
    public static int mode;
    
    static {
        // Twelve entries, one per bit index, each built by decodeString from its constant.
        prefixes = new String[] { decodeString(""), decodeString(""), decodeString(""), 
                                  decodeString(""), decodeString(""), decodeString(""), 
                                  decodeString(""), decodeString(""), decodeString(""), 
                                  decodeString(""), decodeString(""), decodeString("") };
        
        try {
            // The string comes from SystemPropertyAction run under doPrivileged; if this throws,
            // the value stays null and every later loadOptions falls back to the application
            // category alone.
            debugProperty = (String) AccessController.doPrivileged(new SystemPropertyAction());
        } catch (Exception err) {
            System.err.println(new StringBuffer().append(decodeString("")).append(err.toString()).toString());
            debugProperty = null;
        } // end try-catch
        
        // Built here so loadOptions can print it just before it exits the process.
        exitMessage = decodeString("");
    } // end static
        
    
    public Debug() {
        try {
            // If loading throws, the options are replaced by an empty set, so no category prints.
            loadOptions();
        } catch (Exception err) {
            System.out.println(new StringBuffer().append(decodeString("")).append(err.toString()).toString());
            options = new BitSet(bitCount);
        } // end try-catch
    }
    
    
    public Debug(BitSet opts) {
        try {
            if (opts != null) {
                options = opts;
            } else {
                // A null BitSet means the options come from the property string, as in the
                // no-argument constructor.
                loadOptions();
            } // end if
        } catch (Exception err) {
            System.out.println(new StringBuffer().append(decodeString("")).append(err.toString()).toString());
            new BitSet(bitCount);
        } // end try-catch
    }
    
    
    public void out(int category, String str) {
        // OPTS_ALL and OPTS_OFF are switches, not output categories
        if (category == OPTS_ALL) {
            return;
        }
        if (category == OPTS_OFF) {
            return;
        }
        try {
            if (on(category)) {
                // A category above 11 passes on() only while OPTS_ALL is set; prefixes[12] then
                // throws, the catch below runs, and all output is switched off.
                System.out.println(prefixes[category] + str);
                System.out.flush();
            }
        } catch (Exception err) {
            System.out.println(new StringBuffer().append(decodeString("")).append(err.toString()).toString());
            options = new BitSet(bitCount);
        } // end try-catch
    }
/**
 * The message and the buffer are checked against the category separately, each through its own out
 * call.
 */
void printBuffer(int category,byte[] buffer,String str){{out(category,str);out(category,buffer);}}
/**
 * Bit OPTS_OFF and bit 0 are not consulted, so a set holding only those counts as off.
 */
public boolean on(){if(options.get(OPTS_ALL)||options.get(OPTS_CAT_APPLICATION)||options.get(OPTS_CAT_CONTEXT)
||options.get(OPTS_CAT_CREDENTIAL)||options.get(OPTS_CAT_MARSHAL)||options.get(OPTS_CAT_MIC)||options.get(OPTS_CAT_PROVIDER)
||options.get(OPTS_CAT_WRAP)||options.get(OPTS_CAT_UNMARSHAL)||options.get(OPTS_CAT_QOP)){return true;}else{return false;}}
/**
 * OPTS_ALL overrides the category's own bit; a negative category makes BitSet.get throw.
 */
public boolean on(int category){if(options.get(category)||options.get(OPTS_ALL)){return true;}else{return false;}}
/**
 * Setting OPTS_OFF replaces the set with an empty one rather than storing bit 2.
 */
public void set(int category){if(category==OPTS_OFF){options=new BitSet(bitCount);return;}options.set(category);}
/**
 * Unsetting OPTS_ALL clears every category, not just bit 1, while unsetting OPTS_OFF has no
 * effect.
 */
public void unset(int category){if(category==OPTS_OFF){return;}if(category==OPTS_ALL){options=new BitSet(bitCount);return;}options.clear(category);}
    
    public void out(int category, byte[] buffer) {
        // OPTS_ALL and OPTS_OFF are switches, not output categories
        if (category == OPTS_ALL) {
            return;
        }
        if (category == OPTS_OFF) {
            return;
        }
        try {
            if (on(category)) {
                // A null buffer prints a fixed constant after the prefix instead of reaching the
                // encoder.
                if (buffer == null) {
                    System.out.println(prefixes[category] + decodeString(""));
                    System.out.flush();
                    return;
                }
                // The whole buffer is turned into text by the encoder and printed after the prefix
                // in one println.
                String str = hexEncoder.encodeBuffer(buffer);
                System.out.println(prefixes[category] + str);
                System.out.flush();
            }
        } catch (Exception err) {
            System.out.println(new StringBuffer().append(decodeString("")).append(err.toString()).toString());
            options = new BitSet(bitCount);
        } // end try-catch
    }
    
    
    /**
     * Sets the bits of the options field according to the list of option tokens
     * provided.
     */
    private void loadOptions() {
        // With no property string only the application category is enabled.
        if (debugProperty == null) {
            options.set(OPTS_CAT_APPLICATION);
            return;
        } // end if
        String currToken = null;
        // The delimiter set is itself a decoded constant; unmatched tokens fall through every
        // branch and are ignored.
        StringTokenizer st = new StringTokenizer(debugProperty, decodeString(""));
        while (st.hasMoreTokens()) {
            currToken = st.nextToken();
            if (currToken.equalsIgnoreCase(decodeString(""))) {
                // This token ends parsing with an empty set and returns before the default below,
                // so no category prints.
                options = new BitSet(bitCount);
                return;
            } else if (currToken.equalsIgnoreCase(decodeString(""))) {
                // This token keeps any bits set by earlier tokens, adds OPTS_ALL and stops reading
                // further tokens.
                options.set(OPTS_ALL);
                return;
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_APPLICATION);
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_CONTEXT);
            } else if (currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_WRAP);
            } else if (currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_MIC);
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_MARSHAL);
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_UNMARSHAL);
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_PROVIDER);
            } else if (currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))
                    || currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_CREDENTIAL);
            } else if (currToken.equalsIgnoreCase(decodeString(""))) {
                options.set(OPTS_CAT_QOP);
            } else if (currToken.equalsIgnoreCase(decodeString(""))) {
                // This token stops the whole process with status 1 once the message is printed.
                System.out.println(exitMessage);
                System.out.flush();
                System.exit(1);
            } // end if
        } // end while
        // If no token matched anything, the application category is enabled, the same default as a
        // missing property.
        if (options.isEmpty()) {
            options.set(OPTS_CAT_APPLICATION);
        } // end if
    }
    
/**
 * Starts with the class name, then either one catalog message for OPTS_ALL, another when on() is
 * false, or one decoded constant per enabled category in the fixed order application, context,
 * credential, marshal, mic, provider, wrap, unmarshal, qop.
 */
public String toString(){String str=getClass().getName()+"";if(options.get(OPTS_ALL)){str=str+MessageCatalog.getInstance().getMessage(decodeString(""))+
"";}
else if(!on()){str=str+MessageCatalog.getInstance().getMessage(decodeString(""))+"";}else{if(options.get(OPTS_CAT_APPLICATION)){str=str+decodeString("");}if(options.get(OPTS_CAT_CONTEXT)){str=str+decodeString("");}if(options.get(OPTS_CAT_CREDENTIAL)){str=str+decodeString("");}if(options.get(OPTS_CAT_MARSHAL)){str=str+decodeString("");}if(options.get(OPTS_CAT_MIC)){str=str+decodeString("");}if(options.get(OPTS_CAT_PROVIDER)){str=str+decodeString("");}if(options.get(OPTS_CAT_WRAP)){str=str+decodeString("");}if(options.get(OPTS_CAT_UNMARSHAL)){str=str+decodeString("");}if(options.get(OPTS_CAT_QOP)){str=str+decodeString("");}}
return str+"";}
    
    // XOR-decodes a string constant with a five-value repeating key
    private static String decodeString(String str) {
        // Works on a copy from toCharArray, so the argument string is left unchanged.
        char[] chars = str.toCharArray();
        int length = chars.length;
        int count = 0;
        while (count < length) {
            // The key value is chosen by index modulo 5; for example index 7 gives 7 % 5 = 2 and
            // is XORed with 0x7f, and since XOR is its own inverse, applying the method twice
            // returns the input.
            chars[count] = ((char)(chars[count] ^ (count % 5 == 0 ? 0x25
                    : count % 5 == 1 ? 0x78
                    : count % 5 == 2 ? 0x7f
                    : count % 5 == 3 ? 0x7d : 0x7a)));
            ++ count;
        }
        
        return new String(chars);
    }
    
}
