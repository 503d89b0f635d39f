/*
 * Sends download messages under a fixed tag to log, whose body does nothing with them.
 */
package com.priletro.phonecolorcaller.util;

public class DownloadLog {
    public static void logDownloadMessage(String msg) {
        log("MultiThreadDownload", msg);
    }

    public static void log(String tag, String msg) {
        // Logging is disabled.
    }
}
