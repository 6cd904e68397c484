/*
 * Wraps a source that is already prepared, together with its media type and length, as an OkHttp
 * response body. Readers get the source through source(), and the body also carries a file name
 * set after creation.
 */
package com.evsafen.sdk.utils;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * The body PartialInterceptor hands back: the whole file assembled on disk, with its name.
 */
public class PartialResponseBody extends ResponseBody {

    private final MediaType contentType;
    private final long contentLength;
    private final BufferedSource source;
    /**
     * The only mutable field; type, length and source are fixed in the constructor for the body's
     * life.
     */
    private String fileName;

    private PartialResponseBody(MediaType contentType, long contentLength, BufferedSource source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

    public static PartialResponseBody create(MediaType contentType, long contentLength, BufferedSource source) {
        return new PartialResponseBody(contentType, contentLength, source);
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return contentLength;
    }

    @Override
    public BufferedSource source() {
        return source;
    }
}
