package com.garralix.android.http;

import b.h;
import b.l;
import b.s;

import java.io.IOException;

import okhttp3.ad;
import okhttp3.v;

/**
 * Wraps a response body so that reading its source reports the cumulative byte count and the
 * percent to the listener.
 */
public final class ProgressResponseBody extends ad {

    private final ad body;
    private final ProgressListener progressListener;
    private b.e bufferedSource;

    public ProgressResponseBody(final ad responseBody, final ProgressListener progressListener) {
        this.body = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public v a() {
        return body.a();
    }

    @Override
    public long b() {
        return body.b();
    }

    @Override
    public b.e c() {
        // The wrapped source is created only once. Later calls return the same one, so the running
        // total keeps growing across reads.
        if (bufferedSource == null) {
            bufferedSource = l.a(wrapSource(body.c()));
        }
        return bufferedSource;
    }

    private s wrapSource(final s source) {
        return new h(source) {
            long totalBytesRead = 0L;

            @Override
            public long a(final b.c sink, final long byteCount) throws IOException {
                final long bytesRead = super.a(sink, byteCount);
                // A result of -1 marks the end of the stream and adds nothing to the total.
                totalBytesRead += (bytesRead != -1) ? bytesRead : 0;

                if (progressListener != null) {
                    progressListener.onProgress(totalBytesRead, body.b());
                    // The percent is sent on every read, including the final -1 read, and unlike
                    // uploads it is not throttled.
                    final int percent = Math.round(totalBytesRead * 100 / body.b());
                    progressListener.onPercentChanged(percent);
                }

                return bytesRead;
            }
        };
    }
}
