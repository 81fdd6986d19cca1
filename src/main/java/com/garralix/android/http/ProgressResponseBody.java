/*
 * Wraps a response body so that reading it reports download progress. source() lazily builds one
 * buffered source over a forwarding source. On each read, that source passes the running total and
 * the body's length to the listener, plus a whole percent when the length is positive.
 */
package com.garralix.android.http;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

public final class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(final ResponseBody responseBody, final ProgressListener progressListener) {
        this.body = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The source is built once and reused, so every reader shares one counting source and no
        // bytes are counted twice.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(body.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(final Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(final Buffer sink, final long byteCount) throws IOException {
                final long bytesRead = super.read(sink, byteCount);
                // An end-of-stream result of -1 adds nothing, so the total stays at the bytes
                // actually read.
                totalBytesRead += (bytesRead != -1) ? bytesRead : 0;

                if (progressListener != null) {
                    progressListener.onProgress(totalBytesRead, body.contentLength());
                    // When the length is known and positive, the percent is sent on every read,
                    // including the final -1 read, and unlike uploads it is not throttled.
                    final long contentLength = body.contentLength();
                    if (contentLength > 0) {
                        // The long division floors the value, so 1536 of 2048 bytes gives 75.
                        final int percent = Math.round(totalBytesRead * 100 / contentLength);
                        progressListener.onPercentChanged(percent);
                    }
                }

                return bytesRead;
            }
        };
    }
}
