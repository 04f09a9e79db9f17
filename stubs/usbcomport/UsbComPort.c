/*
 * Stand-in for the UsbComPort native library (a USB driver helper that cannot be had here). It is
 * not the helper itself: it finds a "USB" terminal as an entry named COM<n> in the working
 * directory (for example a link that socat makes), so that UsbComPort, SerialComPort and the
 * library's reopen logic can be run and tested. Built into libUsbComPort.so by the Maven build.
 *
 *   getComPort              n of the lowest-numbered COM<n> entry, 0 when there is none
 *   reloadDriver            0 (there is no driver to reload)
 *   startDeviceNotification a thread that calls deviceNotification(boolean) when the entry
 *                           appears (true) or disappears (false); returns true
 *   stopDeviceNotification  ends that thread
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static JavaVM *vm;
static jobject watched;
static volatile int generation;

/* The lowest n with an entry COM<n> in the working directory that leads to an existing file. */
static int find_com_port(void) {
    DIR *dir = opendir(".");
    struct dirent *entry;
    struct stat st;
    int lowest = 0;
    if (dir == NULL) return 0;
    while ((entry = readdir(dir)) != NULL) {
        char *end;
        long n;
        if (strncmp(entry->d_name, "COM", 3) != 0 || entry->d_name[3] == '\0') continue;
        n = strtol(entry->d_name + 3, &end, 10);
        if (*end != '\0' || n <= 0 || stat(entry->d_name, &st) != 0) continue;
        if (lowest == 0 || n < lowest) lowest = (int) n;
    }
    closedir(dir);
    return lowest;
}

static void *watch(void *arg) {
    int mine = (int) (long) arg;
    int present = find_com_port() > 0;
    JNIEnv *env;
    jmethodID notify;
    if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return NULL;
    notify = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, watched), "deviceNotification", "(Z)V");
    while (mine == generation) {
        int now;
        usleep(200 * 1000);
        now = find_com_port() > 0;
        if (now != present && mine == generation) {
            present = now;
            (*env)->CallVoidMethod(env, watched, notify, (jboolean) present);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT jint JNICALL Java_no_ralvebex_paypoint_UsbComPort_UsbComPort_getComPort(JNIEnv *env, jobject self) {
    return find_com_port();
}

JNIEXPORT jint JNICALL Java_no_ralvebex_paypoint_UsbComPort_UsbComPort_reloadDriver(JNIEnv *env, jobject self) {
    return 0;
}

JNIEXPORT jboolean JNICALL Java_no_ralvebex_paypoint_UsbComPort_UsbComPort_startDeviceNotification(JNIEnv *env, jobject self) {
    pthread_t thread;
    (*env)->GetJavaVM(env, &vm);
    if (watched == NULL) watched = (*env)->NewGlobalRef(env, self);
    /* A thread of an earlier generation ends at its next look. */
    if (pthread_create(&thread, NULL, watch, (void *) (long) ++generation) != 0) return JNI_FALSE;
    pthread_detach(thread);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_no_ralvebex_paypoint_UsbComPort_UsbComPort_stopDeviceNotification(JNIEnv *env, jobject self) {
    /* Not joined: the caller holds the monitor that a running notification waits for. */
    ++generation;
    return JNI_TRUE;
}
