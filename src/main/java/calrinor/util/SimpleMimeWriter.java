/*
 * Writes the matching format: ASCII text followed by CR LF, headers as "key: value" lines, and raw
 * bytes passed through as given.
 */
package calrinor.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class SimpleMimeWriter {
  private static Charset ASCII = Charset.forName("US-ASCII");
  private static byte[] CRLF = ASCII.encode("\r\n").array();

  private final OutputStream stream;


  public SimpleMimeWriter(OutputStream stream) {
    if (stream == null) {
      throw new IllegalArgumentException("stream cannot be null");
    }
    this.stream = stream;
  }

  public void flush() throws IOException {
    this.stream.flush();
  }

  public void writeBytes(byte[] buffer) throws IOException {
    this.stream.write(buffer, 0, buffer.length);
  }

  public void writeBytes(byte[] buffer, int offset, int length) throws IOException {
    this.stream.write(buffer, offset, length);
  }

  public void writeCrLf() throws IOException {
    writeBytes(CRLF);
  }

  /**
   * Flushes after every line, so each line is pushed to the underlying stream at once.
   */
  public void writeLine(String line) throws IOException {
    writeBytes(ASCII.encode(line).array());
    writeCrLf();
    flush();
  }

  /**
   * value must be non-null, because its toString supplies the text after the colon and space.
   */
  public void writeHeader(String key, Object value) throws IOException {
    writeLine(String.format("%s: %s", key, value.toString()));
  }

  public void close() throws IOException {
    this.stream.close();
  }
}
