/*
 * Counts the bytes as a response body is read and reports that progress to JS. Type and length
 * pass straight through, while source() puts a counting Source, buffered by Okio, around the
 * wrapped body's source. On each read the counting source adds to its running total, looks up the
 * task's config with g_2.i(taskId) and asks config.a about the fraction read. Only when that
 * answer is true does it build the event map, with the counts and an optional text chunk, and emit
 * it. The bytes read are returned unchanged either way.
 */
package com.GarveVo.i;

import com.GarveVo.f_2;
import com.GarveVo.g_2;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;
import okio.Timeout;

/**
 * Wraps a ResponseBody so that reads through its source count bytes and may emit
 * "GarveVoProgress" events for taskId.
 */
public class ProgressResponseBody extends ResponseBody {

    ResponseBody responseBody;
    ReactApplicationContext reactContext;
    String taskId;
    /**
     * Always overwritten in the constructor, so the false initializer never takes effect.
     */
    boolean emitsChunk = false;

    public ProgressResponseBody(ReactApplicationContext appCtx, String taskId, ResponseBody responseBody, boolean emitsChunk) {
        this.reactContext = appCtx;
        this.taskId = taskId;
        this.responseBody = responseBody;
        this.emitsChunk = emitsChunk;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public BufferedSource source() {
        // Each call wraps the upstream again, so each returned source counts from 0.
        return Okio.buffer(new ProgressReportingSource(responseBody.source()));
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    private class ProgressReportingSource implements Source {

        /**
         * The wrapped body's source, used without buffering; the only buffering added is the one
         * built around this object in source().
         */
        BufferedSource upstream;
        /**
         * Per-source running total that is never reset, so it grows across all reads of this
         * source.
         */
        long totalRead = 0;

        ProgressReportingSource(BufferedSource upstream) {
            this.upstream = upstream;
        }

        @Override
        public long read(Buffer sink, long byteCount) throws IOException {
            // read returns -1 at end of stream. The clamp keeps totalRead from decreasing.
            long bytesRead = this.upstream.read(sink, byteCount);
            totalRead += (bytesRead > 0 ? bytesRead : 0);
            // Looked up again on every read, so a config added or removed during a download
            // applies from the next read on. A null config means no event for this read.
            f_2 config = g_2.i(taskId);
            long contentLength = contentLength();
            // A length of 0 is skipped to avoid dividing by zero. The quotient is the fraction read:
            // 500 of 1000 bytes gives 0.5.
            if(config == null || contentLength == 0 || !config.a((float) totalRead / contentLength())) {
                return bytesRead;
            }
            WritableMap args = Arguments.createMap();
            args.putString("taskId", taskId);
            // Byte counts are sent to JS as strings.
            args.putString("written", String.valueOf(totalRead));
            // Asks the wrapped body for its length again instead of using the local value; both
            // come from the same call.
            args.putString("total", String.valueOf(contentLength()));
            // The copy covers the whole sink buffer, including bytes a consumer has not taken yet,
            // so a chunk can hold more than this read's bytes.
            if (emitsChunk) {
                // Read from a copy, so the bytes stay in the sink for the consumer.
                String chunk = sink.clone().readString(Charset.defaultCharset());
                args.putString("chunk", chunk);
            }else {
                // The key is present even when empty, so every event carries the same four keys.
                args.putString("chunk", "");
            }
            // Sent on whatever thread is reading the body.
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("GarveVoProgress", args);
            return bytesRead;
        }

        @Override
        public Timeout timeout() {
            return null;
        }

        @Override
        public void close() throws IOException {
            // Closing the counting source closes the wrapped source too.
            upstream.close();
        }
    }
}
