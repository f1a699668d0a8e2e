/*
 * Native runtime library of the container (libcacao_cacao.so): the JNI
 * function behind com.sun.cacao.logging.impl.SyslogHandler.doSyslog.
 */
#include <jni.h>
#include <string.h>
#include <syslog.h>

/* openlog keeps the ident pointer, so the tag lives here */
static char ident[256];

JNIEXPORT void JNICALL
Java_com_sun_cacao_logging_impl_SyslogHandler_doSyslog(JNIEnv *env,
    jclass cls, jstring message, jstring tag, jint severity)
{
    const char *msg;
    const char *tg;

    if (message == NULL || tag == NULL) {
        return;
    }
    msg = (*env)->GetStringUTFChars(env, message, NULL);
    tg = (*env)->GetStringUTFChars(env, tag, NULL);
    if (msg != NULL && tg != NULL) {
        if (strncmp(ident, tg, sizeof (ident) - 1) != 0) {
            closelog();
            strncpy(ident, tg, sizeof (ident) - 1);
            openlog(ident, LOG_PID, LOG_DAEMON);
        }
        syslog(severity, "%s", msg);
    }
    if (msg != NULL) {
        (*env)->ReleaseStringUTFChars(env, message, msg);
    }
    if (tg != NULL) {
        (*env)->ReleaseStringUTFChars(env, tag, tg);
    }
}
