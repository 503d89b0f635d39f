package com.priletro.phonecolorcaller.download;

/**
 * How long a download waits on its connection, and how many times a failed one is tried again.
 */
public final class SyncConfig {
    /**
     * In milliseconds: 10 s for the connection, and again for each read.
     */
    private int timeout = 10 * 1000;
    /**
     * 3 retries means up to 4 attempts.
     */
    private int retryCount = 3;

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
