/*
 * Shared by the native stand-ins in this directory (mcoutlook, BlMapiImporter, mcwab): reading
 * plain files, key=value records, and filling the project's AList records through JNI.
 */
#include "jnifiles.h"

#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define ALIST "st/ata/util/AList"

char *read_file(const char *path, size_t *len)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL)
        return NULL;
    size_t cap = 4096, n = 0, r;
    char *buf = malloc(cap + 1);
    while ((r = fread(buf + n, 1, cap - n, f)) > 0) {
        n += r;
        if (n == cap)
            buf = realloc(buf, (cap *= 2) + 1);
    }
    fclose(f);
    buf[n] = 0;
    if (len != NULL)
        *len = n;
    return buf;
}

static void unescape(char *s)
{
    char *d = s;
    for (; *s; s++) {
        if (*s == '\\' && (s[1] == 'n' || s[1] == '\\'))
            *d++ = (*++s == 'n') ? '\n' : '\\';
        else
            *d++ = *s;
    }
    *d = 0;
}

record_t *parse_records(char *text, int *count)
{
    record_t *recs = NULL;
    int n = 0, open = 0;
    for (char *line = text; line != NULL && *line; ) {
        char *next = strchr(line, '\n');
        if (next != NULL)
            *next++ = 0;
        size_t l = strlen(line);
        if (l > 0 && line[l - 1] == '\r')
            line[--l] = 0;
        char *eq = strchr(line, '=');
        if (l == 0) {
            open = 0;
        } else if (line[0] != '#' && eq != NULL) {
            if (!open) {
                recs = realloc(recs, (n + 1) * sizeof(record_t));
                recs[n].kv = NULL;
                recs[n++].n = 0;
                open = 1;
            }
            record_t *r = &recs[n - 1];
            *eq = 0;
            unescape(eq + 1);
            r->kv = realloc(r->kv, (r->n + 1) * sizeof(kv_t));
            r->kv[r->n].key = line;
            r->kv[r->n++].val = eq + 1;
        }
        line = next;
    }
    *count = n;
    return recs;
}

jstring jstr(JNIEnv *env, const char *s, size_t n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray b = (*env)->NewByteArray(env, (jsize) n);
    (*env)->SetByteArrayRegion(env, b, 0, (jsize) n, (const jbyte *) s);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jstring r = (*env)->NewObject(env, cls, ctor, b, cs);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static jobject call(JNIEnv *env, jobject alist, const char *name, const char *sig, const char *key)
{
    jclass cls = (*env)->FindClass(env, ALIST);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jstring k = (*env)->NewStringUTF(env, key);
    jobject r = (*env)->CallObjectMethod(env, alist, m, k);
    if ((*env)->ExceptionCheck(env))
        r = NULL;
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

/* The AList int method name (getType, getInt) of key, or dflt when it throws. */
static int call_int(JNIEnv *env, jobject alist, const char *name, const char *key, int dflt)
{
    jclass cls = (*env)->FindClass(env, ALIST);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)I");
    jstring k = (*env)->NewStringUTF(env, key);
    int v = (*env)->CallIntMethod(env, alist, m, k);
    if ((*env)->ExceptionCheck(env))
        v = dflt;
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

static int type_of(JNIEnv *env, jobject alist, const char *key)
{
    return call_int(env, alist, "getType", key, 0);
}

/* The UTF-8 bytes of a Java String, malloc'd and NUL-terminated. */
static char *cstr(JNIEnv *env, jstring s)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray b = (*env)->CallObjectMethod(env, s, m, cs);
    jsize n = (*env)->ExceptionCheck(env) ? 0 : (*env)->GetArrayLength(env, b);
    char *r = malloc(n + 1);
    if (n > 0)
        (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *) r);
    r[n] = 0;
    (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

char *get_string(JNIEnv *env, jobject alist, const char *key)
{
    if (type_of(env, alist, key) != 5)
        return NULL;
    jstring s = call(env, alist, "getString", "(Ljava/lang/String;)Ljava/lang/String;", key);
    char *r = cstr(env, s);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

int get_int(JNIEnv *env, jobject alist, const char *key, int dflt)
{
    return type_of(env, alist, key) != 3 ? dflt : call_int(env, alist, "getInt", key, dflt);
}

char **get_string_array(JNIEnv *env, jobject alist, const char *key, int *n)
{
    if (type_of(env, alist, key) != 133)
        return NULL;
    jobjectArray a = call(env, alist, "getStringArray", "(Ljava/lang/String;)[Ljava/lang/String;", key);
    *n = (*env)->GetArrayLength(env, a);
    char **r = calloc(*n + 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, a, i);
        r[i] = s != NULL ? cstr(env, s) : strdup("");
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, a);
    return r;
}

int *get_int_array(JNIEnv *env, jobject alist, const char *key, int *n)
{
    if (type_of(env, alist, key) != 131)
        return NULL;
    jintArray a = call(env, alist, "getIntArray", "(Ljava/lang/String;)[I", key);
    *n = (*env)->GetArrayLength(env, a);
    int *r = malloc((*n + 1) * sizeof(int));
    (*env)->GetIntArrayRegion(env, a, 0, *n, (jint *) r);
    (*env)->DeleteLocalRef(env, a);
    return r;
}

jobject new_alist(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, "st/ata/util/HashtableAList");
    jobject r = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static void put(JNIEnv *env, jobject alist, const char *name, const char *sig, const char *key, jobject v)
{
    jclass cls = (*env)->FindClass(env, ALIST);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallVoidMethod(env, alist, m, k, v);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, v);
    (*env)->DeleteLocalRef(env, cls);
}

void put_string(JNIEnv *env, jobject alist, const char *key, const char *val)
{
    put(env, alist, "putString", "(Ljava/lang/String;Ljava/lang/String;)V", key,
        jstr(env, val, strlen(val)));
}

void put_int(JNIEnv *env, jobject alist, const char *key, int val)
{
    jclass cls = (*env)->FindClass(env, ALIST);
    jmethodID m = (*env)->GetMethodID(env, cls, "putInt", "(Ljava/lang/String;I)V");
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallVoidMethod(env, alist, m, k, (jint) val);
    (*env)->ExceptionCheck(env);
    (*env)->DeleteLocalRef(env, k);
    (*env)->DeleteLocalRef(env, cls);
}

void put_alist(JNIEnv *env, jobject alist, const char *key, jobject val)
{
    put(env, alist, "putAList", "(Ljava/lang/String;Lst/ata/util/AList;)V", key, val);
}

void put_string_array(JNIEnv *env, jobject alist, const char *key, char **vals, int n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        jstring s = jstr(env, vals[i], strlen(vals[i]));
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    (*env)->DeleteLocalRef(env, cls);
    put(env, alist, "putStringArray", "(Ljava/lang/String;[Ljava/lang/String;)V", key, a);
}

void put_alist_array(JNIEnv *env, jobject alist, const char *key, jobject *vals, int n)
{
    jclass cls = (*env)->FindClass(env, ALIST);
    jobjectArray a = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, a, i, vals[i]);
        (*env)->DeleteLocalRef(env, vals[i]);
    }
    (*env)->DeleteLocalRef(env, cls);
    put(env, alist, "putAListArray", "(Ljava/lang/String;[Lst/ata/util/AList;)V", key, a);
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, cls, "mPointer", "J");
    (*env)->DeleteLocalRef(env, cls);
    return f;
}

void *get_handle(JNIEnv *env, jobject self)
{
    return (void *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

void set_handle(JNIEnv *env, jobject self, void *p)
{
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) p);
}

int split_list(char *s, char sep, char **out, int max)
{
    int n = 0;
    while (s != NULL && n < max) {
        char *next = strchr(s, sep);
        if (next != NULL)
            *next++ = 0;
        while (*s == ' ' || *s == '\t')
            s++;
        char *e = s + strlen(s);
        while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r'))
            *--e = 0;
        if (*s)
            out[n++] = s;
        s = next;
    }
    return n;
}
