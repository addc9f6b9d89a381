/*
 * Stand-in for the native PC-sync server connectdevice behind
 * com.baidu.music.logic.pcsync.ConnectDevice. The original (the maker's Wi-Fi transfer server)
 * cannot be had. This stand-in starts and stops, and reports through ConnectDevice's
 * postEventFromNative callback:
 *  - it answers HTTP on port 8888: /internal_api?method=check_connect (the keep-alive that
 *    ConnectDevice sends), method=login&code=CODE&name=NAME (a PC logs in with the code shown on
 *    the phone: event 1), method=logout (event 2) and, from a logged-in PC, a POST or PUT of
 *    method=upload&name=FILE whose body (Content-Length bytes) it writes as FILE into the share
 *    folder;
 *  - it watches the share folder (inotify) and reports every file with a supported extension
 *    that is written or moved into it as an upload of the logged-in PC: event 3, then event 4
 *    with success, once per content (size and time). The file path it reports is relative to
 *    the share folder.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <ctype.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/inotify.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define SHARE_PORT 8888

enum { EVENT_LOGIN = 1, EVENT_LOGOUT = 2, EVENT_UPLOAD_START = 3, EVENT_UPLOAD_END = 4 };

static JavaVM *g_vm;
static jclass g_class;
static jmethodID g_post;
static jobject g_ref;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_running;
static pthread_t g_thread;
static int g_listen_fd = -1, g_inotify_fd = -1, g_wake[2] = { -1, -1 };

static char g_environment[256];
static char g_extensions[512];
static char g_share_path[4096];
static char g_code[64];
static char g_device[256];      /* the logged-in PC, empty when none */
static char g_device_info[64];  /* its address */

/*
 * Files already reported, with the size and time they had: a reader that opens a file for
 * writing (a tag reader does) closes it with a write event too, and that is no new upload.
 */
#define REPORTED_MAX 256
static struct {
    char name[256];
    off_t size;
    struct timespec mtime;
} g_reported[REPORTED_MAX];
static int g_reported_count, g_reported_next;

/* Whether name, as it is now on disk, is a new arrival; remembers it if so. */
static int is_new_arrival(const char *name)
{
    char path[4096 + 256];
    struct stat st;
    snprintf(path, sizeof(path), "%s/%s", g_share_path, name);
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
        return 0;
    }
    for (int i = 0; i < g_reported_count; i++) {
        if (strcmp(g_reported[i].name, name) == 0) {
            if (g_reported[i].size == st.st_size
                    && g_reported[i].mtime.tv_sec == st.st_mtim.tv_sec
                    && g_reported[i].mtime.tv_nsec == st.st_mtim.tv_nsec) {
                return 0;
            }
            g_reported[i].size = st.st_size;
            g_reported[i].mtime = st.st_mtim;
            return 1;
        }
    }
    snprintf(g_reported[g_reported_next].name, sizeof(g_reported[0].name), "%s", name);
    g_reported[g_reported_next].size = st.st_size;
    g_reported[g_reported_next].mtime = st.st_mtim;
    g_reported_next = (g_reported_next + 1) % REPORTED_MAX;
    if (g_reported_count < REPORTED_MAX) {
        g_reported_count++;
    }
    return 1;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dest, size_t size)
{
    dest[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        if (chars != NULL) {
            snprintf(dest, size, "%s", chars);
            (*env)->ReleaseStringUTFChars(env, s, chars);
        }
    }
}

/* Calls ConnectDevice.postEventFromNative; empty strings go as null. */
static void post_event(JNIEnv *env, int what, const char *a1, const char *a2, const char *a3, int a4)
{
    if (g_class == NULL || g_post == NULL || g_ref == NULL) {
        return;
    }
    jstring s1 = (a1 && a1[0]) ? (*env)->NewStringUTF(env, a1) : NULL;
    jstring s2 = (a2 && a2[0]) ? (*env)->NewStringUTF(env, a2) : NULL;
    jstring s3 = (a3 && a3[0]) ? (*env)->NewStringUTF(env, a3) : NULL;
    (*env)->CallStaticVoidMethod(env, g_class, g_post, g_ref, what, s1, s2, s3, a4);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
    if (s1) (*env)->DeleteLocalRef(env, s1);
    if (s2) (*env)->DeleteLocalRef(env, s2);
    if (s3) (*env)->DeleteLocalRef(env, s3);
}

static int has_supported_extension(const char *name)
{
    const char *dot = strrchr(name, '.');
    if (g_extensions[0] == '\0') {
        return 1;
    }
    if (dot == NULL || dot[1] == '\0') {
        return 0;
    }
    dot++;
    size_t len = strlen(dot);
    const char *p = g_extensions;
    while (*p) {
        const char *end = strchr(p, ';');
        size_t n = end ? (size_t) (end - p) : strlen(p);
        if (n == len && strncasecmp(p, dot, n) == 0) {
            return 1;
        }
        if (end == NULL) {
            break;
        }
        p = end + 1;
    }
    return 0;
}

/* Decodes %XX and '+' in place. */
static void url_decode(char *s)
{
    char *out = s;
    for (; *s; s++) {
        if (*s == '%' && isxdigit((unsigned char) s[1]) && isxdigit((unsigned char) s[2])) {
            char hex[3] = { s[1], s[2], 0 };
            *out++ = (char) strtol(hex, NULL, 16);
            s += 2;
        } else if (*s == '+') {
            *out++ = ' ';
        } else {
            *out++ = *s;
        }
    }
    *out = '\0';
}

/* Copies the value of key from a query string ("a=1&b=2") into dest; 0 when absent. */
static int query_value(const char *query, const char *key, char *dest, size_t size)
{
    size_t keylen = strlen(key);
    const char *p = query;
    while (p && *p) {
        if (strncmp(p, key, keylen) == 0 && p[keylen] == '=') {
            const char *v = p + keylen + 1;
            size_t n = strcspn(v, "&");
            if (n >= size) {
                n = size - 1;
            }
            memcpy(dest, v, n);
            dest[n] = '\0';
            url_decode(dest);
            return 1;
        }
        p = strchr(p, '&');
        if (p) {
            p++;
        }
    }
    return 0;
}

static void reply(int fd, int status, const char *body)
{
    char head[256];
    const char *text = status == 200 ? "OK" : status == 403 ? "Forbidden"
            : status == 400 ? "Bad Request" : "Not Found";
    int n = snprintf(head, sizeof(head),
            "HTTP/1.1 %d %s\r\nContent-Type: application/json\r\nContent-Length: %zu\r\n"
            "Connection: close\r\n\r\n", status, text, strlen(body));
    if (write(fd, head, n) < 0 || write(fd, body, strlen(body)) < 0) {
        /* the client went away */
    }
}

/*
 * Writes the body of an upload, length bytes of which the first have came with the headers at
 * start, as name into the share folder; 0 when all of it arrived. A file cut short is removed
 * before the folder's watch looks at it.
 */
static int receive_file(int fd, const char *name, const char *start, size_t have, long length)
{
    char path[4096 + 256], buf[8192];
    if (name[0] == '\0' || strchr(name, '/') != NULL || strcmp(name, "..") == 0 || length < 0) {
        return -1;
    }
    snprintf(path, sizeof(path), "%s/%s", g_share_path, name);
    FILE *out = fopen(path, "wb");
    if (out == NULL) {
        return -1;
    }
    size_t done = fwrite(start, 1, have < (size_t) length ? have : (size_t) length, out);
    struct pollfd pfd = { fd, POLLIN, 0 };
    while (done < (size_t) length && poll(&pfd, 1, 5000) > 0) {
        size_t want = (size_t) length - done;
        ssize_t n = read(fd, buf, want < sizeof(buf) ? want : sizeof(buf));
        if (n <= 0) {
            break;
        }
        done += fwrite(buf, 1, (size_t) n, out);
    }
    if (fclose(out) != 0 || done < (size_t) length) {
        unlink(path);
        return -1;
    }
    return 0;
}

static void handle_client(JNIEnv *env, int fd, const struct sockaddr_in *peer)
{
    char request[4096];
    size_t got = 0;
    struct pollfd pfd = { fd, POLLIN, 0 };
    /* the request line and headers, up to the blank line or 2 s */
    while (got < sizeof(request) - 1 && poll(&pfd, 1, 2000) > 0) {
        ssize_t n = read(fd, request + got, sizeof(request) - 1 - got);
        if (n <= 0) {
            break;
        }
        got += (size_t) n;
        request[got] = '\0';
        if (strstr(request, "\r\n\r\n") != NULL || strstr(request, "\n\n") != NULL) {
            break;
        }
    }
    request[got] = '\0';

    char method[16], target[2048];
    if (sscanf(request, "%15s %2047s", method, target) != 2) {
        reply(fd, 404, "{\"error_code\":404}");
        return;
    }
    char *query = strchr(target, '?');
    if (query) {
        *query++ = '\0';
    }
    char action[64] = "";
    if (strcmp(target, "/internal_api") != 0 || query == NULL
            || !query_value(query, "method", action, sizeof(action))) {
        reply(fd, 404, "{\"error_code\":404}");
        return;
    }

    char body[512];
    if (strcmp(action, "check_connect") == 0) {
        pthread_mutex_lock(&g_lock);
        snprintf(body, sizeof(body), "{\"error_code\":0,\"device\":\"%s\"}", g_environment);
        pthread_mutex_unlock(&g_lock);
        reply(fd, 200, body);
    } else if (strcmp(action, "login") == 0) {
        char code[64] = "", name[256] = "";
        query_value(query, "code", code, sizeof(code));
        query_value(query, "name", name, sizeof(name));
        pthread_mutex_lock(&g_lock);
        int ok = g_code[0] != '\0' && strcmp(code, g_code) == 0;
        if (ok) {
            snprintf(g_device, sizeof(g_device), "%s", name[0] ? name : "PC");
            inet_ntop(AF_INET, &peer->sin_addr, g_device_info, sizeof(g_device_info));
        }
        char device[256], info[64];
        snprintf(device, sizeof(device), "%s", g_device);
        snprintf(info, sizeof(info), "%s", g_device_info);
        pthread_mutex_unlock(&g_lock);
        if (ok) {
            reply(fd, 200, "{\"error_code\":0}");
            post_event(env, EVENT_LOGIN, device, info, NULL, 0);
        } else {
            reply(fd, 403, "{\"error_code\":1}");
        }
    } else if (strcmp(action, "logout") == 0) {
        char device[256], info[64];
        pthread_mutex_lock(&g_lock);
        snprintf(device, sizeof(device), "%s", g_device);
        snprintf(info, sizeof(info), "%s", g_device_info);
        g_device[0] = '\0';
        g_device_info[0] = '\0';
        pthread_mutex_unlock(&g_lock);
        reply(fd, 200, "{\"error_code\":0}");
        if (device[0]) {
            post_event(env, EVENT_LOGOUT, device, info, NULL, 0);
        }
    } else if (strcmp(action, "upload") == 0
            && (strcmp(method, "POST") == 0 || strcmp(method, "PUT") == 0)) {
        char name[256] = "";
        query_value(query, "name", name, sizeof(name));
        pthread_mutex_lock(&g_lock);
        int logged_in = g_device[0] != '\0';
        pthread_mutex_unlock(&g_lock);
        char *length = strcasestr(request, "\r\nContent-Length:");
        char *start = strstr(request, "\r\n\r\n");
        if (!logged_in) {
            reply(fd, 403, "{\"error_code\":1}");
        } else if (length == NULL || start == NULL) {
            reply(fd, 400, "{\"error_code\":2}");
        } else {
            if (strcasestr(request, "\r\nExpect: 100-continue") != NULL
                    && write(fd, "HTTP/1.1 100 Continue\r\n\r\n", 25) < 0) {
                /* the client went away; the read below ends */
            }
            start += 4;
            int ok = receive_file(fd, name, start, got - (size_t) (start - request),
                    strtol(length + 17, NULL, 10)) == 0;
            reply(fd, ok ? 200 : 400, ok ? "{\"error_code\":0}" : "{\"error_code\":2}");
        }
    } else {
        reply(fd, 404, "{\"error_code\":404}");
    }
}

static void handle_folder_events(JNIEnv *env)
{
    char buf[8192] __attribute__((aligned(__alignof__(struct inotify_event))));
    ssize_t len;
    while ((len = read(g_inotify_fd, buf, sizeof(buf))) > 0) {
        for (char *p = buf; p < buf + len;) {
            struct inotify_event *ev = (struct inotify_event *) p;
            if (ev->len > 0 && !(ev->mask & IN_ISDIR) && has_supported_extension(ev->name)
                    && is_new_arrival(ev->name)) {
                char device[256], info[64];
                pthread_mutex_lock(&g_lock);
                snprintf(device, sizeof(device), "%s", g_device);
                snprintf(info, sizeof(info), "%s", g_device_info);
                pthread_mutex_unlock(&g_lock);
                post_event(env, EVENT_UPLOAD_START, device, info, ev->name, 0);
                post_event(env, EVENT_UPLOAD_END, device, info, ev->name, 1);
            }
            p += sizeof(struct inotify_event) + ev->len;
        }
    }
}

static void *server_loop(void *arg)
{
    JNIEnv *env = NULL;
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL) != JNI_OK) {
        return NULL;
    }
    for (;;) {
        struct pollfd fds[3] = {
            { g_wake[0], POLLIN, 0 }, { g_listen_fd, POLLIN, 0 }, { g_inotify_fd, POLLIN, 0 }
        };
        if (poll(fds, 3, -1) < 0) {
            if (errno == EINTR) {
                continue;
            }
            break;
        }
        if (fds[0].revents) {
            break;   /* _stop */
        }
        if (fds[1].revents & POLLIN) {
            struct sockaddr_in peer;
            socklen_t peerlen = sizeof(peer);
            int fd = accept(g_listen_fd, (struct sockaddr *) &peer, &peerlen);
            if (fd >= 0) {
                handle_client(env, fd, &peer);
                close(fd);
            }
        }
        if (fds[2].revents & POLLIN) {
            handle_folder_events(env);
        }
    }
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void close_all(void)
{
    if (g_listen_fd >= 0) close(g_listen_fd);
    if (g_inotify_fd >= 0) close(g_inotify_fd);
    if (g_wake[0] >= 0) close(g_wake[0]);
    if (g_wake[1] >= 0) close(g_wake[1]);
    g_listen_fd = g_inotify_fd = g_wake[0] = g_wake[1] = -1;
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice_native_1init(JNIEnv *env, jclass clazz)
{
    g_class = (*env)->NewGlobalRef(env, clazz);
    g_post = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
            "(Ljava/lang/Object;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice_native_1setup(JNIEnv *env, jobject thiz, jobject ref)
{
    if (g_ref != NULL) {
        (*env)->DeleteGlobalRef(env, g_ref);
    }
    g_ref = (*env)->NewGlobalRef(env, ref);
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice_native_1finalize(JNIEnv *env, jobject thiz)
{
    if (g_ref != NULL) {
        (*env)->DeleteGlobalRef(env, g_ref);
        g_ref = NULL;
    }
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice__1set_1environment(JNIEnv *env, jobject thiz, jstring environment, jstring version)
{
    char e[192], v[64];
    copy_jstring(env, environment, e, sizeof(e));
    copy_jstring(env, version, v, sizeof(v));
    pthread_mutex_lock(&g_lock);
    snprintf(g_environment, sizeof(g_environment), "%s %s", e, v);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice__1setSupportedExtensions(JNIEnv *env, jobject thiz, jstring extensions)
{
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, extensions, g_extensions, sizeof(g_extensions));
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice__1start(JNIEnv *env, jobject thiz,
        jstring sharePath, jstring pagePath, jstring verifyCode, jstring wifiSSID, jint shareType)
{
    if (g_running) {
        return JNI_FALSE;
    }
    copy_jstring(env, sharePath, g_share_path, sizeof(g_share_path));
    g_reported_count = g_reported_next = 0;
    pthread_mutex_lock(&g_lock);
    copy_jstring(env, verifyCode, g_code, sizeof(g_code));
    g_device[0] = '\0';
    g_device_info[0] = '\0';
    pthread_mutex_unlock(&g_lock);

    int one = 1;
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof(addr));
    addr.sin_family = AF_INET;
    addr.sin_addr.s_addr = htonl(INADDR_ANY);
    addr.sin_port = htons(SHARE_PORT);

    g_listen_fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    g_inotify_fd = inotify_init1(IN_NONBLOCK | IN_CLOEXEC);
    if (g_listen_fd < 0 || g_inotify_fd < 0 || pipe(g_wake) != 0
            || setsockopt(g_listen_fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one)) != 0
            || bind(g_listen_fd, (struct sockaddr *) &addr, sizeof(addr)) != 0
            || listen(g_listen_fd, 8) != 0
            || inotify_add_watch(g_inotify_fd, g_share_path, IN_CLOSE_WRITE | IN_MOVED_TO) < 0) {
        close_all();
        return JNI_FALSE;
    }
    if (pthread_create(&g_thread, NULL, server_loop, NULL) != 0) {
        close_all();
        return JNI_FALSE;
    }
    g_running = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_baidu_music_logic_pcsync_ConnectDevice__1stop(JNIEnv *env, jobject thiz)
{
    if (!g_running) {
        return;
    }
    if (write(g_wake[1], "x", 1) < 0) {
        /* the loop still ends when the pipe closes */
    }
    pthread_join(g_thread, NULL);
    close_all();
    g_running = 0;
    pthread_mutex_lock(&g_lock);
    g_code[0] = '\0';
    g_device[0] = '\0';
    g_device_info[0] = '\0';
    pthread_mutex_unlock(&g_lock);
}
