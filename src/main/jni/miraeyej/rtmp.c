/* RTMP publishing for sdk.miraeye.net, handing on to librtmp, and the QoS counters it keeps.
 * Every Java call comes on the "SoupMainLoop" thread. Each connection has a sender thread that
 * connects, then sends queued audio (type 8) and video (type 9) messages in order, dropping those
 * older than their lifetime. JNIService.pulse delivers onConnected/onClose on the calling thread. */
#include <jni.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <librtmp/rtmp.h>
#include <librtmp/log.h>

typedef struct msg {
    struct msg *next;
    RTMPPacket pkt;
    long long expires;
} msg;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t wake;
    jobject java;                /* the JNIRtmpConnection, until disconnect */
    char *url;
    msg *head, *tail;
    int stop, connected, closed, told_connected, told_closed, rtt;
    long long total[2], total_pkts[2], out[2], out_pkts[2], dropped[2], dropped_pkts[2];
} conn;

#define MAX_CONNS 1024
static conn *conns[MAX_CONNS];
static int next_id = 1;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static conn *get(jlong ctx) {
    return ctx > 0 && ctx < MAX_CONNS ? conns[ctx] : NULL;
}

static void free_msgs(conn *c) {
    while (c->head) {
        msg *m = c->head;
        c->head = m->next;
        RTMPPacket_Free(&m->pkt);
        free(m);
    }
    c->tail = NULL;
}

static void *sender(void *arg) {
    conn *c = arg;
    sigset_t s;
    sigemptyset(&s);
    sigaddset(&s, SIGPIPE);
    pthread_sigmask(SIG_BLOCK, &s, NULL);
    RTMP *r = RTMP_Alloc();
    RTMP_Init(r);
    long long t0 = now_ms();
    int ok = RTMP_SetupURL(r, c->url);
    if (ok) {
        RTMP_EnableWrite(r);
        ok = RTMP_Connect(r, NULL) && RTMP_ConnectStream(r, 0);
    }
    pthread_mutex_lock(&c->lock);
    c->rtt = (int) (now_ms() - t0);
    c->connected = ok;
    while (ok) {
        while (!c->head && !c->stop) pthread_cond_wait(&c->wake, &c->lock);
        if (c->stop) break;
        msg *m = c->head;
        c->head = m->next;
        if (!c->head) c->tail = NULL;
        int t = m->pkt.m_packetType == RTMP_PACKET_TYPE_VIDEO, n = m->pkt.m_nBodySize;
        if (now_ms() > m->expires) {
            c->dropped[t] += n;
            c->dropped_pkts[t]++;
        } else {
            pthread_mutex_unlock(&c->lock);
            m->pkt.m_nInfoField2 = r->m_stream_id;
            ok = RTMP_SendPacket(r, &m->pkt, FALSE);
            pthread_mutex_lock(&c->lock);
            if (ok) {
                c->out[t] += n;
                c->out_pkts[t]++;
            }
        }
        RTMPPacket_Free(&m->pkt);
        free(m);
    }
    c->closed = 1;
    c->connected = 0;
    free_msgs(c);
    pthread_mutex_unlock(&c->lock);
    RTMP_Close(r);
    RTMP_Free(r);
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIService_init(JNIEnv *env, jclass k) {
    RTMP_LogSetLevel(RTMP_LOGERROR);
    return JNI_TRUE;
}

/* Delivers the connection events that came since the last pulse. */
JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIService_pulse(JNIEnv *env, jclass k) {
    int i;
    for (i = 1; i < next_id; i++) {
        conn *c = conns[i];
        const char *event = NULL;
        pthread_mutex_lock(&c->lock);
        if (c->java && c->connected && !c->told_connected) {
            c->told_connected = 1;
            event = "onConnected";
        } else if (c->java && c->closed && !c->told_closed) {
            c->told_closed = 1;
            event = "onClose";
        }
        pthread_mutex_unlock(&c->lock);
        if (event) {
            jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->java), event, "()V");
            (*env)->CallVoidMethod(env, c->java, m);
            if ((*env)->ExceptionCheck(env)) return JNI_FALSE;
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

/* Starts connecting to url (its path names app and stream; librtmp takes them from it). */
JNIEXPORT jlong JNICALL Java_sdk_miraeye_net_JNIRtmpConnection_publish(JNIEnv *env, jobject o, jbyteArray url, jbyteArray app, jbyteArray token) {
    pthread_t t;
    int n = (*env)->GetArrayLength(env, url);
    conn *c;
    if (next_id >= MAX_CONNS || !(c = calloc(1, sizeof(conn)))) return 0;
    pthread_mutex_init(&c->lock, NULL);
    pthread_cond_init(&c->wake, NULL);
    c->url = calloc(1, n + 1);
    (*env)->GetByteArrayRegion(env, url, 0, n, (jbyte *) c->url);
    c->java = (*env)->NewGlobalRef(env, o);
    conns[next_id] = c;
    pthread_create(&t, NULL, sender, c);
    pthread_detach(t);
    return next_id++;
}

static jboolean send_msg(JNIEnv *env, jlong ctx, int type, jlong ts, jbyteArray data, jlong lifetime) {
    conn *c = get(ctx);
    int n = (*env)->GetArrayLength(env, data), t = type == RTMP_PACKET_TYPE_VIDEO;
    msg *m;
    if (!c || !(m = calloc(1, sizeof(msg)))) return JNI_FALSE;
    RTMPPacket_Alloc(&m->pkt, n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) m->pkt.m_body);
    m->pkt.m_packetType = type;
    m->pkt.m_nChannel = t ? 6 : 4;
    m->pkt.m_headerType = RTMP_PACKET_SIZE_LARGE;
    m->pkt.m_nTimeStamp = (uint32_t) ts;
    m->pkt.m_nBodySize = n;
    m->expires = now_ms() + lifetime;
    pthread_mutex_lock(&c->lock);
    if (c->closed || c->stop) {
        pthread_mutex_unlock(&c->lock);
        RTMPPacket_Free(&m->pkt);
        free(m);
        return JNI_FALSE;
    }
    if (c->tail) c->tail->next = m; else c->head = m;
    c->tail = m;
    c->total[t] += n;
    c->total_pkts[t]++;
    pthread_cond_signal(&c->wake);
    pthread_mutex_unlock(&c->lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIRtmpConnection_sendAudio(JNIEnv *env, jobject o, jlong ctx, jlong ts, jbyteArray data, jlong lifetime) {
    return send_msg(env, ctx, RTMP_PACKET_TYPE_AUDIO, ts, data, lifetime);
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIRtmpConnection_sendVideo(JNIEnv *env, jobject o, jlong ctx, jlong ts, jbyteArray data, jlong lifetime) {
    return send_msg(env, ctx, RTMP_PACKET_TYPE_VIDEO, ts, data, lifetime);
}

/* Ends the stream; no event follows. */
JNIEXPORT jboolean JNICALL Java_sdk_miraeye_net_JNIRtmpConnection_disconnect(JNIEnv *env, jobject o, jlong ctx) {
    conn *c = get(ctx);
    if (!c) return JNI_FALSE;
    pthread_mutex_lock(&c->lock);
    c->stop = 1;
    jobject java = c->java;
    c->java = NULL;
    pthread_cond_signal(&c->wake);
    pthread_mutex_unlock(&c->lock);
    if (java) (*env)->DeleteGlobalRef(env, java);
    return JNI_TRUE;
}

/* Cumulative counters of one stream type (0 audio, 1 video): queued, sent, dropped (nothing is
 * read, so incoming stays 0); rtt is the time the connect took. */
JNIEXPORT void JNICALL Java_sdk_miraeye_net_JNIQos_queryRtmp(JNIEnv *env, jobject o, jint type, jlong ctx, jintArray rtt,
        jlongArray inBytes, jlongArray inPkts, jlongArray outBytes, jlongArray outPkts, jlongArray dropBytes, jlongArray dropPkts,
        jlongArray totalBytes, jlongArray totalPkts) {
    conn *c = get(ctx);
    int t = type == 1;
    jlong v[8] = {0};
    jint r = 0;
    if (c) {
        pthread_mutex_lock(&c->lock);
        jlong w[8] = {0, 0, c->out[t], c->out_pkts[t], c->dropped[t], c->dropped_pkts[t], c->total[t], c->total_pkts[t]};
        memcpy(v, w, sizeof v);
        r = c->rtt;
        pthread_mutex_unlock(&c->lock);
    }
    (*env)->SetIntArrayRegion(env, rtt, 0, 1, &r);
    jlongArray a[8] = {inBytes, inPkts, outBytes, outPkts, dropBytes, dropPkts, totalBytes, totalPkts};
    for (int i = 0; i < 8; i++) (*env)->SetLongArrayRegion(env, a[i], 0, 1, &v[i]);
}
