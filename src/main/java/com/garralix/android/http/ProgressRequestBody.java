package com.garralix.android.http;

import b.g;
import b.l;
import b.r;

import java.io.IOException;

import okhttp3.ab;
import okhttp3.v;

/**
 * Wraps another body and reports write progress to a callback. Everything except writing is
 * forwarded to the delegate.
 */
public class ProgressRequestBody extends ab {
    protected ab delegate;
    protected ProgressCallback progressListener;

    /**
     * Starts at -1 so that the first computed percent, even 0, counts as a change and can be
     * reported.
     */
    protected int lastPercent = -1;
    protected long lastUpdateTime = System.currentTimeMillis();

    long contentLength = -1;

    public ProgressRequestBody(ab delegate, ProgressCallback callback){
        this.delegate = delegate;
        this.progressListener = callback;
    }

    @Override
    public v a() {
        return delegate.a();
    }

    @Override
    public long b() throws IOException {
        // A value of 0 or below counts as unknown, so the delegate is asked again on each call
        // until it gives a positive length.
        if (contentLength <= 0) {
            contentLength = delegate.b();
        }
        return contentLength;
    }

    @Override
    public void a(b.d sink) throws IOException {
        // Writes pass through ProgressSink before they reach the real sink. The flush pushes any
        // still-buffered bytes through it, so they are counted before this returns.
        ProgressSink progressSink = new ProgressSink(sink);
        b.d bufferedSink = l.a(progressSink);
        delegate.a(bufferedSink);
        bufferedSink.flush();
        bufferedSink.close();
        progressSink.close();
    }

    protected final class ProgressSink extends g {
        private long bytesWritten = 0;

        public ProgressSink(r delegate) {
            super(delegate);
        }

        @Override
        public void a_(b.c source, long byteCount) throws IOException {
            super.a_(source, byteCount);
            bytesWritten += byteCount;

            if (contentLength <=0) {
                contentLength = b();
            }
            // Integer division happens before rounding, so the percent is truncated. For example,
            // 1000 of 3000 bytes gives 100000/3000 = 33.
            int percent = Math.round(bytesWritten*100/contentLength);
            if (progressListener != null) {
                progressListener.onProgress(bytesWritten, contentLength);
                // percentage updates are throttled to one every 500 ms, except near the end
                if (percent != lastPercent) {
                    long now = System.currentTimeMillis();
                    // Values above 98 bypass the time check, so 99 and 100 are not dropped by the
                    // throttle.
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
