/*
 * Treats null and the zero-length string as empty; whitespace-only strings count as non-empty.
 */
package shade.com.aliyun.emr.fs.common;

public class StringUtils {
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
