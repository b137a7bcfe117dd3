/*
 * Content type and length come straight from the wrapped body. writeTo routes the wrapped body's
 * bytes through an Okio-buffered ForwardingSink that adds each chunk to a running count and posts
 * that count, with the total, to the main Handler. It then flushes so the last buffered bytes
 * reach the real sink.
 */
package com.almetix.uniplugin_iapppdf.net;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and reports, on the main thread, the bytes written so far out of the total
 * through callback.onLoading.
 */
public class FileRequestBody<T> extends RequestBody {
    private final RequestBody requestBody;
    private final RetrofitCallback<T> callback;
    private final Handler main = new Handler(Looper.getMainLooper());

    public FileRequestBody(RequestBody requestBody, RetrofitCallback<T> callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per write; an OkHttp body of unknown length reports -1, and onLoading receives
        // that as total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                // Copied into a final local so each posted callback reports the count at its own
                // write, not a later one.
                final long progress = written;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoading(total, progress);
                    }
                });
            }
        });
        requestBody.writeTo(counting);
        counting.flush();
    }
}
