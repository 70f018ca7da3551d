/*
 * Limits reads from a raw input stream to the current HTTP message body, which is either a fixed
 * number of bytes or a series of chunks; with no framing set, reads pass straight through. The
 * field length counts the bytes left in the current chunk or body. When it reaches zero, initChunk
 * reads the next chunk-size line through the shared ReadLine or reports the end of the body.
 * Framing must be set before a body is read, and close drains what remains so the next read starts
 * after this body.
 */
package com.garnetor.transport.http;

import com.garnetor.transport.util.Bytes;
import com.garnetor.transport.util.ReadLine;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkableInputStream extends FilterInputStream {
  private boolean chunking = false;
  /**
   * When false, every read and skip goes straight to the raw stream and length is ignored.
   */
  private boolean haveLength = false;
  /**
   * Bytes left in the current chunk or fixed-length body; -1 until framing is set.
   */
  private int length = -1;
  /**
   * Copy of length taken by mark, so reset restores the byte count together with the stream
   * position.
   */
  private int mark = -1;

  /**
   * Reads chunk-size lines from the same raw stream as this filter; setRawStream repoints both so
   * they stay in step.
   */
  public ReadLine line;

  public ChunkableInputStream(final InputStream rawInput) {
    super(rawInput);
    this.line = new ReadLine(rawInput);
  }

  public InputStream getRawStream() {
    return in;
  }

  public void setRawStream(final InputStream rawInput) {
    in = rawInput;
    line.setInputStream(rawInput);
  }

  public boolean isChunking() {
    return this.chunking;
  }

  public void setChunking(final boolean chunking) {
    this.chunking = chunking;
  }

  public void setContentLength(final int length) {
    this.length = length;
  }

  /**
   * Frames the next body by its message's Transfer-Encoding and Content-Length headers: chunked,
   * or that many bytes. With neither header the length is 0 and false is returned; a
   * Content-Length that is not a number throws NumberFormatException.
   */
  public boolean setFraming(final String transferEncoding, final String contentLength) {
    // Defaults are reset first so chunking or a length left over from the previous message cannot
    // frame this one.
    setChunking(false);
    setHaveLength(true);
    setContentLength(0);
    if ((transferEncoding != null)
        && (transferEncoding.toLowerCase().indexOf("chunked") != -1)) {
      // Matching is a case-insensitive substring test, so "gzip, Chunked" also selects chunking;
      // length stays 0, so the first read calls initChunk.
      setChunking(true);
    } else if (contentLength != null) {
      // Surrounding spaces are trimmed, so " 42 " frames a 42-byte body.
      setContentLength(Integer.parseInt(contentLength.trim()));
    } else {
      return false;
    }
    return true;
  }

  public int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public boolean isHaveLength() {
    return this.haveLength;
  }

  public void setHaveLength(final boolean haveLength) {
    this.haveLength = haveLength;
  }

  public int read(final byte[] b, final int off, final int len)
      throws IOException {
    if (haveLength == false) {
      return in.read(b, off, len);
    } else {
      int aux_len = 0;
      int aux_readed = 0;

      int max_len = 0;

      // A zero count at the start of a chunked body or at the end of a chunk makes initChunk load
      // the next size; -1 means the body is finished.
      if (length == 0) {
        if (initChunk() == -1) {
          return -1;
        }
      }

      // Reads never cross the body or chunk boundary, so with len 100 and 30 bytes left, at most
      // 30 bytes are requested.
      max_len = len < length ? len : length;
      aux_readed = in.read(b, off, max_len);

      if (aux_readed == -1) {
        return -1;
      }

      // Fast path: the first raw read filled the whole request.
      if (aux_readed == max_len) {
        length -= max_len;
        return max_len;
      }

      // Keeps reading until max_len bytes are in or the raw stream ends; on an early end the
      // partial count is returned and length is reduced only by that count.
      while (aux_readed != -1) {
        aux_len += aux_readed;
        if (aux_len >= max_len) {
          break;
        }

        aux_readed = in.read(b, off + aux_len, max_len - aux_len);
      }

      length -= aux_len;

      return aux_len;
    }
  }

  public long skip(final long toskip) throws IOException {
    if (haveLength == false) {
      return in.skip(toskip);
    }
    long ret = 0, skipped;
    while (ret < toskip) {
      if (length == 0) {
        if (initChunk() == -1) {
          return ret;
        }
      }
      // Each skip is capped at the bytes left in the current chunk, so initChunk can run between
      // chunks.
      final long skip = (toskip - ret) < length ? (toskip - ret) : length;
      skipped = in.skip(skip);
      // A raw skip of zero ends the loop with the count so far rather than spinning.
      if (skipped == 0) {
        return ret;
      }
      length -= skipped;
      ret += skipped;

    }
    return ret;
  }

  public int read() throws IOException {
    if (haveLength == false) {
      return in.read();
    }

    if (length == 0) {
      if (initChunk() == -1) {
        return -1;
      }
    }

    final int ch = in.read();
    // End of stream leaves length unchanged.
    if (ch != -1) {
      length -= 1;
    }
    return ch;
  }

  private int initChunk() throws IOException {
    if (length == 0) {
      // A fixed-length body with no bytes left has nothing more to load.
      if (chunking == false) {
        return -1;
      }
      // Reads lines until one has a positive count, passing over empty ones such as the line break
      // after the previous chunk's data.
      while (line.read() <= 0) {// do nothing;
      }
      int i = 0;
      // The hex size ends at a ';' (chunk extension) or a space, so "1a;x=y" parses "1a" as 26.
      for (; i < line.count; i++) {
        if (line.buffer[i] == (byte) ';' || line.buffer[i] == (byte) ' ') {
          break;
        }
      }

      length = Bytes.parseHexInt(line.buffer, 0, i);
      // A zero-size chunk ends the body: one more line is read after it and chunking is cleared,
      // so later reads return -1.
      if (length == 0) {
        line.read();
        chunking = false;
        return -1;
      }
    }

    return length;
  }

  public void close() throws IOException {
    // Consumes the rest of the body so the next message on the raw stream starts at its own first
    // byte.
    while (read() >= 0) {// do nothing;
    }
    chunking = false;
    length = 0;
  }

  public void mark(final int readlimit) {
    mark = length;
    super.mark(readlimit);
  }

  public void reset() throws IOException {
    length = mark;
    super.reset();
  }

}
