/*
 * Constants naming configuration keys and defaults for the proxy stream cache. They are split into
 * settings any backend uses and settings for the jindo backend, plus a main that prints key and
 * default pairs. Most keys sit under the "fs.proxy.cache." prefix, but the two keys enabling oss
 * read and write caching do not.
 */
package shade.com.aliyun.emr.fs.proxy;

import com.alibaba.jboot.protocols.JniRequestWrapper;

/**
 * Jindo stream cache keys.
 */
public interface JindoStreamCacheConfigKeys {
    /**
     * Prepended to each key built from it below; for example, "nameservices" becomes
     * "fs.proxy.cache.nameservices".
     */
    String PREFIX = "fs.proxy.cache.";

    interface Common {
        String CACHE_ENABLE_OSS_READ = "jindo.fs.cache.enable.oss.read";
        boolean CACHE_ENABLE_OSS_READ_DEFAULT = true;
        String CACHE_ENABLE_OSS_WRITE = "jindo.fs.cache.enable.oss.write";
        boolean CACHE_ENABLE_OSS_WRITE_DEFAULT = true;

        /**
         * Read as a comma-separated list by JindoCacheUtils.needCache; with no value nothing is
         * cached.
         */
        String CACHE_NAMESERVICES_KEY = PREFIX + "nameservices";

        String CACHE_FILES_MIN_SIZE_KEY = PREFIX + "files.min.size";
        long CACHE_FILES_MIN_SIZE_DEFAULT = 1;
        String CACHE_FILES_PATTERN_KEY = PREFIX + "files.pattern";
        /**
         * Written as "[\\S]*" in source, this is the regex [\S]*, which matches any string without
         * whitespace, the empty string included; needCache requires a full match.
         */
        String CACHE_FILES_PATTERN_DEFAULT = "[\\S]*";

        String STREAM_HOOK_IMPL_KEY = PREFIX + "hook.impl";

        String CACHE_BACKEND_TYPE_KEY = PREFIX + "backend";
        String CACHE_BACKEND_TYPE_DEFAULT = "jindo";

        String CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_KEY = PREFIX + "check-file-hash";
        boolean CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_DEFAULT = false;

        String CACHE_BUFFER_SIZE_KEY = PREFIX + "buffer.size";
        /**
         * 1048576 bytes is 1 MiB.
         */
        long CACHE_BUFFER_SIZE_DEFAULT = 1048576;

        String CACHE_PREF_LOG_ENABLED_KEY = PREFIX + "pref.log";
        boolean CACHE_PREF_LOG_ENABLED_DEFAULT = false;
    }

    interface JindoCache {
        String CACHE_BACKEND_JINDO_NS_KEY = PREFIX + "backend.jindo.ns";
        /**
         * The default is the stream cache nameservice name defined by JniRequestWrapper.
         */
        String CACHE_BACKEND_JINDO_NS_DEFAULT = JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME;

        String CACHE_BACKEND_JINDO_OUTPUT_ENABLE_KEY = PREFIX + "output";
        boolean CACHE_BACKEND_JINDO_OUTPUT_ENABLE_DEFAULT = false;

        String CACHE_BACKEND_JINDO_INPUT_ENABLE_KEY = PREFIX + "input";
        /**
         * JindoProxyFileSystem.open reads this on every call, so input wrapping stays on unless it
         * is set to false.
         */
        boolean CACHE_BACKEND_JINDO_INPUT_ENABLE_DEFAULT = true;

        String CACHE_BACKEND_JINDO_INPUT_MAX_KEY = PREFIX + "input.count";
        /**
         * Upper bound on the shared counter that JindoProxyFileSystem checks before wrapping a
         * stream.
         */
        int CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT = 40;

        String CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_KEY = PREFIX + "input.read-prefetch.count";
        int CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_DEFAULT = 10;

        String CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_KEY = PREFIX + "input.write-cache.count";
        int CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT = 10;

        String CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY =
            PREFIX + "input.write-cache.timeout-in-ms";
        /**
         * 300 * 1000 ms is five minutes; the close-cache timeout below uses the same value.
         */
        long CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT = 300 * 1000;
        String CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_KEY =
            PREFIX + "input.close-cache.timeout-in-ms";
        long CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT = 300 * 1000;

        String CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_KEY = PREFIX + "input.max.oss-fail-count";
        int CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT = 20;
    }

    /**
     * Interface static methods are implicitly public, so this runs as a program listing the keys
     * it names with their defaults. Keys without a default print "null", as in
     * "fs.proxy.cache.nameservices null".
     */
    static void main(String[] args) {
        print(Common.CACHE_NAMESERVICES_KEY,
                null);
        print(Common.CACHE_FILES_MIN_SIZE_KEY,
                Common.CACHE_FILES_MIN_SIZE_DEFAULT);
        print(Common.CACHE_FILES_PATTERN_KEY,
                Common.CACHE_FILES_PATTERN_DEFAULT);

        print(Common.STREAM_HOOK_IMPL_KEY,
                null);

        print(Common.CACHE_BACKEND_TYPE_KEY,
                Common.CACHE_BACKEND_TYPE_DEFAULT);

        print(Common.CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_KEY,
                Common.CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_DEFAULT);

        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_DEFAULT);
        print(JindoCache.CACHE_BACKEND_JINDO_OUTPUT_ENABLE_KEY,
                JindoCache.CACHE_BACKEND_JINDO_OUTPUT_ENABLE_DEFAULT);
        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT);
        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT);
        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_DEFAULT);

        print(JindoCache.CACHE_BACKEND_JINDO_NS_KEY,
                JindoCache.CACHE_BACKEND_JINDO_NS_DEFAULT);

        print(Common.CACHE_BUFFER_SIZE_KEY,
                Common.CACHE_BUFFER_SIZE_DEFAULT);

        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT);
        print(JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_KEY,
                JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT);

        print(Common.CACHE_PREF_LOG_ENABLED_KEY,
                Common.CACHE_PREF_LOG_ENABLED_DEFAULT);
    }

    static void print(final String key, final Object value) {
        System.out.println(key + " " + value);
    }

}
