/*
 * Reads a MIME-style stream: CRLF-terminated ASCII lines, a header block ended by an empty line,
 * then bodies of a known byte length. Lines are read one byte at a time, so nothing past the line
 * end is consumed and the stream stays at the body for readBytes or readString. Once readLine or
 * readBytes sets endOfStream, readLine returns null.
 */
package calrinor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SimpleMimeReader {
  private static final String ASCII = "US-ASCII";
  private static final String SEPARATORS = ":";
  private static final byte[] CRLF = Charset.forName(ASCII).encode("\r\n").array();
  private static final int READ_CHUNK_SIZE = 8192;

  private boolean endOfStream;
  private byte[] byteBuffer;
  private final InputStream inStream;


  public SimpleMimeReader(InputStream inStream) {
    if (inStream == null) {
      throw new IllegalArgumentException("stream cannot be null");
    }

    this.inStream = inStream;
    this.byteBuffer = new byte[1024];
  }

  /**
   * Returns the line without its CRLF, the partial text if the stream ends first, or null if it
   * ended before any byte.
   */
  public String readLine() throws IOException {
    int numBytes = 0;
    int crLfIndex = 0;

    while (!this.endOfStream) {
      // Doubles the buffer, copying the bytes read so far.
      if (numBytes >= this.byteBuffer.length) {
        resizeByteBuffer(numBytes);
      }

      int numBytesRead = this.inStream.read(this.byteBuffer, numBytes, 1);
      this.endOfStream = (numBytesRead < 0);

      if (this.endOfStream) {
        continue;
      }

      numBytes++;

      // crLfIndex counts how much of CR LF has just been matched, and a mismatch resets it. For
      // example, bytes 'a', CR, LF end the loop with numBytes 3 and the text "a".
      if (CRLF[crLfIndex] == byteBuffer[numBytes - 1]) {
        crLfIndex++;
        if (crLfIndex == CRLF.length) {
          // end of line, break from loop
          break;
        }
      } else if (crLfIndex != 0) {
        crLfIndex = 0;
      }
    }

    return (this.endOfStream && (numBytes == 0)) ? null
        : ((crLfIndex == CRLF.length) ? new String(this.byteBuffer, 0, numBytes - CRLF.length, ASCII)
            : new String(this.byteBuffer, 0, numBytes, ASCII));
  }

  public MimeHeaders readHeaders() throws IOException {

    MimeHeaders headers = new MimeHeaders();
    // Stops at the first empty line or at end of stream. A repeated key replaces its earlier
    // value.
    for (String line = readLine(); !StringUtil.isNullOrEmpty(line); line = readLine()) {
      // separate out keys/values
      String[] fields = line.split(SEPARATORS, 2);
      // Splitting at the first colon only keeps any ':' inside the value.
      if (fields.length == 2) {
        headers.put(fields[0].trim(), fields[1].trim());
      } else {
        // A line without a colon becomes a key with an empty value.
        headers.put(fields[0].trim(), "");
      }
    }

    return headers;
  }

  /**
   * Reads exactly byteCount bytes. The buffer starts at no more than 8192 bytes and doubles as it
   * fills, capped at byteCount, so the result length equals byteCount. For example, 20000 bytes
   * grow the buffer 8192, 16384, 20000.
   */
  public byte[] readBytes(int byteCount) throws IOException {
    byte[] buffer = new byte[Math.min(byteCount, READ_CHUNK_SIZE)];
    int bytesRead = 0;
    while (bytesRead < byteCount) {
      if (bytesRead == buffer.length) {
        buffer = Arrays.copyOf(buffer, (int) Math.min((long) byteCount, (long) buffer.length * 2));
      }
      int count = this.inStream.read(buffer, bytesRead, buffer.length - bytesRead);
      // A stream that ends early fails the whole read instead of returning part of a body.
      if (count <= 0) {
        this.endOfStream = true;
        throw new IOException("Unexpected end of stream");
      }
      bytesRead += count;
    }
    return buffer;
  }

  public String readString(int byteCount, Charset charset) throws IOException {
    return new String(readBytes(byteCount), charset.name());
  }

  public boolean isEndOfStream() {
    return this.endOfStream;
  }

  private void resizeByteBuffer(int numBytesToCopy) {
    byte[] newBuffer = new byte[this.byteBuffer.length * 2];
    if (numBytesToCopy > 0) {
      System.arraycopy(this.byteBuffer, 0, newBuffer, 0, numBytesToCopy);
    }
    this.byteBuffer = newBuffer;
  }
}
