// A stand-in for the device's download service under Robolectric, whose DownloadManager only keeps
// the requests: each enqueued request gets a row (ids from 1, as the device's table gives) and is
// fetched for real on a thread of its own (the JDK's HTTP client; here only from 127.0.0.1) into
// the request's destination file; the row goes from running to successful (or failed) with the
// sizes seen, DOWNLOAD_COMPLETE is then sent to the app that asked, and removing a row deletes its
// file, as the system's download service does.
package device;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowDownloads {
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static final Map<Long, Row> ROWS = new ConcurrentSkipListMap<>();

    /** Each test's device starts with no downloads. */
    @Resetter
    public static void reset() {
        ROWS.clear();
        LAST_ID.set(0);
    }

    private static final class Row {
        final Uri source;
        final File destination;
        volatile int status = DownloadManager.STATUS_PENDING;
        volatile long bytes;
        volatile long total = -1;

        Row(Uri source, Uri destination) {
            this.source = source;
            this.destination = new File(destination.getPath());
        }
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowDownloadManager.ShadowRequest asked = Shadow.extract(request);
        Row row = new Row(asked.getUri(), asked.getDestination());
        long id = LAST_ID.incrementAndGet();
        ROWS.put(id, row);
        Application app = RuntimeEnvironment.getApplication();
        Thread fetch = new Thread(() -> {
            row.status = DownloadManager.STATUS_RUNNING;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(row.source.toString()).openConnection();
                if (connection.getResponseCode() != 200) throw new IOException("HTTP " + connection.getResponseCode());
                row.total = connection.getContentLengthLong();
                row.destination.getParentFile().mkdirs();
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(row.destination)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        output.write(buffer, 0, count);
                        row.bytes += count;
                    }
                }
                row.status = DownloadManager.STATUS_SUCCESSFUL;
            } catch (Exception error) {
                row.status = DownloadManager.STATUS_FAILED;
            }
            new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id).setPackage(app.getPackageName())));
        }, "download-" + id);
        fetch.setDaemon(true);
        fetch.start();
        return id;
    }

    /**
     * Only the ids set on the query are applied here, so a status filter set on it is ignored,
     * unlike the device's DownloadManager, which also narrows the rows by status.
     */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowDownloadManager.ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI});
        for (Map.Entry<Long, Row> entry : ROWS.entrySet()) {
            boolean wanted = ids == null;
            for (int i = 0; !wanted && i < ids.length; i++) wanted = ids[i] == entry.getKey();
            Row row = entry.getValue();
            // The reason column is always 0 in this stub, where the device reports a reason code
            // for a failed download.
            if (wanted) cursor.addRow(new Object[] {entry.getKey(), row.status, 0, row.bytes, row.total, row.source.toString(),
                    Uri.fromFile(row.destination).toString()});
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        for (long id : ids) {
            Row row = ROWS.remove(id);
            if (row == null) continue;
            row.destination.delete();
            removed++;
        }
        return removed;
    }
}
