/*
 * Defines the configuration keys for the HDFS stream cache, with their defaults, grouped into
 * nested interfaces by concern: Common, DfsClient, FsCache and JindoCache. Every key is PREFIX
 * joined to a suffix, so changing PREFIX renames all of them at once. main prints a chosen set of
 * key/default pairs, one per line, and uses null where a key has no default constant.
 */
package shade.com.aliyun.emr.fs.hdfs;

import com.alibaba.jboot.protocols.JniRequestWrapper;

public interface JindoHdfsStreamCacheConfigKeys {
  /**
   * Each key below starts with this text; for example, Common's "files.min.size" becomes
   * "fs.hdfs.cache.files.min.size".
   */
  String PREFIX = "fs.hdfs.cache.";

  interface Common {

    /**
     * No default constant is declared, so main prints null for this key.
     */
    String CACHE_NAMESERVICES_KEY =  PREFIX + "nameservices";

    String CACHE_FILES_MIN_SIZE_KEY = PREFIX + "files.min.size";
    long CACHE_FILES_MIN_SIZE_DEFAULT = 1L; // Only cache the files that size >= 1 byte.

    String CACHE_FILES_PATTERN_KEY = PREFIX + "files.pattern";
    /**
     * As a Java literal this is the regex [\S]*, which matches any run of non-whitespace
     * characters, including the empty string.
     */
    String CACHE_FILES_PATTERN_DEFAULT = "[\\S]*"; // default cache all files;

    /**
     * No default is declared here. JindoHttpControlStreamHook implements the hook interface and
     * spells out its own keys under "fs.hdfs.cache.hook.http." as literals.
     */
    String STREAM_HOOK_IMPL_KEY = PREFIX + "hook.impl";

    String CACHE_BACKEND_TYPE_KEY = PREFIX + "backend";
    String CACHE_BACKEND_TYPE_DEFAULT = "jindo";
    String CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_KEY = PREFIX + "check-file-hash";
    boolean CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_DEFAULT = false;

    String CACHE_BUFFER_SIZE_KEY = PREFIX + "buffer.size";
    /**
     * The L suffix makes the product a long: 1024 * 1024 = 1,048,576.
     */
    long CACHE_BUFFER_SIZE_DEFAULT = 1024 * 1024L; // 1M

    String CACHE_PREF_LOG_ENABLED_KEY = PREFIX + "pref.log";
    boolean CACHE_PREF_LOG_ENABLED_DEFAULT = false;
  }

  interface DfsClient {
    String CACHE_BACKEND_CHECK_PREAD_KEY = PREFIX + "use-pread";
    boolean CACHE_BACKEND_CHECK_PREAD_DEFAULT = true; // default use pread


    String HEDGED_READ_ENABLE = PREFIX + "hedged.read.enable";
    boolean HEDGED_READ_ENABLE_DEFAULT = false;
    String HEDGED_READ_THRESHOLD_MILLIS_KEY = PREFIX + "hedged.read.threshold.millis";
    /**
     * Read as milliseconds, going by the key suffix "threshold.millis".
     */
    long HEDGED_READ_THRESHOLD_MILLIS_DEFAULT = 500;
    /**
     * Unlike the two hedged-read keys above, this key has no default constant.
     */
    String HEDGED_READ_THREADPOOL_SIZE_KEY = PREFIX + "hedged.read.threadpool.size";
  }

  interface FsCache {
    String CACHE_BACKEND_FS_KEY = PREFIX + "backend.fs";
    String CACHE_BACKEND_FS_DEFAULT = "hdfs://localhost:8020";

    String CACHE_BACKEND_ROOT_DIR_KEY = PREFIX + "backend.fs.store-dir";
    String CACHE_BACKEND_ROOT_DIR_DEFAULT = "/backend_storage";

    String CACHE_FILES_UMASK_KEY = PREFIX + "files.umask";
    String CACHE_FILES_UMASK_DEFAULT = "000";
  }

  interface JindoCache {

    String CACHE_BACKEND_JINDO_NS_KEY = PREFIX + "backend.namespace";
    /**
     * The default comes from the JniRequestWrapper library constant, so it changes whenever that
     * constant does.
     */
    String CACHE_BACKEND_JINDO_NS_DEFAULT = JniRequestWrapper.STREAM_CACHE_MODE_NS_NAME;

    String CACHE_BACKEND_JINDO_OUTPUT_ENABLE_KEY = PREFIX + "output";
    boolean CACHE_BACKEND_JINDO_OUTPUT_ENABLE_DEFAULT = false;

    String CACHE_BACKEND_JINDO_INPUT_ENABLE_KEY = PREFIX + "input";
    boolean CACHE_BACKEND_JINDO_INPUT_ENABLE_DEFAULT = true;

    String CACHE_BACKEND_JINDO_INPUT_MAX_KEY = PREFIX + "input.count";
    int CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT =  20;

    String CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_KEY = PREFIX + "input.read-prefetch.count";
    int CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_DEFAULT = 10;

    String CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_KEY = PREFIX + "input.write-cache.count";
    int CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT = 10;

    String CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY = PREFIX + "input.write-cache.timeout-in-ms";
    /**
     * Equal to 30 seconds. HdfsBlockletAsyncTask reads this key with conf.getLong and uses it as
     * the time limit, in milliseconds, for reading one blocklet and writing it to the cache.
     */
    long CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT = 30_000;

    String CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_KEY = PREFIX + "input.close-cache.timeout-in-ms";
    /**
     * Equal to 45 seconds, which is longer than the 30-second write-cache limit above.
     */
    long CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT = 45_000;

    String CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_KEY = PREFIX + "input.max.oss-fail-count";
    /**
     * main does not print this key, and it prints nothing from DfsClient or FsCache.
     */
    int CACHE_BACKEND_JINDO_INPUT_MAX_OSS_FAIL_DEFAULT =  20;
  }

  /**
   * Prints pairs in the order written below, not grouped by interface.
   */
  static void main(String[] args) {
    // null is passed literally because this key has no default constant.
    print(Common.CACHE_NAMESERVICES_KEY,                null                                                  );
    print(Common.CACHE_FILES_MIN_SIZE_KEY,              Common.CACHE_FILES_MIN_SIZE_DEFAULT                   );
    print(Common.CACHE_FILES_PATTERN_KEY,               Common.CACHE_FILES_PATTERN_DEFAULT                    );
    print(Common.STREAM_HOOK_IMPL_KEY,                  null                                                  );
    print(Common.CACHE_BACKEND_TYPE_KEY,                Common.CACHE_BACKEND_TYPE_DEFAULT                     );
    print(Common.CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_KEY, Common.CACHE_BACKEND_CHECK_FILE_HASH_ENABLE_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_ENABLE_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_OUTPUT_ENABLE_KEY, JindoCache.CACHE_BACKEND_JINDO_OUTPUT_ENABLE_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_MAX_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_MAX_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_READ_PREFETCH_MAX_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_NS_KEY, JindoCache.CACHE_BACKEND_JINDO_NS_DEFAULT);
    print(Common.CACHE_BUFFER_SIZE_KEY, Common.CACHE_BUFFER_SIZE_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_WRITE_CACHE_TIMEOUT_IN_MS_DEFAULT);
    print(JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_KEY, JindoCache.CACHE_BACKEND_JINDO_INPUT_CLOSE_CACHE_TIMEOUT_IN_MS_DEFAULT);
    print(Common.CACHE_PREF_LOG_ENABLED_KEY, Common.CACHE_PREF_LOG_ENABLED_DEFAULT);
  }

  /**
   * String concatenation renders null as "null" and boxed numbers by value, so
   * print(Common.CACHE_BUFFER_SIZE_KEY, 1048576L) prints "fs.hdfs.cache.buffer.size 1048576".
   */
  static void print(String key, Object value) {
    System.out.println(key + " " + value);
  }
}
