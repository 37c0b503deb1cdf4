/*
 * Converts System.nanoTime to milliseconds for measuring intervals, not wall-clock time.
 */
package calrinor.util;

public class MonotonicTimeUtil {
  private MonotonicTimeUtil() {
  }

  public static long currentTimeMillis() {
    return System.nanoTime() / 1000000;
  }
}
