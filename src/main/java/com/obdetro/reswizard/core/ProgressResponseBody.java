/*
 * Wraps an OkHttp response body so each read from its source reports the cumulative byte count and
 * a total to a listener. The total is the delegate's content length, or an explicit length given
 * to the second constructor. contentLength() itself always returns the delegate's value.
 */
package com.obdetro.reswizard.core;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wrapper Body
 */

public class ProgressResponseBody extends ResponseBody {

  private final ResponseBody delegate;
  private final ProgressListener progressListener;
  private BufferedSource bufferedSource;
  private long contentLength;

  public ProgressResponseBody(ResponseBody delegate, ProgressListener progressListener) {
    this.delegate = delegate;
    this.progressListener = progressListener;
    this.contentLength = delegate.contentLength();
  }

  public ProgressResponseBody(ResponseBody delegate, ProgressListener progressListener, long length) {
    this.delegate = delegate;
    this.progressListener = progressListener;
    this.contentLength = length;
  }

  @Override
  public MediaType contentType() {
    return delegate.contentType();
  }

  @Override
  public long contentLength() {

    return delegate.contentLength();
  }

  @Override
  public BufferedSource source() {
    // The wrapped source is built once and cached, so the byte count keeps growing across calls to
    // source().
    if (bufferedSource == null) {
      bufferedSource = Okio.buffer(wrapSource(delegate.source()));
    }
    return bufferedSource;
  }

  private Source wrapSource(Source source) {
    return new ForwardingSource(source) {
      long totalBytes = 0;

      @Override
      public long read(Buffer sink, long byteCount) throws IOException {
        long bytesRead = super.read(sink, byteCount);
        // At end of stream read returns -1 and the count stays the same, but the listener is still
        // called once more.
        totalBytes += (bytesRead != -1 ? bytesRead : 0);
        progressListener.onProgress(totalBytes, contentLength);
        return bytesRead;
      }
    };
  }

  public interface ProgressListener {
    void onProgress(long progress, long total);
  }
}
