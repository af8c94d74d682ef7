/*
 * Stand-in for the native phone engine (libphone.so), which cannot be had. It is not the engine:
 * it keeps accounts in stubs/accounts.txt (or the file in $PHONE_ACCOUNTS), takes hello's text
 * commands, prints each on one line to stdout, and answers with the UDP events that GuiMsg reads
 * on 127.0.0.1:7788: two ASCII digits (the CallEvent ordinal), a separator, then zero-separated
 * strings. Audio from the mic is looped back to the speaker; the audio test measures the delay
 * from a tone to the first loud mic sample.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <unistd.h>

/* CallEvent ordinals */
enum { IDLE, PEERRING, PEERANS, RING, ENDED, NODESTATE, START_AUDIO, STOP_AUDIO,
       ACQ_WAKE_LOCK, REL_WAKE_LOCK, SET_WAKEUP_TIMER, UPDATE_AUDIO_DELAY, IDLE_AUDIO };

#define SPEED_DIALS 99
#define FIELD 64
#define WAKEUP_MS 60000
#define LOUD 8000
#define TEST_SAMPLES (30 * 8000)

struct account {
	char user[FIELD], password[FIELD], number[FIELD], name[FIELD], gateway[FIELD], prefix[FIELD];
	char dial[SPEED_DIALS][FIELD], dial_name[SPEED_DIALS][FIELD];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct account me;
static int logged_in;
static int testing;          /* audio test running */
static long test_count;      /* mic samples since the test started */
static int tone_phase;
static short loop[4096];     /* mic samples waiting for the speaker */
static int loop_in, loop_out;

static void send_event(int type, const char *s0, const char *s1)
{
	char msg[256];
	int n = snprintf(msg, sizeof msg, "%02d ", type);
	const char *s[2] = { s0, s1 };
	for (int i = 0; i < 2 && s[i]; i++) {
		if (i)
			msg[n++] = 0;
		n += snprintf(msg + n, sizeof msg - n, "%s", s[i]);
	}
	struct sockaddr_in to = { .sin_family = AF_INET, .sin_port = htons(7788) };
	to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	int fd = socket(AF_INET, SOCK_DGRAM, 0);
	sendto(fd, msg, n, 0, (struct sockaddr *)&to, sizeof to);
	close(fd);
}

static void copy_field(char *dst, const char *src)
{
	snprintf(dst, FIELD, "%s", src ? src : "");
}

/* One account a line: user|password|number|name|gateway|prefix|slot,name,number|...
 * Finds the account of the given user, or else of the given own number. */
static int find_account(const char *user, const char *number, struct account *a)
{
	const char *path = getenv("PHONE_ACCOUNTS");
	FILE *f = fopen(path ? path : "stubs/accounts.txt", "r");
	char line[4096];
	int found = 0;
	if (!f)
		return 0;
	while (!found && fgets(line, sizeof line, f)) {
		char *save, *fields[6];
		line[strcspn(line, "\r\n")] = 0;
		if (line[0] == '#')
			continue;
		memset(a, 0, sizeof *a);
		fields[0] = strtok_r(line, "|", &save);
		for (int i = 1; i < 6; i++)
			fields[i] = strtok_r(NULL, "|", &save);
		if (!fields[0] || (user && strcmp(fields[0], user)) || (number && (!fields[2] || strcmp(fields[2], number))))
			continue;
		copy_field(a->user, fields[0]);
		copy_field(a->password, fields[1]);
		copy_field(a->number, fields[2]);
		copy_field(a->name, fields[3]);
		copy_field(a->gateway, fields[4]);
		copy_field(a->prefix, fields[5]);
		for (char *d; (d = strtok_r(NULL, "|", &save));) {
			int slot;
			char name[FIELD], number[FIELD];
			if (sscanf(d, "%d,%63[^,],%63s", &slot, name, number) == 3 && slot >= 1 && slot <= SPEED_DIALS) {
				copy_field(a->dial_name[slot - 1], name);
				copy_field(a->dial[slot - 1], number);
			}
		}
		found = 1;
	}
	fclose(f);
	return found;
}

/* An account's own number, or a speed-dial slot of this account that has a number. */
static int known_number(const char *number)
{
	struct account a;
	size_t p = strlen(me.prefix);
	if (p && !strncmp(number, me.prefix, p))
		number += p;
	int slot = atoi(number);
	if (strspn(number, "0123456789") == strlen(number) && slot >= 1 && slot <= SPEED_DIALS
			&& me.dial[slot - 1][0])
		return 1;
	return *number && find_account(NULL, number, &a);
}

static void set_string(JNIEnv *env, jobject app, const char *field, const char *value)
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, app), field, "Ljava/lang/String;");
	(*env)->SetObjectField(env, app, id, (*env)->NewStringUTF(env, value));
}

static void set_strings(JNIEnv *env, jobject app, const char *field, char values[][FIELD])
{
	jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, app), field, "[Ljava/lang/String;");
	jobjectArray array = (jobjectArray)(*env)->GetObjectField(env, app, id);
	for (int i = 0; i < SPEED_DIALS; i++)
		(*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
}

static void login(JNIEnv *env, jobject app, const char *user, const char *password)
{
	struct account a;
	if (!find_account(user, NULL, &a) || strcmp(a.password, password)) {
		logged_in = 0;
		send_event(NODESTATE, "0", NULL);
		return;
	}
	me = a;
	logged_in = 1;
	set_string(env, app, "myObiNumber", me.number);
	set_string(env, app, "myDisplayName", me.name);
	set_string(env, app, "myVoiceGateway", me.gateway);
	set_string(env, app, "obitalkPrefix", me.prefix);
	set_strings(env, app, "mySpeedDial", me.dial);
	set_strings(env, app, "mySpeedDialName", me.dial_name);
	send_event(NODESTATE, "1", NULL);
}

JNIEXPORT void JNICALL Java_com_telmerix_hello_hello_sendCommand(JNIEnv *env, jobject app, jstring command)
{
	const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
	char a[FIELD] = "", b[FIELD] = "";
	printf("%s\n", cmd);
	fflush(stdout);
	pthread_mutex_lock(&lock);
	if (sscanf(cmd, "Process Login %63s %63s", a, b) >= 1) {
		login(env, app, a, b);
	} else if (!strcmp(cmd, "Process Logout")) {
		logged_in = 0;
		send_event(NODESTATE, "0", NULL);
	} else if (sscanf(cmd, "Call %63s", a) == 1) {
		if (logged_in && known_number(a)) {
			send_event(PEERRING, NULL, NULL);
			send_event(PEERANS, NULL, NULL);
			send_event(START_AUDIO, NULL, NULL);
		} else {
			send_event(ENDED, NULL, NULL);
			send_event(IDLE, NULL, NULL);
			send_event(STOP_AUDIO, NULL, NULL);
		}
	} else if (!strcmp(cmd, "Answer")) {
		send_event(START_AUDIO, NULL, NULL);
	} else if (!strcmp(cmd, "End")) {
		send_event(STOP_AUDIO, NULL, NULL);
	} else if (!strcmp(cmd, "Audio Test")) {
		testing = 1;
		test_count = 0;
		send_event(START_AUDIO, NULL, NULL);
	}
	/* Digits, Reject and the settings (Set Codec, Set SilenceSupp, Set AEC) are only taken. */
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, command, cmd);
}

JNIEXPORT void JNICALL Java_com_telmerix_hello_hello_timerTick(JNIEnv *env, jobject app, jlong now)
{
	char ms[16];
	snprintf(ms, sizeof ms, "%d", WAKEUP_MS);
	send_event(SET_WAKEUP_TIMER, ms, NULL);
}

JNIEXPORT void JNICALL Java_com_telmerix_hello_hello_audioInit(JNIEnv *env, jobject app, jint rec, jint play, jint aec)
{
	pthread_mutex_lock(&lock);
	loop_in = loop_out = 0;
	pthread_mutex_unlock(&lock);
}

/* Speaker: the test tone during the audio test, else the looped-back mic samples. */
JNIEXPORT void JNICALL Java_com_telmerix_hello_hello_audioWaveOutProc(JNIEnv *env, jobject app, jshortArray buf, jint samples)
{
	jshort *out = (*env)->GetShortArrayElements(env, buf, NULL);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < samples; i++) {
		if (testing)
			out[i] = (tone_phase++ / 4) % 2 ? 16000 : -16000;   /* 1 kHz square wave */
		else if (loop_out != loop_in) {
			out[i] = loop[loop_out];
			loop_out = (loop_out + 1) % 4096;
		} else
			out[i] = 0;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, buf, out, 0);
}

/* Mic: counted during the audio test until the first loud sample, else looped back. */
JNIEXPORT void JNICALL Java_com_telmerix_hello_hello_audioWaveInProc(JNIEnv *env, jobject app, jshortArray buf, jint samples)
{
	jshort *in = (*env)->GetShortArrayElements(env, buf, NULL);
	pthread_mutex_lock(&lock);
	for (int i = 0; i < samples; i++) {
		if (testing) {
			if (in[i] > LOUD || in[i] < -LOUD) {
				char ms[24];
				snprintf(ms, sizeof ms, "%ld", test_count / 8);
				send_event(UPDATE_AUDIO_DELAY, ms, NULL);
				testing = 0;
			} else if (++test_count >= TEST_SAMPLES)
				testing = 0;
			if (!testing)
				send_event(STOP_AUDIO, NULL, NULL);
		} else if ((loop_in + 1) % 4096 != loop_out) {
			loop[loop_in] = in[i];
			loop_in = (loop_in + 1) % 4096;
		}
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseShortArrayElements(env, buf, in, JNI_ABORT);
}
