/*
 * Stand-in for "mcoutlook", the native MAPI library behind st.ata.mc.exim.outlook.MapiImplWrapper
 * (Outlook's store, read through MAPI on Windows). It serves the items of a plain directory named
 * by "Mbox-Filename" (where Outlook's import names the .pst file):
 *   - the directory is the store's top folder (its name is "outlook-root", e.g. "Personal
 *     Folders"); each subdirectory is a folder;
 *   - <name>.eml: a message (ItemType 0) as RFC 822 text; its "Keywords" header gives its
 *     categories, as Outlook writes them, and a "Status" header without R (mbox's read flag)
 *     or none at all makes it unread;
 *   - <name>.ics: a calendar item (ItemType 1); the first VCALENDAR block is the item, the
 *     following blocks its recurrence exceptions (RecEvent1..N); CATEGORIES lines give its
 *     categories;
 *   - <name>.contact: a contact (ItemType 2) as key=value lines named like the MAPI properties
 *     (LastName=..., Email1Address=..., MessageClass=IPM.DistList, ListName=...); Categories and
 *     MemberEmailAddresses repeat once per value.
 * A store not named "default" is chosen by "storeid" (another directory), and its folder by
 * "root-folder" (the path's names) or "entryid" (a relative path). Only the ImportTypes are
 * served; "after-date" (seconds) skips older messages. "NewVersion" 1 lists the store's nameless
 * root folder first, as MAPI does for the reader. It hands items over; the Java side maps them.
 */
#include "st_ata_mc_exim_outlook_MapiImplWrapper.h"
#include "jnifiles.h"

#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

typedef struct { char *name; char *full; int parent; } folder_t;
typedef struct { int type; int folder; char *path; int size; } item_t;

typedef struct {
    folder_t *folders; int nf;
    item_t *items; int ni;
    int next;
    volatile int cancelled;
    int newversion;   /* "NewVersion" 1: status as the reader's marks, else as the importer's tags */
    char body[4096];  /* temp file holding the last message's body, "" if none */
} store_t;

static const char *CONTACT_KEYS[] = {
    "AssistantTelephoneNumber", "Birthday", "Business2TelephoneNumber", "BusinessAddressCity",
    "BusinessAddressCountry", "BusinessAddressPostOfficeBox", "BusinessAddressPostalCode",
    "BusinessAddressState", "BusinessAddressStreet", "BusinessFaxNumber",
    "BusinessTelephoneNumber", "CallbackTelephoneNumber", "CarTelephoneNumber",
    "CompanyMainTelephoneNumber", "CompanyName", "Department", "Email1Address", "Email2Address",
    "Email3Address", "FirstName", "FullName", "Home2TelephoneNumber", "HomeAddressCity",
    "HomeAddressCountry", "HomeAddressPostOfficeBox", "HomeAddressPostalCode", "HomeAddressState",
    "HomeAddressStreet", "HomeFaxNumber", "HomeTelephoneNumber", "ISDNNumber", "JobTitle",
    "LastName", "ListDescription", "ListName", "MiddleName", "MobileTelephoneNumber", "NickName",
    "Note", "OtherFaxNumber", "OtherTelephoneNumber", "PagerNumber", "PersonalHomePage",
    "PrimaryTelephoneNumber", "RadioTelephoneNumber", "Suffix", "TTYTDDTelephoneNumber",
    "TelexNumber", "Title", "WebPage", NULL };

#define MAXVALS 256

static int cmp(const void *a, const void *b)
{
    return strcmp(*(char *const *) a, *(char *const *) b);
}

static char *join(const char *a, const char *b)
{
    char *r = malloc(strlen(a) + strlen(b) + 2);
    sprintf(r, "%s%s%s", a, *a ? "/" : "", b);
    return r;
}

static int item_type(const char *name)
{
    const char *dot = strrchr(name, '.');
    if (dot == NULL)
        return -1;
    return !strcmp(dot, ".eml") ? 0 : !strcmp(dot, ".ics") ? 1 : !strcmp(dot, ".contact") ? 2 : -1;
}

/* Adds the folder at dir, its items and then its subfolders, so parents come first. */
static void scan(store_t *s, const char *dir, const char *name, int parent, const int *wanted,
                 long after)
{
    int me = s->nf++;
    s->folders = realloc(s->folders, s->nf * sizeof(folder_t));
    s->folders[me].name = strdup(name);
    s->folders[me].parent = parent;
    s->folders[me].full = join(parent >= 0 ? s->folders[parent].full : "", name);

    DIR *d = opendir(dir);
    if (d == NULL)
        return;
    char **names = NULL;
    int n = 0;
    struct dirent *e;
    while ((e = readdir(d)) != NULL) {
        if (e->d_name[0] == '.')
            continue;
        names = realloc(names, (n + 1) * sizeof(char *));
        names[n++] = strdup(e->d_name);
    }
    closedir(d);
    qsort(names, n, sizeof(char *), cmp);
    struct stat st;
    for (int pass = 0; pass < 2; pass++) {
        for (int i = 0; i < n; i++) {
            char *path = join(dir, names[i]);
            int t = item_type(names[i]);
            if (stat(path, &st) != 0) {
                free(path);
            } else if (pass == 1 && S_ISDIR(st.st_mode)) {
                scan(s, path, names[i], me, wanted, after);
                free(path);
            } else if (pass == 0 && S_ISREG(st.st_mode) && t >= 0 && wanted[t]
                       && !(t == 0 && st.st_mtime < after)) {
                s->items = realloc(s->items, (s->ni + 1) * sizeof(item_t));
                item_t it = { t, me, path, (int) st.st_size };
                s->items[s->ni++] = it;
            } else {
                free(path);
            }
        }
    }
    for (int i = 0; i < n; i++)
        free(names[i]);
    free(names);
}

static void drop_body(store_t *s)
{
    if (s->body[0]) {
        unlink(s->body);
        s->body[0] = 0;
    }
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_init
  (JNIEnv *env, jobject self, jobject params, jobject lis, jobject logger)
{
    int n = 0;
    char *pst = get_string(env, params, "Mbox-Filename");
    if (get_int(env, params, "default", 1) != 1) {
        char *sid = get_string(env, params, "storeid");
        char **rf = get_string_array(env, params, "root-folder", &n);
        char *eid = get_string(env, params, "entryid");
        if (sid != NULL && *sid) {
            free(pst);
            pst = sid;
        }
        for (int i = 0; rf != NULL && i < n && pst != NULL; i++) {
            char *p = join(pst, rf[i]);
            free(pst);
            pst = p;
        }
        if (rf == NULL && eid != NULL && *eid && pst != NULL) {
            char *p = join(pst, eid);
            free(pst);
            pst = p;
        }
    }
    struct stat st;
    if (pst == NULL || stat(pst, &st) != 0 || !S_ISDIR(st.st_mode)) {
        char msg[4200];
        snprintf(msg, sizeof msg, "Cannot open the Outlook store %s", pst != NULL ? pst : "(none)");
        put_string(env, params, "message", msg);
        free(pst);
        return -1;
    }
    int wanted[3] = { 0, 0, 0 };
    int *types = get_int_array(env, params, "ImportTypes", &n);
    for (int i = 0; types != NULL && i < n; i++)
        if (types[i] >= 0 && types[i] < 3)
            wanted[types[i]] = 1;
    free(types);

    store_t *s = calloc(1, sizeof(store_t));
    int parent = -1;
    s->newversion = get_int(env, params, "NewVersion", 0) == 1;
    if (s->newversion) {
        s->folders = malloc(sizeof(folder_t));
        folder_t root = { strdup(""), strdup(""), -1 };
        s->folders[s->nf++] = root;
        parent = 0;
    }
    char *slash = strrchr(pst, '/');
    while (slash != NULL && slash[1] == 0 && slash > pst) {  /* trailing slashes */
        *slash = 0;
        slash = strrchr(pst, '/');
    }
    const char *top = slash != NULL ? slash + 1 : pst;
    scan(s, pst, top, parent, wanted, get_int(env, params, "after-date", 0));

    jobject *fl = malloc(s->nf * sizeof(jobject));
    for (int i = 0; i < s->nf; i++) {
        fl[i] = new_alist(env);
        put_string(env, fl[i], "name", s->folders[i].name);
        put_int(env, fl[i], "parent", s->folders[i].parent);
        put_string(env, fl[i], "logical-name", s->folders[i].name);
    }
    put_alist_array(env, params, "folders", fl, s->nf);
    free(fl);
    long total = 0;
    for (int i = 0; i < s->ni; i++)
        total += s->items[i].size;
    put_int(env, params, "messages-count", s->ni);
    put_int(env, params, "total-size", (int) total);
    put_string(env, params, "outlook-root", top);
    free(pst);
    set_handle(env, self, s);
    return 0;
}

/* Fills "categories" and "Categories" from a comma-separated list (NULL for none). */
static void put_categories(JNIEnv *env, jobject doc, char *list)
{
    char *vals[MAXVALS];
    int n = list != NULL ? split_list(list, ',', vals, MAXVALS) : 0;
    put_string_array(env, doc, "categories", vals, n);
    put_string_array(env, doc, "Categories", vals, n);
}

static int message(JNIEnv *env, store_t *s, jobject doc, char *text, size_t len)
{
    char *names[MAXVALS], *values[MAXVALS], *keywords = NULL;
    int unread = 1;
    int n = 0;
    char *p = text, *end = text + len;
    while (p < end && *p != '\n' && !(*p == '\r' && p[1] == '\n')) {
        char *eol = memchr(p, '\n', end - p);
        char *next = eol != NULL ? eol + 1 : end;
        char *stop = (eol != NULL && eol > p && eol[-1] == '\r') ? eol - 1 : (eol ? eol : end);
        *stop = 0;
        if ((*p == ' ' || *p == '\t') && n > 0) {          /* unfold a continuation line */
            char *v = malloc(strlen(values[n - 1]) + strlen(p) + 1);
            sprintf(v, "%s%s", values[n - 1], p);
            free(values[n - 1]);
            values[n - 1] = v;
        } else if (strchr(p, ':') != NULL && n < MAXVALS) {
            char *colon = strchr(p, ':'), *v = colon + 1;
            *colon = 0;
            while (*v == ' ' || *v == '\t')
                v++;
            names[n] = p;
            values[n++] = strdup(v);
        }
        p = next;
    }
    if (p < end)                                            /* skip the blank line */
        p += (*p == '\r') ? 2 : 1;
    for (int i = 0; i < n; i++)
        if (strcasecmp(names[i], "Keywords") == 0)
            keywords = strdup(values[i]);
        else if (strcasecmp(names[i], "Status") == 0)
            unread = strchr(values[i], 'R') == NULL;
    put_string_array(env, doc, "Header-Names", names, n);
    put_string_array(env, doc, "Header-Values", values, n);
    for (int i = 0; i < n; i++)
        free(values[i]);
    put_categories(env, doc, keywords);
    free(keywords);
    char *status = s->newversion ? "unread" : "$status_unread";
    put_string_array(env, doc, "tags", &status, unread);

    const char *tmp = getenv("TMPDIR");
    snprintf(s->body, sizeof s->body, "%s/mcoutlook-XXXXXX", tmp != NULL && *tmp ? tmp : "/tmp");
    int fd = mkstemp(s->body);
    if (fd < 0) {
        s->body[0] = 0;
        return -1;
    }
    ssize_t w = 0;
    for (size_t done = 0; done < (size_t) (end - p) && w >= 0; done += w)
        w = write(fd, p + done, (end - p) - done);
    close(fd);
    put_string(env, doc, "BodyName", s->body);
    return w < 0 ? -1 : 0;
}

static char *vcal_end(char *p)
{
    char *e = strstr(p, "END:VCALENDAR");
    if (e == NULL)
        return p + strlen(p);
    e += strlen("END:VCALENDAR");
    while (*e == '\r' || *e == '\n')
        e++;
    return e;
}

static void calendar(JNIEnv *env, jobject doc, char *text)
{
    char *first = strstr(text, "BEGIN:VCALENDAR");
    if (first == NULL)
        first = text;
    char *rest = vcal_end(first), *cats = NULL;
    int count = 0;
    for (char *b = strstr(rest, "BEGIN:VCALENDAR"); b != NULL; b = strstr(b, "BEGIN:VCALENDAR")) {
        char *e = vcal_end(b), key[32], c = *e;
        jobject ev = new_alist(env);
        *e = 0;
        put_string(env, ev, "iCalString", b);
        *e = c;
        snprintf(key, sizeof key, "RecEvent%d", ++count);
        put_alist(env, doc, key, ev);
        b = e;
    }
    *rest = 0;
    put_string(env, doc, "iCalString", first);
    put_int(env, doc, "RecEvCount", count);
    for (char *l = first; l != NULL; l = strchr(l, '\n')) {
        l += (*l == '\n');
        if (strncmp(l, "CATEGORIES", 10) == 0 && (l[10] == ':' || l[10] == ';')
            && strchr(l, ':') != NULL) {
            char *v = strchr(l, ':') + 1, *eol = strchr(v, '\n');
            size_t n = eol != NULL ? (size_t) (eol - v) : strlen(v), old = cats ? strlen(cats) : 0;
            cats = realloc(cats, old + n + 2);
            sprintf(cats + old, "%s%.*s", old ? "," : "", (int) n, v);
        }
    }
    put_categories(env, doc, cats);
    free(cats);
}

static void contact(JNIEnv *env, jobject doc, char *text)
{
    int nr = 0;
    record_t *r = parse_records(text, &nr);
    char *cats[MAXVALS], *members[MAXVALS];
    int nc = 0, nm = 0, cls = 0;
    for (int i = 0; CONTACT_KEYS[i] != NULL; i++)
        put_string(env, doc, CONTACT_KEYS[i], "");
    for (int j = 0; j < nr; j++) {
        for (int i = 0; i < r[j].n; i++) {
            kv_t *kv = &r[j].kv[i];
            if (strcmp(kv->key, "Categories") == 0 && nc < MAXVALS)
                cats[nc++] = kv->val;
            else if (strcmp(kv->key, "MemberEmailAddresses") == 0 && nm < MAXVALS)
                members[nm++] = kv->val;
            else
                put_string(env, doc, kv->key, kv->val);
            cls |= strcmp(kv->key, "MessageClass") == 0;
        }
        free(r[j].kv);
    }
    free(r);
    if (!cls)
        put_string(env, doc, "MessageClass", "IPM.Contact");
    put_string_array(env, doc, "categories", cats, nc);
    put_string_array(env, doc, "Categories", cats, nc);
    put_string_array(env, doc, "MemberEmailAddresses", members, nm);
}

JNIEXPORT jint JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_nextDoc
  (JNIEnv *env, jobject self, jobject doc)
{
    store_t *s = get_handle(env, self);
    if (s == NULL)
        return -1;
    drop_body(s);
    if (s->cancelled || s->next >= s->ni)
        return -1;
    item_t *it = &s->items[s->next++];
    folder_t *f = &s->folders[it->folder];
    size_t len;
    char *text = read_file(it->path, &len);
    if (text == NULL)
        return -1;
    put_int(env, doc, "ItemType", it->type);
    put_int(env, doc, "size", it->size);
    put_string(env, doc, "folder-name", f->name);
    put_string_array(env, doc, "ftags", &f->full, 1);
    put_string_array(env, doc, "tags", NULL, 0);
    int r = 0;
    if (it->type == 0)
        r = message(env, s, doc, text, len);
    else if (it->type == 1)
        calendar(env, doc, text);
    else
        contact(env, doc, text);
    free(text);
    return r;
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_cancel
  (JNIEnv *env, jobject self)
{
    store_t *s = get_handle(env, self);
    if (s != NULL)
        s->cancelled = 1;
}

JNIEXPORT void JNICALL Java_st_ata_mc_exim_outlook_MapiImplWrapper_done
  (JNIEnv *env, jobject self)
{
    store_t *s = get_handle(env, self);
    if (s == NULL)
        return;
    set_handle(env, self, NULL);
    drop_body(s);
    for (int i = 0; i < s->nf; i++) {
        free(s->folders[i].name);
        free(s->folders[i].full);
    }
    for (int i = 0; i < s->ni; i++)
        free(s->items[i].path);
    free(s->folders);
    free(s->items);
    free(s);
}
