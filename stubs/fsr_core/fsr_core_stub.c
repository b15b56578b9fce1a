/*
 * fsr_core_stub.c: a plain stand-in for the app's native core library "fsr_core".
 *
 * The real core is an engine of its own (event filter, gesture recogniser, speech decisions,
 * config store). It is not rebuilt here. This library lets the project's own JVM code run from the
 * user's start: it answers each call with the effects of Core.kt that ReaderService.handleEffect
 * already handles, computed from what the service handed it. It implements the natives of
 * com.bralavan.screenreader.core.Core that the app calls (static methods: @JvmStatic external fun
 * in an object).
 *
 * - Config: a flat JSON object {"key":"value"} kept in memory, read from the path given to init,
 *   written back atomically (path.tmp, then rename) on every change; a new config holds
 *   fast_mode "0" and notifications "1". cfgExport gives the same text as the file (keys
 *   sorted); cfgImport replaces the whole map. Non-string values are kept as their JSON text.
 *   Pronunciation rules ("pron_rules"), labels ("labels"), app profiles ("profile:<pkg>":
 *   {"settings":{...},"gestures":{...}}) and gesture assignments ("gesture:<name>") live in the
 *   same map, so they go into backups. While an app with a profile is in front (setState kind
 *   8), cfgGet answers the profile's settings.
 * - Gestures: gesture(code) maps Android's GESTURE_* code to the name MainActivity.gestureGroups
 *   stores actions under and runs that list (the profile's list for it first), each entry only
 *   when its "conds" hold against the states setState/gravity handed in, after its "delay", in
 *   order (a list of several entries on a thread of its own, each entry's speech after the first
 *   queued). In practice mode the gesture is named
 *   instead (ASK 7). touch/touchTick recognise one finger for the own engine: a touch or a tap
 *   explores at the point, a double tap clicks, a double tap held long-clicks, a swipe (one or two
 *   strokes) is answered as the gesture with Android's code.
 * - Actions (run, runNamed, ev MENU_RUN): the navigation types move over the nodes of the last
 *   window walk (nodes with P_REFRESH; REFRESH is asked for when there is none; next and previous
 *   window ask for the walk of the window beside it in the list windows() handed) and answer FOCUS
 *   plus SPEAK; the other actions of the core's list answer CLICK, LONG_CLICK, SCROLL, WEB_NAV,
 *   ASK (1 label, 2 notification history, 3/5 menus, 4 search, 7 practice), EDIT, COPY, STOP,
 *   SPEAK or APPLY, as own_action says. Every other type comes back as ACTION (id 0, v1 sync,
 *   text = the action JSON), which ServiceContext runs.
 * - Events: a focused or explored node, typed or deleted text, a new window's title and a toast
 *   are spoken (SPEAK: v1 0, v2 bit0 = queue), each after the earcon of its kind while sounds_on
 *   is set (EARCON, v1 = SoundBank's event index); so are activate, long press, scroll and copy.
 *   SCROLL_RESULT with arg 0 (NodeActionTask2: node gone or both actions refused) answers the
 *   error earcon; with arg 1 (GestureProbe, after a scroll the list took) nothing.
 *   Notifications are kept for the history and, while their switches allow, spoken as their
 *   reading mode says.
 * The lock is never held while calling back into the JVM.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <regex.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_bralavan_screenreader_core_Core_##name
#define K_SPEAK 1
#define K_STOP 2
#define K_EARCON 3
#define K_FOCUS 4
#define K_CLICK 5
#define K_LONG_CLICK 6
#define K_SCROLL 7
#define K_REFRESH 8
#define K_COPY 11
#define K_APPLY 15
#define K_WEB_NAV 16
#define K_ASK 17
#define K_EDIT 18
#define K_ACTION 10
/* SoundBank.EVENT_NAMES indices */
#define SND_FOCUS 0
#define SND_ACTIVATE 2
#define SND_LONG_PRESS 3
#define SND_SCROLL 4
#define SND_EDGE 5
#define SND_ERROR 7
#define SND_WINDOW 8
#define SND_COPY 27
#define SND_POPUP 58
#define SND_DELETE 74
#define SND_TYPING 90
#define SND_SELECT 91
#define SND_APP_CHANGE 94

/* ---------- small helpers ---------- */

typedef struct { char *s; size_t n, cap; } Buf;

static void *xmalloc(size_t n) { void *p = malloc(n ? n : 1); if (!p) abort(); return p; }
static char *xstrdup(const char *s) { size_t n = strlen(s) + 1; return memcpy(xmalloc(n), s, n); }
static char *xstrndup(const char *s, size_t n) { char *d = xmalloc(n + 1); memcpy(d, s, n); d[n] = 0; return d; }

static void b_put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        size_t c = b->cap ? b->cap : 128;
        while (c < b->n + n + 1) c *= 2;
        char *t = realloc(b->s, c);
        if (!t) abort();
        b->s = t; b->cap = c;
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}
static void b_str(Buf *b, const char *s) { b_put(b, s, strlen(s)); }
static void b_fmt(Buf *b, const char *f, ...) {
    va_list a; va_start(a, f); int n = vsnprintf(NULL, 0, f, a); va_end(a);
    if (n <= 0) return;
    char *t = xmalloc((size_t)n + 1);
    va_start(a, f); vsnprintf(t, (size_t)n + 1, f, a); va_end(a);
    b_put(b, t, (size_t)n);
    free(t);
}
static void b_reset(Buf *b) { b->n = 0; if (b->s) b->s[0] = 0; }
static char *b_take(Buf *b) { char *s = b->s ? b->s : xstrdup(""); b->s = NULL; b->n = b->cap = 0; return s; }
static void b_json(Buf *b, const char *s) { /* s as a quoted JSON string */
    b_put(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') { b_put(b, "\\", 1); b_put(b, s, 1); }
        else if (c == '\n') b_str(b, "\\n");
        else if (c == '\r') b_str(b, "\\r");
        else if (c == '\t') b_str(b, "\\t");
        else if (c < 0x20) b_fmt(b, "\\u%04x", c);
        else b_put(b, s, 1);
    }
    b_put(b, "\"", 1);
}

/* UTF-16 -> standard UTF-8 (unpaired surrogates become U+FFFD, NULs are left out). */
static char *u16to8(const jchar *c, jsize n) {
    unsigned char *o = xmalloc((size_t)n * 3 + 1), *q = o;
    for (jsize i = 0; i < n; i++) {
        unsigned u = c[i];
        if (u >= 0xD800 && u < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            u = 0x10000 + ((u - 0xD800) << 10) + (c[++i] - 0xDC00);
        else if (u >= 0xD800 && u < 0xE000) u = 0xFFFD;
        if (u == 0) continue; /* C strings hold no NUL */
        if (u < 0x80) *q++ = u;
        else if (u < 0x800) { *q++ = 0xC0 | u >> 6; *q++ = 0x80 | (u & 63); }
        else if (u < 0x10000) { *q++ = 0xE0 | u >> 12; *q++ = 0x80 | (u >> 6 & 63); *q++ = 0x80 | (u & 63); }
        else { *q++ = 0xF0 | u >> 18; *q++ = 0x80 | (u >> 12 & 63); *q++ = 0x80 | (u >> 6 & 63); *q++ = 0x80 | (u & 63); }
    }
    *q = 0;
    return (char *)o;
}
/* jstring -> standard UTF-8 (never NULL; a NULL jstring gives ""). */
static char *jutf8(JNIEnv *env, jstring s) {
    if (!s) return xstrdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) return xstrdup("");
    char *o = u16to8(c, n);
    (*env)->ReleaseStringChars(env, s, c);
    return o;
}

/* standard UTF-8 -> UTF-16 of *len chars (NULL input gives ""; bad bytes become U+FFFD). */
static jchar *u8to16(const char *u, jsize *len) {
    const unsigned char *p = (const unsigned char *)(u ? u : "");
    jchar *c = xmalloc((strlen((const char *)p) + 1) * sizeof(jchar));
    jsize k = 0;
    while (*p) {
        unsigned cp; int len;
        if (p[0] < 0x80) { cp = p[0]; len = 1; }
        else if ((p[0] & 0xE0) == 0xC0 && (p[1] & 0xC0) == 0x80) { cp = (p[0] & 31u) << 6 | (p[1] & 63u); len = 2; }
        else if ((p[0] & 0xF0) == 0xE0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80) {
            cp = (p[0] & 15u) << 12 | (p[1] & 63u) << 6 | (p[2] & 63u); len = 3;
        } else if ((p[0] & 0xF8) == 0xF0 && (p[1] & 0xC0) == 0x80 && (p[2] & 0xC0) == 0x80 && (p[3] & 0xC0) == 0x80) {
            cp = (p[0] & 7u) << 18 | (p[1] & 63u) << 12 | (p[2] & 63u) << 6 | (p[3] & 63u); len = 4;
        } else { cp = 0xFFFD; len = 1; }
        p += len;
        if (cp >= 0x10000) { cp -= 0x10000; c[k++] = 0xD800 + (cp >> 10); c[k++] = 0xDC00 + (cp & 0x3FF); }
        else c[k++] = (jchar)cp;
    }
    *len = k;
    return c;
}
static jstring jnew(JNIEnv *env, const char *u) {
    jsize k;
    jchar *c = u8to16(u, &k);
    jstring r = (*env)->NewString(env, c, k);
    free(c);
    return r;
}

/* ---------- minimal JSON reading ---------- */

static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }
static int hex4(const char *p, unsigned *v) {
    *v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i]; *v <<= 4;
        if (c >= '0' && c <= '9') *v |= c - '0';
        else if (c >= 'a' && c <= 'f') *v |= c - 'a' + 10;
        else if (c >= 'A' && c <= 'F') *v |= c - 'A' + 10;
        else return 0;
    }
    return 1;
}
/* p at '"'. Decodes into out (may be NULL); returns the position after the closing quote. */
static const char *jstr(const char *p, Buf *out) {
    if (*p++ != '"') return NULL;
    while (*p != '"') {
        unsigned char c = (unsigned char)*p;
        if (c < 0x20) return NULL;
        if (c != '\\') { if (out) b_put(out, p, 1); p++; continue; }
        char e = p[1], t[4];
        p += 2;
        switch (e) {
        case '"': case '\\': case '/': t[0] = e; break;
        case 'b': t[0] = '\b'; break;
        case 'f': t[0] = '\f'; break;
        case 'n': t[0] = '\n'; break;
        case 'r': t[0] = '\r'; break;
        case 't': t[0] = '\t'; break;
        case 'u': {
            unsigned u, l;
            if (!hex4(p, &u)) return NULL;
            p += 4;
            if (u >= 0xD800 && u < 0xDC00 && p[0] == '\\' && p[1] == 'u' && hex4(p + 2, &l) && l >= 0xDC00 && l < 0xE000) {
                u = 0x10000 + ((u - 0xD800) << 10) + (l - 0xDC00); p += 6;
            } else if (u >= 0xD800 && u < 0xE000) u = 0xFFFD;
            if (!out || u == 0) continue;
            if (u < 0x80) { t[0] = u; b_put(out, t, 1); }
            else if (u < 0x800) { t[0] = 0xC0 | u >> 6; t[1] = 0x80 | (u & 63); b_put(out, t, 2); }
            else if (u < 0x10000) { t[0] = 0xE0 | u >> 12; t[1] = 0x80 | (u >> 6 & 63); t[2] = 0x80 | (u & 63); b_put(out, t, 3); }
            else { t[0] = 0xF0 | u >> 18; t[1] = 0x80 | (u >> 12 & 63); t[2] = 0x80 | (u >> 6 & 63); t[3] = 0x80 | (u & 63); b_put(out, t, 4); }
            continue;
        }
        default: return NULL;
        }
        if (out) b_put(out, t, 1);
    }
    return p + 1;
}
/* Validates one JSON value at p; returns the position after it, or NULL. */
static const char *jskip(const char *p, int depth) {
    p = ws(p);
    if (depth > 64) return NULL;
    if (*p == '"') return jstr(p, NULL);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                if (!(p = jstr(ws(p), NULL))) return NULL;
                p = ws(p);
                if (*p++ != ':') return NULL;
            }
            if (!(p = jskip(p, depth + 1))) return NULL;
            p = ws(p);
            if (*p == close) return p + 1;
            if (*p++ != ',') return NULL;
        }
    }
    if (!strncmp(p, "true", 4) || !strncmp(p, "null", 4)) return p + 4;
    if (!strncmp(p, "false", 5)) return p + 5;
    if (*p == '-' || (*p >= '0' && *p <= '9')) {
        size_t n = strspn(p + 1, "0123456789.eE+-");
        return p + 1 + n;
    }
    return NULL;
}
static int jvalid(const char *s, char first) { /* whole text is one JSON value starting with first */
    const char *p = ws(s);
    if (first && *p != first) return 0;
    p = jskip(p, 0);
    return p && !*ws(p);
}
/* Value of a top-level member of the object text obj, or NULL. */
static const char *jget(const char *obj, const char *key) {
    const char *p = ws(obj);
    if (*p++ != '{') return NULL;
    Buf k = {0};
    for (;;) {
        p = ws(p);
        if (*p != '"') break;
        b_reset(&k);
        if (!(p = jstr(p, &k))) break;
        p = ws(p);
        if (*p++ != ':') break;
        p = ws(p);
        if (k.s && !strcmp(k.s, key)) { free(k.s); return p; }
        if (!(p = jskip(p, 0))) break;
        p = ws(p);
        if (*p++ != ',') break;
    }
    free(k.s);
    return NULL;
}
static char *jget_str(const char *obj, const char *key) { /* string member or "" */
    const char *v = jget(obj, key);
    Buf b = {0};
    if (v && *v == '"' && !jstr(v, &b)) b.n = 0;
    if (!b.s) return xstrdup("");
    b.s[b.n] = 0;
    return b_take(&b);
}
static int jget_true(const char *obj, const char *key) {
    const char *v = jget(obj, key);
    return v && (!strncmp(v, "true", 4) || *v == '1' || !strncmp(v, "\"1\"", 3));
}
static int jcount(const char *arr) { /* number of elements of a valid array */
    const char *p = ws(arr);
    int n = 0;
    if (*p++ != '[' || *(p = ws(p)) == ']') return 0;
    while ((p = jskip(p, 0))) { n++; p = ws(p); if (*p++ != ',') break; }
    return n;
}

/* ---------- config store ---------- */

typedef struct { char *key, *val; int raw; } Entry;
typedef struct { Entry *e; int n, cap; } Store;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static Store cfg;
static char *cfg_path;

static int st_find(const Store *s, const char *key, int *at) {
    int lo = 0, hi = s->n;
    while (lo < hi) {
        int m = (lo + hi) / 2, c = strcmp(s->e[m].key, key);
        if (!c) { *at = m; return 1; }
        if (c < 0) lo = m + 1; else hi = m;
    }
    *at = lo;
    return 0;
}
static void st_put(Store *s, const char *key, const char *val, int raw) { /* "" string removes */
    int at, found = st_find(s, key, &at);
    if (!raw && !*val) {
        if (!found) return;
        free(s->e[at].key); free(s->e[at].val);
        memmove(s->e + at, s->e + at + 1, (size_t)(s->n - at - 1) * sizeof(Entry));
        s->n--;
        return;
    }
    if (found) { free(s->e[at].val); s->e[at].val = xstrdup(val); s->e[at].raw = raw; return; }
    if (s->n == s->cap) {
        s->cap = s->cap ? s->cap * 2 : 64;
        Entry *t = realloc(s->e, (size_t)s->cap * sizeof(Entry));
        if (!t) abort();
        s->e = t;
    }
    memmove(s->e + at + 1, s->e + at, (size_t)(s->n - at) * sizeof(Entry));
    s->e[at] = (Entry){xstrdup(key), xstrdup(val), raw};
    s->n++;
}
static const char *st_get(const Store *s, const char *key) { int at; return st_find(s, key, &at) ? s->e[at].val : NULL; }
static void st_free(Store *s) {
    for (int i = 0; i < s->n; i++) { free(s->e[i].key); free(s->e[i].val); }
    free(s->e);
    *s = (Store){0};
}
/* Parses a flat JSON object into s; returns 0 (and leaves a partial s) when malformed. */
static int st_parse(Store *s, const char *text) {
    const char *p = ws(text);
    if (*p++ != '{') return 0;
    p = ws(p);
    if (*p == '}') return !*ws(p + 1);
    Buf k = {0}, v = {0};
    int ok = 0;
    for (;;) {
        b_reset(&k); b_reset(&v);
        if (!(p = jstr(ws(p), &k))) break;
        p = ws(p);
        if (*p++ != ':') break;
        p = ws(p);
        int raw = *p != '"';
        const char *q = raw ? jskip(p, 0) : jstr(p, &v);
        if (!q) break;
        if (raw) b_put(&v, p, (size_t)(q - p));
        st_put(s, k.s ? k.s : "", v.s ? v.s : "", raw);
        p = ws(q);
        if (*p == '}') { ok = !*ws(p + 1); break; }
        if (*p++ != ',') break;
    }
    free(k.s); free(v.s);
    return ok;
}
static char *st_dump(const Store *s) { /* the file / export format */
    Buf b = {0};
    b_str(&b, "{");
    for (int i = 0; i < s->n; i++) {
        b_str(&b, i ? ",\n" : "\n");
        b_json(&b, s->e[i].key);
        b_str(&b, ":");
        if (s->e[i].raw) b_str(&b, s->e[i].val); else b_json(&b, s->e[i].val);
    }
    b_str(&b, s->n ? "\n}\n" : "}\n");
    return b_take(&b);
}
static void mkdirs(const char *path) { /* parent folders of path */
    char *d = xstrdup(path);
    for (char *p = d + 1; *p; p++)
        if (*p == '/') { *p = 0; mkdir(d, 0700); *p = '/'; }
    free(d);
}
static void persist(void) { /* caller holds mu */
    if (!cfg_path) return;
    char *text = st_dump(&cfg);
    size_t n = strlen(text), len = strlen(cfg_path) + 5;
    char *tmp = xmalloc(len);
    snprintf(tmp, len, "%s.tmp", cfg_path);
    mkdirs(cfg_path);
    FILE *f = fopen(tmp, "wb");
    int ok = f && fwrite(text, 1, n, f) == n;
    if (f) { ok = fflush(f) == 0 && ok; if (ok) fsync(fileno(f)); ok = fclose(f) == 0 && ok; }
    if (!ok || rename(tmp, cfg_path) != 0) unlink(tmp);
    free(tmp); free(text);
}
static char *cfg_value(const char *key);
static char *prefixed(const char *prefix, const char *name) {
    Buf b = {0};
    b_str(&b, prefix); b_str(&b, name);
    return b_take(&b);
}
static char *cfg_copy(const char *key, const char *def) { /* caller holds mu */
    const char *v = st_get(&cfg, key);
    return xstrdup(v ? v : def);
}

/* ---------- recorded state ---------- */

typedef struct { long long id, t; char *app, *title, *text; } Notif;
#define NOTIF_CAP 50
static Notif notifs[NOTIF_CAP];
static int nnotif; /* oldest first */
static int state[16];
static char *state_pkg, *strings_in, *last_said;
static int window_event, app_changed; /* a window event came: the next walk says the title; the app in front changed */
static int *win_ids, nwin; /* the windows updateWindows listed */
static __thread int toasts; /* the toasts filterBatch routed to announce, on the thread that pumps them */
static __thread int queue_speech; /* set while run_list runs an entry after the first: its speech is queued */
static __thread int run_sync; /* set while a synchronous run (an entry of a waiting list) is answered */
static int granularity;
static float gravity_v[3], touch_density;

static char *notif_say(const Notif *n) { /* "app, title, text", blank parts left out */
    Buf b = {0};
    const char *part[3] = {n->app, n->title, n->text};
    for (int i = 0; i < 3; i++)
        if (*part[i]) { if (b.n) b_str(&b, ", "); b_str(&b, part[i]); }
    return b_take(&b);
}

/* ---------- callbacks ---------- */

static void effect(JNIEnv *env, jclass cls, jint kind, jlong id, jint v1, jint v2, const char *text) {
    if ((*env)->ExceptionCheck(env)) return;
    if (kind == K_SPEAK && queue_speech) v2 |= 1;
    if (kind == K_ACTION) v1 |= run_sync; /* ACTION's v1 1: the service runs it before returning */
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "onEffect", "(IJIILjava/lang/String;)V");
    if (!m) return; /* NoSuchMethodError stays pending */
    if (kind == K_SPEAK && text && *text) { /* what REPEAT and COPY_LAST take */
        pthread_mutex_lock(&mu);
        free(last_said);
        last_said = xstrdup(text);
        pthread_mutex_unlock(&mu);
    }
    jstring t = text ? jnew(env, text) : NULL;
    if (text && !t) return;
    (*env)->CallStaticVoidMethod(env, cls, m, kind, id, v1, v2, t);
    if (t) (*env)->DeleteLocalRef(env, t);
}
static int own_action(JNIEnv *env, jclass cls, const char *type, const char *json);
static jboolean do_run(JNIEnv *env, jclass cls, const char *json, int sync) {
    if (!jvalid(json, '{')) return JNI_FALSE;
    char *type = jget_str(json, "type");
    int was = run_sync;
    run_sync = sync != 0;
    if (!own_action(env, cls, type, json)) effect(env, cls, K_ACTION, 0, 0, 0, json);
    run_sync = was;
    free(type);
    return JNI_TRUE;
}

/* ---------- pronunciation rules ---------- */

static int wordc(char c) { unsigned char u = (unsigned char)c; return u >= 0x80 || u == '_' || (u < 0x80 && (u | 32) >= 'a' && (u | 32) <= 'z') || (u >= '0' && u <= '9'); }
static char *apply_rule(const char *s, const char *rule) {
    char *from = jget_str(rule, "from"), *to = jget_str(rule, "to");
    int word = jget_true(rule, "word"), cs = jget_true(rule, "case"), rx = jget_true(rule, "regex");
    Buf b = {0};
    regex_t re;
    if (!*from || (rx && regcomp(&re, from, REG_EXTENDED | (cs ? 0 : REG_ICASE)))) {
        free(from); free(to);
        return xstrdup(s);
    }
    size_t fl = strlen(from);
    const char *p = s;
    while (*p) {
        size_t so, eo;
        if (rx) {
            regmatch_t m;
            if (regexec(&re, p, 1, &m, p == s ? 0 : REG_NOTBOL)) break;
            so = (size_t)m.rm_so; eo = (size_t)m.rm_eo;
        } else {
            const char *q = p;
            while (*q && (cs ? strncmp(q, from, fl) : strncasecmp(q, from, fl))) q++;
            if (!*q) break;
            so = (size_t)(q - p); eo = so + fl;
        }
        int ok = eo > so && (!word || ((p + so == s || !wordc(p[so - 1])) && !wordc(p[eo])));
        if (ok) { b_put(&b, p, so); b_str(&b, to); p += eo; }
        else {
            if (!p[so]) break;
            size_t k = so + 1;
            while ((p[k] & 0xC0) == 0x80) k++; /* to the next UTF-8 character */
            b_put(&b, p, k); p += k;
        }
    }
    b_str(&b, p);
    if (rx) regfree(&re);
    free(from); free(to);
    return b_take(&b);
}
/* Calls fn on each element (as a malloc'd text) of a valid array. */
static void each(const char *arr, void (*fn)(const char *el, void *ctx), void *ctx) {
    const char *p = ws(arr);
    if (*p++ != '[') return;
    for (;;) {
        p = ws(p);
        const char *q = jskip(p, 0);
        if (!q) return;
        char *el = xstrndup(p, (size_t)(q - p));
        fn(el, ctx);
        free(el);
        p = ws(q);
        if (*p++ != ',') return;
    }
}
static void pron_apply(const char *el, void *ctx) { char **s = ctx, *r = apply_rule(*s, el); free(*s); *s = r; }
static void pron_bad(const char *el, void *ctx) {
    char *from = jget_str(el, "from");
    regex_t re;
    if (jget_true(el, "regex") && *from) {
        if (regcomp(&re, from, REG_EXTENDED)) ++*(int *)ctx; else regfree(&re);
    }
    free(from);
}

/* ---------- natives: config ---------- */

FN(jboolean, init)(JNIEnv *env, jclass cls, jstring jpath) {
    (void)cls;
    char *path = jutf8(env, jpath);
    if (!*path) { free(path); return JNI_FALSE; }
    pthread_mutex_lock(&mu);
    free(cfg_path);
    cfg_path = path;
    st_free(&cfg);
    FILE *f = fopen(path, "rb");
    if (f) {
        Buf b = {0};
        char chunk[8192];
        size_t n;
        while ((n = fread(chunk, 1, sizeof chunk, f)) > 0) b_put(&b, chunk, n);
        fclose(f);
        if (b.s && *ws(b.s) && !st_parse(&cfg, b.s)) { /* malformed: set aside, start empty */
            size_t len = strlen(path) + 5;
            char *bad = xmalloc(len);
            snprintf(bad, len, "%s.bad", path);
            rename(path, bad);
            free(bad);
            st_free(&cfg);
        }
        free(b.s);
    } else { /* a new config: fast mode off, the value MicMuteController and SoundBank compare with; notifications on */
        st_put(&cfg, "fast_mode", "0", 0);
        st_put(&cfg, "notifications", "1", 0);
        persist();
    }
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}
FN(jstring, cfgGet)(JNIEnv *env, jclass cls, jstring jkey) {
    (void)cls;
    char *key = jutf8(env, jkey);
    pthread_mutex_lock(&mu);
    char *v = cfg_value(key);
    pthread_mutex_unlock(&mu);
    jstring r = jnew(env, v);
    free(v); free(key);
    return r;
}
FN(void, cfgSet)(JNIEnv *env, jclass cls, jstring jkey, jstring jval) {
    (void)cls;
    char *key = jutf8(env, jkey), *val = jutf8(env, jval);
    pthread_mutex_lock(&mu);
    st_put(&cfg, key, val, 0);
    persist();
    pthread_mutex_unlock(&mu);
    free(key); free(val);
}
FN(jstring, cfgExport)(JNIEnv *env, jclass cls) {
    (void)cls;
    pthread_mutex_lock(&mu);
    char *text = st_dump(&cfg);
    pthread_mutex_unlock(&mu);
    jstring r = jnew(env, text);
    free(text);
    return r;
}
FN(jboolean, cfgImport)(JNIEnv *env, jclass cls, jstring jjson) {
    (void)cls;
    char *json = jutf8(env, jjson);
    Store s = {0};
    int ok = st_parse(&s, json);
    free(json);
    if (!ok) { st_free(&s); return JNI_FALSE; }
    pthread_mutex_lock(&mu);
    st_free(&cfg);
    cfg = s;
    persist();
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}
FN(jint, hotCfg)(JNIEnv *env, jclass cls) {
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    const char *p = st_get(&cfg, "practice_mode"), *t = st_get(&cfg, "tts_earcons");
    /* HOT_MIXER (2) has no config key the JVM side shows; it stays on, as the JVM default. */
    jint r = 2 | (p && !strcmp(p, "1") ? 1 : 0) | (t && !strcmp(t, "1") ? 4 : 0);
    pthread_mutex_unlock(&mu);
    return r;
}
/* ---------- natives: actions and speech ---------- */

FN(jboolean, run)(JNIEnv *env, jclass cls, jstring jjson, jboolean sync) {
    char *json = jutf8(env, jjson);
    jboolean r = do_run(env, cls, json, sync);
    free(json);
    return r;
}
FN(jboolean, runNamed)(JNIEnv *env, jclass cls, jstring jname) {
    char *name = jutf8(env, jname);
    Buf b = {0};
    b_str(&b, "{\"type\":"); b_json(&b, name); b_str(&b, "}");
    jboolean r = do_run(env, cls, b.s, 0);
    free(b.s); free(name);
    return r;
}
FN(void, speak)(JNIEnv *env, jclass cls, jstring jtext, jboolean queue, jboolean earcon) {
    char *text = jutf8(env, jtext);
    if (*text) effect(env, cls, K_SPEAK, 0, 0, (queue ? 1 : 0) | (earcon ? 2 : 0), text);
    free(text);
}
static void earcon(JNIEnv *env, jclass cls, int sound);
FN(void, announce)(JNIEnv *env, jclass cls, jstring jmsg) { /* a toast comes after the popup earcon */
    char *text = jutf8(env, jmsg);
    if (*text && toasts > 0) {
        toasts--;
        earcon(env, cls, SND_POPUP);
    }
    if (*text) effect(env, cls, K_SPEAK, 0, 0, 1, text);
    free(text);
}
FN(void, speechStarted)(JNIEnv *env, jclass cls, jint u) { (void)env; (void)cls; (void)u; }
FN(void, speechDone)(JNIEnv *env, jclass cls, jint u) { (void)env; (void)cls; (void)u; }

/* ---------- natives: events ---------- */

static int rd32(const unsigned char *p) { return (int)((unsigned)p[0] | (unsigned)p[1] << 8 | (unsigned)p[2] << 16 | (unsigned)p[3] << 24); }
static void wr32(unsigned char *p, int v) { unsigned u = (unsigned)v; p[0] = u; p[1] = u >> 8; p[2] = u >> 16; p[3] = u >> 24; }

FN(void, filterBatch)(JNIEnv *env, jclass cls, jobject buf, jint count) {
    /*
     * Slot layout (agreed with ReaderService's enqueue code): 32-byte slots in a direct
     * LITTLE_ENDIAN buffer, slot i at i*32, the same buffer FrameEventPump reads afterwards.
     *   +0  int  event type (AccessibilityEvent.getEventType()); kept, except set to 32 (toast
     *            marker) for op 4. FrameEventPump hands it to PerfStats.beginSpeech.
     *   +4  int  the int FrameEventPump passes as dispatchEvent's 2nd argument; kept.
     *   +8  int  event flags (content change types); kept.
     *   +12 int  window id; kept.
     *   +16 int  signature low word  } long signature passed to dispatchEvent; kept.
     *   +20 int  signature high word }
     *   +24 int  in: the route the enqueuer asks for; out: the op FrameEventPump dispatches:
     *            0 or 11 -> 11 (dispatchEvent(e, +4, sig, -1)), 3 -> 3 (dispatchEvent(e, +4, sig, 3)),
     *            4 -> 4 with +0 = 32 (announceToast(texts[i])), anything else -> 0 (dropped).
     *   +28 int  event time, low 32 bits of uptime ms; kept.
     * The stand-in filters nothing: every event goes through with the route it came with.
     */
    (void)cls;
    unsigned char *b = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    if (!b || count <= 0) return;
    if ((jlong)count * 32 > cap) count = (jint)(cap / 32);
    int n4 = 0; /* the toasts of this batch, which FrameEventPump hands to announce next */
    for (jint i = 0; i < count; i++) {
        unsigned char *s = b + (size_t)i * 32;
        int op = rd32(s + 24);
        if (op == 0) op = 11;
        else if (op == 4) { wr32(s, 32); n4++; }
        else if (op != 3 && op != 11) op = 0;
        wr32(s + 24, op);
    }
    toasts = n4;
}
FN(void, setScreen)(JNIEnv *env, jclass cls, jint w, jint h) { (void)env; (void)cls; (void)w; (void)h; }
FN(void, content)(JNIEnv *env, jclass cls, jint listId, jint v, jlong itemCount) { (void)env; (void)cls; (void)listId; (void)v; (void)itemCount; }
FN(void, windows)(JNIEnv *env, jclass cls, jintArray packed, jstring firstPkg) { /* keeps the window list; the next walk says its window's title */
    (void)cls; (void)firstPkg;
    jsize n = packed ? (*env)->GetArrayLength(env, packed) / 8 : 0; /* 8 ints a window, its id first */
    jint *v = n ? (*env)->GetIntArrayElements(env, packed, NULL) : NULL;
    pthread_mutex_lock(&mu);
    free(win_ids);
    win_ids = xmalloc((size_t)n * sizeof(int));
    for (nwin = 0; v && nwin < n; nwin++) win_ids[nwin] = v[nwin * 8];
    window_event = 1;
    pthread_mutex_unlock(&mu);
    if (v) (*env)->ReleaseIntArrayElements(env, packed, v, JNI_ABORT);
}
FN(jint, predictEarcon)(JNIEnv *env, jclass cls, jint id) { (void)env; (void)cls; (void)id; return -1; }
FN(jstring, predictSpeak)(JNIEnv *env, jclass cls, jint id) { (void)cls; (void)id; return jnew(env, ""); }
FN(jboolean, silentByDefault)(JNIEnv *env, jclass cls, jint i) { (void)env; (void)cls; (void)i; return JNI_FALSE; }
FN(jstring, stringKeys)(JNIEnv *env, jclass cls) { (void)cls; return jnew(env, "rd_rate"); } /* one key: setStrings hands its text alone */
FN(void, setStrings)(JNIEnv *env, jclass cls, jstring s) {
    (void)cls;
    char *v = jutf8(env, s);
    pthread_mutex_lock(&mu);
    free(strings_in); strings_in = v;
    pthread_mutex_unlock(&mu);
}

/* ---------- natives: OCR, touch, gestures ---------- */

FN(void, ocrPreprocess)(JNIEnv *env, jclass cls, jintArray argb) { (void)env; (void)cls; (void)argb; }
FN(jfloat, ocrUpscale)(JNIEnv *env, jclass cls, jint w, jint h, jboolean touch) { (void)env; (void)cls; (void)w; (void)h; (void)touch; return 1.0f; }
FN(void, ocrResult)(JNIEnv *env, jclass cls, jint w, jlong h, jintArray lines, jbooleanArray speech, jstring excl) {
    (void)env; (void)cls; (void)w; (void)h; (void)lines; (void)speech; (void)excl;
}
FN(void, touchSetup)(JNIEnv *env, jclass cls, jfloat d) { (void)env; (void)cls; pthread_mutex_lock(&mu); touch_density = d; pthread_mutex_unlock(&mu); }
FN(void, touchCommit)(JNIEnv *env, jclass cls, jint downTime) { (void)env; (void)cls; (void)downTime; }

FN(jboolean, setGestureActions)(JNIEnv *env, jclass cls, jstring jname, jstring jactions) {
    (void)cls;
    char *name = jutf8(env, jname), *actions = jutf8(env, jactions), *key = prefixed("gesture:", name);
    int ok = *name && jvalid(actions, '[');
    if (ok) { pthread_mutex_lock(&mu); st_put(&cfg, key, actions, 1); persist(); pthread_mutex_unlock(&mu); }
    free(name); free(actions); free(key);
    return ok ? JNI_TRUE : JNI_FALSE;
}
FN(void, resetGesture)(JNIEnv *env, jclass cls, jstring jname) {
    (void)cls;
    char *name = jutf8(env, jname), *key = prefixed("gesture:", name);
    pthread_mutex_lock(&mu);
    st_put(&cfg, key, "", 0);
    persist();
    pthread_mutex_unlock(&mu);
    free(name); free(key);
}
FN(jstring, gestureActions)(JNIEnv *env, jclass cls, jstring jname) {
    (void)cls;
    char *name = jutf8(env, jname), *key = prefixed("gesture:", name);
    pthread_mutex_lock(&mu);
    char *v = cfg_copy(key, "[]");
    pthread_mutex_unlock(&mu);
    jstring r = jnew(env, v);
    free(v); free(name); free(key);
    return r;
}
static char *names_with(const char *prefix, int as_json) { /* caller holds mu */
    Buf b = {0};
    size_t pl = strlen(prefix);
    int k = 0;
    if (as_json) b_str(&b, "[");
    for (int i = 0; i < cfg.n; i++) {
        if (strncmp(cfg.e[i].key, prefix, pl)) continue;
        if (k++) b_str(&b, as_json ? "," : "\n");
        if (as_json) b_json(&b, cfg.e[i].key + pl); else b_str(&b, cfg.e[i].key + pl);
    }
    if (as_json) b_str(&b, "]");
    return b_take(&b);
}
FN(jstring, gestureNames)(JNIEnv *env, jclass cls) {
    (void)cls;
    pthread_mutex_lock(&mu);
    char *v = names_with("gesture:", 0);
    pthread_mutex_unlock(&mu);
    jstring r = jnew(env, v);
    free(v);
    return r;
}

/* ---------- the reader's own decisions: walk, navigation, actions, gestures ---------- */


typedef struct { long long id; int depth, flags; char *say, *desc, *text; } Node;
static Node *walk; /* the last window walk (P_REFRESH), in tree order */
static int nwalk, said_win = -1, have_gravity, have_hinge;
static long long focus_id, nav_target; /* the focused node; the one the reader itself moved focus to */
static char *pending_nav, *query, *said_title;
static long long pending_ms;
static int pending_win = -1; /* the window whose walk pending_nav waits for; -1: any */
static jchar *etext; /* the edited text and its selection, as text() last handed them */
static long long efield; /* the editable field focus last came to (its text reset etext) */
static jsize elen, sel_start, sel_len, anchor = -1;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}
static char *le16to8(const unsigned char *p, jsize n) { /* UTF-16LE buffer text */
    jchar *c = xmalloc(((size_t)n + 1) * sizeof(jchar));
    for (jsize i = 0; i < n; i++) c[i] = (jchar)(p[2 * i] | p[2 * i + 1] << 8);
    char *s = u16to8(c, n);
    free(c);
    return s;
}
static void walk_free(Node *w, int n) {
    for (int i = 0; i < n; i++) { free(w[i].say); free(w[i].desc); free(w[i].text); }
    free(w);
}
/* The records of nodes() (layout there); *title gets the first record's pane title, else its text. */
static Node *read_nodes(JNIEnv *env, int win, jobject path, jint count, jobject list, jint chars, int *n, char **title) {
    unsigned char *rec = path ? (*env)->GetDirectBufferAddress(env, path) : NULL;
    unsigned char *txt = list ? (*env)->GetDirectBufferAddress(env, list) : NULL;
    *n = 0;
    *title = NULL;
    if (!rec || count <= 0) return NULL;
    jlong cap = (*env)->GetDirectBufferCapacity(env, path) / 48;
    if (count > cap) count = (jint)cap;
    if (count <= 0) return NULL;
    cap = txt ? (*env)->GetDirectBufferCapacity(env, list) / 2 : 0;
    if (chars > cap) chars = (jint)cap;
    Node *w = xmalloc((size_t)count * sizeof(Node));
    jint at = 0;
    for (jint i = 0; i < count; i++) {
        const unsigned char *r = rec + (size_t)i * 48;
        char *f[8] = {0};
        int k = 0;
        jint from = at;
        while (at < chars) {
            unsigned c = txt[2 * at] | txt[2 * at + 1] << 8;
            at++;
            if (c == 30) break;
            if (c != 31) continue;
            if (k < 8) f[k] = le16to8(txt + 2 * (size_t)from, at - 1 - from);
            k++;
            from = at;
        }
        w[i].id = (long long)((unsigned long long)(unsigned)win << 32 | (unsigned)rd32(r));
        w[i].depth = rd32(r + 4);
        w[i].flags = rd32(r + 8);
        w[i].desc = f[2] ? f[2] : xstrdup("");
        w[i].text = f[1] ? f[1] : xstrdup("");
        w[i].say = xstrdup(*w[i].text ? w[i].text : w[i].desc);
        if (i == 0) *title = xstrdup(f[5] && *f[5] ? f[5] : w[0].say);
        for (k = 0; k < 8; k++) if (k != 1 && k != 2) free(f[k]);
    }
    *n = count;
    return w;
}
typedef struct { Node *w; int n; } Walk;
static void label_el(const char *el, void *ctx) {
    Walk *k = ctx;
    const char *v = jget(el, "id");
    if (!v) return;
    long long id = atoll(v);
    for (int i = 0; i < k->n; i++) {
        if (k->w[i].id != id) continue;
        char *l = jget_str(el, "label");
        if (*l) { free(k->w[i].say); k->w[i].say = l; } else free(l);
    }
}
static void apply_labels(Node *w, int n) { /* the user's labels (READER_LABEL) name their nodes; caller holds mu */
    const char *labels = st_get(&cfg, "labels");
    Walk k = {w, n};
    if (labels) each(labels, label_el, &k);
}
static int focus_at(void) { for (int i = 0; i < nwalk; i++) if (walk[i].id == focus_id) return i; return -1; }
/* Puts the records w (a re-read subtree, or one node alone) in the place of that node's part of
   the walk (its own record alone), taking them over; 0 when the node is not in the walk. Focus on
   a node gone from the walk stands on the re-read node. Caller holds mu. */
static int splice(Node *w, int n, int alone) {
    int at = 0, end, lost = 0;
    while (at < nwalk && walk[at].id != w[0].id) at++;
    if (at == nwalk) return 0;
    for (end = at + 1; !alone && end < nwalk && walk[end].depth > walk[at].depth; end++) {}
    for (int i = at; i < end; i++) lost |= walk[i].id == focus_id;
    for (int i = 0; i < n; i++) w[i].depth += walk[at].depth; /* the records' depths start at 0 */
    Node *m = xmalloc((size_t)(nwalk - (end - at) + n) * sizeof(Node));
    memcpy(m, walk, (size_t)at * sizeof(Node));
    memcpy(m + at, w, (size_t)n * sizeof(Node));
    memcpy(m + at + n, walk + end, (size_t)(nwalk - end) * sizeof(Node));
    for (int i = at; i < end; i++) { free(walk[i].say); free(walk[i].desc); free(walk[i].text); }
    free(walk); free(w);
    walk = m;
    nwalk += n - (end - at);
    if (lost && focus_at() < 0) focus_id = walk[at].id;
    return 1;
}
/* The next node from `from` in direction dir that is visible and says something (holding q when given). */
static int step(int from, int dir, const char *q) {
    for (int i = from + dir; i >= 0 && i < nwalk; i += dir)
        if ((walk[i].flags & 1) && *walk[i].say && (!q || strcasestr(walk[i].say, q))) return i;
    return -1;
}
/* The earcon of an event (SoundBank's index), while sounds are on. */
static void earcon(JNIEnv *env, jclass cls, int sound) {
    pthread_mutex_lock(&mu);
    const char *v = st_get(&cfg, "sounds_on");
    int on = v && !strcmp(v, "1");
    pthread_mutex_unlock(&mu);
    if (on) effect(env, cls, K_EARCON, 0, sound, 0, NULL);
}
/* Puts accessibility focus on id and says text after the focus earcon. */
static void say_node(JNIEnv *env, jclass cls, long long id, const char *text) {
    effect(env, cls, K_FOCUS, id, 0, 0, NULL);
    if (!*text) return;
    earcon(env, cls, SND_FOCUS);
    effect(env, cls, K_SPEAK, 0, 0, 0, text);
}

static const char *const GRAN_NAMES[16] = {"DEFAULT", "CHARACTER", "WORD", "LINE", "PARAGRAPH", "WINDOW", "HEADING",
    "LINK", "CONTROL", "LIST", "BUTTON", "EDIT", "CHECKBOX", "TABLE", "LANDMARK", "IMAGE"};
/* ReaderService.itemTypeNames index (HEADING, LINK, CONTROL, LIST, TABLE, LANDMARK, GRAPHIC) of each granularity */
static const int ELEMENT[16] = {0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 2, 2, 2, 4, 5, 6};
static const char *const TEXT_STEP[5] = {"", "CHAR", "WORD", "LINE", "LINE"};

/* The navigation types; 0 when type is none of them. */
static int navigate(JNIEnv *env, jclass cls, const char *type, const char *json) {
    static const char *const T[] = {"READER_NEXT", "READER_PREV", "READER_FIRST", "READER_LAST", "READER_GRAN_NEXT",
        "READER_GRAN_PREV", "READER_SEARCH_NEXT", "READER_SEARCH_PREV", "READER_READ_TOP", "READER_READ_NEXT"};
    int t = 0;
    while (t < 10 && strcmp(type, T[t])) t++;
    if (t == 10) return 0;
    int dir = t % 2 ? -1 : 1;
    pthread_mutex_lock(&mu);
    int g = granularity;
    if ((t == 4 || t == 5) && g > 0 && g < 16 && g != 5) { /* by the granularity the local menu set */
        long long id = focus_id;
        pthread_mutex_unlock(&mu);
        if (g >= 6 && id) effect(env, cls, K_WEB_NAV, id, dir, ELEMENT[g], NULL);
        else if (g >= 6) earcon(env, cls, SND_ERROR);
        else {
            char a[48];
            snprintf(a, sizeof a, "{\"type\":\"EDIT_%s_%s\"}", TEXT_STEP[g], dir > 0 ? "NEXT" : "PREV");
            effect(env, cls, K_ACTION, 0, 0, 0, a);
        }
        return 1;
    }
    if ((t == 6 || t == 7) && !query) { pthread_mutex_unlock(&mu); effect(env, cls, K_ASK, 0, 4, 0, ""); return 1; }
    if (!nwalk) {
        free(pending_nav);
        pending_nav = xstrdup(json);
        pending_ms = now_ms();
        pending_win = -1;
        pthread_mutex_unlock(&mu);
        effect(env, cls, K_REFRESH, 0, 0, 0, NULL);
        return 1;
    }
    int at = focus_at(), n = 0, to;
    char **say = xmalloc((size_t)nwalk * sizeof(char *));
    long long first = 0;
    if (t >= 8) { /* read on from the top or from the focused node, the rest queued */
        for (to = step(t == 8 ? -1 : at, 1, NULL); to >= 0; to = step(to, 1, NULL)) {
            if (!n) first = walk[to].id;
            say[n++] = xstrdup(walk[to].say);
        }
    } else {
        const char *q = t >= 6 ? query : NULL;
        to = t == 2 ? step(-1, 1, NULL) : t == 3 ? step(nwalk, -1, NULL) : step(at, dir, q);
        if (to < 0 && q) to = step(dir > 0 ? -1 : nwalk, dir, q); /* a search goes round */
        if (to >= 0) { first = walk[to].id; say[n++] = xstrdup(walk[to].say); }
    }
    if (n) focus_id = nav_target = first;
    pthread_mutex_unlock(&mu);
    if (!n) earcon(env, cls, t >= 6 && t < 8 ? SND_ERROR : SND_EDGE);
    else say_node(env, cls, first, say[0]);
    for (int i = 1; i < n; i++) effect(env, cls, K_SPEAK, 0, 0, 1, say[i]);
    for (int i = 0; i < n; i++) free(say[i]);
    free(say);
    return 1;
}

static int listed(const char *csv, int v) { /* v is one of the comma-separated numbers */
    for (const char *p = csv; p && *p;) {
        char *e;
        long x = strtol(p, &e, 10);
        if (e != p && x == v) return 1;
        p = strchr(p, ',');
        if (p) p++;
    }
    return 0;
}
static char *utf16_part(jsize from, jsize to) { /* etext[from, to) */
    return from < to && etext ? u16to8(etext + from, to - from) : xstrdup("");
}
static char *num(long long v) { Buf b = {0}; b_fmt(&b, "%lld", v); return b_take(&b); }

/*
 * The actions of the core's list other than navigation, answered with one effect (kind 0: the
 * error earcon, as when nothing is focused); 0 when the type is not the core's.
 */
static int own_action(JNIEnv *env, jclass cls, const char *type, const char *json) {
    if (navigate(env, cls, type, json)) return 1;
    int k = -1, v1 = 0, v2 = 0;
    long long id;
    char *text = NULL, *say = NULL; /* say: spoken after the effect */
    pthread_mutex_lock(&mu);
    int at = focus_at();
    id = focus_id;
    jsize cursor = sel_start + sel_len;
    if (!strcmp(type, "READER_ACTIVATE") || !strcmp(type, "READER_LONG_PRESS")) {
        k = !id ? 0 : type[7] == 'A' ? K_CLICK : K_LONG_CLICK;
    } else if (!strncmp(type, "READER_SCROLL_", 14)) { /* the list around the focused node, else the first list */
        int s = -1;
        for (int i = at; i >= 0 && s < 0; i--)
            if ((walk[i].flags & 512) && (i == at || walk[i].depth < walk[at].depth)) s = i;
        for (int i = 0; i < nwalk && s < 0; i++) if (walk[i].flags & 512) s = i;
        id = s >= 0 ? walk[s].id : 0;
        k = id ? K_SCROLL : 0;
        v1 = type[14] == 'F' ? 1 : -1;
    } else if (!strcmp(type, "READER_NAV")) {
        char *mode = jget_str(json, "mode"), *extra = jget_str(json, "extra");
        int g = 6;
        while (g < 16 && strcmp(mode, GRAN_NAMES[g])) g++;
        k = id ? K_WEB_NAV : 0;
        v1 = strcmp(extra, "PREV") ? 1 : -1;
        v2 = ELEMENT[g < 16 ? g : 6];
        free(mode); free(extra);
    } else if (!strcmp(type, "READER_LOCAL_MENU")) {
        Buf b = {0};
        const char *off = st_get(&cfg, "rc_disabled");
        for (int g = 0; g < 16; g++) if (!listed(off, g)) b_fmt(&b, "GRAN:%d\n", g);
        b_str(&b, "READER_LABEL\nREADER_COPY_FOCUSED\nREADER_SPELL\nREADER_DESCRIBE");
        k = K_ASK; v1 = 3; id = 0; text = b_take(&b);
    } else if (!strcmp(type, "READER_GLOBAL_MENU")) {
        k = K_ASK; v1 = 5; id = 0;
        text = xstrdup("READER_READ_TOP\nREADER_SEARCH\nNOTIF_HISTORY\nREADER_COPY_LAST\nREADER_TOGGLE_SOUNDS\nREADER_OPEN_SETTINGS");
    } else if (!strcmp(type, "READER_SEARCH")) {
        k = K_ASK; v1 = 4; id = 0; text = xstrdup(query ? query : "");
    } else if (!strcmp(type, "READER_LABEL")) {
        k = id ? K_ASK : 0; v1 = 1; text = xstrdup(at >= 0 ? walk[at].say : "");
    } else if (!strcmp(type, "NOTIF_HISTORY")) {
        k = K_ASK; v1 = 2; id = 0;
    } else if (!strcmp(type, "NOTIF_LAST")) { /* with none kept: the error earcon */
        k = nnotif ? K_SPEAK : 0; id = 0; text = nnotif ? notif_say(&notifs[nnotif - 1]) : NULL;
    } else if (!strcmp(type, "READER_WINDOW_NEXT") || !strcmp(type, "READER_WINDOW_PREV")) {
        /* the first item of the window after or before the walked one, in updateWindows' list */
        int w = 0, cur = nwalk ? (int)(walk[0].id >> 32) : -1;
        while (w < nwin && win_ids[w] != cur) w++;
        w = (w == nwin ? -1 : w) + (type[14] == 'N' ? 1 : -1);
        if (w >= 0 && w < nwin && win_ids[w]) { /* window id 0 is the active window's REFRESH */
            free(pending_nav);
            pending_nav = xstrdup("{\"type\":\"READER_FIRST\"}");
            pending_ms = now_ms();
            pending_win = win_ids[w];
            k = K_REFRESH; id = (long long)((unsigned long long)(unsigned)win_ids[w] << 32);
        } else { k = K_EARCON; v1 = SND_EDGE; id = 0; }
    } else if (!strcmp(type, "PRACTICE_TOGGLE")) { /* ASK 7: id -1 starts the practice, empty text ends it */
        const char *v = st_get(&cfg, "practice_mode");
        int on = !(v && !strcmp(v, "1"));
        st_put(&cfg, "practice_mode", on ? "1" : "0", 0);
        persist();
        k = K_ASK; v1 = 7; id = on ? -1 : 0; text = xstrdup("");
    } else if (!strncmp(type, "EDIT_", 5) && strncmp(type, "EDIT_CHAR_", 10) && strncmp(type, "EDIT_WORD_", 10)
               && strncmp(type, "EDIT_LINE_", 10)) { /* on the focused field: 1 select, 2 copy, 3 cut, 4 paste */
        const char *e = type + 5;
        k = K_EDIT; v1 = 1;
        if (!strcmp(e, "SELECT_ALL")) text = num(elen);
        else if (!strcmp(e, "START")) text = num(0);
        else if (!strcmp(e, "END")) { v2 = elen; text = num(elen); }
        else if (!strcmp(e, "COPY") || !strcmp(e, "CUT")) { v1 = e[1] == 'O' ? 2 : 3; v2 = sel_start; text = num(cursor); }
        else if (!strcmp(e, "PASTE")) v1 = 4;
        else if (!strcmp(e, "SELECT_MODE")) { /* on: marks the cursor; off: selects from the mark to the cursor */
            if (anchor < 0) { anchor = cursor; k = K_EARCON; v1 = SND_SELECT; id = 0; }
            else { v2 = anchor; text = num(cursor); anchor = -1; }
        } else k = -1;
    } else if (!strcmp(type, "READER_READ_CURSOR")) { /* the line the cursor is on */
        jsize a = cursor < elen ? cursor : elen, b = a;
        while (a > 0 && etext[a - 1] != '\n') a--;
        while (b < elen && etext[b] != '\n') b++;
        text = utf16_part(a, b);
        k = *text ? K_SPEAK : 0; id = 0;
    } else if (!strcmp(type, "READER_COPY_LAST") || !strcmp(type, "READER_REPEAT")) {
        text = xstrdup(last_said ? last_said : "");
        k = !*text ? 0 : type[7] == 'C' ? K_COPY : K_SPEAK; id = 0;
    } else if (!strcmp(type, "READER_COPY_FOCUSED") || !strcmp(type, "READER_DESCRIBE")) {
        text = xstrdup(at < 0 ? "" : type[7] == 'D' && *walk[at].desc ? walk[at].desc : walk[at].say);
        k = !*text ? 0 : type[7] == 'C' ? K_COPY : K_SPEAK; id = 0;
    } else if (!strcmp(type, "READER_STOP_SPEECH")) {
        k = K_STOP; id = 0;
    } else if (!strcmp(type, "READER_SPELL")) { /* the service's own speller */
        k = K_ACTION; id = 0; text = xstrdup("{\"type\":\"ITEM_SPELL\"}");
    } else if (!strcmp(type, "READER_RATE_UP") || !strcmp(type, "READER_RATE_DOWN")) { /* steps of 10 in 50..300 */
        const char *v = st_get(&cfg, "speech_rate");
        int r = (v && *v ? atoi(v) : 100) + (type[12] == 'U' ? 10 : -10);
        text = num(r < 50 ? 50 : r > 300 ? 300 : r);
        st_put(&cfg, "speech_rate", text, 0);
        persist();
        k = K_APPLY; id = 0;
        const char *at = strings_in ? strstr(strings_in, "%1$d") : NULL; /* rd_rate, as the app handed it */
        Buf b = {0};
        if (at) { b_put(&b, strings_in, (size_t)(at - strings_in)); b_str(&b, text); b_str(&b, at + 4); }
        say = at ? b_take(&b) : xstrdup(text);
    } else if (!strcmp(type, "SPEAK_TEXT") || !strcmp(type, "SOUND_TTS")) {
        text = jget_str(json, "param");
        k = *text ? K_SPEAK : 0; id = 0;
    } else if (!strcmp(type, "READER_TOGGLE_SOUNDS")) {
        const char *v = st_get(&cfg, "sounds_on");
        st_put(&cfg, "sounds_on", v && !strcmp(v, "1") ? "0" : "1", 0);
        persist();
        k = K_APPLY; id = 0;
    }
    pthread_mutex_unlock(&mu);
    int snd = k == K_CLICK ? SND_ACTIVATE : k == K_LONG_CLICK ? SND_LONG_PRESS : k == K_SCROLL ? SND_SCROLL
              : k == K_COPY ? SND_COPY : -1;
    if (k == 0 || k == K_EARCON) earcon(env, cls, k ? v1 : SND_ERROR);
    else if (k > 0) {
        if (snd >= 0) earcon(env, cls, snd);
        effect(env, cls, k, id, v1, v2, text);
    }
    if (say) effect(env, cls, K_SPEAK, 0, 0, 0, say);
    free(text); free(say);
    return k >= 0;
}

/* ---------- conditions: the states the service hands in ---------- */

static int absf(float v) { return (int)(v < 0 ? -v : v); }
static int cond_holds(const char *c) { /* caller holds mu */
    char *t = jget_str(c, "type"), *param = jget_str(c, "param");
    float x = gravity_v[0], y = gravity_v[1], z = gravity_v[2];
    int side = have_gravity && absf(x) > absf(y) && absf(x) > absf(z) && absf(x) > 5;
    int upright = have_gravity && absf(y) > absf(x) && absf(y) > absf(z) && absf(y) > 5;
    int flat = have_gravity && absf(z) > absf(x) && absf(z) > absf(y) && absf(z) > 5, hinge = state[10], r = 0;
    if (!strcmp(t, "SCREEN_LOCKED")) r = state[1];
    else if (!strcmp(t, "SCREEN_UNLOCKED")) r = !state[1];
    else if (!strcmp(t, "KEYGUARD_SECURE")) r = state[2];
    else if (!strcmp(t, "DEVICE_LOCKED")) r = state[3];
    else if (!strcmp(t, "CHARGING")) r = state[6];
    else if (!strcmp(t, "FOREGROUND_APP")) r = state_pkg && !strcmp(state_pkg, param);
    else if (!strcmp(t, "TIME_RANGE")) { /* HH:MM-HH:MM, past midnight when the end comes first */
        int h1, m1, h2, m2, now = state[7];
        if (sscanf(param, "%d:%d-%d:%d", &h1, &m1, &h2, &m2) == 4) {
            int a = h1 * 60 + m1, b = h2 * 60 + m2;
            r = a <= b ? now >= a && now < b : now >= a || now < b;
        }
    }
    else if (!strcmp(t, "ORIENTATION_PORTRAIT")) r = upright && y > 0;
    else if (!strcmp(t, "ORIENTATION_UPSIDE_DOWN")) r = upright && y < 0;
    else if (!strcmp(t, "ORIENTATION_LANDSCAPE")) r = side;
    else if (!strcmp(t, "ORIENTATION_LANDSCAPE_LEFT")) r = side && x > 0;
    else if (!strcmp(t, "ORIENTATION_LANDSCAPE_RIGHT")) r = side && x < 0;
    else if (!strcmp(t, "ORIENTATION_FLAT_FACE_UP")) r = flat && z > 0;
    else if (!strcmp(t, "ORIENTATION_FLAT_FACE_DOWN")) r = flat && z < 0;
    else if (!strcmp(t, "FOLD_OPEN_FLAT")) r = have_hinge && hinge >= 150;
    else if (!strcmp(t, "FOLD_HALF_OPEN")) r = have_hinge && hinge >= 30 && hinge < 150;
    else if (!strcmp(t, "FOLD_CLOSED")) r = have_hinge && hinge < 30;
    if (jget_true(c, "not")) r = !r;
    free(t); free(param);
    return r != 0;
}
typedef struct { int n, held[64], any; } Conds;
static void cond_el(const char *el, void *ctx) { Conds *c = ctx; if (c->n < 64) c->held[c->n++] = cond_holds(el); }
static void index_el(const char *el, void *ctx) { /* one index of a group: the group fails on a false one */
    Conds *c = ctx;
    int i = atoi(el);
    if (i < 0 || i >= c->n || !c->held[i]) c->any = 0;
}
static void group_el(const char *el, void *ctx) {
    Conds *c = ctx, g = *c;
    g.any = 1;
    each(el, index_el, &g);
    if (g.any) c->any = 1;
}
/* Whether an entry's conditions hold: any of its "groups" whose conditions all hold, else all ("logic" OR: any). */
static int conds_hold(const char *entry) { /* caller holds mu */
    const char *conds = jget(entry, "conds"), *groups = jget(entry, "groups");
    if (!conds || *conds != '[' || !jcount(conds)) return 1;
    Conds c = {0};
    each(conds, cond_el, &c);
    c.any = 0;
    if (groups && *groups == '[' && jcount(groups)) { each(groups, group_el, &c); return c.any; }
    char *logic = jget_str(entry, "logic");
    int any = !strcmp(logic, "OR"), r = !any;
    for (int i = 0; i < c.n; i++) r = any ? r || c.held[i] : r && c.held[i];
    free(logic);
    return r;
}

/* ---------- gestures ---------- */

static const char *const GESTURES[46] = {NULL, "swipe_up", "swipe_down", "swipe_left", "swipe_right",
    "swipe_left_right", "swipe_right_left", "swipe_up_down", "swipe_down_up", "swipe_left_up", "swipe_left_down",
    "swipe_right_up", "swipe_right_down", "swipe_up_left", "swipe_up_right", "swipe_down_left", "swipe_down_right",
    NULL, NULL, "2f_tap", "2f_double_tap", "2f_triple_tap", "3f_tap", "3f_double_tap", "3f_triple_tap",
    "2f_swipe_up", "2f_swipe_down", "2f_swipe_left", "2f_swipe_right", "3f_swipe_up", "3f_swipe_down",
    "3f_swipe_left", "3f_swipe_right", "4f_swipe_up", "4f_swipe_down", "4f_swipe_left", "4f_swipe_right", "4f_tap",
    "4f_double_tap", "4f_triple_tap", "2f_double_tap_hold", "3f_double_tap_hold", "4f_double_tap_hold",
    "2f_triple_tap_hold", "3f_tap_hold", "3f_triple_tap_hold"}; /* by AccessibilityService.GESTURE_* code */
static JavaVM *jvm;
static jclass core_cls;
typedef struct { char *list; int from; } Later;
static void run_list(JNIEnv *env, jclass cls, const char *list, int from, int waits);
static void *run_later(void *p) {
    Later *l = p;
    JNIEnv *env;
    if ((*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL) == JNI_OK) {
        run_list(env, core_cls, l->list, l->from, 1);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
        (*jvm)->DetachCurrentThread(jvm);
    }
    free(l->list);
    free(l);
    return NULL;
}
/*
 * Runs the entries of a gesture's list from index from in order. A list of several entries, or
 * from a delayed one on, runs on a thread that waits: each entry runs after the one before has
 * run (the service runs a synchronous ACTION before it returns), and the speech of every entry
 * after the first that ran is queued behind the earlier one.
 */
static void run_list(JNIEnv *env, jclass cls, const char *list, int from, int waits) {
    const char *p = ws(list);
    if (*p++ != '[') return;
    int several = jcount(list) > 1, ran = 0;
    for (int i = 0;; i++) {
        p = ws(p);
        const char *q = jskip(p, 0);
        if (!q) return;
        if (i >= from) {
            char *el = xstrndup(p, (size_t)(q - p));
            const char *d = jget(el, "delay");
            long long ms = d ? atoll(*d == '"' ? d + 1 : d) : 0;
            if ((ms > 0 || several) && !waits) {
                Later *l = xmalloc(sizeof(Later));
                *l = (Later){xstrdup(list), i};
                pthread_t th;
                if (!core_cls) core_cls = (*env)->NewGlobalRef(env, cls);
                (*env)->GetJavaVM(env, &jvm);
                if (pthread_create(&th, NULL, run_later, l)) { free(l->list); free(l); } else pthread_detach(th);
                free(el);
                return;
            }
            if (ms > 0) nanosleep(&(struct timespec){ms / 1000, ms % 1000 * 1000000}, NULL);
            pthread_mutex_lock(&mu);
            int ok = conds_hold(el);
            pthread_mutex_unlock(&mu);
            queue_speech = ran > 0;
            if (ok) { do_run(env, cls, el, waits); ran++; }
            queue_speech = 0;
            free(el);
            if ((*env)->ExceptionCheck(env)) return;
        }
        p = ws(q);
        if (*p++ != ',') return;
    }
}
static const char *profile_of(const char *pkg) { /* caller holds mu */
    char *k = prefixed("profile:", pkg);
    const char *v = st_get(&cfg, k);
    free(k);
    return v;
}
/* The list of a gesture: the profile's of the app in front when it has one, else the general one. Caller holds mu. */
static char *gesture_list(const char *name) {
    const char *p = state_pkg ? profile_of(state_pkg) : NULL, *g = p ? jget(p, "gestures") : NULL;
    const char *v = g && *g == '{' ? jget(g, name) : NULL, *e = v && *v == '[' ? jskip(v, 0) : NULL;
    if (e) return xstrndup(v, (size_t)(e - v));
    char *k = prefixed("gesture:", name), *r = cfg_copy(k, "[]");
    free(k);
    return r;
}
static char *cfg_value(const char *key) { /* caller holds mu */
    const char *p = state_pkg ? profile_of(state_pkg) : NULL, *s = p ? jget(p, "settings") : NULL;
    const char *v = s && *s == '{' ? jget(s, key) : NULL;
    Buf b = {0};
    if (v && *v == '"' && jstr(v, &b)) return b.s ? b_take(&b) : xstrdup("");
    free(b.s);
    return cfg_copy(key, "");
}

FN(jboolean, gesture)(JNIEnv *env, jclass cls, jint code) {
    const char *name = code > 0 && code < 46 ? GESTURES[code] : NULL;
    if (!name) return JNI_FALSE;
    pthread_mutex_lock(&mu);
    const char *pm = st_get(&cfg, "practice_mode");
    int practice = pm && !strcmp(pm, "1");
    char *list = practice ? NULL : gesture_list(name);
    pthread_mutex_unlock(&mu);
    if (practice) { effect(env, cls, K_ASK, 0, 7, 0, name); return JNI_TRUE; }
    int any = jvalid(list, '[') && jcount(list) > 0;
    if (any) run_list(env, cls, list, 0, 0);
    free(list);
    return any ? JNI_TRUE : JNI_FALSE;
}
FN(jboolean, usesSensors)(JNIEnv *env, jclass cls) { /* when a gesture's condition asks for orientation or fold */
    (void)env; (void)cls;
    int uses = 0;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < cfg.n && !uses; i++)
        uses = (!strncmp(cfg.e[i].key, "gesture:", 8) || !strncmp(cfg.e[i].key, "profile:", 8))
               && (strstr(cfg.e[i].val, "\"ORIENTATION_") || strstr(cfg.e[i].val, "\"FOLD_"));
    pthread_mutex_unlock(&mu);
    return uses ? JNI_TRUE : JNI_FALSE;
}
FN(void, setState)(JNIEnv *env, jclass cls, jint kind, jint flags, jstring jpkg) {
    /* 1 keyguard locked, 2 keyguard secure, 3 device locked, 6 charging, 7 minute of day, 8 the
       app in front (pkg), 10 hinge angle. A profile's app coming or going applies its settings. */
    char *pkg = jpkg ? jutf8(env, jpkg) : NULL;
    pthread_mutex_lock(&mu);
    if (kind >= 0 && kind < 16) state[kind] = flags;
    if (kind == 10) have_hinge = 1;
    int apply = 0;
    if (pkg) {
        app_changed |= !state_pkg || strcmp(state_pkg, pkg);
        apply = (!state_pkg || strcmp(state_pkg, pkg)) && ((state_pkg && profile_of(state_pkg)) || profile_of(pkg));
        free(state_pkg);
        state_pkg = pkg;
    }
    pthread_mutex_unlock(&mu);
    if (apply) effect(env, cls, K_APPLY, 0, 0, 0, NULL);
}
FN(void, gravity)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    gravity_v[0] = x; gravity_v[1] = y; gravity_v[2] = z;
    have_gravity = 1;
    pthread_mutex_unlock(&mu);
}

/* ---------- events: text, nodes ---------- */

FN(void, text)(JNIEnv *env, jclass cls, jboolean changed, jstring before, jstring after, jint start, jint removed, jint added) {
    /* Typed (added) or deleted (removed) characters are spoken after the typing or delete earcon as
       key_echo says: "chars" (also when unset) each typed character, "words" a word once a
       character that is no part of a word ends it, "both" the two, "off" nothing; deleted text
       unless "off". A selection change (changed false) hands start and length. */
    jsize n = after ? (*env)->GetStringLength(env, after) : 0;
    jchar *t = xmalloc(((size_t)n + 1) * sizeof(jchar));
    if (n) (*env)->GetStringRegion(env, after, 0, n, t);
    jstring from = added > 0 ? after : before;
    jint count = added > 0 ? added : removed;
    char *say = NULL;
    if (changed && from && count > 0 && start >= 0 && start + count <= (*env)->GetStringLength(env, from)) {
        jchar *c = xmalloc((size_t)count * sizeof(jchar));
        (*env)->GetStringRegion(env, from, start, count, c);
        say = u16to8(c, count);
        free(c);
    }
    pthread_mutex_lock(&mu);
    free(etext);
    etext = t;
    elen = n;
    sel_start = changed ? start + (added > 0 ? added : 0) : start;
    sel_len = changed ? 0 : added;
    char *echo = cfg_value("key_echo"), *word = NULL;
    int words = !strcmp(echo, "words") || !strcmp(echo, "both"), chars = added <= 0 || strcmp(echo, "words");
    if (say && words && added == 1 && !wordc(*say)) { /* the word that ends before start */
        jsize a = start;
        while (a > 0 && (t[a - 1] >= 0x80 || wordc((char)t[a - 1]))) a--;
        if (a < start) word = u16to8(t + a, start - a);
    }
    pthread_mutex_unlock(&mu);
    if (say && *say && strcmp(echo, "off") && (chars || word)) {
        earcon(env, cls, added > 0 ? SND_TYPING : SND_DELETE);
        if (chars) effect(env, cls, K_SPEAK, 0, 0, 0, say);
        if (word) effect(env, cls, K_SPEAK, 0, 0, chars, word);
    }
    free(say); free(echo); free(word);
}
FN(void, nodes)(JNIEnv *env, jclass cls, jint mode, jint chars, jboolean skip, jobject path, jint pathCount, jobject list, jint listCount) {
    /*
     * Buffers as app.reader.NodeTreeSerializer writes them; the callers pass the window id as
     * chars. path: pathCount 48-byte little-endian records (int hash, depth, flags, l, t, r, b,
     * row, col, range, rows, cols); list: listCount UTF-16LE chars, per record eight fields (class,
     * text, content description, hint, state, pane title, role, view id) each ended by 31, the
     * record by 30. The first record is the node the walk started at; a node's id is the window id
     * in the high half and its hash in the low half, as the service's. skip (ReaderService.sendNodes
     * sets it for a one-node read; ReaderTask passes false), read by P_REFRESH and P_UPDATE: the
     * node's children were left out of the read, not gone. P_REFRESH (0) keeps the walk navigation
     * moves over (a re-read subtree, and a P_UPDATE (3), takes its node's place in it); an empty
     * walk of the window a window move waits for answers the edge earcon;
     * after a window event (windows()) it says the window's title (pane title, else text) after the
     * window earcon (app_change when the app in front changed), unless that title was said last.
     * P_HOVER (1) and P_FOCUSED (2) focus the node and say it (its label, text or content
     * description), unless it is the echo of the reader's own move there or already focused.
     */
    char *title;
    int n;
    Node *w = read_nodes(env, chars, path, pathCount, list, listCount, &n, &title);
    char *run = NULL;
    pthread_mutex_lock(&mu);
    if (!w) {
        int edge = mode == 0 && pending_nav && pending_win == chars;
        if (edge) { free(pending_nav); pending_nav = NULL; }
        pthread_mutex_unlock(&mu);
        if (edge) earcon(env, cls, SND_EDGE);
        return;
    }
    apply_labels(w, n);
    long long id = w[0].id;
    /* the echo of the reader's own move, and a touch on the item already focused, are not said again */
    int quiet = id == nav_target || (mode == 1 && id == focus_id), fresh = 0, app = 0;
    if (mode == 3) { /* P_UPDATE: the node (or subtree) takes its place in the walk */
        if (!splice(w, n, skip)) walk_free(w, n);
        pthread_mutex_unlock(&mu);
        free(title);
        return;
    }
    if (mode == 0) {
        if (!splice(w, n, skip)) { /* another window, or a node the walk does not hold: a new walk */
            walk_free(walk, nwalk);
            walk = w;
            nwalk = n;
        }
        w = NULL;
        fresh = window_event && *title && (chars != said_win || strcmp(title, said_title));
        if (window_event) { app = app_changed; app_changed = 0; }
        window_event = 0;
        if (fresh) { said_win = chars; free(said_title); said_title = xstrdup(title); }
        if (pending_win < 0 || pending_win == chars) {
            if (pending_nav && now_ms() - pending_ms < 1000) run = pending_nav; else free(pending_nav);
            pending_nav = NULL;
        }
    } else {
        focus_id = id;
        nav_target = quiet ? 0 : id;
        if ((w[0].flags & 256) && id != efield) { /* another field: the edit actions act on its own text (none while its hint shows), the cursor at its end */
            free(etext);
            efield = id;
            etext = u8to16(w[0].flags & 65536 ? "" : w[0].text, &elen);
            sel_start = elen;
            sel_len = 0;
        }
    }
    pthread_mutex_unlock(&mu);
    if (fresh && *title) {
        earcon(env, cls, app ? SND_APP_CHANGE : SND_WINDOW);
        effect(env, cls, K_SPEAK, 0, 0, 0, title);
    }
    if (mode != 0) {
        if (!quiet) say_node(env, cls, id, w[0].say);
        walk_free(w, n);
    }
    if (run) do_run(env, cls, run, 0);
    free(run); free(title);
}

/* ---------- the own gesture engine: one finger ---------- */

#define TAP_MS 300
#define HOLD_MS 150
static struct { int down, multi, moved, exploring, taps, n; float x[256], y[256], tx, ty; long long t0, tup; } tc;

static jlong packed(int code, int param, long long delay) { return (jlong)((unsigned long long)delay << 32 | (unsigned)(param & 0xFF) << 8 | (unsigned)code); }
static jlong explore_at(float x, float y) { /* T_EXPLORE_AT: x in bits 32-47, y in bits 48-63 */
    return (jlong)((unsigned long long)((unsigned)(int)y & 0xFFFF) << 48 | (unsigned long long)((unsigned)(int)x & 0xFFFF) << 32 | 5);
}
static double root(double v) { double r = v > 1 ? v : 1; for (int i = 0; i < 40; i++) r = (r + v / r) / 2; return v > 0 ? r : 0; }
static double dist(int a, int b) { double dx = tc.x[b] - tc.x[a], dy = tc.y[b] - tc.y[a]; return root(dx * dx + dy * dy); }
static int dir_of(int a, int b) { /* 0 up, 1 down, 2 left, 3 right */
    float dx = tc.x[b] - tc.x[a], dy = tc.y[b] - tc.y[a];
    return (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 1 : 0);
}
static int swipe_code(double slop) { /* one stroke, or two when the path turns at a corner */
    static const int ONE[4] = {1, 2, 3, 4}, TWO[4][4] = {{0, 7, 13, 14}, {8, 0, 15, 16}, {9, 10, 0, 5}, {11, 12, 6, 0}};
    int last = tc.n - 1, c = 0;
    double best = 0, whole = dist(0, last);
    for (int i = 1; i < last; i++) {
        double e = dist(0, i) + dist(i, last) - whole;
        if (e > best) { best = e; c = i; }
    }
    if (c && best > 2 * slop && dist(0, c) > slop && dist(c, last) > slop && TWO[dir_of(0, c)][dir_of(c, last)])
        return TWO[dir_of(0, c)][dir_of(c, last)];
    return ONE[dir_of(0, last)];
}
static int rdn(const unsigned char *p) { int v; memcpy(&v, p, 4); return v; } /* native order */
static float rdf(const unsigned char *p) { float v; memcpy(&v, p, 4); return v; }

FN(jlong, touch)(JNIEnv *env, jclass cls, jobject buf) {
    /* TouchBridge's buffer: action, action index, pointer count, event time low/high, then per
       pointer id, x, y. Answers the codes TouchBridge.performAction takes. */
    (void)cls;
    unsigned char *b = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!b || (*env)->GetDirectBufferCapacity(env, buf) < 32) return 0;
    int action = rdn(b);
    long long t = (long long)(unsigned)rdn(b + 12) | (long long)rdn(b + 16) << 32;
    float x = rdf(b + 24), y = rdf(b + 28);
    jlong r = 0;
    pthread_mutex_lock(&mu);
    double slop = 8.0 * (touch_density > 0 ? touch_density : 1);
    int add = tc.down && tc.n < 256 ? tc.n++ : tc.n - 1;
    switch (action) {
    case 0: { /* down: a second tap soon after the first, near it, makes a double tap */
        int second = tc.taps == 1 && t - tc.tup < TAP_MS;
        tc.down = 1; tc.multi = tc.moved = tc.exploring = 0; tc.t0 = t; tc.n = 1;
        tc.x[0] = x; tc.y[0] = y;
        tc.taps = second && root((x - tc.tx) * (x - tc.tx) + (y - tc.ty) * (y - tc.ty)) < 6 * slop ? 2 : 0;
        r = packed(0, 0, HOLD_MS);
        break;
    }
    case 5: tc.multi = 1; break; /* a second finger: not one of these gestures */
    case 2:
        if (!tc.down || tc.multi) break;
        tc.x[add] = x; tc.y[add] = y;
        if (dist(0, add) > slop) tc.moved = 1;
        if (tc.exploring == 1) r = explore_at(x, y);
        break;
    case 1:
        if (!tc.down) break;
        tc.x[add] = x; tc.y[add] = y;
        tc.down = 0;
        if (tc.multi || tc.exploring) tc.taps = 0;
        else if (tc.moved) { tc.taps = 0; r = packed(6, swipe_code(slop), 0); }
        else if (tc.taps == 2) { tc.taps = 0; r = packed(2, 0, 0); }
        else { tc.taps = 1; tc.tup = t; tc.tx = tc.x[0]; tc.ty = tc.y[0]; r = packed(0, 0, TAP_MS); }
        break;
    case 3: tc.down = 0; tc.taps = 0; break;
    default: break;
    }
    pthread_mutex_unlock(&mu);
    return r;
}
FN(jlong, touchTick)(JNIEnv *env, jclass cls, jlong now) {
    /* A finger held still explores (after a first tap: long click); a lone tap explores at its point. */
    (void)env; (void)cls;
    jlong r = 0;
    pthread_mutex_lock(&mu);
    if (tc.down && !tc.moved && !tc.multi && !tc.exploring && now - tc.t0 >= HOLD_MS) {
        tc.exploring = tc.taps == 2 ? 2 : 1; /* 2: held after the long click, no exploring */
        r = tc.taps == 2 ? packed(3, 0, 0) : explore_at(tc.x[tc.n - 1], tc.y[tc.n - 1]);
        tc.taps = 0;
    } else if (!tc.down && tc.taps == 1 && now - tc.tup >= TAP_MS) {
        tc.taps = 0;
        r = explore_at(tc.tx, tc.ty);
    }
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------- natives: sound ---------- */

FN(jbyteArray, toneWav)(JNIEnv *env, jclass cls, jint preset) {
    (void)cls;
    if (preset < 0 || preset > 96) return NULL;
    enum { RATE = 22050, N = RATE * 80 / 1000, FADE = RATE * 5 / 1000, SIZE = 44 + N * 2 };
    unsigned char *w = xmalloc(SIZE);
    memcpy(w, "RIFF", 4); wr32(w + 4, SIZE - 8); memcpy(w + 8, "WAVEfmt ", 8);
    wr32(w + 16, 16); wr32(w + 20, 1 | 1 << 16); /* PCM, mono */
    wr32(w + 24, RATE); wr32(w + 28, RATE * 2); wr32(w + 32, 2 | 16 << 16); /* align 2, 16 bit */
    memcpy(w + 36, "data", 4); wr32(w + 40, N * 2);
    /* A sine at 300 Hz + 15 Hz per preset, by rotating a unit vector (no libm needed). */
    double a = 2 * 3.14159265358979 * (300.0 + 15.0 * preset) / RATE, a2 = a * a;
    double c = 1 - a2 / 2 + a2 * a2 / 24 - a2 * a2 * a2 / 720, sn = a - a * a2 / 6 + a * a2 * a2 / 120;
    double x = 1, y = 0;
    for (int i = 0; i < N; i++) {
        double g = i < FADE ? (double)i / FADE : i >= N - FADE ? (double)(N - 1 - i) / FADE : 1.0;
        short v = (short)(y * g * 0.5 * 32767);
        w[44 + 2 * i] = (unsigned char)(v & 0xFF); w[45 + 2 * i] = (unsigned char)((unsigned short)v >> 8);
        double nx = x * c - y * sn; y = x * sn + y * c; x = nx;
    }
    jbyteArray r = (*env)->NewByteArray(env, SIZE);
    if (r) (*env)->SetByteArrayRegion(env, r, 0, SIZE, (const jbyte *)w);
    free(w);
    return r;
}

/* ---------- natives: ev ---------- */

static char *arr_append(const char *arr, const char *el) {
    Buf b = {0};
    const char *end = arr + strlen(arr);
    while (end > arr && end[-1] != ']') end--;
    if (end == arr || !jcount(arr)) { b_str(&b, "["); b_str(&b, el); b_str(&b, "]"); return b_take(&b); }
    b_put(&b, arr, (size_t)(end - 1 - arr)); b_str(&b, ","); b_str(&b, el); b_str(&b, "]");
    return b_take(&b);
}
typedef struct { Buf kept; long long id; } Other;
static void other_label(const char *el, void *ctx) { /* keeps the labels of other items */
    Other *o = ctx;
    const char *v = jget(el, "id");
    if (v && atoll(v) == o->id) return;
    if (o->kept.n > 1) b_str(&o->kept, ",");
    b_str(&o->kept, el);
}
static void notif_json(Buf *b, const Notif *n) {
    b_fmt(b, "{\"id\":%lld,\"app\":", n->id); b_json(b, n->app);
    b_str(b, ",\"title\":"); b_json(b, n->title);
    b_str(b, ",\"text\":"); b_json(b, n->text);
    b_fmt(b, ",\"t\":%lld}", n->t);
}

FN(jstring, ev)(JNIEnv *env, jclass cls, jint type, jlong id, jint arg, jstring jtext) {
    char *text = jutf8(env, jtext), *out = NULL, *say = NULL, *run = NULL;
    int refused = 0;
    Buf b = {0};
    pthread_mutex_lock(&mu);
    switch (type) {
    case 2: out = cfg_copy("pron_rules", "[]"); break; /* PRON_GET */
    case 3: /* PRON_SET: the rules array; answers "added,total,badRegexCount" (added: the rules
               beyond the number stored before) */
        if (jvalid(text, '[')) {
            char *old = cfg_copy("pron_rules", "[]");
            int bad = 0, n = jcount(text), added = n - jcount(old);
            free(old);
            each(text, pron_bad, &bad);
            st_put(&cfg, "pron_rules", text, 1);
            persist();
            b_fmt(&b, "%d,%d,%d", added > 0 ? added : 0, n, bad);
            out = b_take(&b);
        }
        break;
    case 4: { /* PRON_TEST: the text after the stored rules */
        char *rules = cfg_copy("pron_rules", "[]");
        out = xstrdup(text);
        each(rules, pron_apply, &out);
        free(rules);
        break;
    }
    case 5: { char *k = prefixed("profile:", text); out = cfg_copy(k, ""); free(k); break; } /* PROFILE_GET */
    case 6: { /* PROFILE_SET "pkg\njson" */
        char *nl = strchr(text, '\n');
        if (nl && nl > text && jvalid(nl + 1, '{')) {
            *nl = 0;
            char *k = prefixed("profile:", text);
            st_put(&cfg, k, nl + 1, 1);
            persist();
            free(k);
        }
        break;
    }
    case 7: out = names_with("profile:", 1); break; /* PROFILE_LIST */
    case 8: { /* LABEL_SET: id = the handle, text = the label, in the place of the item's label; empty keeps it */
        if (!*text) break;
        char *labels = cfg_copy("labels", "[]"), *all;
        Other o = {{0}, (long long)id};
        b_str(&o.kept, "[");
        each(labels, other_label, &o);
        b_str(&o.kept, "]");
        free(labels);
        labels = o.kept.s;
        b_fmt(&b, "{\"id\":%lld,\"label\":", (long long)id); b_json(&b, text); b_str(&b, "}");
        all = arr_append(labels, b.s);
        st_put(&cfg, "labels", all, 1);
        persist();
        apply_labels(walk, nwalk); /* and in the current walk */
        free(all); free(labels); free(b.s); b.s = NULL;
        break;
    }
    case 9: out = cfg_copy("labels", "[]"); break; /* LABELS_GET */
    case 10: { /* LABELS_SET {"labels":[...]}; answers the labels added beyond the number stored before */
        const char *v = jget(text, "labels"), *e = v && *v == '[' ? jskip(v, 0) : NULL;
        if (e) {
            char *arr = xstrndup(v, (size_t)(e - v)), *old = cfg_copy("labels", "[]");
            int added = jcount(arr) - jcount(old);
            st_put(&cfg, "labels", arr, 1);
            persist();
            b_fmt(&b, "%d", added > 0 ? added : 0);
            out = b_take(&b);
            free(arr); free(old);
        }
        break;
    }
    case 11: { /* NOTIF: id = uid, text = "app\ntitle\ntext"; arg 1: "pkg\napp\ntitle\ntext" */
        /* Kept in the history, and spoken while "notifications" is on (on the lock screen only with
           "notif_locked") as the reading mode says (the package's entry in notif_apps, else
           notif_read): "title" its title, "app" the app's name, "off" nothing, else all. */
        char *pkg = arg == 1 ? text : NULL, *app = text;
        if (pkg && (app = strchr(text, '\n'))) *app++ = 0;
        if (!app) app = text + strlen(text);
        char *t1 = strchr(app, '\n'), *t2 = t1 ? strchr(t1 + 1, '\n') : NULL;
        if (t1) *t1++ = 0;
        if (t2) *t2++ = 0;
        const char *apps = st_get(&cfg, "notif_apps");
        char *mode = pkg && apps ? jget_str(apps, pkg) : xstrdup("");
        if (!*mode) { free(mode); mode = cfg_copy("notif_read", ""); }
        const char *on = st_get(&cfg, "notifications"), *locked = st_get(&cfg, "notif_locked");
        if (!on || strcmp(on, "1") || (state[1] && (!locked || strcmp(locked, "1")))) { free(mode); mode = xstrdup("off"); }
        if (nnotif == NOTIF_CAP) {
            free(notifs[0].app); free(notifs[0].title); free(notifs[0].text);
            memmove(notifs, notifs + 1, sizeof(Notif) * (NOTIF_CAP - 1));
            nnotif--;
        }
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        notifs[nnotif++] = (Notif){id, (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000,
                                   xstrdup(app), xstrdup(t1 ? t1 : ""), xstrdup(t2 ? t2 : "")};
        if (!strcmp(mode, "title") || !strcmp(mode, "app")) say = xstrdup(mode[0] == 't' ? notifs[nnotif - 1].title : app);
        else if (strcmp(mode, "off")) say = notif_say(&notifs[nnotif - 1]);
        free(mode);
        break;
    }
    case 12: /* NOTIF_LIST, newest first */
        b_str(&b, "[");
        for (int i = nnotif - 1; i >= 0; i--) { if (i < nnotif - 1) b_str(&b, ","); notif_json(&b, &notifs[i]); }
        b_str(&b, "]");
        out = b_take(&b);
        break;
    case 13: /* NOTIF_CLEAR */
        for (int i = 0; i < nnotif; i++) { free(notifs[i].app); free(notifs[i].title); free(notifs[i].text); }
        nnotif = 0;
        break;
    case 14: /* NOTIF_READ: speak "app, title, text" of that uid */
        for (int i = 0; i < nnotif; i++)
            if (notifs[i].id == id) { say = notif_say(&notifs[i]); break; }
        break;
    case 16: /* MENU_RUN: "GRAN:n" or an action name */
        if (!strncmp(text, "GRAN:", 5)) granularity = atoi(text + 5);
        else if (*text) { b_str(&b, "{\"type\":"); b_json(&b, text); b_str(&b, "}"); run = b_take(&b); }
        break;
    case 17: /* SEARCH: the query typed at the search prompt; focus moves to the next node holding it */
        if (*text) { free(query); query = xstrdup(text); run = xstrdup("{\"type\":\"READER_SEARCH_NEXT\"}"); }
        break;
    case 18: refused = !arg; break; /* SCROLL_RESULT: arg 0 from NodeActionTask2 (refused or
                                         node gone), arg 1 from GestureProbe (taken): no earcon */
    default: break; /* WEB_NAV_FAILED, SEL: nothing to answer */
    }
    pthread_mutex_unlock(&mu);
    if (refused) earcon(env, cls, SND_ERROR);
    if (say) effect(env, cls, K_SPEAK, 0, 0, 0, say);
    if (run) do_run(env, cls, run, 0);
    jstring r = out && !(*env)->ExceptionCheck(env) ? jnew(env, out) : NULL;
    free(out); free(say); free(run); free(text);
    return r;
}
