package app.binding;

import java.util.Arrays;

/**
 * Comparisons and keys used by the editors.
 */
final class ObjectUtil {
  private ObjectUtil() {
  }

  /** Whether the two values differ; arrays are compared element by element. */
  static boolean differs(Object a, Object b) {
    // Only one level is compared by elements; nested arrays are compared with equals, which for
    // arrays means identity.
    if (a instanceof Object[] && b instanceof Object[]) {
      return !Arrays.equals((Object[]) a, (Object[]) b);
    }
    // Two nulls count as equal.
    return a == null ? b != null : !a.equals(b);
  }

  /** The key under which the texts of the option are looked up: prefix.name, or the name. */
  static String getKey(Bean bean) {
    Object prefix = bean.getAttribute(Bean.PREFIX_KEY);
    // With prefix "layout" and name "size" the key is "layout.size"; a prefix that is not a
    // non-empty String is ignored.
    return prefix instanceof String && ((String) prefix).length() > 0
        ? prefix + "." + bean.getName() : bean.getName();
  }
}
