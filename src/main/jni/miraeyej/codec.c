/* H.264 (libx264) and AAC-LC encoders for sdk.miraeye.codec, handing on to libavcodec.
 * Video: I420 frames in, Annex-B packets out, SPS+PPS from the codec's global header.
 * Audio: 16-bit interleaved PCM in, raw AAC frames out (no ADTS), AudioSpecificConfig as config. */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/opt.h>

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int w, h, bitrate, fps_num, fps_den, keyint, threads, rate, channels, flushing;
    long long base;          /* audio: play time of the first sample (ms); -1 before it */
    long long samples;       /* audio: samples queued so far */
    short *pcm;              /* audio: interleaved samples waiting for a whole frame */
    int pcm_len;
} enc;

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

static void release(enc *e) {
    if (!e) return;
    avcodec_free_context(&e->ctx);
    av_frame_free(&e->frame);
    av_packet_free(&e->pkt);
    av_free(e->pcm);
    av_free(e);
}

static jlong create(void) {
    enc *e = av_mallocz(sizeof(enc));
    e->bitrate = 512000; e->fps_num = 20; e->fps_den = 1; e->keyint = 40; e->threads = 1;
    e->rate = 44100; e->channels = 2; e->base = -1;
    e->pkt = av_packet_alloc();
    e->frame = av_frame_alloc();
    return (jlong) (intptr_t) e;
}

#define E ((enc *) (intptr_t) self)

/* ---- video ---- */

JNIEXPORT jlong JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_create(JNIEnv *env, jobject o) { return create(); }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_setDimension(JNIEnv *env, jobject o, jlong self, jint w, jint h) { E->w = w; E->h = h; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_setBitrate(JNIEnv *env, jobject o, jlong self, jint b) { E->bitrate = b; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_setFrameRate(JNIEnv *env, jobject o, jlong self, jint n, jint d) { E->fps_num = n; E->fps_den = d; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_setKeyFrameInterval(JNIEnv *env, jobject o, jlong self, jint k) { E->keyint = k; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_setThreadCount(JNIEnv *env, jobject o, jlong self, jint n) { E->threads = n; }

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_prepare(JNIEnv *env, jobject o, jlong self) {
    const AVCodec *codec = avcodec_find_encoder_by_name("libx264");
    AVCodecContext *c;
    av_log_set_level(AV_LOG_ERROR);
    if (!codec || !E->w || !E->h || !(c = E->ctx = avcodec_alloc_context3(codec))) return JNI_FALSE;
    c->width = E->w; c->height = E->h; c->pix_fmt = AV_PIX_FMT_YUV420P;
    c->time_base = (AVRational) {1, 1000};          /* pts in ms */
    c->framerate = (AVRational) {E->fps_num, E->fps_den};
    c->bit_rate = E->bitrate; c->gop_size = E->keyint; c->max_b_frames = 0; c->thread_count = E->threads;
    c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    av_opt_set(c->priv_data, "preset", "ultrafast", 0);
    av_opt_set(c->priv_data, "tune", "zerolatency", 0);
    av_opt_set(c->priv_data, "profile", "baseline", 0);
    if (avcodec_open2(c, codec, NULL) < 0) return JNI_FALSE;
    E->frame->format = c->pix_fmt; E->frame->width = c->width; E->frame->height = c->height;
    return av_frame_get_buffer(E->frame, 0) == 0;
}

/* Hands out the next packet, if any: Annex-B bytes, size, pts, dts, key. */
static jbyteArray video_out(JNIEnv *env, enc *e, jintArray size, jlongArray pts, jlongArray dts, jbooleanArray key) {
    if (avcodec_receive_packet(e->ctx, e->pkt) < 0) return NULL;
    jint n = e->pkt->size;
    jlong p = e->pkt->pts, d = e->pkt->dts;
    jboolean k = (e->pkt->flags & AV_PKT_FLAG_KEY) != 0;
    jbyteArray out = bytes(env, e->pkt->data, n);
    av_packet_unref(e->pkt);
    (*env)->SetIntArrayRegion(env, size, 0, 1, &n);
    (*env)->SetLongArrayRegion(env, pts, 0, 1, &p);
    (*env)->SetLongArrayRegion(env, dts, 0, 1, &d);
    (*env)->SetBooleanArrayRegion(env, key, 0, 1, &k);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_encode(JNIEnv *env, jobject o, jlong self, jbyteArray in, jlong ts,
        jbyteArray buf, jintArray size, jlongArray pts, jlongArray dts, jbooleanArray key) {
    enc *e = E;
    AVFrame *f = e->frame;
    int w = e->w, h = e->h, y;
    if (!e->ctx || (*env)->GetArrayLength(env, in) < w * h * 3 / 2 || av_frame_make_writable(f) < 0) return NULL;
    for (y = 0; y < h; y++) (*env)->GetByteArrayRegion(env, in, y * w, w, (jbyte *) f->data[0] + y * f->linesize[0]);
    for (y = 0; y < h / 2; y++) {
        (*env)->GetByteArrayRegion(env, in, w * h + y * (w / 2), w / 2, (jbyte *) f->data[1] + y * f->linesize[1]);
        (*env)->GetByteArrayRegion(env, in, w * h * 5 / 4 + y * (w / 2), w / 2, (jbyte *) f->data[2] + y * f->linesize[2]);
    }
    f->pts = ts;
    if (avcodec_send_frame(e->ctx, f) < 0) return NULL;
    return video_out(env, e, size, pts, dts, key);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_flush(JNIEnv *env, jobject o, jlong self,
        jbyteArray buf, jintArray size, jlongArray pts, jlongArray dts, jbooleanArray key) {
    if (!E->ctx) return NULL;
    if (!E->flushing) { E->flushing = 1; avcodec_send_frame(E->ctx, NULL); }
    return video_out(env, E, size, pts, dts, key);
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_getCodecConfig(JNIEnv *env, jobject o, jlong self) {
    return E->ctx ? bytes(env, E->ctx->extradata, E->ctx->extradata_size) : NULL;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_codec_JNIAvVideoEncoder_release(JNIEnv *env, jobject o, jlong self) {
    release(E);
    return JNI_TRUE;
}

/* ---- audio ---- */

JNIEXPORT jlong JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_create(JNIEnv *env, jobject o) { return create(); }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_setBitrate(JNIEnv *env, jobject o, jlong self, jint b) { E->bitrate = b; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_setSampleRate(JNIEnv *env, jobject o, jlong self, jint r) { E->rate = r; }
JNIEXPORT void JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_setChannelCount(JNIEnv *env, jobject o, jlong self, jint n) { E->channels = n; }

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_prepare(JNIEnv *env, jobject o, jlong self) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    AVCodecContext *c;
    if (!codec || !(c = E->ctx = avcodec_alloc_context3(codec))) return JNI_FALSE;
    c->sample_fmt = AV_SAMPLE_FMT_FLTP; c->sample_rate = E->rate; c->bit_rate = E->bitrate;
    c->profile = FF_PROFILE_AAC_LOW;
    av_channel_layout_default(&c->ch_layout, E->channels);
    c->time_base = (AVRational) {1, E->rate};
    c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(c, codec, NULL) < 0) return JNI_FALSE;
    E->frame->format = c->sample_fmt; E->frame->nb_samples = c->frame_size; E->frame->sample_rate = c->sample_rate;
    av_channel_layout_copy(&E->frame->ch_layout, &c->ch_layout);
    E->pcm = av_malloc(c->frame_size * E->channels * sizeof(short));
    return av_frame_get_buffer(E->frame, 0) == 0;
}

/* Queues the PCM; once a whole frame is there it is encoded. Returns the next AAC frame or null. */
JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_encode(JNIEnv *env, jobject o, jlong self, jbyteArray in, jlong playTime,
        jlongArray pts, jbyteArray buf) {
    enc *e = E;
    AVCodecContext *c = e->ctx;
    int ch = e->channels, n = c ? (*env)->GetArrayLength(env, in) / 2 : 0, off = 0, i, k;
    jbyteArray out = NULL;
    if (!c) return NULL;
    if (e->base < 0) e->base = playTime;
    while (off < n) {
        int take = c->frame_size * ch - e->pcm_len;
        if (take > n - off) take = n - off;
        (*env)->GetByteArrayRegion(env, in, off * 2, take * 2, (jbyte *) (e->pcm + e->pcm_len));
        e->pcm_len += take; off += take;
        if (e->pcm_len < c->frame_size * ch || av_frame_make_writable(e->frame) < 0) continue;
        for (k = 0; k < ch; k++)
            for (i = 0; i < c->frame_size; i++) ((float *) e->frame->data[k])[i] = e->pcm[i * ch + k] / 32768.0f;
        e->frame->pts = e->samples;
        e->samples += c->frame_size;
        e->pcm_len = 0;
        avcodec_send_frame(c, e->frame);
    }
    if (avcodec_receive_packet(c, e->pkt) == 0) {
        jlong p = e->base + (e->pkt->pts + c->initial_padding) * 1000 / e->rate;
        (*env)->SetLongArrayRegion(env, pts, 0, 1, &p);
        out = bytes(env, e->pkt->data, e->pkt->size);
        av_packet_unref(e->pkt);
    }
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_getCodecConfig(JNIEnv *env, jobject o, jlong self) {
    return E->ctx ? bytes(env, E->ctx->extradata, E->ctx->extradata_size) : NULL;
}

JNIEXPORT jboolean JNICALL Java_sdk_miraeye_codec_JNIAvAudioEncoder_release(JNIEnv *env, jobject o, jlong self) {
    release(E);
    return JNI_TRUE;
}
