/*
 * Implements ILogger with empty bodies, so every error, warning and info call, whether given a
 * message or a Throwable, is dropped without output.
 */
package com.cytevel.logger;

import cytevel.javacore.logger.ILogger;

/**
 * A logger that discards all messages.
 */
public class Log implements ILogger {

	public void LogError(String tag,String msg) {
	}
	
	public void LogError(String tag,Throwable e) {
	}
	
	public void LogWarning(String tag,String msg) {
	}

	public void LogWarning(String tag,Throwable e) {
	}

	public void LogInfo(String tag,String msg) {
	}
	
	public void LogInfo(String tag,Throwable e) {
	}

}
