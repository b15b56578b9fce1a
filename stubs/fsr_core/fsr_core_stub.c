/*
 * fsr_core_stub.c: a plain stand-in for the app's native core library "fsr_core".
 *
 * The real core is an engine of its own (event filter, gesture recogniser, speech decisions,
 * config store). It is not rebuilt here. This library only lets the project's own JVM code run:
 * it takes none of the real engine's decisions, keeps what the JVM side hands it and hands back
 * what the JVM side asked for. It implements all 46 natives of
 * com.bralavan.screenreader.core.Core (static methods: @JvmStatic external fun in an object).
 *
 * - Config: a flat JSON object {"key":"value"} kept in memory, read from the path given to init,
 *   written back atomically (path.tmp, then rename) on every change. cfgExport gives the same
 *   text as the file (keys sorted); cfgImport replaces the whole map (cfgImport("{}") resets).
 *   Non-string values are kept as their JSON text. Pronunciation rules ("pron_rules"), labels
 *   ("labels"), app profiles ("profile:<pkg>") and gesture assignments ("gesture:<name>") live
 *   in the same map, so they go into backups.
 * - speak/announce/run/runNamed call Core.onEffect synchronously on the calling thread:
 *   SPEAK (1): id 0, v1 0 (speech code, below POLITE_TAG_BASE, so no speechDone barrier),
 *              v2 flags (bit0 = first boolean "queue", bit1 = second boolean "earcon"), text.
 *   ACTION (10): id 0, v1 sync (0/1), v2 0, text = the action JSON {"type":...}.
 * - Everything else records its arguments (see stats()) or answers "nothing".
 * No threads of its own; the lock is never held while calling back into the JVM.
 */
#include <jni.h>
#include <errno.h>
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
#define K_ACTION 10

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

/* jstring -> standard UTF-8 (never NULL; a NULL jstring gives ""). */
static char *jutf8(JNIEnv *env, jstring s) {
    if (!s) return xstrdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (!c) return xstrdup("");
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
    (*env)->ReleaseStringChars(env, s, c);
    return (char *)o;
}

/* standard UTF-8 -> jstring (NULL input gives ""; bad bytes become U+FFFD). */
static jstring jnew(JNIEnv *env, const char *u) {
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
static char persist_err[160];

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
    if (ok && rename(tmp, cfg_path) == 0) persist_err[0] = 0;
    else { snprintf(persist_err, sizeof persist_err, "%s: %s", tmp, strerror(errno)); unlink(tmp); }
    free(tmp); free(text);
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
static char *state_pkg, *strings_in;
static long effects_sent, events_filtered, ev_count[32];
static int screen_w, screen_h, last_started = -1, last_done = -1, granularity, last_ocr_w;
static float gravity_v[3], touch_density;
static long long speech_timing[3];

static char *notif_say(const Notif *n) { /* "app, title, text", blank parts left out */
    Buf b = {0};
    const char *part[3] = {n->app, n->title, n->text};
    for (int i = 0; i < 3; i++)
        if (*part[i]) { if (b.n) b_str(&b, ", "); b_str(&b, part[i]); }
    return b_take(&b);
}

/* ---------- callbacks ---------- */

static void effect(JNIEnv *env, jclass cls, jint kind, jlong id, jint v1, jint v2, const char *text) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "onEffect", "(IJIILjava/lang/String;)V");
    if (!m) return; /* NoSuchMethodError stays pending */
    jstring t = text ? jnew(env, text) : NULL;
    if (text && !t) return;
    __atomic_add_fetch(&effects_sent, 1, __ATOMIC_RELAXED);
    (*env)->CallStaticVoidMethod(env, cls, m, kind, id, v1, v2, t);
    if (t) (*env)->DeleteLocalRef(env, t);
}
static jboolean do_run(JNIEnv *env, jclass cls, const char *json, int sync) {
    if (!jvalid(json, '{')) return JNI_FALSE;
    char *type = jget_str(json, "type"), *say = NULL;
    jboolean done = JNI_TRUE;
    pthread_mutex_lock(&mu);
    if (!strcmp(type, "PRACTICE_TOGGLE")) {
        const char *v = st_get(&cfg, "practice_mode");
        st_put(&cfg, "practice_mode", v && !strcmp(v, "1") ? "0" : "1", 0);
        persist();
    } else if (!strcmp(type, "NOTIF_LAST") && nnotif) {
        say = notif_say(&notifs[nnotif - 1]);
    } else done = JNI_FALSE;
    pthread_mutex_unlock(&mu);
    if (say) effect(env, cls, K_SPEAK, 0, 0, 0, say);
    else if (!done) effect(env, cls, K_ACTION, 0, sync ? 1 : 0, 0, json);
    free(say); free(type);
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
            snprintf(persist_err, sizeof persist_err, "malformed config moved to %s", bad);
            free(bad);
            st_free(&cfg);
        }
        free(b.s);
    }
    pthread_mutex_unlock(&mu);
    return JNI_TRUE;
}
FN(jstring, cfgGet)(JNIEnv *env, jclass cls, jstring jkey) {
    (void)cls;
    char *key = jutf8(env, jkey);
    pthread_mutex_lock(&mu);
    char *v = cfg_copy(key, "");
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
FN(jstring, stats)(JNIEnv *env, jclass cls) {
    (void)cls;
    Buf b = {0};
    pthread_mutex_lock(&mu);
    b_fmt(&b, "fsr_core stand-in\nkeys=%d path=%s\npersist=%s\n", cfg.n, cfg_path ? cfg_path : "-", persist_err[0] ? persist_err : "ok");
    b_fmt(&b, "effects=%ld filtered=%ld notifs=%d granularity=%d\nstate=", effects_sent, events_filtered, nnotif, granularity);
    for (int i = 0; i < 16; i++) b_fmt(&b, "%s%d", i ? "," : "", state[i]);
    b_fmt(&b, " pkg=%s\nscreen=%dx%d density=%g gravity=%g,%g,%g\n", state_pkg ? state_pkg : "-", screen_w, screen_h,
          touch_density, gravity_v[0], gravity_v[1], gravity_v[2]);
    b_fmt(&b, "speech started=%d done=%d timing=%lld,%lld,%lld ocr_w=%d\nev=", last_started, last_done,
          speech_timing[0], speech_timing[1], speech_timing[2], last_ocr_w);
    for (int i = 1; i < 19; i++) b_fmt(&b, "%s%ld", i > 1 ? "," : "", ev_count[i]);
    pthread_mutex_unlock(&mu);
    char *s = b_take(&b);
    jstring r = jnew(env, s);
    free(s);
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
FN(void, announce)(JNIEnv *env, jclass cls, jstring jmsg) {
    char *text = jutf8(env, jmsg);
    if (*text) effect(env, cls, K_SPEAK, 0, 0, 1, text);
    free(text);
}
FN(void, speechStarted)(JNIEnv *env, jclass cls, jint u) { (void)env; (void)cls; pthread_mutex_lock(&mu); last_started = u; pthread_mutex_unlock(&mu); }
FN(void, speechDone)(JNIEnv *env, jclass cls, jint u) { (void)env; (void)cls; pthread_mutex_lock(&mu); last_done = u; pthread_mutex_unlock(&mu); }
FN(void, speechTiming)(JNIEnv *env, jclass cls, jlong hi, jlong reg, jlong low) {
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    speech_timing[0] = hi; speech_timing[1] = reg; speech_timing[2] = low;
    pthread_mutex_unlock(&mu);
}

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
    for (jint i = 0; i < count; i++) {
        unsigned char *s = b + (size_t)i * 32;
        int op = rd32(s + 24);
        if (op == 0) op = 11;
        else if (op == 4) wr32(s, 32);
        else if (op != 3 && op != 11) op = 0;
        wr32(s + 24, op);
    }
    __atomic_add_fetch(&events_filtered, count, __ATOMIC_RELAXED);
}
FN(jint, filter)(JNIEnv *env, jclass cls, jint type, jint flags, jint id, jint listId, jlong time) {
    (void)env; (void)cls; (void)type; (void)flags; (void)id; (void)listId; (void)time;
    __atomic_add_fetch(&events_filtered, 1, __ATOMIC_RELAXED);
    return 11; /* deliver, as filterBatch's default route */
}
FN(void, setState)(JNIEnv *env, jclass cls, jint kind, jint flags, jstring jpkg) {
    (void)cls;
    char *pkg = jpkg ? jutf8(env, jpkg) : NULL;
    pthread_mutex_lock(&mu);
    if (kind >= 0 && kind < 16) state[kind] = flags;
    if (pkg) { free(state_pkg); state_pkg = pkg; }
    pthread_mutex_unlock(&mu);
}
FN(jboolean, evalConds)(JNIEnv *env, jclass cls, jstring expr) { (void)env; (void)cls; (void)expr; return JNI_FALSE; }
FN(void, setScreen)(JNIEnv *env, jclass cls, jint w, jint h) { (void)env; (void)cls; pthread_mutex_lock(&mu); screen_w = w; screen_h = h; pthread_mutex_unlock(&mu); }
FN(void, gravity)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    (void)env; (void)cls;
    pthread_mutex_lock(&mu);
    gravity_v[0] = x; gravity_v[1] = y; gravity_v[2] = z;
    pthread_mutex_unlock(&mu);
}
FN(jboolean, usesSensors)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return JNI_FALSE; }
FN(void, text)(JNIEnv *env, jclass cls, jboolean changed, jstring before, jstring after, jint start, jint removed, jint added) {
    (void)env; (void)cls; (void)changed; (void)before; (void)after; (void)start; (void)removed; (void)added;
}
FN(void, nodes)(JNIEnv *env, jclass cls, jint mode, jint chars, jboolean skip, jobject path, jint pathCount, jobject list, jint listCount) {
    /*
     * Buffers as app.reader.NodeTreeSerializer writes them; the callers pass the window id as
     * chars. path: pathCount 48-byte little-endian records (int hash, depth, flags, l, t, r, b,
     * row, col, range, rows, cols); list: listCount UTF-16LE chars, per record eight fields (class,
     * text, content description, hint, state, pane title, role, view id) each ended by 31, the
     * record by 30. The first record is the node the walk started at. For P_HOVER (1) and
     * P_FOCUSED (2) that node is handed back: FOCUS(id) with the service's id (window id in the
     * high half, hash in the low half), then SPEAK of its text field, or of its content
     * description when the text is empty. Other modes are ignored.
     */
    (void)skip;
    if (mode != 1 && mode != 2) return;
    unsigned char *rec = path ? (*env)->GetDirectBufferAddress(env, path) : NULL;
    unsigned char *txt = list ? (*env)->GetDirectBufferAddress(env, list) : NULL;
    if (!rec || pathCount <= 0 || (*env)->GetDirectBufferCapacity(env, path) < 48) return;
    jlong cap = txt ? (*env)->GetDirectBufferCapacity(env, list) / 2 : 0;
    if (listCount > cap) listCount = (jint)cap;
    jlong id = (jlong)((unsigned long long)(unsigned)chars << 32 | (unsigned)rd32(rec));
    jchar *field[2] = {NULL, NULL};
    jsize len[2] = {0, 0};
    int f = 0;
    jsize start = 0;
    for (jsize i = 0; txt && i < listCount; i++) {
        jchar c = (jchar)(txt[2 * i] | txt[2 * i + 1] << 8);
        if (c != 30 && c != 31) continue;
        if (f == 1 || f == 2) {
            len[f - 1] = i - start;
            field[f - 1] = xmalloc(((size_t)(i - start) + 1) * sizeof(jchar));
            for (jsize k = start; k < i; k++) field[f - 1][k - start] = (jchar)(txt[2 * k] | txt[2 * k + 1] << 8);
        }
        f++;
        start = i + 1;
        if (c == 30 || f > 2) break;
    }
    int which = len[0] > 0 ? 0 : 1;
    char *say = NULL;
    if (len[which] > 0) {
        jstring s = (*env)->NewString(env, field[which], len[which]);
        if (s) { say = jutf8(env, s); (*env)->DeleteLocalRef(env, s); }
    }
    free(field[0]); free(field[1]);
    effect(env, cls, 4, id, 0, 0, NULL);
    if (!(*env)->ExceptionCheck(env) && say && *say) effect(env, cls, K_SPEAK, 0, 0, 0, say);
    free(say);
}
FN(void, content)(JNIEnv *env, jclass cls, jint listId, jint v, jlong itemCount) { (void)env; (void)cls; (void)listId; (void)v; (void)itemCount; }
FN(void, windows)(JNIEnv *env, jclass cls, jintArray packed, jstring firstPkg) { (void)env; (void)cls; (void)packed; (void)firstPkg; }
FN(jint, predictEarcon)(JNIEnv *env, jclass cls, jint id) { (void)env; (void)cls; (void)id; return -1; }
FN(jstring, predictSpeak)(JNIEnv *env, jclass cls, jint id) { (void)cls; (void)id; return jnew(env, ""); }
FN(jboolean, silentByDefault)(JNIEnv *env, jclass cls, jint i) { (void)env; (void)cls; (void)i; return JNI_FALSE; }
FN(jstring, stringKeys)(JNIEnv *env, jclass cls) { (void)cls; return jnew(env, ""); }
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
    (void)env; (void)cls; (void)h; (void)lines; (void)speech; (void)excl;
    pthread_mutex_lock(&mu); last_ocr_w = w; pthread_mutex_unlock(&mu);
}
FN(void, touchSetup)(JNIEnv *env, jclass cls, jfloat d) { (void)env; (void)cls; pthread_mutex_lock(&mu); touch_density = d; pthread_mutex_unlock(&mu); }
FN(jlong, touch)(JNIEnv *env, jclass cls, jobject buf) { (void)env; (void)cls; (void)buf; return 0; }
FN(jlong, touchTick)(JNIEnv *env, jclass cls, jlong uptime) { (void)env; (void)cls; (void)uptime; return 0; }
FN(void, touchCommit)(JNIEnv *env, jclass cls, jint downTime) { (void)env; (void)cls; (void)downTime; }
FN(jlong, gestTiming)(JNIEnv *env, jclass cls) { (void)env; (void)cls; return 0; }
FN(jboolean, gesture)(JNIEnv *env, jclass cls, jint type) { (void)env; (void)cls; (void)type; return JNI_FALSE; }
FN(jintArray, assignedCounts)(JNIEnv *env, jclass cls) { (void)cls; return (*env)->NewIntArray(env, 0); }

static char *prefixed(const char *prefix, const char *name) {
    Buf b = {0};
    b_str(&b, prefix); b_str(&b, name);
    return b_take(&b);
}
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
static void notif_json(Buf *b, const Notif *n) {
    b_fmt(b, "{\"id\":%lld,\"app\":", n->id); b_json(b, n->app);
    b_str(b, ",\"title\":"); b_json(b, n->title);
    b_str(b, ",\"text\":"); b_json(b, n->text);
    b_fmt(b, ",\"t\":%lld}", n->t);
}

FN(jstring, ev)(JNIEnv *env, jclass cls, jint type, jlong id, jint arg, jstring jtext) {
    char *text = jutf8(env, jtext), *out = NULL, *say = NULL, *run = NULL;
    Buf b = {0};
    pthread_mutex_lock(&mu);
    if (type > 0 && type < 32) ev_count[type]++;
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
    case 8: { /* LABEL_SET: id = the handle, text = the label */
        char *labels = cfg_copy("labels", "[]"), *all;
        b_fmt(&b, "{\"id\":%lld,\"label\":", (long long)id); b_json(&b, text); b_str(&b, "}");
        all = arr_append(labels, b.s);
        st_put(&cfg, "labels", all, 1);
        persist();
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
        /* Kept in the history, and spoken unless the reading mode says "off": the package's
           entry in notif_apps, else notif_read. */
        char *pkg = arg == 1 ? text : NULL, *app = text;
        if (pkg && (app = strchr(text, '\n'))) *app++ = 0;
        if (!app) app = text + strlen(text);
        char *t1 = strchr(app, '\n'), *t2 = t1 ? strchr(t1 + 1, '\n') : NULL;
        if (t1) *t1++ = 0;
        if (t2) *t2++ = 0;
        const char *apps = st_get(&cfg, "notif_apps");
        char *mode = pkg && apps ? jget_str(apps, pkg) : xstrdup("");
        if (!*mode) { free(mode); mode = cfg_copy("notif_read", ""); }
        if (nnotif == NOTIF_CAP) {
            free(notifs[0].app); free(notifs[0].title); free(notifs[0].text);
            memmove(notifs, notifs + 1, sizeof(Notif) * (NOTIF_CAP - 1));
            nnotif--;
        }
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        notifs[nnotif++] = (Notif){id, (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000,
                                   xstrdup(app), xstrdup(t1 ? t1 : ""), xstrdup(t2 ? t2 : "")};
        if (strcmp(mode, "off")) say = notif_say(&notifs[nnotif - 1]);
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
    default: break; /* WEB_NAV_FAILED, SEL, SEARCH, SCROLL_RESULT: counted only */
    }
    (void)arg;
    pthread_mutex_unlock(&mu);
    if (say) effect(env, cls, K_SPEAK, 0, 0, 0, say);
    if (run) do_run(env, cls, run, 0);
    jstring r = out && !(*env)->ExceptionCheck(env) ? jnew(env, out) : NULL;
    free(out); free(say); free(run); free(text);
    return r;
}
