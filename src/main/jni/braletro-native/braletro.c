/*
 * libbraletro-native: the IM client behind com.torvanix.BraleTroWrap. It keeps two TCP
 * connections, the gateway (login, status, pushes) and the room ("flock": room chat), and speaks
 * the project's own line protocol with them: one JSON object per line, non-ASCII as \u escapes
 * (the other side is stubs/server/server/ChatServer.java, whose top describes the lines).
 * Every native but the first SetAddr and SetEvent runs on the BraleTro network thread; RunTick
 * waits on both sockets for up to its tick and calls the event objects back on that thread.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define ST_TIMEOUT 0x01
#define ST_KICKOFF 0xCE
#define BUF 65536

typedef struct {
    int fd;
    size_t len;
    char buf[BUF];
} conn;

static pthread_mutex_t mu = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;  /* callbacks may call back in */
static jobject im_event, room_event;     /* IBraleTroEvent, ITorvaNixEvent (global refs) */
static char gw_host[256], gw_open_host[256], token[1024];
static int gw_port, gw_open_port, generation;
static conn gw = {-1}, room = {-1};

static void call_status(JNIEnv *env, jobject ev, int status) {
    if (ev == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ev), "onStatus", "(I)V");
    (*env)->CallVoidMethod(env, ev, m, status);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void call_string(JNIEnv *env, jobject ev, const char *name, jstring s) {
    if (ev == NULL) return;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ev), name, "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, ev, m, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void sdk_log(JNIEnv *env, const char *text) {
    jstring s = (*env)->NewStringUTF(env, text);
    call_string(env, im_event, "onSDKLog", s);
    (*env)->DeleteLocalRef(env, s);
}

static void set_ref(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref != NULL) (*env)->DeleteGlobalRef(env, *ref);
    *ref = obj == NULL ? NULL : (*env)->NewGlobalRef(env, obj);
}

static void close_conn(conn *c) {
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
    c->len = 0;
}

static int open_conn(conn *c, const char *host, int port) {
    struct addrinfo hints, *res, *a;
    char service[16];
    close_conn(c);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (a = res; a != NULL && c->fd < 0; a = a->ai_next) {
        c->fd = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
        if (c->fd >= 0 && connect(c->fd, a->ai_addr, a->ai_addrlen) != 0) close_conn(c);
    }
    freeaddrinfo(res);
    return c->fd;
}

static int send_line(conn *c, const char *line) {
    size_t n = strlen(line), off = 0;
    if (c->fd < 0) return -1;
    while (off < n) {
        ssize_t w = send(c->fd, line + off, n - off, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        off += (size_t) w;
    }
    return 0;
}

/* Appends s as a quoted JSON string, ASCII only. out must hold 6 bytes per char and 3 more. */
static char *put_jstring(JNIEnv *env, char *out, jstring s) {
    jsize n = s == NULL ? 0 : (*env)->GetStringLength(env, s);
    const jchar *chars = n > 0 ? (*env)->GetStringChars(env, s, NULL) : NULL;
    *out++ = '"';
    for (jsize i = 0; i < n; i++) {
        jchar ch = chars[i];
        if (ch == '"' || ch == '\\') {
            *out++ = '\\';
            *out++ = (char) ch;
        } else if (ch < 0x20 || ch > 0x7e) {
            out += sprintf(out, "\\u%04x", ch);
        } else {
            *out++ = (char) ch;
        }
    }
    if (chars != NULL) (*env)->ReleaseStringChars(env, s, chars);
    *out++ = '"';
    *out = 0;
    return out;
}

static size_t jlen(JNIEnv *env, jstring s) {
    return s == NULL ? 0 : (size_t) (*env)->GetStringLength(env, s) * 6 + 3;
}

/* The value of "key" in a one-level JSON line: strings never hold a bare quote, so the first
 * "key": is the field. */
static const char *field(const char *line, const char *key) {
    char pat[64];
    snprintf(pat, sizeof pat, "\"%s\":", key);
    const char *p = strstr(line, pat);
    if (p == NULL) return NULL;
    for (p += strlen(pat); *p == ' '; p++);
    return p;
}

static int int_field(const char *line, const char *key) {
    const char *p = field(line, key);
    return p == NULL ? 0 : atoi(p);
}

static int hex4(const char *p) {
    char h[5] = {0};
    memcpy(h, p, 4);
    return (int) strtol(h, NULL, 16);
}

/* A string field as a Java string (UTF-16 from \u escapes and UTF-8 bytes); NULL if absent. */
static jstring string_field(JNIEnv *env, const char *line, const char *key) {
    const char *p = field(line, key);
    if (p == NULL || *p != '"') return NULL;
    jchar *out = malloc(sizeof(jchar) * (strlen(p) + 1));
    jsize n = 0;
    for (p++; *p && *p != '"'; p++) {
        unsigned char c = (unsigned char) *p;
        if (c == '\\' && p[1]) {
            c = (unsigned char) *++p;
            if (c == 'u' && strlen(p) >= 5) {
                out[n++] = (jchar) hex4(p + 1);
                p += 4;
            } else {
                out[n++] = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            }
        } else if (c >= 0xF0 && p[1] && p[2] && p[3]) {
            int cp = ((c & 7) << 18) | ((p[1] & 0x3f) << 12) | ((p[2] & 0x3f) << 6) | (p[3] & 0x3f);
            cp -= 0x10000;
            out[n++] = (jchar) (0xD800 + (cp >> 10));
            out[n++] = (jchar) (0xDC00 + (cp & 0x3ff));
            p += 3;
        } else if (c >= 0xE0 && p[1] && p[2]) {
            out[n++] = (jchar) (((c & 0x0f) << 12) | ((p[1] & 0x3f) << 6) | (p[2] & 0x3f));
            p += 2;
        } else if (c >= 0xC0 && p[1]) {
            out[n++] = (jchar) (((c & 0x1f) << 6) | (p[1] & 0x3f));
            p++;
        } else {
            out[n++] = c;
        }
    }
    jstring s = (*env)->NewString(env, out, n);
    free(out);
    return s;
}

static int op_is(const char *line, const char *op) {
    const char *p = field(line, "op");
    size_t n = strlen(op);
    return p != NULL && p[0] == '"' && strncmp(p + 1, op, n) == 0 && p[n + 1] == '"';
}

static void on_gateway_line(JNIEnv *env, const char *line) {
    if (op_is(line, "status")) {
        int code = int_field(line, "code");
        if (code == ST_KICKOFF) close_conn(&gw);    /* signed in elsewhere: the server hangs up */
        call_status(env, im_event, code);
    } else if (op_is(line, "push")) {
        jstring msg = string_field(env, line, "msg");
        call_string(env, im_event, "onMessage", msg);
        if (msg != NULL) (*env)->DeleteLocalRef(env, msg);
    }
}

static void on_room_line(JNIEnv *env, const char *line) {
    if (room_event == NULL) return;
    if (op_is(line, "flock")) {
        call_status(env, room_event, int_field(line, "code"));
    } else if (op_is(line, "msg")) {
        jstring msg = string_field(env, line, "msg");
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, room_event), "onMessage", "(IILjava/lang/String;)V");
        (*env)->CallVoidMethod(env, room_event, m, int_field(line, "uid"), int_field(line, "type"), msg);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        if (msg != NULL) (*env)->DeleteLocalRef(env, msg);
    }
}

/* Reads what is there and hands each complete line on; a closed connection reports timeout. */
static void pump(JNIEnv *env, conn *c, jobject ev, void (*on_line)(JNIEnv *, const char *)) {
    ssize_t r = recv(c->fd, c->buf + c->len, BUF - 1 - c->len, MSG_DONTWAIT);
    if (r < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)) return;
    if (r <= 0) {
        close_conn(c);
        call_status(env, ev, ST_TIMEOUT);
        return;
    }
    c->len += (size_t) r;
    c->buf[c->len] = 0;
    char *start = c->buf, *nl;
    while (c->fd >= 0 && (nl = strchr(start, '\n')) != NULL) {
        *nl = 0;
        on_line(env, start);
        start = nl + 1;
    }
    if (c->fd < 0) return;
    c->len -= (size_t) (start - c->buf);
    memmove(c->buf, start, c->len);
    if (c->len == BUF - 1) c->len = 0;  /* a line longer than the buffer is dropped */
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_Init(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    generation++;
    close_conn(&gw);
    close_conn(&room);
    set_ref(env, &room_event, NULL);
    token[0] = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_Uninit(JNIEnv *env, jclass cls) {
    Java_com_torvanix_BraleTroWrap_Init(env, cls);
    pthread_mutex_lock(&mu);
    set_ref(env, &im_event, NULL);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_SetEvent(JNIEnv *env, jclass cls, jobject event) {
    pthread_mutex_lock(&mu);
    set_ref(env, &im_event, event);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_SetAddr(JNIEnv *env, jclass cls, jstring ip, jint port) {
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    pthread_mutex_lock(&mu);
    snprintf(gw_host, sizeof gw_host, "%s", s);
    gw_port = port;
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, ip, s);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_RunTick(JNIEnv *env, jclass cls, jint tick) {
    struct pollfd fds[2];
    int n = 0, gen;
    pthread_mutex_lock(&mu);
    gen = generation;
    if (gw.fd >= 0) fds[n++] = (struct pollfd) {gw.fd, POLLIN, 0};
    if (room.fd >= 0) fds[n++] = (struct pollfd) {room.fd, POLLIN, 0};
    pthread_mutex_unlock(&mu);
    if (poll(fds, n, tick) <= 0) return;
    pthread_mutex_lock(&mu);
    for (int i = 0; i < n && gen == generation; i++) {
        if (fds[i].revents == 0) continue;
        if (fds[i].fd == gw.fd) pump(env, &gw, im_event, on_gateway_line);
        else if (fds[i].fd == room.fd) pump(env, &room, room_event, on_room_line);
    }
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_LoginByToken(JNIEnv *env, jclass cls, jstring t) {
    char *line = malloc(jlen(env, t) + 32), *p;
    pthread_mutex_lock(&mu);
    const char *s = (*env)->GetStringUTFChars(env, t, NULL);
    snprintf(token, sizeof token, "%s", s);
    (*env)->ReleaseStringUTFChars(env, t, s);
    p = line + sprintf(line, "{\"op\":\"login\",\"token\":");
    strcpy(put_jstring(env, p, t), "}\n");
    /* A login again on the open gateway connection stays on it: a new one would be a second client. */
    if (gw.fd < 0 || strcmp(gw_open_host, gw_host) != 0 || gw_open_port != gw_port) {
        open_conn(&gw, gw_host, gw_port);
        snprintf(gw_open_host, sizeof gw_open_host, "%s", gw_host);
        gw_open_port = gw_port;
    }
    if (send_line(&gw, line) < 0) {
        sdk_log(env, "gateway unreachable");
        close_conn(&gw);
        call_status(env, im_event, ST_TIMEOUT);
    }
    pthread_mutex_unlock(&mu);
    free(line);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_Leave(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    send_line(&gw, "{\"op\":\"logout\"}\n");
    close_conn(&gw);
    token[0] = 0;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_CrashTest(JNIEnv *env, jclass cls) {
    *(volatile int *) 0 = 0;
}

JNIEXPORT void JNICALL Java_com_torvanix_BraleTroWrap_JoinFlock(JNIEnv *env, jclass cls, jstring roomId, jint isPublic,
                                                               jstring ip, jint port, jobject event) {
    char *line = malloc(jlen(env, roomId) + 2 * sizeof token + 64), *p;
    const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
    pthread_mutex_lock(&mu);
    set_ref(env, &room_event, event);
    p = line + sprintf(line, "{\"op\":\"join\",\"room\":");
    p = put_jstring(env, p, roomId);
    sprintf(p, ",\"public\":%d,\"token\":\"%s\"}\n", isPublic, token);  /* tokens are plain ASCII */
    if (open_conn(&room, host, port) < 0 || send_line(&room, line) < 0) {
        close_conn(&room);
        call_status(env, room_event, ST_TIMEOUT);
    }
    pthread_mutex_unlock(&mu);
    (*env)->ReleaseStringUTFChars(env, ip, host);
    free(line);
}

JNIEXPORT jint JNICALL Java_com_torvanix_BraleTroWrap_SendFlockMessage(JNIEnv *env, jclass cls, jint type, jstring txt) {
    char *line = malloc(jlen(env, txt) + 64), *p;
    int r;
    p = line + sprintf(line, "{\"op\":\"send\",\"type\":%d,\"msg\":", type);
    strcpy(put_jstring(env, p, txt), "}\n");
    pthread_mutex_lock(&mu);
    r = send_line(&room, line);
    pthread_mutex_unlock(&mu);
    free(line);
    return r;
}

JNIEXPORT jint JNICALL Java_com_torvanix_BraleTroWrap_LeaveFlock(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&mu);
    close_conn(&room);
    set_ref(env, &room_event, NULL);
    pthread_mutex_unlock(&mu);
    return 0;
}
