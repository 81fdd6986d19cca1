/*
 * Wraps an OkHttp ResponseBody so that each read from its source reports the running byte total
 * for one URL to a listener. Type and length are delegated to the wrapped body. The counting
 * source is built once, on the first call to source().
 */
package com.garralix.android.util.glide;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * 封装的ResponseBody
 */
public class ProgressResponseBody extends ResponseBody {

    /**
     * Passed unchanged to each onProgress call, so listeners can tell downloads apart.
     */
    private String url; //请求的唯一标识
    private ResponseBody responseBody;
    private ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(String url, ResponseBody responseBody, ProgressListener listener) {
        this.url = url;
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // The byte counter lives in the wrapper, so every caller must share one wrapper; building
        // a second one would count from zero again.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
        }
        return bufferedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long bytesRead = 0;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long read = super.read(sink, byteCount);
                // A read of -1 marks end of stream and adds nothing. Example: reads of 8192 and
                // 4000 then -1 report 8192, 12192, and 12192 with done true.
                bytesRead += read == -1 ? 0 : read;

                if (listener != null) {
                    // contentLength() is -1 when OkHttp does not know the size, so listeners must
                    // not divide by it blindly.
                    listener.onProgress(url, bytesRead, contentLength(), read == -1, null);
                }
                return read;
            }
        };
    }
}
