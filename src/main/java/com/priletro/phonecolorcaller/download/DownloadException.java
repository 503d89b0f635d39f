/*
 * Checked exception for a failed download; getErrorMessage returns the message passed in.
 */
package com.priletro.phonecolorcaller.download;

public final class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
