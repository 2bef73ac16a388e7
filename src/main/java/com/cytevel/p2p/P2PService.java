/*
 * Holds the JavaCore that the P2P callbacks and tasks use, and declares the native calls of the
 * P2P layer. setJavaCore must run before any callback or task calls getJavaCore, which otherwise
 * returns null.
 */
package com.cytevel.p2p;

import cytevel.javacore.JavaCore;

public class P2PService {

	private static JavaCore sJavaCore;
	
	public static void setJavaCore(JavaCore javaCore) {
		sJavaCore = javaCore;
	}
	
	protected static JavaCore getJavaCore() {
		return sJavaCore;
	}
	
	public static native boolean isRunning();

	public static native boolean start(String dataPath, short verMjr,
			short verMnr, short verMcr, int udpTimeout, int keepAlive,
			int maxPeers, String postfix);

	public static native void stop();

	public static native void terminateP2PSession(String sessionId);

	/**
	 * Callers in this code pass ri and peers of equal length, building entry i for peer i.
	 */
	public static native void postResourceRequest(String sessionId, P2PResourceInfo[] ri,
			P2PPeerInfo[] peers);

	public static native boolean postStreamingResourceRequest(String sessionId, P2PResourceInfo ri,
			P2PPeerInfo[] peers, String targetFile, long minToBuffer);

	public static native boolean terminateP2PStreamingContext(String sessionId);
}
