package shade.com.aliyun.emr.jindo.distcp;

/**
 * Name helpers of the copy job. A suffix is the text after the last dot of the last path segment,
 * without the dot.
 */
class Utils {

    /**
     * Turns colons into slashes and drops empty segments, e.g. "/a//b:c/" gives "a/b/c".
     */
    static String cleanupColonsAndSlashes(String s) {
        StringBuilder sb = new StringBuilder();
        for (String segment : s.replace(':', '/').split("/")) {
            if (!segment.isEmpty()) {
                // A slash goes only between kept segments, so the result has no leading or
                // trailing slash.
                sb.append(sb.length() == 0 ? "" : "/").append(segment);
            }
        }
        return sb.toString();
    }

    /**
     * "" when the last segment has no dot, e.g. "dir.d/file".
     */
    static String getSuffix(String name) {
        // With no slash, lastIndexOf gives -1, so the whole name is the last segment.
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1);
    }

    /**
     * Replaces ".suffix" with the given text, e.g. ("a.gz", "2.snappy") gives "a2.snappy".
     */
    static String replaceSuffix(String name, String suffix) {
        int dot = name.lastIndexOf('.');
        // A dot counts only after the last slash. ("dir.d/file", ".gz") gives "dir.d/file.gz".
        return (dot > name.lastIndexOf('/') ? name.substring(0, dot) : name) + suffix;
    }

    static String appendSuffix(String name, String suffix) {
        return name + suffix;
    }

    static boolean isOssSchema(String scheme) {
        // A null scheme gives false.
        return "oss".equalsIgnoreCase(scheme);
    }
}
