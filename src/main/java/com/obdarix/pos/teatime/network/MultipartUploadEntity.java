/*
 * Wraps the stream the HTTP client hands to writeTo so that every byte the multipart body writes
 * passes through a counter, and the listener gets the running total after each write.
 */
package com.obdarix.pos.teatime.network;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Multipart request body that reports the running count of bytes written to its listener, so an
 * upload can show its progress against getContentLength().
 */
public class MultipartUploadEntity extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long progress);
    }

    private final ProgressListener listener;

    public MultipartUploadEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter on each call, so a second writeTo, such as a retried request, reports from
        // zero again.
        super.writeTo(new CountingOutputStream(outstream, listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long transferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        /**
         * Overridden because FilterOutputStream's default splits a block into single-byte writes;
         * here a block is passed on whole and reported once, so writes of 4096 and then 100 bytes
         * report 4096 and then 4196.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            transferred += len;
            // A null listener is allowed; the bytes are still written.
            if (listener != null) listener.onProgress(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            if (listener != null) listener.onProgress(transferred);
        }
    }
}
