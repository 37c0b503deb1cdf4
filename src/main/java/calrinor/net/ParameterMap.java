package calrinor.net;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses URL query strings, such as the Content-Parameters header of a multipart part.
 */
public class ParameterMap {

  private ParameterMap() {
    // prevent instantiation
  }

  /**
   * Parses a URL query of the form name=value&amp;name=value. Names and values are URL-decoded
   * (UTF-8); anything up to a '?' is skipped, a pair without '=' gets an empty value and a repeated
   * name keeps its last value.
   *
   * @param query the query; null or empty gives an empty map
   * @return the parameters by name
   */
  public static Map<String, String> parse(String query) {
    Map<String, String> parameters = new HashMap<String, String>();
    if (query == null) {
      return parameters;
    }

    // indexOf gives -1 when there is no '?', so +1 keeps the whole string. "a?x=1" becomes "x=1".
    query = query.substring(query.indexOf('?') + 1);
    for (String pair : query.split("&")) {
      // Empty pieces, from "&&" or a trailing '&', are skipped.
      if (pair.length() == 0) {
        continue;
      }
      // Only the first '=' splits the pair, so "a=b=c" gives the value "b=c".
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      parameters.put(decode(name), decode(value));
    }
    return parameters;
  }

  private static String decode(String s) {
    try {
      // URLDecoder also turns '+' into a space.
      return URLDecoder.decode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unexpected unsupported encoding", e);
    }
  }
}
