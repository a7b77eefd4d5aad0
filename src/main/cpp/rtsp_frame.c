/*
 * GetRtspFrame: the native side of com.mireren.rtsp.frame.RtspFrameJni.
 *
 * A small RTSP client: start() connects to the URL given to init() and asks for the stream with
 * OPTIONS, DESCRIBE, SETUP (RTP interleaved on the RTSP TCP connection) and PLAY; getFrame()
 * blocks until the next H.264 NAL unit and returns it behind a start code, the form MediaCodec
 * takes. The SPS and PPS of the SDP come first; RTP single NAL units, STAP-A and FU-A are taken
 * apart or put together. stop() sends TEARDOWN and closes; getFrame() then returns null.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <unistd.h>

#define CODEC_H264 1

typedef struct Nal {
    unsigned char *data;
    int len;
    struct Nal *next;
} Nal;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char url[1024];
static int codec = CODEC_H264;
static int sock = -1;
static int stopped = 1;
static int readers;            /* getFrame calls under way */
static int cseq;
static char session[256];
static Nal *queue_head, *queue_tail;

/* bytes read from the socket and not yet used */
static unsigned char inbuf[65536];
static int inpos, inlen;

/* the FU-A unit being put together */
static unsigned char *fu_buf;
static int fu_len, fu_cap;

static void queue_push(const unsigned char *nal, int len)
{
    Nal *n = malloc(sizeof(Nal));
    n->data = malloc(len + 4);
    memcpy(n->data, "\0\0\0\1", 4);
    memcpy(n->data + 4, nal, len);
    n->len = len + 4;
    n->next = NULL;
    if (queue_tail)
        queue_tail->next = n;
    else
        queue_head = n;
    queue_tail = n;
}

static Nal *queue_pop(void)
{
    Nal *n = queue_head;
    if (n) {
        queue_head = n->next;
        if (!queue_head)
            queue_tail = NULL;
    }
    return n;
}

static void queue_clear(void)
{
    Nal *n;
    while ((n = queue_pop())) {
        free(n->data);
        free(n);
    }
    fu_len = 0;
}

static int fill(int fd)
{
    if (inpos > 0 && inpos < inlen)
        memmove(inbuf, inbuf + inpos, inlen - inpos);
    inlen -= inpos;
    inpos = 0;
    if (inlen == (int) sizeof(inbuf))
        return -1;
    int n = recv(fd, inbuf + inlen, sizeof(inbuf) - inlen, 0);
    if (n <= 0)
        return -1;
    inlen += n;
    return 0;
}

static int read_exact(int fd, unsigned char *out, int len)
{
    while (len > 0) {
        if (inpos == inlen && fill(fd) < 0)
            return -1;
        int n = inlen - inpos < len ? inlen - inpos : len;
        memcpy(out, inbuf + inpos, n);
        inpos += n;
        out += n;
        len -= n;
    }
    return 0;
}

static int read_line(int fd, char *line, int size)
{
    int n = 0;
    for (;;) {
        unsigned char c;
        if (read_exact(fd, &c, 1) < 0)
            return -1;
        if (c == '\n')
            break;
        if (c != '\r' && n < size - 1)
            line[n++] = c;
    }
    line[n] = 0;
    return n;
}

static const char *header_value(const char *line, const char *name)
{
    size_t len = strlen(name);
    if (strncasecmp(line, name, len) || line[len] != ':')
        return NULL;
    line += len + 1;
    while (*line == ' ')
        line++;
    return line;
}

/* Sends a request and reads its answer; the body, if any, goes to body. Returns the status. */
static int request(const char *method, const char *target, const char *extra, char *body, int body_size,
                   char *content_base, int base_size)
{
    char msg[2048], line[1024];
    int n = snprintf(msg, sizeof(msg), "%s %s RTSP/1.0\r\nCSeq: %d\r\nUser-Agent: GetRtspFrame\r\n%s%s%s%s\r\n",
                     method, target, ++cseq, session[0] ? "Session: " : "", session, session[0] ? "\r\n" : "",
                     extra ? extra : "");
    if (send(sock, msg, n, MSG_NOSIGNAL) != n)
        return -1;
    /* interleaved data may come before the answer once the stream plays */
    for (;;) {
        unsigned char c;
        if (inpos == inlen && fill(sock) < 0)
            return -1;
        c = inbuf[inpos];
        if (c != '$')
            break;
        unsigned char head[4];
        if (read_exact(sock, head, 4) < 0)
            return -1;
        int len = head[2] << 8 | head[3];
        unsigned char skip[65536];
        if (read_exact(sock, skip, len) < 0)
            return -1;
    }
    if (read_line(sock, line, sizeof(line)) < 0)
        return -1;
    int status = 0;
    if (sscanf(line, "RTSP/1.0 %d", &status) != 1)
        return -1;
    int content_length = 0;
    while (read_line(sock, line, sizeof(line)) > 0) {
        const char *v;
        if ((v = header_value(line, "Content-Length")))
            content_length = atoi(v);
        else if ((v = header_value(line, "Session"))) {
            snprintf(session, sizeof(session), "%s", v);
            char *semi = strchr(session, ';');
            if (semi)
                *semi = 0;
        } else if ((v = header_value(line, "Content-Base")) && content_base)
            snprintf(content_base, base_size, "%s", v);
    }
    if (content_length > 0) {
        unsigned char *tmp = malloc(content_length + 1);
        if (read_exact(sock, tmp, content_length) < 0) {
            free(tmp);
            return -1;
        }
        if (body) {
            int m = content_length < body_size - 1 ? content_length : body_size - 1;
            memcpy(body, tmp, m);
            body[m] = 0;
        }
        free(tmp);
    }
    return status;
}

static int base64_value(char c)
{
    if (c >= 'A' && c <= 'Z') return c - 'A';
    if (c >= 'a' && c <= 'z') return c - 'a' + 26;
    if (c >= '0' && c <= '9') return c - '0' + 52;
    if (c == '+') return 62;
    if (c == '/') return 63;
    return -1;
}

/* sprop-parameter-sets: the SPS and PPS, in base64, separated by commas */
static void queue_parameter_sets(const char *sets)
{
    unsigned char nal[1024];
    int len = 0, bits = 0, acc = 0;
    for (const char *p = sets;; p++) {
        int v = base64_value(*p);
        if (v >= 0) {
            acc = acc << 6 | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                if (len < (int) sizeof(nal))
                    nal[len++] = acc >> bits & 0xff;
            }
        } else if (*p != '=') {
            if (len > 0)
                queue_push(nal, len);
            len = bits = acc = 0;
            if (*p != ',')
                break;
        }
    }
}

/* Reads the SDP: the control URL of the video and its parameter sets. */
static void parse_sdp(char *sdp, char *control, int control_size)
{
    int in_video = 0;
    for (char *line = strtok(sdp, "\r\n"); line; line = strtok(NULL, "\r\n")) {
        if (!strncmp(line, "m=", 2))
            in_video = !strncmp(line, "m=video", 7);
        else if (in_video && !strncmp(line, "a=control:", 10))
            snprintf(control, control_size, "%s", line + 10);
        else if (in_video && !strncmp(line, "a=fmtp:", 7)) {
            char *sets = strstr(line, "sprop-parameter-sets=");
            if (sets)
                queue_parameter_sets(sets + strlen("sprop-parameter-sets="));
        }
    }
}

static int connect_to(const char *host, const char *port)
{
    struct addrinfo hints = {0}, *res, *ai;
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res))
        return -1;
    int fd = -1;
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        if (!connect(fd, ai->ai_addr, ai->ai_addrlen))
            break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

static void close_socket(void)
{
    if (sock >= 0)
        close(sock);
    sock = -1;
}

/* Takes one RTP payload apart; queues every whole NAL unit it completes. */
static void depacketize(const unsigned char *p, int len)
{
    if (len < 1)
        return;
    int type = p[0] & 0x1f;
    if (type >= 1 && type <= 23) {
        queue_push(p, len);
    } else if (type == 24) {                       /* STAP-A */
        int i = 1;
        while (i + 2 <= len) {
            int size = p[i] << 8 | p[i + 1];
            i += 2;
            if (size == 0 || i + size > len)
                break;
            queue_push(p + i, size);
            i += size;
        }
    } else if (type == 28 && len > 2) {            /* FU-A */
        int start = p[1] & 0x80, end = p[1] & 0x40;
        if (start) {
            fu_len = 0;
            if (fu_cap < 1)
                fu_buf = realloc(fu_buf, fu_cap = 65536);
            fu_buf[fu_len++] = (p[0] & 0xe0) | (p[1] & 0x1f);
        } else if (fu_len == 0) {
            return;                                /* its start was lost */
        }
        if (fu_len + len - 2 > fu_cap)
            fu_buf = realloc(fu_buf, fu_cap = (fu_len + len) * 2);
        memcpy(fu_buf + fu_len, p + 2, len - 2);
        fu_len += len - 2;
        if (end) {
            queue_push(fu_buf, fu_len);
            fu_len = 0;
        }
    }
}

/* Reads the next interleaved RTP packet of the video channel; skips RTCP and RTSP messages. */
static int read_rtp(int fd, unsigned char *packet, int *len)
{
    for (;;) {
        unsigned char head[4];
        if (read_exact(fd, head, 1) < 0)
            return -1;
        if (head[0] != '$') {                      /* an RTSP message from the server */
            char line[1024];
            int content_length = 0;
            inpos--;
            if (read_line(fd, line, sizeof(line)) < 0)
                return -1;
            while (read_line(fd, line, sizeof(line)) > 0) {
                const char *v = header_value(line, "Content-Length");
                if (v)
                    content_length = atoi(v);
            }
            while (content_length-- > 0)
                if (read_exact(fd, head, 1) < 0)
                    return -1;
            continue;
        }
        if (read_exact(fd, head + 1, 3) < 0)
            return -1;
        *len = head[2] << 8 | head[3];
        if (read_exact(fd, packet, *len) < 0)
            return -1;
        if (head[1] == 0)
            return 0;
    }
}

static jbyteArray to_java(JNIEnv *env, Nal *n)
{
    jbyteArray out = (*env)->NewByteArray(env, n->len);
    if (out)
        (*env)->SetByteArrayRegion(env, out, 0, n->len, (const jbyte *) n->data);
    free(n->data);
    free(n);
    return out;
}

JNIEXPORT void JNICALL Java_com_mireren_rtsp_frame_RtspFrameJni_init(JNIEnv *env, jobject obj, jint h264or265, jstring path)
{
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    codec = h264or265;
    snprintf(url, sizeof(url), "%s", s);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, s);
}

JNIEXPORT void JNICALL Java_com_mireren_rtsp_frame_RtspFrameJni_start(JNIEnv *env, jobject obj)
{
    char host[256] = "", port[16] = "554", sdp[8192] = "", base[1024] = "", control[1024] = "", target[2048];
    pthread_mutex_lock(&lock);
    if (codec != CODEC_H264 || strncmp(url, "rtsp://", 7)) {
        fprintf(stderr, "GetRtspFrame: only H.264 over rtsp:// is played, not %d %s\n", codec, url);
        pthread_mutex_unlock(&lock);
        return;
    }
    close_socket();
    queue_clear();
    inpos = inlen = 0;
    cseq = 0;
    session[0] = 0;
    const char *h = url + 7;
    size_t hl = strcspn(h, ":/");
    snprintf(host, sizeof(host), "%.*s", (int) hl, h);
    if (h[hl] == ':')
        snprintf(port, sizeof(port), "%.*s", (int) strcspn(h + hl + 1, "/"), h + hl + 1);
    sock = connect_to(host, port);
    stopped = 0;
    if (sock < 0
        || request("OPTIONS", url, NULL, NULL, 0, NULL, 0) != 200
        || request("DESCRIBE", url, "Accept: application/sdp\r\n", sdp, sizeof(sdp), base, sizeof(base)) != 200) {
        fprintf(stderr, "GetRtspFrame: %s does not answer\n", url);
        close_socket();
        stopped = 1;
        pthread_mutex_unlock(&lock);
        return;
    }
    parse_sdp(sdp, control, sizeof(control));
    if (!strncmp(control, "rtsp://", 7) || !control[0] || !strcmp(control, "*"))
        snprintf(target, sizeof(target), "%s", control[0] && control[0] != '*' ? control : url);
    else {
        const char *b = base[0] ? base : url;
        snprintf(target, sizeof(target), "%s%s%s", b, b[strlen(b) - 1] == '/' ? "" : "/", control);
    }
    if (request("SETUP", target, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", NULL, 0, NULL, 0) != 200
        || request("PLAY", base[0] ? base : url, "Range: npt=0.000-\r\n", NULL, 0, NULL, 0) != 200) {
        fprintf(stderr, "GetRtspFrame: %s refused to play\n", url);
        close_socket();
        queue_clear();
        stopped = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_mireren_rtsp_frame_RtspFrameJni_getFrame(JNIEnv *env, jobject obj)
{
    static unsigned char packet[65536];
    pthread_mutex_lock(&lock);
    Nal *n = queue_pop();
    if (n || stopped || sock < 0) {
        pthread_mutex_unlock(&lock);
        return n ? to_java(env, n) : NULL;
    }
    readers++;
    int fd = sock;
    pthread_mutex_unlock(&lock);

    /* only one reader at a time reads the socket: the decoder thread */
    for (;;) {
        int len;
        if (read_rtp(fd, packet, &len) < 0)
            break;
        if (len < 12 || (packet[0] & 0xc0) != 0x80)
            continue;
        int offset = 12 + (packet[0] & 0x0f) * 4;
        if (packet[0] & 0x10) {                    /* header extension */
            if (offset + 4 > len)
                continue;
            offset += 4 + (packet[offset + 2] << 8 | packet[offset + 3]) * 4;
        }
        if (packet[0] & 0x20)                      /* padding */
            len -= packet[len - 1];
        if (offset >= len)
            continue;
        pthread_mutex_lock(&lock);
        if (stopped) {
            pthread_mutex_unlock(&lock);
            break;
        }
        depacketize(packet + offset, len - offset);
        n = queue_pop();
        pthread_mutex_unlock(&lock);
        if (n)
            break;
    }
    pthread_mutex_lock(&lock);
    readers--;
    if (stopped && n) {
        free(n->data);
        free(n);
        n = NULL;
    }
    if (stopped && readers == 0)
        close_socket();
    pthread_mutex_unlock(&lock);
    return n ? to_java(env, n) : NULL;
}

JNIEXPORT void JNICALL Java_com_mireren_rtsp_frame_RtspFrameJni_stop(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&lock);
    if (!stopped && sock >= 0) {
        char msg[1536];
        int n = snprintf(msg, sizeof(msg), "TEARDOWN %s RTSP/1.0\r\nCSeq: %d\r\nSession: %s\r\n\r\n", url, ++cseq, session);
        send(sock, msg, n, MSG_NOSIGNAL);
        shutdown(sock, SHUT_RDWR);
    }
    stopped = 1;
    queue_clear();
    if (readers == 0)
        close_socket();
    pthread_mutex_unlock(&lock);
}
