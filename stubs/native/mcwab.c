/*
 * Stand-in for "mcwab", the native Windows Address Book library behind
 * st.ata.mc.exim.olex.OutlookExpressContactsWrapper. Windows finds the user's address book
 * through the registry; this host finds it through the Java system property "mcwab.file", the
 * path of a plain key=value file. Each record (records are separated by blank lines) is one
 * entry, its keys the ones the importer reads (display-name=..., email-address=...,
 * home-city=..., birthday=<FILETIME>...). "email-addresses" repeats once per address and is
 * served as a String[]; "distribution-list" repeats once per member address and is served as an
 * AList[] of {email-address}, which makes the entry a list (an empty value adds no member).
 * It hands the entries over; the Java side maps them.
 */
#include "st_ata_mc_exim_olex_OutlookExpressContactsWrapper.h"
#include "jnifiles.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXVALS 256

typedef struct { char *text; record_t *recs; int n; int next; } book_t;

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_init
  (JNIEnv *env, jobject self, jobject params, jobject lis, jobject logger)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                             "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "mcwab.file");
    jstring val = (*env)->CallStaticObjectMethod(env, sys, gp, key);
    if ((*env)->ExceptionCheck(env))
        val = NULL;
    const char *path = val != NULL ? (*env)->GetStringUTFChars(env, val, NULL) : NULL;
    char *text = path != NULL ? read_file(path, NULL) : NULL;
    if (text == NULL) {
        char msg[4200];
        snprintf(msg, sizeof msg, "Cannot open the address book %s",
                 path != NULL ? path : "(mcwab.file not set)");
        put_string(env, params, "message", msg);
    }
    if (path != NULL)
        (*env)->ReleaseStringUTFChars(env, val, path);
    if (text == NULL)
        return -1;
    book_t *b = calloc(1, sizeof(book_t));
    b->text = text;
    b->recs = parse_records(text, &b->n);
    set_handle(env, self, b);
    return 0;
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_nextDoc
  (JNIEnv *env, jobject self, jobject doc)
{
    book_t *b = get_handle(env, self);
    if (b == NULL || b->next >= b->n)
        return -1;
    record_t *r = &b->recs[b->next++];
    char *emails[MAXVALS];
    jobject members[MAXVALS];
    int ne = 0, nm = 0, list = 0;
    for (int i = 0; i < r->n; i++) {
        kv_t *kv = &r->kv[i];
        if (strcmp(kv->key, "email-addresses") == 0 && ne < MAXVALS) {
            emails[ne++] = kv->val;
        } else if (strcmp(kv->key, "distribution-list") == 0) {
            list = 1;
            if (*kv->val && nm < MAXVALS) {
                members[nm] = new_alist(env);
                put_string(env, members[nm++], "email-address", kv->val);
            }
        } else {
            put_string(env, doc, kv->key, kv->val);
        }
    }
    if (ne > 0)
        put_string_array(env, doc, "email-addresses", emails, ne);
    if (list)
        put_alist_array(env, doc, "distribution-list", members, nm);
    return 0;
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_olex_OutlookExpressContactsWrapper_done
  (JNIEnv *env, jobject self)
{
    book_t *b = get_handle(env, self);
    if (b == NULL)
        return;
    set_handle(env, self, NULL);
    for (int i = 0; i < b->n; i++)
        free(b->recs[i].kv);
    free(b->recs);
    free(b->text);
    free(b);
}
