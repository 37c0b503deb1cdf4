package calrinor.util;

import java.util.UUID;

public class UUIDUtil {
  /** The empty UUID. All fields consist of 0 bits. */
  public static final UUID EmptyUUID = new UUID(0, 0);

  private UUIDUtil() {
    // prevent instantiation
  }

  /**
   * Creates a UUID whose most significant bits are the byte-reversed id and whose least
   * significant bits are zero.
   * @param id
   *        The value for the most significant bits of the UUID.
   * @return The newly created UUID instance.
   */
  public static UUID createUUID(long id) {
    // Example: id 1 gives most significant bits 0x0100000000000000.
    return new UUID(Long.reverseBytes(id), 0);
  }
}
