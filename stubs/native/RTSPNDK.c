/* Stand-in for the app's native remote-display engine (libRTSPNDK, natives of
 * com.solbetor.graphics.RTSPLIB), for running under Robolectric on this machine: nothing is
 * drawn; systems come from Java system properties, the controller is reached over TCP and
 * HLMessage frames (8-byte little-endian header: short sender, short id, int payload length)
 * go both ways. One connection at a time: each connect call first closes the open one.
 * rtspndk.systems: "Name=host:port;..." found by local discovery and available remotely.
 * rtspndk.remote:  same form, available remotely only.
 * rtspndk.wakeup:  "host:port" where WaitConnectionRequest listens for one wake-up frame. */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define F(r, n) JNIEXPORT r JNICALL Java_com_solbetor_graphics_RTSPLIB_##n
#define L 4096

static pthread_mutex_t g_lk = PTHREAD_MUTEX_INITIALIZER, g_cx = PTHREAD_MUTEX_INITIALIZER,
	g_tx = PTHREAD_MUTEX_INITIALIZER;
static char g_list[L], g_seen[L], g_wake[256];
static int g_local, g_fd = -1, g_gen, g_lfd = -1;
static volatile int g_remote, g_stop;

static void check(JNIEnv *e)
{
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionDescribe(e);
		(*e)->ExceptionClear(e);
	}
}

static jmethodID mid(JNIEnv *e, jobject o, const char *n, const char *s)
{
	jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, o), n, s);
	check(e);
	return m;
}

static void prop(JNIEnv *e, const char *k, char *out, size_t n)
{
	jclass c = (*e)->FindClass(e, "java/lang/System");
	jmethodID m = (*e)->GetStaticMethodID(e, c, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring v = (jstring)(*e)->CallStaticObjectMethod(e, c, m, (*e)->NewStringUTF(e, k));
	const char *s;

	check(e);
	out[0] = 0;
	if (v && (s = (*e)->GetStringUTFChars(e, v, NULL))) {
		snprintf(out, n, "%s", s);
		(*e)->ReleaseStringUTFChars(e, v, s);
	}
}

/* Entry idx, or the one called name, of "Name=host:port;...": returns its index with nm, host and
 * port filled (each buffer 256 bytes), else -1 - the number of entries. */
static int entry(const char *s, int idx, const char *name, char *nm, char *host, int *port)
{
	int i = 0;
	char t[512], *eq, *co;

	while (*s) {
		size_t l = strcspn(s, ";");

		snprintf(t, sizeof t, "%.*s", (int)l, s);
		s += l + (s[l] != 0);
		if (!(eq = strchr(t, '=')) || !(co = strrchr(eq, ':')))
			continue;
		*eq = *co = 0;
		if (i == idx || (name && !strcmp(t, name))) {
			if (nm)
				snprintf(nm, 256, "%s", t);
			if (host) {
				snprintf(host, 256, "%s", eq + 1);
				*port = atoi(co + 1);
			}
			return i;
		}
		i++;
	}
	return -1 - i;
}

static void le(unsigned char *p, unsigned v, int n)
{
	while (n--) {
		*p++ = v & 255;
		v >>= 8;
	}
}

static int rle(const unsigned char *p, int n)
{
	unsigned v = 0;

	while (n--)
		v = v << 8 | p[n];
	return (int)v;
}

static void status(JNIEnv *e, jobject lis, const char *fmt, const char *a)
{
	char b[512];
	jmethodID m;

	if (!lis || !(m = mid(e, lis, "OnStatusChanged", "(Ljava/lang/String;)V")))
		return;
	snprintf(b, sizeof b, fmt, a);
	(*e)->CallVoidMethod(e, lis, m, (*e)->NewStringUTF(e, b));
	check(e);
}

/* Closes the open connection if it is still that of gen (any when gen < 0) and makes fd the
 * connection. */
static void install(int fd, int gen)
{
	pthread_mutex_lock(&g_cx);
	if (gen < 0 || gen == g_gen) {
		if (g_fd >= 0) {
			shutdown(g_fd, SHUT_RDWR);
			close(g_fd);
		}
		g_fd = fd;
		g_gen++;
	}
	pthread_mutex_unlock(&g_cx);
}

/* A private descriptor of the open connection (-1 when none), so a close elsewhere cannot hand
 * its number to another socket under a reader; shutdown() still wakes it. */
static int grab(int *gen)
{
	int fd;

	pthread_mutex_lock(&g_cx);
	fd = g_fd < 0 ? -1 : dup(g_fd);
	*gen = g_gen;
	pthread_mutex_unlock(&g_cx);
	return fd;
}

static jboolean open_to(JNIEnv *e, jobject lis, const char *name, const struct sockaddr *a, socklen_t al, int ms)
{
	int fd, fl, r = -1, err = 1;
	socklen_t el = sizeof err;

	status(e, lis, "Connecting to %s...", name);
	if ((fd = socket(a->sa_family, SOCK_STREAM, 0)) >= 0) {
		struct pollfd p = { fd, POLLOUT, 0 };

		fl = fcntl(fd, F_GETFL);
		fcntl(fd, F_SETFL, fl | O_NONBLOCK);
		if (!(r = connect(fd, a, al)) || (errno == EINPROGRESS && poll(&p, 1, ms > 0 ? ms : 5000) == 1
			&& !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) && !err))
			r = 0;
		fcntl(fd, F_SETFL, fl);
	}
	if (r) {
		if (fd >= 0)
			close(fd);
		status(e, lis, "Unable to connect to %s", name);
		return JNI_FALSE;
	}
	install(fd, -1);
	status(e, lis, "Connected to %s", name);
	return JNI_TRUE;
}

static jboolean connect_host(JNIEnv *e, jobject lis, const char *name, const char *host, int port, int ms)
{
	struct addrinfo h, *ai;
	char ps[16];
	jboolean ok = JNI_FALSE;

	memset(&h, 0, sizeof h);
	h.ai_socktype = SOCK_STREAM;
	snprintf(ps, sizeof ps, "%d", port);
	if (!getaddrinfo(host, ps, &h, &ai)) {
		ok = open_to(e, lis, name, ai->ai_addr, ai->ai_addrlen, ms);
		freeaddrinfo(ai);
	} else
		status(e, lis, "Unable to connect to %s", name);
	return ok;
}

/* Looks name up in rtspndk.systems, and also in rtspndk.remote when remote; 1 when found. */
static int lookup(JNIEnv *e, const char *n, int remote, char *host, int *port)
{
	char list[L];

	prop(e, "rtspndk.systems", list, L);
	if (entry(list, -1, n, NULL, host, port) >= 0)
		return 1;
	if (!remote)
		return 0;
	prop(e, "rtspndk.remote", list, L);
	return entry(list, -1, n, NULL, host, port) >= 0;
}

static jboolean by_name(JNIEnv *e, jobject lis, jstring jn, int remote, int ms)
{
	char host[256];
	int port;
	jboolean ok = JNI_FALSE;
	const char *n = jn ? (*e)->GetStringUTFChars(e, jn, NULL) : NULL;

	install(-1, -1);
	if (!n)
		return ok;
	if (lookup(e, n, remote, host, &port))
		ok = connect_host(e, lis, n, host, port, ms);
	else
		status(e, lis, "%s not found", n);
	(*e)->ReleaseStringUTFChars(e, jn, n);
	return ok;
}

/* Writes all n bytes to the connection; 0 (and the connection closed) on failure. */
static int put(const void *b, int n)
{
	const char *p = b;
	int gen, fd, ok;
	ssize_t k;

	pthread_mutex_lock(&g_tx);
	ok = (fd = grab(&gen)) >= 0;
	while (ok && n > 0) {
		if ((k = send(fd, p, n, MSG_NOSIGNAL)) > 0) {
			p += k;
			n -= k;
		} else if (k == 0 || errno != EINTR)
			ok = 0;
	}
	if (fd >= 0)
		close(fd);
	pthread_mutex_unlock(&g_tx);
	if (!ok && fd >= 0)
		install(-1, gen);
	return ok;
}

/* Reads n bytes in 100 ms waits: 1 done, 0 end of stream or error, -1 when ticks < 0 and
 * MainWndStop was called, or when ticks >= 0 idle waits have passed. */
static int rdall(int fd, unsigned char *p, int n, int ticks)
{
	while (n > 0) {
		struct pollfd q = { fd, POLLIN, 0 };
		int r = poll(&q, 1, 100);
		ssize_t k;

		if (ticks < 0 ? g_stop : r == 0 && --ticks < 0)
			return -1;
		if (r <= 0)
			continue;
		if ((k = recv(fd, p, n, 0)) < 0 && errno == EINTR)
			continue;
		if (k <= 0)
			return 0;
		p += k;
		n -= k;
	}
	return 1;
}

/* Touch frame to the controller: id 20204 (HLM_TSCLIENT_TOUCH_NOTIFY), sender 0, payload ints:
 * type (0 down1, 1 move1, 2 up, 3 down2, 4 move2) then the n coordinates. */
static jint touch(int type, int n, int x1, int y1, int x2, int y2)
{
	int v[5] = { type, x1, y1, x2, y2 }, i;
	unsigned char f[28];

	le(f, 0, 2);
	le(f + 2, 20204, 2);
	le(f + 4, 4 * (n + 1), 4);
	for (i = 0; i <= n; i++)
		le(f + 8 + 4 * i, v[i], 4);
	put(f, 8 + 4 * (n + 1));
	return 0;
}

static void load(JNIEnv *e, int begin)
{
	char s[L];

	prop(e, "rtspndk.systems", s, L);
	pthread_mutex_lock(&g_lk);
	g_local |= begin;
	if (g_local)
		memcpy(g_list, s, L);
	pthread_mutex_unlock(&g_lk);
}

F(void, BeginNetworkDiscovery)(JNIEnv *e, jclass c, jint type, jint tmo) { load(e, 1); }

F(void, CancelNetworkDiscovery)(JNIEnv *e, jclass c)
{
	pthread_mutex_lock(&g_lk);
	g_local = 0;
	pthread_mutex_unlock(&g_lk);
}

/* While discovery runs the list follows the property; true once per change. */
F(jboolean, CheckLocalDiscovery)(JNIEnv *e, jclass c)
{
	int ch;

	load(e, 0);
	pthread_mutex_lock(&g_lk);
	if ((ch = strcmp(g_list, g_seen) != 0))
		memcpy(g_seen, g_list, L);
	pthread_mutex_unlock(&g_lk);
	return ch;
}

F(jint, NLocalDiscovery)(JNIEnv *e, jclass c)
{
	int n;

	pthread_mutex_lock(&g_lk);
	n = -1 - entry(g_list, -1, NULL, NULL, NULL, NULL);
	pthread_mutex_unlock(&g_lk);
	return n;
}

F(jstring, LocalDiscoverySystem)(JNIEnv *e, jclass c, jint i)
{
	char nm[256] = "";

	pthread_mutex_lock(&g_lk);
	entry(g_list, i, NULL, nm, NULL, NULL);
	pthread_mutex_unlock(&g_lk);
	return (*e)->NewStringUTF(e, nm);
}

F(void, BeginRemoteDiscovery)(JNIEnv *e, jclass c) { g_remote = 1; }
F(void, CancelRemoteDiscovery)(JNIEnv *e, jclass c) { g_remote = 0; }

/* 1 available remotely (either property), 0 not, or remote discovery not running. */
F(jint, QueryRemoteAvailability)(JNIEnv *e, jclass c, jstring jn)
{
	char host[256];
	int port, r = 0;
	const char *n;

	if (g_remote && jn && (n = (*e)->GetStringUTFChars(e, jn, NULL))) {
		r = lookup(e, n, 1, host, &port);
		(*e)->ReleaseStringUTFChars(e, jn, n);
	}
	return r;
}

F(jboolean, ConnectDiscoverySystem)(JNIEnv *e, jclass c, jint i)
{
	char nm[256], host[256];
	int port = 0, r;

	install(-1, -1);
	pthread_mutex_lock(&g_lk);
	r = entry(g_list, i, NULL, nm, host, &port);
	pthread_mutex_unlock(&g_lk);
	return r >= 0 && connect_host(e, NULL, nm, host, port, 5000);
}

/* Local system by name; the callers pass a timeout in ms as the third argument. */
F(jboolean, ConnectToSystemName)(JNIEnv *e, jclass c, jobject lis, jstring n, jint ms)
{
	return by_name(e, lis, n, 0, ms);
}

/* Remote system by name; the password is for the login the app does itself. */
F(jboolean, ConnectTo)(JNIEnv *e, jclass c, jobject lis, jstring n, jstring pw)
{
	return by_name(e, lis, n, 1, 5000);
}

/* The 16 bytes (first of a 20500 wake-up payload): bytes 0-3 IPv4 address in network order
 * (127.0.0.1 = 7f 00 00 01), bytes 4-5 port big-endian, bytes 6-15 unused. */
F(jboolean, ConnectToAddress)(JNIEnv *e, jclass c, jobject lis, jbyteArray a)
{
	unsigned char b[16];
	char nm[32];
	struct sockaddr_in s;

	install(-1, -1);
	if (!a || (*e)->GetArrayLength(e, a) < 16)
		return JNI_FALSE;
	(*e)->GetByteArrayRegion(e, a, 0, 16, (jbyte *)b);
	memset(&s, 0, sizeof s);
	s.sin_family = AF_INET;
	memcpy(&s.sin_addr, b, 4);
	memcpy(&s.sin_port, b + 4, 2);
	snprintf(nm, sizeof nm, "%u.%u.%u.%u:%u", b[0], b[1], b[2], b[3], b[4] << 8 | b[5]);
	return open_to(e, lis, nm, (struct sockaddr *)&s, sizeof s, 5000);
}

F(jboolean, IsConnected)(JNIEnv *e, jclass c) { return g_fd >= 0; }
F(void, CloseConnection)(JNIEnv *e, jclass c) { install(-1, -1); }

F(jboolean, Send)(JNIEnv *e, jclass c, jbyteArray b, jint off, jint n, jint ctx)
{
	jbyte *t;
	int ok;

	if (!b || off < 0 || n < 0 || off > (*e)->GetArrayLength(e, b) - n || !(t = malloc(n + 1)))
		return JNI_FALSE;
	(*e)->GetByteArrayRegion(e, b, off, n, t);
	ok = put(t, n);
	free(t);
	return ok;
}

/* True on data and at end of stream or when not connected, so the caller's Recv sees 0. */
F(jboolean, WaitReadState)(JNIEnv *e, jclass c, jint ms)
{
	int gen, fd = grab(&gen), r = 1;
	struct pollfd p = { fd, POLLIN, 0 };

	if (fd >= 0) {
		r = poll(&p, 1, ms);
		close(fd);
	}
	return r != 0;
}

F(jint, Recv)(JNIEnv *e, jclass c, jbyteArray b, jint off, jint n)
{
	int gen, fd;
	ssize_t k = 0;
	char *t;

	if (!b || off < 0 || n <= 0 || off > (*e)->GetArrayLength(e, b) - n || !(t = malloc(n)))
		return 0;
	if ((fd = grab(&gen)) >= 0) {
		while ((k = recv(fd, t, n, 0)) < 0 && errno == EINTR)
			;
		close(fd);
	}
	if (k > 0)
		(*e)->SetByteArrayRegion(e, b, off, k, (jbyte *)t);
	else
		install(-1, gen);
	free(t);
	return k > 0 ? k : 0;
}

/* Hands each frame to d.HandleMessage(frame, length), except 20141 StartAudioRecorder(),
 * 20142 StopAudioRecorder() and 20157 (camera control): first payload int >= 0 is
 * StartCamera(that index), a negative one or no payload is StopCamera(); NotifyCameraActive
 * tells when the camera has started or stopped. Returns 0 when the
 * connection ends, 1 after MainWndStop. */
F(jint, MainWndRun)(JNIEnv *e, jclass c, jobject d)
{
	jmethodID hm = mid(e, d, "HandleMessage", "([BI)V"), sa = mid(e, d, "StartAudioRecorder", "()I"),
		xa = mid(e, d, "StopAudioRecorder", "()V"), sc = mid(e, d, "StartCamera", "(I)I"),
		xc = mid(e, d, "StopCamera", "()V"), na = mid(e, d, "NotifyCameraActive", "(I)V");
	unsigned char h[8], *f = NULL, *g;
	int gen, fd = grab(&gen), r = 0, cap = 0, len, id;
	jbyteArray a;

	g_stop = 0;
	while (fd >= 0 && (r = rdall(fd, h, 8, -1)) == 1) {
		if ((len = rle(h + 4, 4)) < 0 || len > (1 << 26)) {
			r = 0;
			break;
		}
		if (len + 8 > cap) {
			if (!(g = realloc(f, len + 8))) {
				r = 0;
				break;
			}
			f = g;
			cap = len + 8;
		}
		memcpy(f, h, 8);
		if ((r = rdall(fd, f + 8, len, -1)) != 1)
			break;
		id = rle(h + 2, 2);
		if (id == 20141)
			(*e)->CallIntMethod(e, d, sa);
		else if (id == 20142)
			(*e)->CallVoidMethod(e, d, xa);
		else if (id == 20157 && len >= 4 && rle(f + 8, 4) >= 0) {
			if ((*e)->CallIntMethod(e, d, sc, rle(f + 8, 4)) == 0)
				(*e)->CallVoidMethod(e, d, na, 1);
		} else if (id == 20157) {
			(*e)->CallVoidMethod(e, d, xc);
			(*e)->CallVoidMethod(e, d, na, 0);
		}
		else if ((a = (*e)->NewByteArray(e, len + 8))) {
			(*e)->SetByteArrayRegion(e, a, 0, len + 8, (jbyte *)f);
			(*e)->CallVoidMethod(e, d, hm, a, len + 8);
			(*e)->DeleteLocalRef(e, a);
		}
		check(e);
	}
	free(f);
	if (fd >= 0)
		close(fd);
	if (r == 0)
		install(-1, gen);
	return r < 0;
}

F(void, MainWndStop)(JNIEnv *e, jclass c) { g_stop = 1; }

static int listen_on(const char *w)
{
	char host[256], *co;
	struct addrinfo h, *ai;
	int fd = -1, on = 1;

	snprintf(host, sizeof host, "%s", w);
	if (!(co = strrchr(host, ':')))
		return -1;
	*co = 0;
	memset(&h, 0, sizeof h);
	h.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(host, co + 1, &h, &ai))
		return -1;
	if ((fd = socket(ai->ai_family, SOCK_STREAM, 0)) >= 0 && (setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on)
		|| bind(fd, ai->ai_addr, ai->ai_addrlen) || listen(fd, 4))) {
		close(fd);
		fd = -1;
	}
	freeaddrinfo(ai);
	return fd;
}

/* Waits about 3 s on rtspndk.wakeup for a connection that sends one frame; copies the frame
 * into buf (cut to its size) and returns that many bytes, or 0. The name is not used. */
F(jint, WaitConnectionRequest)(JNIEnv *e, jclass c, jstring name, jbyteArray buf)
{
	char w[256];
	unsigned char h[8], *f;
	int fd, len, n = 0;
	struct pollfd p;

	prop(e, "rtspndk.wakeup", w, sizeof w);
	if (g_lfd < 0 || strcmp(w, g_wake)) {
		if (g_lfd >= 0)
			close(g_lfd);
		if ((g_lfd = listen_on(w)) >= 0)
			snprintf(g_wake, sizeof g_wake, "%s", w);
	}
	if (g_lfd < 0) {
		sleep(3);
		return 0;
	}
	p.fd = g_lfd;
	p.events = POLLIN;
	if (poll(&p, 1, 3000) != 1 || (fd = accept(g_lfd, NULL, NULL)) < 0)
		return 0;
	if (buf && rdall(fd, h, 8, 30) == 1 && (len = rle(h + 4, 4)) >= 0 && len <= (1 << 20)
		&& (f = malloc(len + 8))) {
		memcpy(f, h, 8);
		if (rdall(fd, f + 8, len, 30) == 1) {
			n = len + 8 < (*e)->GetArrayLength(e, buf) ? len + 8 : (*e)->GetArrayLength(e, buf);
			(*e)->SetByteArrayRegion(e, buf, 0, n, (jbyte *)f);
		}
		free(f);
	}
	close(fd);
	return n;
}

F(jint, MainWndOnTouchDown1)(JNIEnv *e, jclass c, jint x, jint y) { return touch(0, 2, x, y, 0, 0); }
F(jint, MainWndOnTouchMove1)(JNIEnv *e, jclass c, jint x, jint y) { return touch(1, 2, x, y, 0, 0); }
F(jint, MainWndOnTouchUp)(JNIEnv *e, jclass c, jint x, jint y) { return touch(2, 2, x, y, 0, 0); }
F(jint, MainWndOnTouchDown2)(JNIEnv *e, jclass c, jint x1, jint y1, jint x2, jint y2) { return touch(3, 4, x1, y1, x2, y2); }
F(jint, MainWndOnTouchMove2)(JNIEnv *e, jclass c, jint x1, jint y1, jint x2, jint y2) { return touch(4, 4, x1, y1, x2, y2); }

/* A 2x2 24-bit BMP filled with colour 0xRRGGBB = id. */
F(jbyteArray, GetImageResource)(JNIEnv *e, jclass c, jint id)
{
	unsigned char b[70] = { 'B', 'M' };
	int i;
	jbyteArray a = (*e)->NewByteArray(e, sizeof b);

	le(b + 2, sizeof b, 4);
	le(b + 10, 54, 4);
	le(b + 14, 40, 4);
	le(b + 18, 2, 4);
	le(b + 22, 2, 4);
	le(b + 26, 1, 2);
	le(b + 28, 24, 2);
	le(b + 34, 16, 4);
	for (i = 0; i < 4; i++)
		le(b + 54 + i / 2 * 8 + i % 2 * 3, id, 3);
	if (a)
		(*e)->SetByteArrayRegion(e, a, 0, sizeof b, (jbyte *)b);
	return a;
}

/* Called with (samples, sample count, samples per second, AEC flag, latency): sleeps for the
 * frame's duration so audio is paced to real time. */
F(jboolean, ProcessAudioFrame)(JNIEnv *e, jclass c, jshortArray s, jint n, jint hz, jint aec, jint lat)
{
	long long us = n > 0 && hz > 0 ? n * 1000000LL / hz : 0;
	struct timespec t = { us / 1000000, us % 1000000 * 1000 };

	nanosleep(&t, NULL);
	return JNI_TRUE;
}

F(jstring, CoreVersionString)(JNIEnv *e, jclass c) { return (*e)->NewStringUTF(e, "RTSPNDK stand-in 1.0"); }
F(void, SetLocalPath)(JNIEnv *e, jclass c, jstring p) { }
F(void, SetProductID)(JNIEnv *e, jclass c, jint id) { }
F(jboolean, SetBacklightPower)(JNIEnv *e, jclass c, jint power, jint platform) { return JNI_TRUE; }
F(jboolean, MainWndCreate)(JNIEnv *e, jclass c, jint a, jint b, jint d, jint f, jint g, jint h, jint i) { return JNI_TRUE; }
F(void, MainWndDestroy)(JNIEnv *e, jclass c) { }
F(jboolean, MainWndWaitDestroy)(JNIEnv *e, jclass c) { return JNI_TRUE; }
F(void, MainWndOnGLContextCreated)(JNIEnv *e, jclass c) { }
F(void, MainWndOnGLContextLost)(JNIEnv *e, jclass c) { }
F(jint, MainWndRenderFrame)(JNIEnv *e, jclass c) { return 0; }
F(void, MainWndOrientationChange)(JNIEnv *e, jclass c, jint o, jint w, jint h) { }
F(jboolean, ProcessCameraImage)(JNIEnv *e, jclass c, jbyteArray d, jint w, jint h, jint angle, jint type) { return JNI_TRUE; }
