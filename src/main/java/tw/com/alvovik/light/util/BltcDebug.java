/*
 * Debug switch set to true, with a log method that discards every message.
 */
package tw.com.alvovik.light.util;

public class BltcDebug {
	public static final boolean BLTC_DBG = true;
	public static void DbgLog(String tag, String msg) {
	}
}
