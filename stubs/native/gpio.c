/* Stand-in for the board's GPIO device (libgpio, natives of com.cyratro.server.GPIOService), for
 * running under Robolectric on this machine: each pin's level is kept in memory and read back.
 * Pins 0-1023; calls return 0, or -1 for a pin out of range. */
#include <jni.h>

#define F(r, n) JNIEXPORT r JNICALL Java_com_cyratro_server_GPIOService__1##n
#define N 1024

static unsigned char g_pin[N];

static jint set(int reg, int v)
{
	if (reg < 0 || reg >= N)
		return -1;
	if (v >= 0)
		g_pin[reg] = v;
	return 0;
}

F(jboolean, init)(JNIEnv *e, jclass c) { return JNI_TRUE; }
F(jint, gpio_1set_1output)(JNIEnv *e, jclass c, jint reg) { return set(reg, -1); }
F(jint, gpio_1set_1input)(JNIEnv *e, jclass c, jint reg) { return set(reg, -1); }
F(jint, gpio_1set_1high)(JNIEnv *e, jclass c, jint reg) { return set(reg, 1); }
F(jint, gpio_1set_1low)(JNIEnv *e, jclass c, jint reg) { return set(reg, 0); }
F(jint, gpio_1get_1value)(JNIEnv *e, jclass c, jint reg) { return set(reg, -1) ? -1 : g_pin[reg]; }
