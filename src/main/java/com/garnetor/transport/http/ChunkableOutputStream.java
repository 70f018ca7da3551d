package com.garnetor.transport.http;

import com.garnetor.transport.util.WriteLine;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message body over a raw stream that stays open between messages. The whole body is
 * kept in a buffer stream, so it can be sent again (restore, or setBufferStream on a new
 * stream). Without chunking the body goes out only at close, and getContentLength gives its
 * size; with chunking it goes out as <code>hex-size CRLF data CRLF</code> chunks of at most
 * chunkSize bytes, and close ends it with <code>0 CRLF CRLF</code>.
 */
public class ChunkableOutputStream extends FilterOutputStream {
  private static final byte[] CRLF = { (byte) '\r', (byte) '\n' };
  private static final byte[] LAST_CHUNK = { (byte) '0', (byte) '\r',
      (byte) '\n', (byte) '\r', (byte) '\n' };

  /** Gives access to the buffered bytes without copying them. */
  private static class Buffer extends ByteArrayOutputStream {
    byte[] bytes() {
      // The array may be longer than the body; only its first size() bytes belong to it.
      return buf;
    }
  }

  private int chunkSize;
  private boolean chunking = false;
  private Buffer buffer = new Buffer();
  /** Bytes of the buffer already sent as chunks. */
  private int sent = 0;
  private boolean closed = false;

  /** Writes header lines straight to the raw stream. */
  public WriteLine line;

  public ChunkableOutputStream(final OutputStream rawOutput, final int chunkSize) {
    super(rawOutput);
    this.chunkSize = chunkSize;
    this.line = new WriteLine(rawOutput);
  }

  public OutputStream getRawStream() {
    return out;
  }

  public boolean isChunking() {
    return chunking;
  }

  /**
   * Starts a new body in the given mode; the body kept from the previous message is dropped.
   */
  public void setChunking(final boolean chunking) {
    this.chunking = chunking;
    // reset keeps the array, so the next body reuses its capacity.
    buffer.reset();
    sent = 0;
    closed = false;
  }

  /**
   * Size of the body written so far.
   */
  public int getContentLength() {
    return buffer.size();
  }

  public OutputStream getBufferStream() {
    return buffer;
  }

  /**
   * Takes over a body kept by another ChunkableOutputStream; nothing of it counts as sent.
   */
  public void setBufferStream(final OutputStream bufferStream) {
    // The stream must come from getBufferStream, or the cast throws. The buffer is shared, not
    // copied.
    buffer = (Buffer) bufferStream;
    sent = 0;
    closed = false;
  }

  /**
   * Makes the kept body unsent again, so the next close sends all of it once more.
   */
  public void restore() throws IOException {
    sent = 0;
    closed = false;
  }

  public void write(final int b) throws IOException {
    buffer.write(b);
    // With ">=", a write that brings the unsent part to exactly chunkSize sends it at once.
    // chunkSize must be positive, or sendChunks never advances.
    if (chunking && (buffer.size() - sent >= chunkSize)) {
      sendChunks(false);
    }
  }

  public void write(final byte[] b, final int off, final int len)
      throws IOException {
    buffer.write(b, off, len);
    if (chunking && (buffer.size() - sent >= chunkSize)) {
      sendChunks(false);
    }
  }

  /**
   * Sends the unsent part of the body in chunks; unless all is true, a tail shorter than
   * chunkSize waits for more.
   */
  private void sendChunks(final boolean all) throws IOException {
    // With chunkSize 4096 and 10000 unsent bytes: "1000" (4096) twice, leaving 1808. With all set,
    // a final "710" (1808) chunk follows.
    while (buffer.size() - sent > 0) {
      int len = buffer.size() - sent;
      if (len > chunkSize) {
        len = chunkSize;
      } else if (len < chunkSize && !all) {
        break;
      }
      line.write(Integer.toHexString(len), true);
      out.write(buffer.bytes(), sent, len);
      out.write(CRLF);
      sent += len;
    }
  }

  /**
   * With chunking the unsent body goes out as a chunk; without, nothing of the body is sent
   * (it waits for close). The raw stream is flushed either way.
   */
  public void flush() throws IOException {
    if (chunking) {
      sendChunks(true);
    }
    out.flush();
  }

  /**
   * Ends the body and flushes, leaving the raw stream open. A second close does nothing until
   * restore.
   */
  public void close() throws IOException {
    if (closed) {
      return;
    }
    if (chunking) {
      sendChunks(true);
      // No trailers are written after the last chunk.
      out.write(LAST_CHUNK);
    } else {
      out.write(buffer.bytes(), 0, buffer.size());
      // Not used for chunking here; it keeps sent in step with what went out.
      sent = buffer.size();
    }
    // Flushed but not closed, so the raw stream can carry the next message.
    out.flush();
    closed = true;
  }
}
