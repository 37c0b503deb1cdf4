package calrinor.util;

/**
 * A binary object retrieved from the server's storage: its content type and its bytes.
 */
public class BinaryObject {
  private final String contentType;
  private final byte[] data;

  /**
   * @param contentType the MIME type of the object
   * @param data the object's bytes, stored as given
   */
  public BinaryObject(String contentType, byte[] data) {
    this.contentType = contentType;
    // The array is not copied, so later changes to the caller's array show up here.
    this.data = data;
  }
}
