/*
 * STAND-IN for the native database diff-and-merge library (libsync) behind com.cytevel.sync.Sync.
 * The real library writes the changes of a database since a change-log number and merges such a
 * diff into another database; this stand-in is not that library and only moves whole files:
 *
 *   int diff(snapshot, feedFile, changeLog)  copies the snapshot to the feed file and returns its
 *                                            size, or -1 when it cannot; the change-log number is
 *                                            not used
 *   boolean sync(received, database)         answers whether both files exist; nothing is merged
 */
#include <jni.h>
#include <fcntl.h>
#include <unistd.h>

static int write_all(int fd, const char *p, ssize_t n)
{
	ssize_t w;

	for (; n > 0; p += w, n -= w)
		if ((w = write(fd, p, n)) <= 0)
			return 0;
	return 1;
}

/* Copies src to dst; returns the bytes copied, or -1 on any failure. */
static int copy(const char *src, const char *dst)
{
	char buf[65536];
	int size = 0;
	ssize_t n;
	int in, out, ok = 1;

	if ((in = open(src, O_RDONLY)) < 0)
		return -1;
	if ((out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0644)) < 0) {
		close(in);
		return -1;
	}
	while (ok && (n = read(in, buf, sizeof buf)) != 0) {
		ok = n > 0 && write_all(out, buf, n);
		size += n;
	}
	close(in);
	if (close(out) != 0 || !ok)
		return -1;
	return size;
}

JNIEXPORT jint JNICALL Java_com_cytevel_sync_Sync_diff(JNIEnv *env, jclass cls, jstring first,
		jstring second, jint value)
{
	const char *src = (*env)->GetStringUTFChars(env, first, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, second, NULL);
	jint size = copy(src, dst);

	(*env)->ReleaseStringUTFChars(env, first, src);
	(*env)->ReleaseStringUTFChars(env, second, dst);
	return size;
}

JNIEXPORT jboolean JNICALL Java_com_cytevel_sync_Sync_sync(JNIEnv *env, jclass cls, jstring first,
		jstring second)
{
	const char *src = (*env)->GetStringUTFChars(env, first, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, second, NULL);
	jboolean both = access(src, F_OK) == 0 && access(dst, F_OK) == 0;

	(*env)->ReleaseStringUTFChars(env, first, src);
	(*env)->ReleaseStringUTFChars(env, second, dst);
	return both;
}
