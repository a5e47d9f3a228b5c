/*
 * Shared by the native stand-ins in this directory (mcoutlook, BlMapiImporter, mcwab): reading
 * plain files, key=value records, and filling the project's AList records through JNI.
 */
#ifndef JNIFILES_H
#define JNIFILES_H

#include <jni.h>
#include <stddef.h>

/** One key=value pair of a record. */
typedef struct { char *key; char *val; } kv_t;

/** Records of key=value lines, separated by blank lines; '#' starts a comment line. */
typedef struct { kv_t *kv; int n; } record_t;

/** The whole file, NUL-terminated, in memory the caller frees; NULL if unreadable. */
char *read_file(const char *path, size_t *len);

/** Parses text (changed in place) into records; "\n" and "\\" in values stand for a newline and a backslash. */
record_t *parse_records(char *text, int *count);

/** A Java String decoded as UTF-8 from n bytes. */
jstring jstr(JNIEnv *env, const char *s, size_t n);

/** The value under key as a UTF-8 C string the caller frees; NULL unless it is a String. */
char *get_string(JNIEnv *env, jobject alist, const char *key);

/** The int under key, or dflt unless it is an int. */
int get_int(JNIEnv *env, jobject alist, const char *key, int dflt);

/** The String[] under key as UTF-8 C strings (each and the array freed by the caller); NULL if absent. */
char **get_string_array(JNIEnv *env, jobject alist, const char *key, int *n);

/** The int[] under key (freed by the caller); NULL if absent. */
int *get_int_array(JNIEnv *env, jobject alist, const char *key, int *n);

jobject new_alist(JNIEnv *env);
void put_string(JNIEnv *env, jobject alist, const char *key, const char *val);
void put_int(JNIEnv *env, jobject alist, const char *key, int val);
void put_alist(JNIEnv *env, jobject alist, const char *key, jobject val);
/** Puts n C strings as a String[]. */
void put_string_array(JNIEnv *env, jobject alist, const char *key, char **vals, int n);
/** Puts n ALists as an AList[]. */
void put_alist_array(JNIEnv *env, jobject alist, const char *key, jobject *vals, int n);

/** The native handle kept in the wrapper's long field mPointer. */
void *get_handle(JNIEnv *env, jobject self);
void set_handle(JNIEnv *env, jobject self, void *p);

/** Splits s (changed in place) at sep into trimmed, non-empty parts; returns their count. */
int split_list(char *s, char sep, char **out, int max);

#endif
