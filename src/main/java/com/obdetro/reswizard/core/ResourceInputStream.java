/*
 * Exposes a byte window [offset, offset + length) of a file as an InputStream, so that each
 * resource can read its slice of a shared package file. readCount tracks the bytes consumed, and
 * every read is clamped so it never passes limit. skip and reset throw IOException and mark throws
 * RuntimeException. Closing the stream releases the underlying RandomAccessFile.
 */
package com.obdetro.reswizard.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ResourceInputStream extends InputStream {
    private RandomAccessFile file;
    /**
     * limit is the window length, and limit minus readCount is the number of bytes left to read.
     */
    private int limit;
    private int readCount = 0;


    public ResourceInputStream(String filePath, int offset, int length) throws IOException {
        file = new RandomAccessFile(new File(filePath), "r");
        limit = length;
        file.seek(offset);
    }

    @Override
    public int read() throws IOException {
        // With limit 3, the fourth call finds readCount at 3 and returns -1 without touching the
        // file.
        return readCount++ < limit ? file.read() : -1;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int size = -1;
        if (readCount < limit) {
            // Caps the request at the bytes remaining. With limit 100, readCount 90 and a 32-byte
            // buffer, at most 10 bytes are read.
            if (buffer.length + readCount <= limit) {
                size = file.read(buffer, 0, buffer.length);
            } else {
                size = file.read(buffer, 0, limit - readCount);
            }
            // -1 from the file itself means a real end of file, and it must not be added to the
            // count.
            if (size != -1) {
                readCount += size;
            }
        }
        return size;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int size = -1;
        if (readCount < limit) {
            // Uses the same clamping as read(byte[]), but with byteCount in place of the buffer
            // length.
            if (readCount + byteCount <= limit) {
                size = file.read(buffer, byteOffset, byteCount);
            } else {
                size = file.read(buffer, byteOffset, limit - readCount);
            }
            if (size != -1) {
                readCount += size;
            }
        }
        return size;
    }

    @Override
    public int available() throws IOException {
        // Reports the bytes left in the window, not what the file can deliver without blocking.
        return limit - readCount;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        throw new IOException("ResourceInputStream do not support skip() method!");
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("ResourceInputStream do not support reset() method!");
    }

    @Override
    public synchronized void mark(int readLimit) {
        throw new RuntimeException("ResourceInputStream do not support mark() method!");
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
