/*
 * Stand-in for the native library "nativecreds" that
 * com.ibm.security.krb5.Credentials loads (through LoadNativeLibraryAction)
 * to read the operating system's ticket store. These machines have no such
 * store, so this plain JNI library answers that it holds no ticket: the
 * native call returns null and Credentials.getDefaultNativeCreds() returns
 * null. Built by the Maven build with gcc into target/native.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL
Java_com_ibm_security_krb5_Credentials_acquireDefaultNativeCreds(JNIEnv *env, jclass cls)
{
    (void) env;
    (void) cls;
    return NULL;
}
