package com.cytevel.p2p;

/**
 * A resource asked of peers. _data is handed back by the native library as the data argument of
 * the callbacks; for a streaming request it is the StreamingListener.
 */
public class P2PResourceInfo {

	public String _resourceId;

	public Object _data;
}
