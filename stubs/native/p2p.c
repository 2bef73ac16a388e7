/*
 * STAND-IN for the native peer-to-peer library (libp2p) behind com.cytevel.p2p.P2PService.
 * The real library reaches the other devices of the account over the network; this stand-in is a
 * loopback and is not that library. Every resource asked of a peer is served by this same device,
 * through the P2PResourceCallbacks static methods, exactly as that peer would serve it:
 *
 *   feed   = resourceFeedLocation(id, requester)          the serving side picks the file
 *   target = resourceReceiveLocation(id, peer, data)      only when feed is not ""
 *   copy feed to target; resourceFeedFinish(id, requester, feed)
 *   resourceReceiveStatus(id, peer, target, status, data)  exactly once per posted request
 *
 * Requests: when ri and peers have the same length, ri[i] is asked of peers[i] (database sync and
 * propagation); otherwise each resource may come from any of the peers, tried in order until one
 * serves it, still with one status (song download: one resource, N peers). data is the global ref
 * of P2PResourceInfo._data.
 *
 * The requester id seen by the serving side: on a loopback the requester and the asked peer are
 * one device, so the serving side is given the asked peer's own _userId. That is the id under which
 * the server lists this device among the online peers, so an "rd" token's
 * P2PActionManager.synchronizeDb({requester}) finds it and the reverse round reaches this device
 * again; the per-peer files (cytevel_copy_<id>, cytevel_feed_<id> on the serving side,
 * src_<id>.db on the receiving side) never collide.
 *
 * Streaming (postStreamingResourceRequest): the feed file of the first peer that has one is copied
 * to targetFile in chunks; streamingResourceReceiveProgress(off, len) reports each new range, so
 * off+len is the contiguous prefix written; the first report waits until minToBuffer bytes (or the
 * whole file) are in. Then one streamingResourceReceiveStatus. The context stays until
 * terminateP2PStreamingContext names it by session id or by resource id (CacheSong passes the
 * resource id), which brings streamingCleanup.
 *
 * Threading: all callbacks run on one worker thread of this library, attached to the JVM as a
 * daemon, which serves each request after a short latency, so after the post has returned
 * (P2PActionManager counts a request before posting it). Pending Java
 * exceptions are printed and cleared after each callback. terminateP2PSession, stop and posts made
 * while stopped cancel requests; a cancelled request still gets its one status, false.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>

#define CHUNK 65536
#define LATENCY_US 100000

enum { RESOURCE, STREAM };
enum { QUEUED, BUSY, DONE };

struct job {
	int kind, state, cancelled, terminated;
	char *session, *resource, *target;	/* target: streaming only */
	char **peers;
	int npeers;
	jobject data;
	long long min_buffer;
	struct job *next;
};

static JavaVM *vm;
static jclass callbacks;
static jfieldID f_resource_id, f_data, f_user_id;
static jmethodID m_feed_location, m_feed_finish, m_receive_location, m_receive_status,
	m_stream_status, m_stream_progress, m_stream_cleanup;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t wake = PTHREAD_COND_INITIALIZER;
static struct job *jobs;	/* in posting order; only the worker frees them */
static int running, worker_started;
static char buf[CHUNK];

/* Looks up the classes and members once, on a Java thread, where the app's classes are visible. */
static void cache(JNIEnv *env)
{
	jclass c;

	if (callbacks)
		return;
	(*env)->GetJavaVM(env, &vm);
	c = (*env)->FindClass(env, "com/cytevel/p2p/P2PResourceInfo");
	f_resource_id = (*env)->GetFieldID(env, c, "_resourceId", "Ljava/lang/String;");
	f_data = (*env)->GetFieldID(env, c, "_data", "Ljava/lang/Object;");
	c = (*env)->FindClass(env, "com/cytevel/p2p/P2PPeerInfo");
	f_user_id = (*env)->GetFieldID(env, c, "_userId", "Ljava/lang/String;");
	c = (*env)->FindClass(env, "com/cytevel/p2p/P2PResourceCallbacks");
	m_feed_location = (*env)->GetStaticMethodID(env, c, "resourceFeedLocation",
			"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	m_feed_finish = (*env)->GetStaticMethodID(env, c, "resourceFeedFinish",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	m_receive_location = (*env)->GetStaticMethodID(env, c, "resourceReceiveLocation",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/String;");
	m_receive_status = (*env)->GetStaticMethodID(env, c, "resourceReceiveStatus",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/Object;)V");
	m_stream_status = (*env)->GetStaticMethodID(env, c, "streamingResourceReceiveStatus",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/Object;)V");
	m_stream_progress = (*env)->GetStaticMethodID(env, c, "streamingResourceReceiveProgress",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJLjava/lang/Object;)V");
	m_stream_cleanup = (*env)->GetStaticMethodID(env, c, "streamingCleanup",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)V");
	callbacks = (*env)->NewGlobalRef(env, c);
}

/* Prints and clears whatever a callback threw, so the worker goes on. */
static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *cstr(JNIEnv *env, jstring s)
{
	const char *u;
	char *r;

	if (!s)
		return NULL;
	u = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(u);
	(*env)->ReleaseStringUTFChars(env, s, u);
	return r;
}

static jstring jstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static int is_cancelled(struct job *j)
{
	int c;

	pthread_mutex_lock(&lock);
	c = j->cancelled;
	pthread_mutex_unlock(&lock);
	return c;
}

static int write_all(int fd, const char *p, ssize_t n)
{
	ssize_t w;

	for (; n > 0; p += w, n -= w)
		if ((w = write(fd, p, n)) <= 0)
			return 0;
	return 1;
}

/*
 * Copies src to dst and returns 1 when all of it is there. For a stream, reports the new range
 * after each chunk once min_buffer bytes are in, and gives up when the stream is cancelled.
 */
static int copy_file(JNIEnv *env, struct job *j, const char *src, const char *dst,
		jstring id, jstring peer, jstring target)
{
	struct stat a, b;
	long long done = 0, told = 0;
	ssize_t n = 0;
	int in, out = -1, ok = 1;

	if ((in = open(src, O_RDONLY)) < 0 || fstat(in, &a) != 0)
		ok = 0;
	else if (stat(dst, &b) == 0 && a.st_dev == b.st_dev && a.st_ino == b.st_ino)
		done = a.st_size;	/* already in place: copying would truncate it */
	else if ((out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0644)) < 0)
		ok = 0;
	while (ok && out >= 0 && (n = read(in, buf, CHUNK)) > 0) {
		if (!write_all(out, buf, n) || (j->kind == STREAM && is_cancelled(j))) {
			ok = 0;
			break;
		}
		done += n;
		if (j->kind == STREAM && done >= j->min_buffer) {
			(*env)->CallStaticVoidMethod(env, callbacks, m_stream_progress, id, peer,
					target, (jlong) told, (jlong) (done - told), j->data);
			check(env);
			told = done;
		}
	}
	if (n < 0 || (out >= 0 && close(out) != 0))
		ok = 0;
	if (in >= 0)
		close(in);
	if (ok && j->kind == STREAM && done > told) {
		(*env)->CallStaticVoidMethod(env, callbacks, m_stream_progress, id, peer, target,
				(jlong) told, (jlong) (done - told), j->data);
		check(env);
	}
	return ok;
}

/* Asks the serving side for the feed of id; returns a malloc'd path, "" for nothing to send. */
static char *feed_location(JNIEnv *env, jstring id, jstring requester)
{
	jstring s = (*env)->CallStaticObjectMethod(env, callbacks, m_feed_location, id, requester);
	char *feed;

	check(env);
	feed = cstr(env, s);
	(*env)->DeleteLocalRef(env, s);
	return feed ? feed : strdup("");
}

static void feed_finish(JNIEnv *env, jstring id, jstring requester, const char *feed)
{
	jstring s = jstr(env, feed);

	(*env)->CallStaticVoidMethod(env, callbacks, m_feed_finish, id, requester, s);
	check(env);
	(*env)->DeleteLocalRef(env, s);
}

/* One posted resource: the first peer that serves it, then its one status. */
static void serve(JNIEnv *env, struct job *j)
{
	jstring id = jstr(env, j->resource), peer = jstr(env, j->peers[0]), target = NULL;
	jboolean ok = JNI_FALSE;
	char *feed, *to;
	int i;

	for (i = 0; i < j->npeers && !ok && !is_cancelled(j); i++) {
		peer = jstr(env, j->peers[i]);
		feed = feed_location(env, id, peer);
		if (*feed) {
			target = (*env)->CallStaticObjectMethod(env, callbacks, m_receive_location,
					id, peer, j->data);
			check(env);
			to = cstr(env, target);
			/* null: unknown id or no such song; "": nothing to write */
			if (to && *to)
				ok = copy_file(env, j, feed, to, id, peer, target);
			free(to);
			feed_finish(env, id, peer, feed);
		}
		free(feed);
	}
	(*env)->CallStaticVoidMethod(env, callbacks, m_receive_status, id, peer, target, ok, j->data);
	check(env);
}

/* A streaming request: the first peer's feed copied to the target as it lands, then the status. */
static void stream(JNIEnv *env, struct job *j)
{
	jstring id = jstr(env, j->resource), peer = jstr(env, j->peers[0]);
	jstring target = jstr(env, j->target);
	jboolean ok = JNI_FALSE;
	char *feed;
	int i;

	for (i = 0; i < j->npeers && !ok && !is_cancelled(j); i++) {
		peer = jstr(env, j->peers[i]);
		feed = feed_location(env, id, peer);
		if (*feed) {
			ok = copy_file(env, j, feed, j->target, id, peer, target);
			feed_finish(env, id, peer, feed);
		}
		free(feed);
	}
	(*env)->CallStaticVoidMethod(env, callbacks, m_stream_status, id, peer, target, ok, j->data);
	check(env);
}

static void cleanup(JNIEnv *env, struct job *j)
{
	(*env)->CallStaticVoidMethod(env, callbacks, m_stream_cleanup, jstr(env, j->resource),
			jstr(env, j->target), j->data);
	check(env);
}

/* Unlinks and frees a job; called by the worker with the lock held. */
static void drop(JNIEnv *env, struct job *j)
{
	struct job **p;
	int i;

	for (p = &jobs; *p != j; p = &(*p)->next)
		;
	*p = j->next;
	if (j->data)
		(*env)->DeleteGlobalRef(env, j->data);
	for (i = 0; i < j->npeers; i++)
		free(j->peers[i]);
	free(j->peers);
	free(j->session);
	free(j->resource);
	free(j->target);
	free(j);
}

static void *worker(void *arg)
{
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "p2p-loopback", NULL };
	JNIEnv *env;
	struct job *j;
	int state;

	(void) arg;
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, &args);
	pthread_mutex_lock(&lock);
	for (;;) {
		for (j = jobs; j && j->state != QUEUED && !(j->state == DONE && j->terminated);
				j = j->next)
			;
		if (!j) {
			pthread_cond_wait(&wake, &lock);
			continue;
		}
		state = j->state;
		j->state = BUSY;
		pthread_mutex_unlock(&lock);
		(*env)->PushLocalFrame(env, 64);
		if (state == DONE) {
			cleanup(env, j);
		} else {
			if (!is_cancelled(j))
				usleep(LATENCY_US);
			if (j->kind == STREAM)
				stream(env, j);
			else
				serve(env, j);
		}
		(*env)->PopLocalFrame(env, NULL);
		pthread_mutex_lock(&lock);
		/* a stream's context stays until terminateP2PStreamingContext */
		if (state == QUEUED && j->kind == STREAM)
			j->state = DONE;
		else
			drop(env, j);
	}
	return NULL;
}

/* Builds a job from ri and peers[from .. from+count) on the posting thread and queues it. */
static jboolean post(JNIEnv *env, int kind, jstring session, jobject ri, jobjectArray peers,
		int from, int count, jstring target, jlong min_buffer)
{
	struct job *j = calloc(1, sizeof *j), **p;
	jobject peer, data;
	pthread_t t;
	int i;

	cache(env);
	j->kind = kind;
	j->session = cstr(env, session);
	j->resource = cstr(env, (*env)->GetObjectField(env, ri, f_resource_id));
	data = (*env)->GetObjectField(env, ri, f_data);
	j->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
	j->target = cstr(env, target);
	j->min_buffer = min_buffer;
	j->peers = calloc(count, sizeof *j->peers);
	for (i = 0; i < count; i++) {
		peer = (*env)->GetObjectArrayElement(env, peers, from + i);
		j->peers[i] = cstr(env, (*env)->GetObjectField(env, peer, f_user_id));
		(*env)->DeleteLocalRef(env, peer);
	}
	j->npeers = count;
	pthread_mutex_lock(&lock);
	j->cancelled = !running;
	for (p = &jobs; *p; p = &(*p)->next)
		;
	*p = j;
	if (!worker_started && pthread_create(&t, NULL, worker, NULL) == 0) {
		pthread_detach(t);
		worker_started = 1;
	}
	pthread_cond_signal(&wake);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_isRunning(JNIEnv *env, jclass cls)
{
	return running;
}

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_start(JNIEnv *env, jclass cls,
		jstring dataPath, jshort verMjr, jshort verMnr, jshort verMcr, jint udpTimeout,
		jint keepAlive, jint maxPeers, jstring postfix)
{
	pthread_mutex_lock(&lock);
	running = 1;
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* Ends every session: requests not yet served get their status, false. */
JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_stop(JNIEnv *env, jclass cls)
{
	struct job *j;

	pthread_mutex_lock(&lock);
	running = 0;
	for (j = jobs; j; j = j->next)
		if (j->state != DONE)
			j->cancelled = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_terminateP2PSession(JNIEnv *env,
		jclass cls, jstring sessionId)
{
	char *session = cstr(env, sessionId);
	struct job *j;

	pthread_mutex_lock(&lock);
	for (j = jobs; j && session; j = j->next)
		if (j->state != DONE && j->session && !strcmp(j->session, session))
			j->cancelled = 1;
	pthread_mutex_unlock(&lock);
	free(session);
}

JNIEXPORT void JNICALL Java_com_cytevel_p2p_P2PService_postResourceRequest(JNIEnv *env,
		jclass cls, jstring sessionId, jobjectArray ri, jobjectArray peers)
{
	jsize nri = (*env)->GetArrayLength(env, ri);
	jsize npeers = (*env)->GetArrayLength(env, peers);
	jobject r;
	jsize i;

	for (i = 0; i < nri; i++) {
		r = (*env)->GetObjectArrayElement(env, ri, i);
		if (nri == npeers)
			post(env, RESOURCE, sessionId, r, peers, i, 1, NULL, 0);
		else
			post(env, RESOURCE, sessionId, r, peers, 0, npeers, NULL, 0);
		(*env)->DeleteLocalRef(env, r);
	}
}

JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_postStreamingResourceRequest(
		JNIEnv *env, jclass cls, jstring sessionId, jobject ri, jobjectArray peers,
		jstring targetFile, jlong minToBuffer)
{
	if (!running)
		return JNI_FALSE;
	return post(env, STREAM, sessionId, ri, peers, 0, (*env)->GetArrayLength(env, peers),
			targetFile, minToBuffer);
}

/* Ends the streaming contexts posted with this session id or for this resource id. */
JNIEXPORT jboolean JNICALL Java_com_cytevel_p2p_P2PService_terminateP2PStreamingContext(
		JNIEnv *env, jclass cls, jstring sessionId)
{
	char *name = cstr(env, sessionId);
	struct job *j;
	jboolean found = JNI_FALSE;

	pthread_mutex_lock(&lock);
	for (j = jobs; j && name; j = j->next)
		if (j->kind == STREAM && !j->terminated && ((j->session && !strcmp(j->session, name))
				|| (j->resource && !strcmp(j->resource, name)))) {
			j->cancelled = j->terminated = 1;
			found = JNI_TRUE;
		}
	pthread_cond_signal(&wake);
	pthread_mutex_unlock(&lock);
	free(name);
	return found;
}
