/*
 * Privileged action that returns the value of the system property whose name decodeString yields,
 * or null if that property is not set.
 */
package com.ibm.security.jgss;

class ConfigDirPropertyAction implements java.security.PrivilegedAction
{
  private final JgssConfig owner;

  ConfigDirPropertyAction(JgssConfig config)
  {
    owner = config;
  }

  public Object run()
  {
	  return System.getProperties().getProperty(decodeString(""));
  }

  // XOR-decodes an obfuscated string literal
  private static String decodeString(String paramStr) {
	  char[] chars = paramStr.toCharArray();
	  int j = chars.length;
	  int i = 0;
	  int r;
	  // Each char is XORed with a value picked by its index modulo 5, so applying the method twice
	  // gives back its input.
	  while (i < j) {
	  	switch (i%5) {
	  	case 0: r=023; break;
	  	case 1: r=025; break;
	  	case 2: r=032; break;
	  	case 3: r=031; break;
	  	default: r=0176;
	  	}
	  	chars[i] = (char)(chars[i] ^ r);
	  	i += 1;
	  }
	  return new String(chars);
  }
}
