/*
 * Wraps another request body so that writing it reports upload progress. writeTo sends the
 * delegate's bytes through a counting sink. After each write, that sink passes the running byte
 * total and the length to the callback, and less often a whole percent. The length is read from
 * the delegate lazily and kept in a field that the inner sink shares. lastPercent and
 * lastUpdateTime carry the throttle state from one write to the next.
 */
package com.garralix.android.http;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ProgressRequestBody extends RequestBody {
    protected RequestBody delegate;
    protected ProgressCallback progressListener;

    protected int lastPercent = -1;
    protected long lastUpdateTime = System.currentTimeMillis();

    long contentLength = -1;

    public ProgressRequestBody(RequestBody delegate, ProgressCallback callback){
        this.delegate = delegate;
        this.progressListener = callback;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        // The delegate is asked again while the stored value is zero or negative, so an unknown
        // length of -1 is retried on every call.
        if (contentLength <= 0) {
            contentLength = delegate.contentLength();
        }
        return contentLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        ProgressSink progressSink = new ProgressSink(sink);
        BufferedSink bufferedSink = Okio.buffer(progressSink);
        delegate.writeTo(bufferedSink);
        // Flushing before close makes any bytes still held in the buffer pass through the counting
        // sink and get reported.
        bufferedSink.flush();
        bufferedSink.close();
        progressSink.close();
    }

    protected final class ProgressSink extends ForwardingSink {
        private long bytesWritten = 0;

        public ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;

            if (contentLength <=0) {
                contentLength = contentLength();
            }
            // The long division floors before rounding, so 1999 of 2000 bytes gives 99. With no
            // known length the percent equals lastPercent, so no percent update is sent.
            int percent = contentLength > 0 ? Math.round(bytesWritten*100/contentLength) : lastPercent;
            if (progressListener != null) {
                progressListener.onProgress(bytesWritten, contentLength);
                // percentage updates are throttled to one every 500 ms, except near the end
                if (percent != lastPercent) {
                    long now = System.currentTimeMillis();
                    // lastUpdateTime starts when the body is constructed, so a change in the first
                    // 500 ms goes out only if it is 99 or 100. A dropped value leaves lastPercent
                    // unchanged, so the next write tries again.
                    if (now - lastUpdateTime > 500 || percent > 98) {
                        progressListener.onPercentChanged(percent);
                        lastUpdateTime = now;
                        lastPercent = percent;
                    }
                }
            }
        }
    }
}
