/*
 * Stand-in for "BlMapiImporter", the native MAPI library behind
 * st.ata.mc.exim.msems.MapiImporterWrapper (an Exchange mailbox opened through a MAPI profile on
 * Windows). The profile name ("Exchange-Profile") is the path of a plain directory that stands
 * for the profile's Inbox: each <name>.eml file in it is one message. A message's entry id is its
 * file name, its creation time the file's modification time in milliseconds, and deleting it
 * removes the file (only when the session was opened with delete access). This host keeps no
 * list of profiles. It hands the messages over; the Java side saves them.
 */
#include "st_ata_mc_exim_msems_MapiImporterWrapper.h"
#include "jnifiles.h"

#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Codes of MapiConstants */
#define MAPI_INIT_EXCEPTION 0
#define MAPI_MSGDELETE_EXCEPTION 1
#define MAPI_MSGRETRIEVAL_EXCEPTION 2
#define MAPI_INBOXACCESS_EXCEPTION 3
#define MAPI_NONEWMAIL_EXCEPTION 6
#define LEVEL_FINE 2

/* One session: the session, message store and Inbox handles all point at it. */
typedef struct { char *inbox; int access; } session_t;

typedef struct { char *name; long long time; } msg_t;

static void set_long(JNIEnv *env, jobject self, const char *field, jlong v)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, cls, field, "J"), v);
    (*env)->DeleteLocalRef(env, cls);
}

/* Leaves the error code and text for the Java side. */
static void fail(JNIEnv *env, jobject self, int type, const char *what, const char *name)
{
    char msg[4200];
    snprintf(msg, sizeof msg, "%s%s%s", what, name ? ": " : "", name ? name : "");
    jclass cls = (*env)->GetObjectClass(env, self);
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "mExceptionType", "I"), type);
    jstring s = jstr(env, msg, strlen(msg));
    (*env)->SetObjectField(env, self,
                           (*env)->GetFieldID(env, cls, "mLastError", "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

/* Calls back the private void method name(sig) of the wrapper. */
static void callback(JNIEnv *env, jobject self, const char *name, int level, const char *text)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jstring s = jstr(env, text, strlen(text));
    if (level < 0)
        (*env)->CallVoidMethod(env, self,
            (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V"), s);
    else
        (*env)->CallVoidMethod(env, self,
            (*env)->GetMethodID(env, cls, name, "(ILjava/lang/String;)V"), (jint) level, s);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
}

static session_t *session(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jlong p = (*env)->GetLongField(env, self, (*env)->GetFieldID(env, cls, "mSessionPointer", "J"));
    (*env)->DeleteLocalRef(env, cls);
    return (session_t *) (intptr_t) p;
}

/* The message file an entry id names, or NULL if the id is not a plain file name. */
static char *message_path(JNIEnv *env, jobject self, jbyteArray id)
{
    session_t *s = session(env, self);
    jsize n = (*env)->GetArrayLength(env, id);
    char *name = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, id, 0, n, (jbyte *) name);
    name[n] = 0;
    char *path = NULL;
    if (s != NULL && n > 0 && strlen(name) == (size_t) n && strchr(name, '/') == NULL
        && strcmp(name, "..") != 0 && strcmp(name, ".") != 0) {
        path = malloc(strlen(s->inbox) + n + 2);
        sprintf(path, "%s/%s", s->inbox, name);
    }
    free(name);
    return path;
}

static long long mtime_ms(const struct stat *st)
{
    return (long long) st->st_mtim.tv_sec * 1000 + st->st_mtim.tv_nsec / 1000000;
}

static int by_time(const void *a, const void *b)
{
    const msg_t *x = a, *y = b;
    return x->time != y->time ? (x->time < y->time ? -1 : 1) : strcmp(x->name, y->name);
}

JNIEXPORT jboolean JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeInitSession
  (JNIEnv *env, jobject self, jstring profile, jboolean access)
{
    struct stat st;
    const char *p = profile != NULL ? (*env)->GetStringUTFChars(env, profile, NULL) : NULL;
    if (p == NULL || stat(p, &st) != 0 || !S_ISDIR(st.st_mode)) {
        fail(env, self, MAPI_INIT_EXCEPTION, "Cannot log on to the MAPI profile", p);
        if (p != NULL)
            (*env)->ReleaseStringUTFChars(env, profile, p);
        return JNI_FALSE;
    }
    session_t *s = malloc(sizeof(session_t));
    s->inbox = strdup(p);
    s->access = access;
    (*env)->ReleaseStringUTFChars(env, profile, p);
    set_long(env, self, "mSessionPointer", (jlong) (intptr_t) s);
    set_long(env, self, "mMessageStorePointer", (jlong) (intptr_t) s);
    set_long(env, self, "mInboxPointer", (jlong) (intptr_t) s);
    callback(env, self, "reportMajorEvent", -1, "Logged on to the Exchange mailbox");
    callback(env, self, "logInfo", LEVEL_FINE, s->inbox);
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeGetNewMessageInfo
  (JNIEnv *env, jobject self, jlong timestamp)
{
    session_t *s = session(env, self);
    DIR *d = opendir(s->inbox);
    if (d == NULL) {
        fail(env, self, MAPI_INBOXACCESS_EXCEPTION, "Cannot open the Inbox", s->inbox);
        return NULL;
    }
    msg_t *msgs = NULL;
    int n = 0;
    struct dirent *e;
    struct stat st;
    while ((e = readdir(d)) != NULL) {
        size_t l = strlen(e->d_name);
        char *path = malloc(strlen(s->inbox) + l + 2);
        sprintf(path, "%s/%s", s->inbox, e->d_name);
        if (l > 4 && strcmp(e->d_name + l - 4, ".eml") == 0 && stat(path, &st) == 0
            && S_ISREG(st.st_mode) && mtime_ms(&st) > timestamp) {
            msgs = realloc(msgs, (n + 1) * sizeof(msg_t));
            msgs[n].name = strdup(e->d_name);
            msgs[n++].time = mtime_ms(&st);
        }
        free(path);
    }
    closedir(d);
    if (n == 0) {
        fail(env, self, MAPI_NONEWMAIL_EXCEPTION, "No new mail", NULL);
        return NULL;
    }
    qsort(msgs, n, sizeof(msg_t), by_time);
    jclass cls = (*env)->FindClass(env, "[B");
    jobjectArray r = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jsize l = (jsize) strlen(msgs[i].name);
        jbyteArray id = (*env)->NewByteArray(env, l);
        (*env)->SetByteArrayRegion(env, id, 0, l, (const jbyte *) msgs[i].name);
        (*env)->SetObjectArrayElement(env, r, i, id);
        (*env)->DeleteLocalRef(env, id);
        free(msgs[i].name);
    }
    free(msgs);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeGetMessage
  (JNIEnv *env, jobject self, jbyteArray id)
{
    char *path = message_path(env, self, id);
    size_t len;
    char *text = path != NULL ? read_file(path, &len) : NULL;
    if (text == NULL) {
        fail(env, self, MAPI_MSGRETRIEVAL_EXCEPTION, "Cannot read the message", path);
        free(path);
        return NULL;
    }
    jbyteArray r = (*env)->NewByteArray(env, (jsize) len);
    (*env)->SetByteArrayRegion(env, r, 0, (jsize) len, (const jbyte *) text);
    free(text);
    free(path);
    return r;
}

JNIEXPORT jboolean JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeDeleteMessage
  (JNIEnv *env, jobject self, jbyteArray id)
{
    char *path = message_path(env, self, id);
    int ok = path != NULL && session(env, self)->access && unlink(path) == 0;
    if (!ok)
        fail(env, self, MAPI_MSGDELETE_EXCEPTION,
             session(env, self)->access ? "Cannot delete the message" : "No delete access", path);
    free(path);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeGetMsgCreationTime
  (JNIEnv *env, jobject self, jbyteArray id)
{
    char *path = message_path(env, self, id);
    struct stat st;
    jlong t = (path != NULL && stat(path, &st) == 0) ? mtime_ms(&st) : 0;
    if (t == 0)
        fail(env, self, MAPI_MSGRETRIEVAL_EXCEPTION, "Cannot read the message time", path);
    free(path);
    return t;
}

JNIEXPORT jboolean JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeDone
  (JNIEnv *env, jobject self)
{
    session_t *s = session(env, self);
    set_long(env, self, "mSessionPointer", 0);
    set_long(env, self, "mMessageStorePointer", 0);
    set_long(env, self, "mInboxPointer", 0);
    if (s != NULL) {
        free(s->inbox);
        free(s);
    }
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL Java_st_ata_mc_exim_msems_MapiImporterWrapper_nativeGetProfileList
  (JNIEnv *env, jclass cls)
{
    jclass str = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObjectArray(env, 0, str, NULL);
}
