/*
 * Reads a ByteBuffer as an InputStream, consuming bytes from the buffer's position; -1 signals
 * that no bytes remain.
 */
package seesaw.shadowpuppet.co.seesaw.utils.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {
  private final ByteBuffer mBuf;

  public ByteBufferInputStream(ByteBuffer buf) {
    mBuf = buf;
  }

  public int read() {
    if (!mBuf.hasRemaining()) {
      return -1;
    }
    // Masking keeps values in 0..255, so a 0xff byte is not read as -1.
    return mBuf.get() & 0xff;
  }

  public int read(byte[] bytes, int off, int len) {
    if (!mBuf.hasRemaining()) {
      return -1;
    }

    len = Math.min(len, mBuf.remaining());
    mBuf.get(bytes, off, len);
    return len;
  }
}
