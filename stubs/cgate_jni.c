/*
 * STAND-IN for the native CGate gateway library (libcgate_jni.so), which can't be had here.
 *
 * It implements the natives of ru.synodex.cgate.impl.CGateImpl that the Java code calls, after the
 * contract in shared/standin.md. The library's local work is done for real: settings strings,
 * states, schemes read from INI scheme files, message buffers laid out by the scheme, dumps, BCD
 * text and z-blocks. The network side (router, exchange) is a plain loopback inside this process:
 * a message posted on p2mq://SERVICE reaches the p2repl://SERVICE listeners of this process and the
 * p2mqreply listeners of its publisher; nothing is sent anywhere.
 *
 * Handles handed to Java are ids in this file's own table, never pointers, so an unknown or
 * destroyed handle gets INVALID_ARGUMENT.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define OK 0
#define E_INTERNAL 0x20000
#define E_INVALID_ARGUMENT 0x20001
#define E_UNSUPPORTED 0x20002
#define E_TIMEOUT 0x20003
#define E_INCORRECT_STATE 0x20005
#define E_BUFFER_TOO_SMALL 0x20007

#define ST_CLOSED 0
#define ST_ACTIVE 3

#define KEY_INDEX 0
#define KEY_ID 1
#define KEY_NAME 2
#define NEED_REPLY 1

#define PKG "ru/synodex/cgate/"
#define MSGPKG PKG "messages/"

#define NATIVE(ret, name, ...) \
	JNIEXPORT ret JNICALL Java_ru_synodex_cgate_impl_CGateImpl_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)

/* One lock for all tables: finalizers dispose objects from their own thread. */
static pthread_mutex_t lock;
static void unlock_guard(int *unused) { (void)unused; pthread_mutex_unlock(&lock); }
#define GUARD pthread_mutex_lock(&lock); int guard_ __attribute__((cleanup(unlock_guard))) = 0; (void)guard_; (void)cls

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutexattr_t attr;
	(void)vm; (void)reserved;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
	return JNI_VERSION_1_8;
}

static char *dupstr(const char *s) { return s ? strdup(s) : NULL; }

/* ---------- growable text ---------- */

typedef struct { char *p; size_t len, cap; } text_t;

static void text_add(text_t *t, const char *fmt, ...)
{
	va_list ap;
	for (;;) {
		size_t room = t->cap - t->len;
		va_start(ap, fmt);
		int n = vsnprintf(t->p ? t->p + t->len : NULL, room, fmt, ap);
		va_end(ap);
		if (n >= 0 && (size_t)n < room) { t->len += n; return; }
		t->cap = t->cap * 2 + n + 64;
		t->p = realloc(t->p, t->cap);
	}
}

/* ---------- handles ---------- */

enum { K_FREE, K_CONN, K_LSN, K_PUB, K_SCHEME, K_MSG, K_ZBLOCK };
typedef struct { int kind; void *p; } slot_t;
static slot_t *slots;
static long nslots, capslots;

static long handle_new(int kind, void *p)
{
	if (nslots == capslots) {
		capslots = capslots * 2 + 16;
		slots = realloc(slots, capslots * sizeof(slot_t));
	}
	slots[nslots].kind = kind;
	slots[nslots].p = p;
	return ++nslots;
}

static void *handle_get(jlong id, int kind)
{
	if (id < 1 || id > nslots || slots[id - 1].kind != kind)
		return NULL;
	return slots[id - 1].p;
}

static void handle_free(jlong id) { slots[id - 1].kind = K_FREE; slots[id - 1].p = NULL; }

/* ---------- settings: type://address;key=value;... ---------- */

typedef struct { char *type, *address; int n; char **keys, **values; } settings_t;

static void settings_free(settings_t *s)
{
	for (int i = 0; i < s->n; i++) { free(s->keys[i]); free(s->values[i]); }
	free(s->keys); free(s->values); free(s->type); free(s->address);
	memset(s, 0, sizeof(*s));
}

/* Returns 0 when the string has no "://". */
static int settings_parse(const char *str, settings_t *s)
{
	memset(s, 0, sizeof(*s));
	const char *sep = str ? strstr(str, "://") : NULL;
	if (!sep)
		return 0;
	s->type = strndup(str, sep - str);
	const char *p = sep + 3;
	const char *end = strchr(p, ';');
	s->address = strndup(p, end ? (size_t)(end - p) : strlen(p));
	while (end) {
		p = end + 1;
		end = strchr(p, ';');
		size_t len = end ? (size_t)(end - p) : strlen(p);
		const char *eq = memchr(p, '=', len);
		if (!len)
			continue;
		s->keys = realloc(s->keys, (s->n + 1) * sizeof(char *));
		s->values = realloc(s->values, (s->n + 1) * sizeof(char *));
		s->keys[s->n] = strndup(p, eq ? (size_t)(eq - p) : len);
		s->values[s->n] = eq ? strndup(eq + 1, len - (eq - p) - 1) : strdup("");
		s->n++;
	}
	return 1;
}

static const char *settings_get(settings_t *s, const char *key)
{
	for (int i = s->n - 1; i >= 0; i--)
		if (!strcmp(s->keys[i], key))
			return s->values[i];
	return NULL;
}

/* ---------- schemes ---------- */

typedef struct { char *name, *type; int offset, size, align, nested; } field_t;
typedef struct { char *name; int n; int *fields; } index_t;
typedef struct {
	char *name;
	long id;
	int nfields, nindices, nhints, size, state;
	field_t *fields;
	index_t *indices;
	char **hints; /* key, value pairs */
} table_t;
typedef struct { int ntables; table_t *tables; } scheme_t;

typedef struct { char *section, *key, *value; } ini_t;

static char *trim(char *s)
{
	while (*s == ' ' || *s == '\t' || *s == '\r' || *s == '\n') s++;
	char *e = s + strlen(s);
	while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = 0;
	return s;
}

static ini_t *ini_read(const char *path, int *count)
{
	FILE *f = fopen(path, "r");
	if (!f)
		return NULL;
	ini_t *items = NULL;
	int n = 0;
	char line[4096], section[1024] = "";
	while (fgets(line, sizeof(line), f)) {
		char *s = trim(line);
		if (!*s || *s == ';' || *s == '#')
			continue;
		if (*s == '[') {
			char *e = strchr(s, ']');
			if (e) { *e = 0; snprintf(section, sizeof(section), "%s", trim(s + 1)); }
			continue;
		}
		char *eq = strchr(s, '=');
		if (!eq)
			continue;
		*eq = 0;
		char *value = eq + 1;
		for (char *c = value; *c; c++)
			if (*c == ';' && (c == value || c[-1] == ' ' || c[-1] == '\t')) { *c = 0; break; }
		items = realloc(items, (n + 1) * sizeof(ini_t));
		items[n].section = strdup(section);
		items[n].key = strdup(trim(s));
		items[n].value = strdup(trim(value));
		n++;
	}
	fclose(f);
	*count = n;
	return items ? items : calloc(1, sizeof(ini_t));
}

static int parse_count(const char *s, int *v)
{
	if (!*s)
		return 0;
	long n = 0;
	for (; *s; s++) {
		if (*s < '0' || *s > '9' || n > 100000000)
			return 0;
		n = n * 10 + (*s - '0');
	}
	*v = (int)n;
	return 1;
}

/* Precision and scale of "dP.S" or "sP.S". */
static int parse_bcd_type(const char *t, int *prec, int *scale)
{
	char buf[64];
	if (!t || (t[0] != 'd' && t[0] != 's') || strlen(t) >= sizeof(buf))
		return 0;
	strcpy(buf, t + 1);
	char *dot = strchr(buf, '.');
	if (!dot)
		return 0;
	*dot = 0;
	return parse_count(buf, prec) && parse_count(dot + 1, scale) && *prec > 0 && *scale <= *prec;
}

static int bcd_size(int prec, int scale) { return 2 + prec / 2 + ((prec | scale) & 1); }

/* Size and alignment of a plain type; 0 when it is not one. */
static int type_layout(const char *t, int *size, int *align)
{
	int n, s;
	*align = 1;
	if (!strcmp(t, "i1") || !strcmp(t, "u1") || !strcmp(t, "a")) *size = 1;
	else if (!strcmp(t, "i2") || !strcmp(t, "u2")) { *size = 2; *align = 2; }
	else if (!strcmp(t, "i4") || !strcmp(t, "u4")) { *size = 4; *align = 4; }
	else if (!strcmp(t, "i8") || !strcmp(t, "u8") || !strcmp(t, "f")) { *size = 8; *align = 4; }
	else if (!strcmp(t, "t")) { *size = 10; *align = 2; }
	else if (t[0] == 'c' && parse_count(t + 1, &n) && n > 0) *size = n + 1;
	else if (t[0] == 'w' && parse_count(t + 1, &n) && n > 0) { *size = 2 * n + 4; *align = 2; }
	else if ((t[0] == 'b' || t[0] == 'z') && parse_count(t + 1, &n) && n > 0) *size = n;
	else if (parse_bcd_type(t, &n, &s)) *size = bcd_size(n, s);
	else return 0;
	return 1;
}

static int table_find(scheme_t *s, const char *name)
{
	for (int i = 0; i < s->ntables; i++)
		if (!strcmp(s->tables[i].name, name))
			return i;
	return -1;
}

static int table_layout(scheme_t *s, int ti)
{
	table_t *t = &s->tables[ti];
	if (t->state == 2)
		return 1;
	if (t->state == 1)
		return 0; /* a table that holds itself */
	t->state = 1;
	int pos = 0;
	for (int i = 0; i < t->nfields; i++) {
		field_t *f = &t->fields[i];
		f->nested = -1;
		if (!type_layout(f->type, &f->size, &f->align)) {
			int j = table_find(s, f->type);
			if (j < 0 || !table_layout(s, j))
				return 0;
			char b[32];
			snprintf(b, sizeof(b), "b%d", s->tables[j].size);
			free(f->type);
			f->type = strdup(b);
			f->nested = j;
			f->size = s->tables[j].size;
			f->align = 4;
		}
		pos = (pos + f->align - 1) / f->align * f->align;
		f->offset = pos;
		pos += f->size;
	}
	t->size = (pos + 3) / 4 * 4;
	t->state = 2;
	return 1;
}

static char *split_next(char **p)
{
	char *s = *p;
	if (!s)
		return NULL;
	char *c = strchr(s, ',');
	if (c) { *c = 0; *p = c + 1; } else *p = NULL;
	return trim(s);
}

static int field_find(table_t *t, const char *name)
{
	for (int i = 0; i < t->nfields; i++)
		if (!strcmp(t->fields[i].name, name))
			return i;
	return -1;
}

/* Reads dbscheme `name` of the INI file at `path`; 0 when the file, a section or a type can't be read. */
static scheme_t *scheme_load(const char *path, const char *name)
{
	int n = 0, ok = 1;
	ini_t *ini = ini_read(path, &n);
	if (!ini)
		return NULL;
	char sec[1100];
	scheme_t *s = calloc(1, sizeof(scheme_t));
	snprintf(sec, sizeof(sec), "dbscheme:%s", name);
	for (int i = 0; i < n; i++)
		if (!strcmp(ini[i].section, sec) && !strcmp(ini[i].key, "table")) {
			s->tables = realloc(s->tables, (s->ntables + 1) * sizeof(table_t));
			memset(&s->tables[s->ntables], 0, sizeof(table_t));
			s->tables[s->ntables++].name = strdup(ini[i].value);
		}
	if (!s->ntables)
		ok = 0;
	for (int ti = 0; ok && ti < s->ntables; ti++) {
		table_t *t = &s->tables[ti];
		int found = 0;
		snprintf(sec, sizeof(sec), "table:%s:%s", name, t->name);
		for (int i = 0; ok && i < n; i++) {
			if (strcmp(ini[i].section, sec))
				continue;
			found = 1;
			char *copy = strdup(ini[i].value), *rest = copy;
			if (!strcmp(ini[i].key, "field")) {
				char *fname = split_next(&rest), *ftype = split_next(&rest);
				if (!ftype || !*fname || !*ftype) ok = 0;
				else {
					t->fields = realloc(t->fields, (t->nfields + 1) * sizeof(field_t));
					memset(&t->fields[t->nfields], 0, sizeof(field_t));
					t->fields[t->nfields].name = strdup(fname);
					t->fields[t->nfields++].type = strdup(ftype);
				}
			} else if (!strcmp(ini[i].key, "index")) {
				index_t ix = { strdup(split_next(&rest)), 0, NULL };
				char *fname;
				while ((fname = split_next(&rest))) {
					int fi = field_find(t, fname);
					if (fi < 0) { ok = 0; break; }
					ix.fields = realloc(ix.fields, (ix.n + 1) * sizeof(int));
					ix.fields[ix.n++] = fi;
				}
				t->indices = realloc(t->indices, (t->nindices + 1) * sizeof(index_t));
				t->indices[t->nindices++] = ix;
			} else if (!strcmp(ini[i].key, "msgid")) {
				t->id = atol(ini[i].value);
			} else {
				t->hints = realloc(t->hints, (t->nhints + 1) * 2 * sizeof(char *));
				t->hints[t->nhints * 2] = strdup(ini[i].key);
				t->hints[t->nhints * 2 + 1] = strdup(ini[i].value);
				t->nhints++;
			}
			free(copy);
		}
		if (!found)
			ok = 0;
	}
	for (int ti = 0; ok && ti < s->ntables; ti++)
		ok = table_layout(s, ti);
	for (int i = 0; i < n; i++) { free(ini[i].section); free(ini[i].key); free(ini[i].value); }
	free(ini);
	/* A scheme that fails is dropped whole; its strings are small and kept. */
	if (!ok) { free(s); return NULL; }
	return s;
}

/* The scheme= setting `|FILE|path|name`: 1 with *handle set (0 when absent), 0 when unreadable. */
static int scheme_from_settings(settings_t *st, long *handle)
{
	const char *v = settings_get(st, "scheme");
	*handle = 0;
	if (!v)
		return 1;
	if (strncmp(v, "|FILE|", 6))
		return 0;
	const char *path = v + 6, *bar = strrchr(path, '|');
	if (!bar || bar == path)
		return 0;
	char *file = strndup(path, bar - path);
	scheme_t *s = scheme_load(file, bar + 1);
	free(file);
	if (!s)
		return 0;
	*handle = handle_new(K_SCHEME, s);
	return 1;
}

/* ---------- objects ---------- */

typedef struct event { jlong lsn, seq; jobject msg; struct event *next; } event_t;
typedef struct { char *name; int state; event_t *head, *tail; } conn_t;
typedef struct {
	jlong conn, scheme, jscheme_handle;
	char *name, *stream, *pubref;
	int state, reply;
	jobject subscriber, jconn, jlsn, jscheme;
} lsn_t;
typedef struct { jlong conn, scheme; char *name, *service; int state; } pub_t;
typedef struct { jlong pub; int table; } msg_t;
typedef struct { jobject buf; } zblock_t;
typedef struct { char *stream, *table; jlong rev; } rev_t;

static int env_opened;
static jobject *exit_handlers;
static int nexit_handlers;
static jobject logger;
static rev_t *revs;
static jlong event_seq;
static int nrevs;

static jlong *rev_slot(const char *stream, const char *table)
{
	for (int i = 0; i < nrevs; i++)
		if (!strcmp(revs[i].stream, stream) && !strcmp(revs[i].table, table))
			return &revs[i].rev;
	revs = realloc(revs, (nrevs + 1) * sizeof(rev_t));
	revs[nrevs].stream = strdup(stream);
	revs[nrevs].table = strdup(table);
	revs[nrevs].rev = 0;
	return &revs[nrevs++].rev;
}

/* ---------- JNI helpers ---------- */

static jmethodID method(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, cls);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return m;
}

static void call_void(JNIEnv *env, jobject o, const char *cls, const char *name, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	(*env)->CallVoidMethodV(env, o, method(env, cls, name, sig), ap);
	va_end(ap);
}

static jobject new_object(JNIEnv *env, const char *cls, const char *sig, ...)
{
	va_list ap;
	jclass c = (*env)->FindClass(env, cls);
	va_start(ap, sig);
	jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), ap);
	va_end(ap);
	(*env)->DeleteLocalRef(env, c);
	return o;
}

static int is_a(JNIEnv *env, jobject o, const char *cls)
{
	jclass c = (*env)->FindClass(env, cls);
	int r = o && (*env)->IsInstanceOf(env, o, c);
	(*env)->DeleteLocalRef(env, c);
	return r;
}

static jfieldID field_id(JNIEnv *env, const char *cls, const char *name, const char *sig)
{
	jclass c = (*env)->FindClass(env, cls);
	jfieldID f = (*env)->GetFieldID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	return f;
}

static void set_objref(JNIEnv *env, jobject ref, jlong v) { call_void(env, ref, PKG "impl/ObjRef", "set", "(J)V", v); }
static void set_intref(JNIEnv *env, jobject ref, jint v) { call_void(env, ref, PKG "impl/IntRef", "set", "(I)V", v); }

static char *jstr(JNIEnv *env, jstring s)
{
	if (!s)
		return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

/* settings_parse of a Java string. */
static int settings_read(JNIEnv *env, jstring str, settings_t *s)
{
	char *k = jstr(env, str);
	int parsed = settings_parse(k, s);
	free(k);
	return parsed;
}

static void global_free(JNIEnv *env, jobject *o) { if (*o) (*env)->DeleteGlobalRef(env, *o); *o = NULL; }

/* A ByteBuffer's capacity, and its address when direct, else its backing array and offset. */
static char *buffer_view(JNIEnv *env, jobject buf, jint *cap, jbyteArray *arr, jint *off)
{
	jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
	*cap = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "capacity", "()I"));
	*arr = NULL;
	*off = 0;
	char *addr = (*env)->GetDirectBufferAddress(env, buf);
	if (!addr) {
		*arr = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bc, "array", "()[B"));
		if (!(*env)->ExceptionCheck(env))
			*off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
	}
	(*env)->DeleteLocalRef(env, bc);
	return addr;
}

/* The bytes of a ByteBuffer from its start to its capacity, direct or heap; *pos its position. */
static unsigned char *buffer_copy(JNIEnv *env, jobject buf, int *len, int *pos)
{
	if (!buf)
		return NULL;
	jbyteArray arr;
	jint off;
	char *addr = buffer_view(env, buf, len, &arr, &off);
	*pos = (*env)->CallIntMethod(env, buf, method(env, "java/nio/ByteBuffer", "position", "()I"));
	unsigned char *out = malloc(*len + 1);
	if (addr)
		memcpy(out, addr, *len);
	else if ((*env)->ExceptionCheck(env)) { free(out); out = NULL; }
	else (*env)->GetByteArrayRegion(env, arr, off, *len, (jbyte *)out);
	if (arr)
		(*env)->DeleteLocalRef(env, arr);
	return out;
}

/* A zeroed direct buffer made by ByteBuffer.allocateDirect, holding a copy of `data`. */
static jobject direct_buffer(JNIEnv *env, const unsigned char *data, int len)
{
	jclass bc = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jobject buf = (*env)->CallStaticObjectMethod(env, bc,
			(*env)->GetStaticMethodID(env, bc, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), len);
	(*env)->DeleteLocalRef(env, bc);
	if (data && buf)
		memcpy((*env)->GetDirectBufferAddress(env, buf), data, len);
	return buf;
}

/* ---------- Java scheme objects ---------- */

static jobjectArray string_array(JNIEnv *env, char **items, int n)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (int i = 0; i < n; i++) {
		jstring s = (*env)->NewStringUTF(env, items[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	(*env)->DeleteLocalRef(env, sc);
	return a;
}

static jobject message_desc(JNIEnv *env, scheme_t *s, int ti, jobject *done)
{
	if (done[ti])
		return done[ti];
	table_t *t = &s->tables[ti];
	jclass fc = (*env)->FindClass(env, PKG "FieldDesc");
	jclass ic = (*env)->FindClass(env, PKG "IndexDesc");
	jclass ifc = (*env)->FindClass(env, PKG "IndexFieldDesc");
	jobjectArray fields = (*env)->NewObjectArray(env, t->nfields, fc, NULL);
	for (int i = 0; i < t->nfields; i++) {
		field_t *f = &t->fields[i];
		jobject nested = f->nested >= 0 ? message_desc(env, s, f->nested, done) : NULL;
		jstring name = (*env)->NewStringUTF(env, f->name), type = (*env)->NewStringUTF(env, f->type);
		jobject fd = new_object(env, PKG "FieldDesc",
				"(Ljava/lang/String;Ljava/lang/String;L" PKG "MessageDesc;II)V", name, type, nested, f->offset, f->size);
		(*env)->SetObjectArrayElement(env, fields, i, fd);
		(*env)->DeleteLocalRef(env, fd); (*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, type);
	}
	jobjectArray indices = (*env)->NewObjectArray(env, t->nindices, ic, NULL);
	for (int i = 0; i < t->nindices; i++) {
		index_t *x = &t->indices[i];
		jobjectArray ifs = (*env)->NewObjectArray(env, x->n, ifc, NULL);
		for (int k = 0; k < x->n; k++) {
			jobject fd = (*env)->GetObjectArrayElement(env, fields, x->fields[k]);
			jobject ifd = new_object(env, PKG "IndexFieldDesc", "(L" PKG "FieldDesc;I)V", fd, k);
			(*env)->SetObjectArrayElement(env, ifs, k, ifd);
			(*env)->DeleteLocalRef(env, ifd); (*env)->DeleteLocalRef(env, fd);
		}
		jstring name = (*env)->NewStringUTF(env, x->name);
		jobjectArray hints = string_array(env, NULL, 0);
		jobject id = new_object(env, PKG "IndexDesc", "(Ljava/lang/String;Ljava/lang/String;[Ljava/lang/String;[L" PKG "IndexFieldDesc;)V",
				name, NULL, hints, ifs);
		(*env)->SetObjectArrayElement(env, indices, i, id);
		(*env)->DeleteLocalRef(env, id); (*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, hints); (*env)->DeleteLocalRef(env, ifs);
	}
	jstring name = (*env)->NewStringUTF(env, t->name);
	jobjectArray hints = string_array(env, t->hints, t->nhints * 2);
	done[ti] = new_object(env, PKG "MessageDesc",
			"(JLjava/lang/String;Ljava/lang/String;[Ljava/lang/String;[L" PKG "FieldDesc;[L" PKG "IndexDesc;)V",
			(jlong)t->id, name, NULL, hints, fields, indices);
	(*env)->DeleteLocalRef(env, name); (*env)->DeleteLocalRef(env, hints);
	(*env)->DeleteLocalRef(env, fields); (*env)->DeleteLocalRef(env, indices);
	(*env)->DeleteLocalRef(env, fc); (*env)->DeleteLocalRef(env, ic); (*env)->DeleteLocalRef(env, ifc);
	return done[ti];
}

static jint scheme_fill(JNIEnv *env, jlong handle, jobject jscheme)
{
	scheme_t *s = handle_get(handle, K_SCHEME);
	if (!s || !jscheme)
		return E_INVALID_ARGUMENT;
	jobject *done = calloc(s->ntables, sizeof(jobject));
	jclass mc = (*env)->FindClass(env, PKG "MessageDesc");
	jobjectArray msgs = (*env)->NewObjectArray(env, s->ntables, mc, NULL);
	for (int i = 0; i < s->ntables; i++)
		(*env)->SetObjectArrayElement(env, msgs, i, message_desc(env, s, i, done));
	call_void(env, jscheme, PKG "Scheme", "setRef", "(J)V", handle);
	call_void(env, jscheme, PKG "Scheme", "setType", "(J)V", (jlong)1); /* SchemeType.BINARY */
	call_void(env, jscheme, PKG "Scheme", "setFeatures", "(J)V", (jlong)0);
	call_void(env, jscheme, PKG "Scheme", "setMessages", "([L" PKG "MessageDesc;)V", msgs);
	for (int i = 0; i < s->ntables; i++)
		if (done[i]) (*env)->DeleteLocalRef(env, done[i]);
	free(done);
	(*env)->DeleteLocalRef(env, msgs);
	(*env)->DeleteLocalRef(env, mc);
	return (*env)->ExceptionCheck(env) ? E_INTERNAL : OK;
}

/* ---------- environment and log ---------- */

NATIVE(jint, env_1open, jstring settings)
{
	GUARD;
	(void)settings;
	if (env_opened)
		return E_INCORRECT_STATE;
	env_opened = 1;
	return OK;
}

NATIVE(jint, env_1close)
{
	GUARD;
	if (!env_opened)
		return E_INCORRECT_STATE;
	for (int i = 0; i < nexit_handlers; i++) {
		call_void(env, exit_handlers[i], PKG "IExitEventHandler", "onExitEvent", "()V");
		if ((*env)->ExceptionCheck(env))
			return E_INTERNAL;
	}
	for (int i = 0; i < nexit_handlers; i++)
		global_free(env, &exit_handlers[i]);
	nexit_handlers = 0;
	env_opened = 0;
	return OK;
}

NATIVE(jint, env_1register_1exithandler, jobject handler)
{
	GUARD;
	if (!handler)
		return E_INVALID_ARGUMENT;
	exit_handlers = realloc(exit_handlers, (nexit_handlers + 1) * sizeof(jobject));
	exit_handlers[nexit_handlers++] = (*env)->NewGlobalRef(env, handler);
	return OK;
}

static jint log_at(JNIEnv *env, int level, const char *name, jstring msg)
{
	if (logger) {
		jstring component = (*env)->NewStringUTF(env, "cgate");
		jint r = (*env)->CallIntMethod(env, logger, method(env, PKG "ILogSubscriber", "onLogMessage",
				"(ILjava/lang/String;Ljava/lang/String;)I"), level, component, msg);
		(*env)->DeleteLocalRef(env, component);
		if ((*env)->ExceptionCheck(env))
			return E_INTERNAL;
		if (r == 1)
			return OK;
	}
	char *text = jstr(env, msg);
	fprintf(stderr, "%s %s\n", name, text ? text : "");
	free(text);
	return OK;
}

NATIVE(jint, log_1tracestr, jstring msg) { GUARD; return log_at(env, 0, "TRACE", msg); }
NATIVE(jint, log_1debugstr, jstring msg) { GUARD; return log_at(env, 1, "DEBUG", msg); }
NATIVE(jint, log_1infostr, jstring msg) { GUARD; return log_at(env, 2, "INFO", msg); }
NATIVE(jint, log_1errorstr, jstring msg) { GUARD; return log_at(env, 5, "ERROR", msg); }

NATIVE(jint, log_1setuserlogger, jobject subscriber)
{
	GUARD;
	global_free(env, &logger);
	if (subscriber)
		logger = (*env)->NewGlobalRef(env, subscriber);
	return OK;
}

/* ---------- connection ---------- */

static void queue_event(JNIEnv *env, jlong lsn_handle, jobject msg)
{
	lsn_t *l = handle_get(lsn_handle, K_LSN);
	conn_t *c = l ? handle_get(l->conn, K_CONN) : NULL;
	if (!c || !msg)
		return;
	event_t *e = calloc(1, sizeof(event_t));
	e->lsn = lsn_handle;
	e->seq = ++event_seq;
	e->msg = (*env)->NewGlobalRef(env, msg);
	if (c->tail) c->tail->next = e; else c->head = e;
	c->tail = e;
}

static void drop_events(JNIEnv *env, lsn_t *l, jlong lsn_handle)
{
	conn_t *c = handle_get(l->conn, K_CONN);
	if (!c)
		return;
	event_t **pp = &c->head;
	c->tail = NULL;
	while (*pp) {
		event_t *e = *pp;
		if (e->lsn == lsn_handle) {
			*pp = e->next;
			(*env)->DeleteGlobalRef(env, e->msg);
			free(e);
		} else {
			c->tail = e;
			pp = &e->next;
		}
	}
}

NATIVE(jint, conn_1new, jstring settings, jobject ref, jobject conn_instance)
{
	GUARD;
	(void)conn_instance;
	settings_t st;
	if (!settings_read(env, settings, &st))
		return E_INVALID_ARGUMENT;
	jint r = OK;
	if (strcmp(st.type, "p2tcp") && strcmp(st.type, "p2lrpcq"))
		r = E_UNSUPPORTED;
	else if (!settings_get(&st, "app_name"))
		r = E_INVALID_ARGUMENT;
	else {
		conn_t *c = calloc(1, sizeof(conn_t));
		c->name = strdup(settings_get(&st, "app_name"));
		set_objref(env, ref, handle_new(K_CONN, c));
	}
	settings_free(&st);
	return r;
}

NATIVE(jint, conn_1open, jlong conn, jstring settings)
{
	GUARD;
	(void)settings;
	conn_t *c = handle_get(conn, K_CONN);
	if (!c)
		return E_INVALID_ARGUMENT;
	if (c->state != ST_CLOSED)
		return E_INCORRECT_STATE;
	c->state = ST_ACTIVE;
	return OK;
}

static void lsn_close_(JNIEnv *env, jlong handle)
{
	lsn_t *l = handle_get(handle, K_LSN);
	l->state = ST_CLOSED;
	drop_events(env, l, handle);
}

NATIVE(jint, conn_1close, jlong conn)
{
	GUARD;
	conn_t *c = handle_get(conn, K_CONN);
	if (!c)
		return E_INVALID_ARGUMENT;
	if (c->state != ST_ACTIVE)
		return E_INCORRECT_STATE;
	for (long i = 0; i < nslots; i++) {
		if (slots[i].kind == K_LSN && ((lsn_t *)slots[i].p)->conn == conn && ((lsn_t *)slots[i].p)->state == ST_ACTIVE)
			lsn_close_(env, i + 1);
		if (slots[i].kind == K_PUB && ((pub_t *)slots[i].p)->conn == conn)
			((pub_t *)slots[i].p)->state = ST_CLOSED;
	}
	c->state = ST_CLOSED;
	return OK;
}

NATIVE(jint, conn_1destroy, jlong conn)
{
	GUARD;
	conn_t *c = handle_get(conn, K_CONN);
	if (!c)
		return E_INVALID_ARGUMENT;
	if (c->state == ST_ACTIVE)
		return E_INCORRECT_STATE;
	handle_free(conn);
	free(c->name);
	free(c);
	return OK;
}

NATIVE(jint, conn_1getstate, jlong conn, jobject state)
{
	GUARD;
	conn_t *c = handle_get(conn, K_CONN);
	if (!c)
		return E_INVALID_ARGUMENT;
	set_intref(env, state, c->state);
	return OK;
}

NATIVE(jstring, conn_1getname, jlong conn)
{
	GUARD;
	conn_t *c = handle_get(conn, K_CONN);
	return c ? (*env)->NewStringUTF(env, c->name) : NULL;
}

NATIVE(jint, conn_1process, jlong conn, jint timeout)
{
	jint wait = 0;
	{
		GUARD;
		conn_t *c = handle_get(conn, K_CONN);
		if (!c)
			return E_INVALID_ARGUMENT;
		if (c->state != ST_ACTIVE)
			return E_INCORRECT_STATE;
		if (!c->head) {
			wait = 1;
		} else {
			jlong last = c->tail->seq;
			while ((c = handle_get(conn, K_CONN)) && c->head && c->head->seq <= last) {
				event_t *e = c->head;
				c->head = e->next;
				if (!c->head)
					c->tail = NULL;
				lsn_t *l = handle_get(e->lsn, K_LSN);
				if (l && l->subscriber)
					(*env)->CallIntMethod(env, l->subscriber, method(env, PKG "ISubscriber", "onMessage",
							"(L" PKG "Connection;L" PKG "Listener;L" MSGPKG "Message;)I"), l->jconn, l->jlsn, e->msg);
				(*env)->DeleteGlobalRef(env, e->msg);
				free(e);
				if ((*env)->ExceptionCheck(env))
					return E_INTERNAL;
			}
		}
	}
	if (!wait)
		return OK;
	if (timeout > 0) {
		struct timespec ts = { timeout / 1000, (long)(timeout % 1000) * 1000000L };
		nanosleep(&ts, NULL);
	}
	return E_TIMEOUT;
}

/* ---------- listener ---------- */

static pub_t *pub_by_name(jlong conn, const char *name)
{
	for (long i = 0; i < nslots; i++)
		if (slots[i].kind == K_PUB && ((pub_t *)slots[i].p)->conn == conn && !strcmp(((pub_t *)slots[i].p)->name, name))
			return slots[i].p;
	return NULL;
}

/* The listener's own scheme, or for p2mqreply that of its publisher. */
static jlong lsn_scheme(lsn_t *l)
{
	if (l->scheme || !l->reply)
		return l->scheme;
	pub_t *p = pub_by_name(l->conn, l->pubref);
	return p ? p->scheme : 0;
}

/* A Java Scheme of the listener's scheme, made once a scheme handle. */
static jobject lsn_jscheme(JNIEnv *env, lsn_t *l)
{
	jlong h = lsn_scheme(l);
	if (!h)
		return NULL;
	if (l->jscheme_handle != h) {
		global_free(env, &l->jscheme);
		jobject js = new_object(env, PKG "Scheme", "()V");
		scheme_fill(env, h, js);
		l->jscheme = (*env)->NewGlobalRef(env, js);
		l->jscheme_handle = h;
		(*env)->DeleteLocalRef(env, js);
	}
	return l->jscheme;
}

/* Makes a message with a no-argument constructor for the listener and queues it. */
static void queue_new(JNIEnv *env, jlong handle, const char *cls)
{
	jobject m = new_object(env, cls, "()V");
	call_void(env, m, MSGPKG "Message", "setSchemeRef", "(J)V", lsn_scheme(handle_get(handle, K_LSN)));
	queue_event(env, handle, m);
	(*env)->DeleteLocalRef(env, m);
}

NATIVE(jint, lsn_1new, jlong conn, jstring settings, jobject subscriber, jobject ref, jobject conn_instance, jobject lsn_instance)
{
	GUARD;
	if (!handle_get(conn, K_CONN))
		return E_INVALID_ARGUMENT;
	settings_t st;
	if (!settings_read(env, settings, &st))
		return E_INVALID_ARGUMENT;
	int reply = !strcmp(st.type, "p2mqreply");
	jlong scheme = 0;
	jint r = OK;
	if (!reply && strcmp(st.type, "p2repl"))
		r = E_UNSUPPORTED;
	else if (reply && !settings_get(&st, "ref"))
		r = E_INVALID_ARGUMENT;
	else if (!scheme_from_settings(&st, &scheme))
		r = E_INVALID_ARGUMENT;
	else {
		lsn_t *l = calloc(1, sizeof(lsn_t));
		l->conn = conn;
		l->scheme = scheme;
		l->reply = reply;
		l->name = strdup(settings_get(&st, "name") ? settings_get(&st, "name") : st.address);
		l->stream = strdup(st.address);
		l->pubref = dupstr(settings_get(&st, "ref"));
		l->subscriber = subscriber ? (*env)->NewGlobalRef(env, subscriber) : NULL;
		l->jconn = (*env)->NewGlobalRef(env, conn_instance);
		l->jlsn = (*env)->NewGlobalRef(env, lsn_instance);
		set_objref(env, ref, handle_new(K_LSN, l));
	}
	settings_free(&st);
	return r;
}

NATIVE(jint, lsn_1open, jlong lsn, jstring settings)
{
	GUARD;
	(void)settings;
	lsn_t *l = handle_get(lsn, K_LSN);
	if (!l)
		return E_INVALID_ARGUMENT;
	conn_t *c = handle_get(l->conn, K_CONN);
	if (!c || c->state != ST_ACTIVE || l->state == ST_ACTIVE)
		return E_INCORRECT_STATE;
	l->state = ST_ACTIVE;
	queue_new(env, lsn, MSGPKG "OpenMessage");
	if (!l->reply) {
		scheme_t *s = handle_get(l->scheme, K_SCHEME);
		for (int i = 0; s && i < s->ntables; i++) {
			jobject m = new_object(env, MSGPKG "P2ReplClearDeletedMessage", "(IJ)V", i,
					*rev_slot(l->stream, s->tables[i].name));
			call_void(env, m, MSGPKG "Message", "setSchemeRef", "(J)V", l->scheme);
			queue_event(env, lsn, m);
			(*env)->DeleteLocalRef(env, m);
		}
		queue_new(env, lsn, MSGPKG "P2ReplOnlineMessage");
	}
	return OK;
}

NATIVE(jint, lsn_1close, jlong lsn)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	if (!l)
		return E_INVALID_ARGUMENT;
	if (l->state != ST_ACTIVE)
		return E_INCORRECT_STATE;
	lsn_close_(env, lsn);
	return OK;
}

NATIVE(jint, lsn_1destroy, jlong lsn)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	if (!l)
		return E_INVALID_ARGUMENT;
	if (l->state == ST_ACTIVE)
		lsn_close_(env, lsn);
	handle_free(lsn);
	global_free(env, &l->subscriber);
	global_free(env, &l->jconn);
	global_free(env, &l->jlsn);
	global_free(env, &l->jscheme);
	free(l->name); free(l->stream); free(l->pubref); free(l);
	return OK;
}

NATIVE(jint, lsn_1getstate, jlong lsn, jobject state)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	if (!l)
		return E_INVALID_ARGUMENT;
	set_intref(env, state, l->state);
	return OK;
}

NATIVE(jstring, lsn_1getname, jlong lsn)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	return l ? (*env)->NewStringUTF(env, l->name) : NULL;
}

NATIVE(jint, lsn_1getscheme, jlong lsn, jobject ref)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	if (!l)
		return E_INVALID_ARGUMENT;
	set_objref(env, ref, lsn_scheme(l));
	return OK;
}

NATIVE(jint, lsn_1newscheme, jlong lsn, jobject scheme)
{
	GUARD;
	lsn_t *l = handle_get(lsn, K_LSN);
	return l ? scheme_fill(env, lsn_scheme(l), scheme) : E_INVALID_ARGUMENT;
}

/* ---------- publisher ---------- */

NATIVE(jint, pub_1new, jlong conn, jstring settings, jobject ref, jobject pub_instance)
{
	GUARD;
	(void)pub_instance;
	if (!handle_get(conn, K_CONN))
		return E_INVALID_ARGUMENT;
	settings_t st;
	if (!settings_read(env, settings, &st))
		return E_INVALID_ARGUMENT;
	jlong scheme = 0;
	jint r = OK;
	if (strcmp(st.type, "p2mq"))
		r = E_UNSUPPORTED;
	else if (!settings_get(&st, "name") || !scheme_from_settings(&st, &scheme))
		r = E_INVALID_ARGUMENT;
	else {
		pub_t *p = calloc(1, sizeof(pub_t));
		p->conn = conn;
		p->scheme = scheme;
		p->name = strdup(settings_get(&st, "name"));
		p->service = strdup(st.address);
		set_objref(env, ref, handle_new(K_PUB, p));
	}
	settings_free(&st);
	return r;
}

NATIVE(jint, pub_1open, jlong pub, jstring settings)
{
	GUARD;
	(void)settings;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	conn_t *c = handle_get(p->conn, K_CONN);
	if (!c || c->state != ST_ACTIVE || p->state == ST_ACTIVE)
		return E_INCORRECT_STATE;
	p->state = ST_ACTIVE;
	return OK;
}

NATIVE(jint, pub_1close, jlong pub)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	if (p->state != ST_ACTIVE)
		return E_INCORRECT_STATE;
	p->state = ST_CLOSED;
	return OK;
}

NATIVE(jint, pub_1destroy, jlong pub)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	handle_free(pub);
	free(p->name); free(p->service); free(p);
	return OK;
}

NATIVE(jint, pub_1getstate, jlong pub, jobject state)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	set_intref(env, state, p->state);
	return OK;
}

NATIVE(jstring, pub_1getname, jlong pub)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	return p ? (*env)->NewStringUTF(env, p->name) : NULL;
}

NATIVE(jint, pub_1getscheme, jlong pub, jobject ref)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	set_objref(env, ref, p->scheme);
	return OK;
}

NATIVE(jint, pub_1newscheme, jlong pub, jobject scheme)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	return p ? scheme_fill(env, p->scheme, scheme) : E_INVALID_ARGUMENT;
}

/* ---------- messages ---------- */

NATIVE(jint, pub_1msgnew, jlong pub, jint key_type, jobject key, jobject scheme, jobjectArray result)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	if (p->state != ST_ACTIVE)
		return E_INCORRECT_STATE;
	scheme_t *s = handle_get(p->scheme, K_SCHEME);
	if (!s || !key || !result)
		return E_INVALID_ARGUMENT;
	int ti = -1;
	if ((key_type == KEY_INDEX || key_type == KEY_ID) && is_a(env, key, "java/lang/Integer")) {
		jint v = (*env)->CallIntMethod(env, key, method(env, "java/lang/Integer", "intValue", "()I"));
		for (int i = 0; i < s->ntables && ti < 0; i++)
			if (key_type == KEY_INDEX ? i == v : s->tables[i].id == v)
				ti = i;
	} else if (key_type == KEY_NAME && is_a(env, key, "java/lang/String")) {
		char *name = jstr(env, key);
		ti = table_find(s, name);
		free(name);
	}
	if (ti < 0)
		return E_INVALID_ARGUMENT;
	table_t *t = &s->tables[ti];
	jstring name = (*env)->NewStringUTF(env, t->name);
	jobject m = new_object(env, MSGPKG "DataMessage", "(IILjava/lang/String;L" PKG "Scheme;)V",
			(jint)t->id, ti, name, scheme);
	jobject data = direct_buffer(env, NULL, t->size);
	msg_t *mt = calloc(1, sizeof(msg_t));
	mt->pub = pub;
	mt->table = ti;
	call_void(env, m, MSGPKG "Message", "setData", "(Ljava/nio/ByteBuffer;)V", data);
	call_void(env, m, MSGPKG "Message", "setRef", "(J)V", handle_new(K_MSG, mt));
	call_void(env, m, MSGPKG "Message", "setPublisherOwner", "(J)V", pub);
	call_void(env, m, MSGPKG "Message", "setSchemeRef", "(J)V", p->scheme);
	(*env)->SetObjectArrayElement(env, result, 0, m);
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, data);
	(*env)->DeleteLocalRef(env, m);
	return (*env)->ExceptionCheck(env) ? E_INTERNAL : OK;
}

NATIVE(jint, pub_1msgdispose, jlong pub, jlong data, jobject msg)
{
	GUARD;
	(void)msg;
	msg_t *mt = handle_get(data, K_MSG);
	if (!mt || mt->pub != pub)
		return E_INVALID_ARGUMENT;
	handle_free(data);
	free(mt);
	return OK;
}

/* Queues a data message for the listener: a StreamDataMessage, or for replies a DataMessage. */
static jobject listener_data(JNIEnv *env, jlong handle, const char *cls, table_t *posted, const unsigned char *bytes)
{
	lsn_t *l = handle_get(handle, K_LSN);
	scheme_t *s = handle_get(lsn_scheme(l), K_SCHEME);
	int ti = s ? table_find(s, posted->name) : -1;
	table_t *t = ti >= 0 ? &s->tables[ti] : posted;
	jstring name = (*env)->NewStringUTF(env, t->name);
	jobject m = new_object(env, cls, "(IILjava/lang/String;L" PKG "Scheme;)V", (jint)t->id, ti, name, lsn_jscheme(env, l));
	jobject data = direct_buffer(env, bytes, posted->size);
	call_void(env, m, MSGPKG "Message", "setData", "(Ljava/nio/ByteBuffer;)V", data);
	call_void(env, m, MSGPKG "Message", "setSchemeRef", "(J)V", lsn_scheme(l));
	(*env)->DeleteLocalRef(env, name);
	(*env)->DeleteLocalRef(env, data);
	return m;
}

NATIVE(jint, pub_1post, jlong pub, jobject msg, jint flags)
{
	GUARD;
	pub_t *p = handle_get(pub, K_PUB);
	if (!p)
		return E_INVALID_ARGUMENT;
	if (p->state != ST_ACTIVE)
		return E_INCORRECT_STATE;
	if (!msg)
		return E_INVALID_ARGUMENT;
	jlong owner = (*env)->GetLongField(env, msg, field_id(env, MSGPKG "Message", "publisherOwner", "J"));
	msg_t *mt = handle_get((*env)->GetLongField(env, msg, field_id(env, MSGPKG "Message", "ref", "J")), K_MSG);
	scheme_t *ps = handle_get(p->scheme, K_SCHEME);
	if (owner != pub || !mt || mt->pub != pub || !ps)
		return E_INVALID_ARGUMENT;
	table_t *posted = &ps->tables[mt->table];
	jint user_id = is_a(env, msg, MSGPKG "DataMessage")
			? (*env)->GetIntField(env, msg, field_id(env, MSGPKG "DataMessage", "userId", "I")) : 0;
	int len = 0, pos = 0;
	unsigned char *all = buffer_copy(env, (*env)->CallObjectMethod(env, msg,
			method(env, MSGPKG "Message", "getData", "()Ljava/nio/ByteBuffer;")), &len, &pos);
	if (!all || len < posted->size) {
		free(all);
		return E_INVALID_ARGUMENT;
	}
	jlong rev = 0;
	for (long i = 0; i < nslots; i++) {
		lsn_t *l = slots[i].kind == K_LSN ? slots[i].p : NULL;
		scheme_t *s = l ? handle_get(l->scheme, K_SCHEME) : NULL;
		if (!l || l->reply || l->state != ST_ACTIVE || strcmp(l->stream, p->service) || !s || table_find(s, posted->name) < 0)
			continue;
		if (!rev)
			rev = ++*rev_slot(p->service, posted->name);
		(*env)->PushLocalFrame(env, 16);
		queue_new(env, i + 1, MSGPKG "TnBeginMessage");
		jobject m = listener_data(env, i + 1, MSGPKG "StreamDataMessage", posted, all);
		jbooleanArray nulls = (*env)->NewBooleanArray(env, posted->nfields);
		call_void(env, m, MSGPKG "StreamDataMessage", "setRev", "(J)V", rev);
		call_void(env, m, MSGPKG "StreamDataMessage", "setNulls", "([Z)V", nulls);
		call_void(env, m, MSGPKG "StreamDataMessage", "setUserId", "(J)V", (jlong)user_id);
		queue_event(env, i + 1, m);
		queue_new(env, i + 1, MSGPKG "TnCommitMessage");
		(*env)->PopLocalFrame(env, NULL);
	}
	for (long i = 0; (flags & NEED_REPLY) && i < nslots; i++) {
		lsn_t *l = slots[i].kind == K_LSN ? slots[i].p : NULL;
		if (!l || !l->reply || l->state != ST_ACTIVE || l->conn != p->conn || strcmp(l->pubref, p->name))
			continue;
		(*env)->PushLocalFrame(env, 16);
		jobject m;
		if (rev) {
			m = listener_data(env, i + 1, MSGPKG "DataMessage", posted, all);
			jstring address = (*env)->NewStringUTF(env, p->service);
			call_void(env, m, MSGPKG "DataMessage", "setUserId", "(I)V", user_id);
			call_void(env, m, MSGPKG "DataMessage", "setAddress", "(Ljava/lang/String;)V", address);
			call_void(env, m, MSGPKG "DataMessage", "setRefMessage", "(L" MSGPKG "DataMessage;)V", msg);
		} else {
			m = new_object(env, MSGPKG "P2MqTimeOutMessage", "()V");
			call_void(env, m, MSGPKG "Message", "setSchemeRef", "(J)V", lsn_scheme(l));
			call_void(env, m, MSGPKG "P2MqTimeOutMessage", "setUserId", "(I)V", user_id);
		}
		queue_event(env, i + 1, m);
		(*env)->PopLocalFrame(env, NULL);
	}
	free(all);
	return (*env)->ExceptionCheck(env) ? E_INTERNAL : OK;
}

/* ---------- dumps ---------- */

static void bcd_text(text_t *out, const unsigned char *p, int prec, int scale)
{
	int n = bcd_size(prec, scale) - 2, frac = (scale + 1) / 2, neg = p[2] & 0x80, started = 0, zero = 1;
	text_t digits = { 0 };
	for (int i = 0; i < n; i++) {
		int v = (i == 0 ? p[2] & 0x7f : p[2 + i]) % 100;
		if (v)
			zero = 0;
		if (i == n - frac)
			text_add(&digits, "%s.", started ? "" : "0"), started = 1;
		if (i < n - frac && !started && v < 10) {
			if (v) text_add(&digits, "%d", v), started = 1;
		} else {
			text_add(&digits, "%02d", v), started = 1;
		}
	}
	if (!started)
		text_add(&digits, "0");
	if (scale & 1)
		digits.p[--digits.len] = 0;
	text_add(out, "%s%s", neg && !zero ? "-" : "", digits.p);
	free(digits.p);
}

static void utf16_text(text_t *out, const unsigned char *p, int chars)
{
	for (int i = 0; i < chars; i++) {
		unsigned c = p[2 * i] | p[2 * i + 1] << 8;
		if (!c)
			break;
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < chars) {
			unsigned lo = p[2 * i + 2] | p[2 * i + 3] << 8;
			c = 0x10000 + ((c - 0xd800) << 10) + (lo - 0xdc00);
			i++;
		}
		if (c < 0x80) text_add(out, "%c", c);
		else if (c < 0x800) text_add(out, "%c%c", 0xc0 | c >> 6, 0x80 | (c & 0x3f));
		else if (c < 0x10000) text_add(out, "%c%c%c", 0xe0 | c >> 12, 0x80 | (c >> 6 & 0x3f), 0x80 | (c & 0x3f));
		else text_add(out, "%c%c%c%c", 0xf0 | c >> 18, 0x80 | (c >> 12 & 0x3f), 0x80 | (c >> 6 & 0x3f), 0x80 | (c & 0x3f));
	}
}

static long long le(const unsigned char *p, int n)
{
	unsigned long long v = 0;
	for (int i = n - 1; i >= 0; i--)
		v = v << 8 | p[i];
	return (long long)v;
}

static void dump_fields(text_t *out, scheme_t *s, table_t *t, const unsigned char *d)
{
	for (int i = 0; i < t->nfields; i++) {
		field_t *f = &t->fields[i];
		const unsigned char *p = d + f->offset;
		const char *ty = f->type;
		int prec, scale;
		text_add(out, "%s%s=", i ? ", " : "", f->name);
		if (f->nested >= 0) {
			text_add(out, "{");
			dump_fields(out, s, &s->tables[f->nested], p);
			text_add(out, "}");
		} else if (!strcmp(ty, "i1") || !strcmp(ty, "a")) text_add(out, "%d", (signed char)p[0]);
		else if (!strcmp(ty, "u1")) text_add(out, "%u", p[0]);
		else if (!strcmp(ty, "i2")) text_add(out, "%d", (short)le(p, 2));
		else if (!strcmp(ty, "u2")) text_add(out, "%u", (unsigned)le(p, 2));
		else if (!strcmp(ty, "i4")) text_add(out, "%d", (int)le(p, 4));
		else if (!strcmp(ty, "u4")) text_add(out, "%u", (unsigned)le(p, 4));
		else if (!strcmp(ty, "i8")) text_add(out, "%lld", le(p, 8));
		else if (!strcmp(ty, "u8")) text_add(out, "%llu", (unsigned long long)le(p, 8));
		else if (!strcmp(ty, "f")) {
			double v;
			memcpy(&v, p, 8);
			text_add(out, "%.15g", v);
		} else if (ty[0] == 'c') text_add(out, "%.*s", (int)strnlen((const char *)p, f->size - 1), p);
		else if (ty[0] == 'w') utf16_text(out, p, f->size / 2 - 2);
		else if (parse_bcd_type(ty, &prec, &scale)) bcd_text(out, p, prec, scale);
		else if (!strcmp(ty, "t"))
			text_add(out, "%04d-%02d-%02d %02d:%02d:%02d.%03d", (int)le(p, 2), p[2], p[3], p[4], p[5], p[6], (int)le(p + 8, 2));
		else
			for (int k = 0; k < f->size; k++)
				text_add(out, "%02x", p[k]);
	}
}

static const char *type_name(int type)
{
	switch (type) {
	case 0x100: return "MSG_OPEN";
	case 0x101: return "MSG_CLOSE";
	case 0x102: return "MSG_TIME";
	case 0x110: return "MSG_DATA";
	case 0x120: return "MSG_STREAM_DATA";
	case 0x200: return "MSG_TN_BEGIN";
	case 0x210: return "MSG_TN_COMMIT";
	case 0x1001: return "MSG_P2MQ_TIMEOUT";
	case 0x1110: return "MSG_P2REPL_LIFENUM";
	case 0x1111: return "MSG_P2REPL_CLEARDELETED";
	case 0x1112: return "MSG_P2REPL_ONLINE";
	case 0x1115: return "MSG_P2REPL_REPLSTATE";
	default: return NULL;
	}
}

NATIVE(jbyteArray, msg_1dump, jobject msg, jlong scheme)
{
	GUARD;
	if (!msg)
		return NULL;
	text_t out = { 0 };
	jint type = (*env)->CallIntMethod(env, msg, method(env, MSGPKG "Message", "getType", "()I"));
	if (is_a(env, msg, MSGPKG "AbstractDataMessage")) {
		if (!scheme) {
			jobject js = (*env)->GetObjectField(env, msg, field_id(env, MSGPKG "AbstractDataMessage", "scheme", "L" PKG "Scheme;"));
			scheme = js ? (*env)->GetLongField(env, js, field_id(env, PKG "Scheme", "ref", "J")) : 0;
		}
		scheme_t *s = handle_get(scheme, K_SCHEME);
		jint ti = (*env)->CallIntMethod(env, msg, method(env, MSGPKG "AbstractDataMessage", "getMsgIndex", "()I"));
		int len = 0, pos = 0;
		unsigned char *d = buffer_copy(env, (*env)->CallObjectMethod(env, msg,
				method(env, MSGPKG "Message", "getData", "()Ljava/nio/ByteBuffer;")), &len, &pos);
		if (s && ti >= 0 && ti < s->ntables && d && len >= s->tables[ti].size) {
			text_add(&out, "%s: ", s->tables[ti].name);
			dump_fields(&out, s, &s->tables[ti], d);
		}
		free(d);
	}
	if (!out.len) {
		const char *name = type_name(type);
		if (name) text_add(&out, "%s", name);
		else text_add(&out, "MSG_0x%X", type);
	}
	jbyteArray r = (*env)->NewByteArray(env, out.len);
	(*env)->SetByteArrayRegion(env, r, 0, out.len, (const jbyte *)out.p);
	free(out.p);
	return r;
}

NATIVE(jstring, getstr, jstring type, jobject value)
{
	GUARD;
	int prec, scale, len = 0, pos = 0;
	char *t = jstr(env, type);
	int ok = parse_bcd_type(t, &prec, &scale);
	free(t);
	if (!ok)
		return NULL;
	unsigned char *d = buffer_copy(env, value, &len, &pos);
	jstring r = NULL;
	if (d && pos + bcd_size(prec, scale) <= len) {
		text_t out = { 0 };
		bcd_text(&out, d + pos, prec, scale);
		r = (*env)->NewStringUTF(env, out.p);
		free(out.p);
	}
	free(d);
	return r;
}

/* ---------- z-blocks ---------- */

NATIVE(jint, zblock_1new, jobject ref, jobject data, jobject zblock)
{
	GUARD;
	(void)zblock;
	if (!ref || !data || !(*env)->GetDirectBufferAddress(env, data))
		return E_INVALID_ARGUMENT;
	zblock_t *z = calloc(1, sizeof(zblock_t));
	z->buf = (*env)->NewGlobalRef(env, data);
	set_objref(env, ref, handle_new(K_ZBLOCK, z));
	return OK;
}

NATIVE(jint, zblock_1rebind, jobject data, jlong handle)
{
	GUARD;
	zblock_t *z = handle_get(handle, K_ZBLOCK);
	if (!z || !data || !(*env)->GetDirectBufferAddress(env, data))
		return E_INVALID_ARGUMENT;
	global_free(env, &z->buf);
	z->buf = (*env)->NewGlobalRef(env, data);
	return OK;
}

NATIVE(jint, zblock_1destroy, jlong handle)
{
	GUARD;
	zblock_t *z = handle_get(handle, K_ZBLOCK);
	if (!z)
		return E_INVALID_ARGUMENT;
	handle_free(handle);
	global_free(env, &z->buf);
	free(z);
	return OK;
}

NATIVE(jint, zblock_1unwrap, jobject target, jlong handle, jint pos)
{
	GUARD;
	zblock_t *z = handle_get(handle, K_ZBLOCK);
	if (!z || !target)
		return E_INVALID_ARGUMENT;
	jlong len = (*env)->GetDirectBufferCapacity(env, z->buf);
	const jbyte *src = (*env)->GetDirectBufferAddress(env, z->buf);
	jint cap, off;
	jbyteArray arr;
	char *addr = buffer_view(env, target, &cap, &arr, &off);
	jint r = OK;
	if (pos < 0 || pos + len > cap)
		r = E_BUFFER_TOO_SMALL;
	else if (addr)
		memcpy(addr + pos, src, len);
	else if (!(*env)->ExceptionCheck(env))
		(*env)->SetByteArrayRegion(env, arr, off + pos, len, src);
	if (arr)
		(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? E_INTERNAL : r;
}
