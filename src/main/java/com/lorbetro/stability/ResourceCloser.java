/*
 * Releases a resource by checking its type in a fixed order and calling the matching close,
 * shutdown, recycle or release method. AutoCloseable is tested first, so any resource implementing
 * it is closed that way even if a later branch would fit. Anything unmatched goes to
 * UnsupportedResourceGuard, which throws.
 */
package com.lorbetro.stability;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

public final class ResourceCloser {
    public static void close(Object resource) throws Exception {
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) (resource)).close();
            return;
        }
        // Executors go through ExecutorShutdown, which blocks until they have terminated.
        if (resource instanceof ExecutorService) {
            ExecutorShutdown.shutdownExecutor((ExecutorService) (resource));
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) (resource)).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) (resource)).release();
            return;
        }
        if (resource instanceof MediaDrm) {
            ((MediaDrm) (resource)).release();
            return;
        }
        if (resource instanceof DrmManagerClient) {
            ((DrmManagerClient) (resource)).release();
            return;
        }
        if (resource instanceof ContentProviderClient) {
            ((ContentProviderClient) (resource)).release();
            return;
        }
        UnsupportedResourceGuard.rejectResource(resource);
    }
}
