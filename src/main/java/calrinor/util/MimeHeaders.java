/*
 * A string-keyed header map with helpers that read values as integers or as strings that are never
 * null.
 */
package calrinor.util;

import java.util.HashMap;

public class MimeHeaders extends HashMap<String, String> {
  /**
   * Returns -1 when the header is missing or is not a decimal integer. Integer.parseInt throws
   * NumberFormatException for null as well as for text like "12a", so both cases keep the starting
   * value.
   */
  public int getIntHeader(String name) {
    String value = get(name);
    int i = -1;

    try {
      i = Integer.parseInt(value);
    } catch (NumberFormatException ignore) {
    }

    return i;
  }

  /**
   * Parses the same way, but returns the caller's fallback on failure. For example,
   * getIntHeader("X", 0) on a missing key gives 0.
   */
  public int getIntHeader(String name, int defaultValue) {
    String value = get(name);

    try {
      defaultValue = Integer.parseInt(value);
    } catch (NumberFormatException ignore) {
    }

    return defaultValue;
  }

  public int getContentLength() {
    return getIntHeader("Content-Length");
  }

  public String getContentType() {
    return getHeaderValue("Content-Type");
  }

  public String getContentDescription() {
    return getHeaderValue("Content-Description");
  }

  public String getContentParameters() {
    return getHeaderValue("Content-Parameters");
  }

  /**
   * Turns a missing key into an empty string.
   */
  private String getHeaderValue(String header) {
    String value = get(header);
    if (value == null) {
      value = "";
    }
    return value;
  }
}
