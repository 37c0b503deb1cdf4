/*
 * Static string helpers: null and empty checks, trailing-whitespace trimming, null-aware equality,
 * lenient boolean parsing, charset conversions that rethrow unsupported encodings as unchecked
 * exceptions, and query-string parsing.
 */
package calrinor.util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtil {
  private static final Logger log = LoggerFactory.getLogger(StringUtil.class);

  private StringUtil() {
    // prevent instantiation
  }

  public static boolean isNullOrEmpty(String str) {
    return ((str == null) || (str.length() == 0));
  }

  /**
   * Walks back from the end past whitespace. An all-whitespace string gives "", and null throws.
   */
  public static String trimEnd(String str) {
    if (str == null) {
      throw new IllegalArgumentException("str cannot be null");
    }
    int i;
    for (i = str.length() - 1; i >= 0 && Character.isWhitespace(str.charAt(i)); i--) {
    }
    return i >= 0 ? str.substring(0, i + 1) : "";
  }

  /**
   * Two nulls count as equal; a single null does not.
   */
  public static boolean equal(String s1, String s2) {
    return (s1 == s2) ? true : ((s1 == null) || (s2 == null) ? false : s1.equals(s2));
  }

  /**
   * After trimming, accepts true or false in any case, and 1 or 0. Anything else, including null,
   * gives null rather than false.
   */
  public static Boolean parseBoolean(String value) {
    if (value != null) {
      value = value.trim();
    }
    return ((("true".equalsIgnoreCase(value)) || ("1".equals(value)))) ? Boolean.TRUE
        : ((("false".equalsIgnoreCase(value)) || ("0".equals(value)))) ? Boolean.FALSE : null;
  }

  /**
   * Includes only the frames, one per line, without the exception's message or causes.
   */
  public static String stackTraceAsString(Throwable e) {
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement element : e.getStackTrace()) {
      sb.append(element.toString());
      sb.append("\n");
    }
    return sb.toString();
  }

  public static String stringFromBytes(byte[] bytes, int start, int length, String charSetName) {
    try {
      return new String(bytes, start, length, charSetName);
    } catch (UnsupportedEncodingException e) {
      log.error("Unexpected exception decoding string", e);
      throw new RuntimeException("Unexpected unsupported encoding", e);
    }
  }

  public static byte[] bytesFromString(String str, String charSetName) {
    try {
      return str.getBytes(charSetName);
    } catch (UnsupportedEncodingException e) {
      log.error("Unexpected exception encoding string", e);
      throw new RuntimeException("Unexpected unsupported encoding", e);
    }
  }

  /**
   * For example, "a?x=1&y&z=2=3" gives x=1, y=null and z=null, because a pair keeps its value only
   * when it splits into exactly two parts. Text after a second '?' is ignored, a repeated name
   * keeps its last value, and values are not URL-decoded.
   */
  public static Map<String, String> parseUrlQueryParameters(String url) {
    Map<String, String> parameters = new HashMap<String, String>();
    if (!isNullOrEmpty(url)) {
      // split url into parts
      String[] parts = url.split("\\?");
      if (parts.length > 1) {
        // split parameters into name-value pairs
        String[] params = parts[1].split("&");
        for (String s : params) {
          String[] paramParts = s.split("=");
          String name = paramParts[0];
          String value = null;
          if (paramParts.length == 2) {
            value = paramParts[1];
          }
          parameters.put(name, value);
        }
      }
    }
    return parameters;
  }
}
