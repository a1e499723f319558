/*
 * Holds one eagerly built configuration object: while the class initializes, it looks up a
 * package, asks ConfigDirPropertyAction for a directory, and loads a properties file from that
 * directory. Any exception while reading leaves the properties empty, so callers always get a
 * Properties object. The path is set only if the directory lookup succeeds, and getConfigPath
 * returns it. main prints the package details and the path, then may list the properties depending
 * on its arguments and Debug.mode.
 */
package com.ibm.security.jgss;

class JgssConfig
{  
  private java.util.Properties properties = null;
  private static final JgssConfig instance = new JgssConfig();
  private final Package implementationPackage;
  private String configPath = null;

  private JgssConfig()
  {
    implementationPackage = Package.getPackage(decodeString(""));
    properties = new java.util.Properties();
    try {
	    // The directory lookup runs inside doPrivileged, so it is checked against this class's
	    // permissions rather than those of whoever first touches JgssConfig.
	    String propertyValue = (String)java.security.AccessController.doPrivileged(new ConfigDirPropertyAction(this));
	    configPath = propertyValue+java.io.File.separator+decodeString("");
	    java.io.FileInputStream fis = new java.io.FileInputStream(configPath);
	    try {
	      properties.load(fis);
	    } finally {
	      // Closing in finally releases the file handle even when load throws; that exception then
	      // falls to the outer catch.
	      fis.close();
	    }
  	} catch (Exception e) {
  	  // a missing or unreadable file leaves the properties empty
  	}
  }
  
  public static JgssConfig getInstance()
  {
    return instance;
  }  
  public Package getImplementationPackage()
  {
    return implementationPackage;
  }
  public java.util.Properties getProperties()
  {
    return properties;
  }
   
  String getConfigPath() {
    return configPath;
  }
  
  public static void main(String[] args)
  {
    boolean bool = Debug.mode == 0;
    JgssConfig config = getInstance();
    
    Package pkg = config.getImplementationPackage();
    String str = decodeString("") + pkg.getName() + "\n" + pkg.getImplementationTitle() + decodeString("") + pkg.getImplementationVersion() + "\n";
    System.out.println(str);
    
    System.out.println(decodeString("") + config.getConfigPath());
    int i = args.length;
    // When Debug.mode is 0, main returns after printing the path if there are no arguments. The
    // properties are listed only when the first argument equals the decoded literal.
    if (bool) {
      if (i <= 0) {
        return;
      }
      i = args[0].equals(decodeString("")) ? 1 : 0;
    }
    if (i != 0)
    {
      java.util.Properties props = config.getProperties();
      if ((!(bool)) || (props != null))
      {
        props.list(System.out);
        if (bool) {
          return;
        }
      }
      System.out.println(decodeString(""));
    }
  }  

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String paramStr)
  {
    char[] chars = paramStr.toCharArray();
    int j = chars.length;
    int i = 0;
    int r;
    while (i < j) {
      switch (i%5) {
        case 0: r=042; break;
        case 1: r=0153; break;
        case 2: r=0154; break;
        case 3: r=056; break;
        default: r=0111;
      }
      // Each character is XORed with one of five values picked by its position modulo 5, so
      // running the same method twice gives back the input.
      chars[i] = (char)(chars[i] ^ r);
      i += 1;
    }
    return new String(chars);
  }
}
