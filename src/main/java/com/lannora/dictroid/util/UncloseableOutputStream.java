/*
 * Passes writes and flushes to another OutputStream and lets the creator decide whether close()
 * reaches it. With leaveOpen true, close() only flushes the delegate, so its owner can keep using
 * it. With false, close() flushes and then closes it.
 */
package com.lannora.dictroid.util;

import java.io.IOException;
import java.io.OutputStream;

public class UncloseableOutputStream extends OutputStream {
    private final OutputStream delegate;
    private final boolean leaveOpen;

    public UncloseableOutputStream(final OutputStream delegate, final boolean leaveOpen) {
        this.delegate = delegate;
        this.leaveOpen = leaveOpen;
    }

    public void close() throws IOException {
        // The flush comes first so that data buffered in the delegate is pushed out even when the
        // delegate stays open.
        delegate.flush();
        if (!leaveOpen) delegate.close();
    }

    public void flush() throws IOException {
        delegate.flush();
    }

    public void write(byte[] buffer) throws IOException {
        delegate.write(buffer);
    }

    public void write(byte[] buffer, int offset, int count) throws IOException {
        delegate.write(buffer, offset, count);
    }

    public void write(int oneByte) throws IOException {
        delegate.write(oneByte);
    }
}
