/*
 * Closes the given Closeable if it is non-null, holding the class lock so closes made through this
 * method never overlap. IOException propagates to the caller.
 */
package com.priletro.phonecolorcaller.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {
    public static final void closeStream(Closeable closeable) throws IOException {
        if (closeable != null) {
            synchronized (StreamUtils.class) {
                closeable.close();
            }
        }
    }
}
