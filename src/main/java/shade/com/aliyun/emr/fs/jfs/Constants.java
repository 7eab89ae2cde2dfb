/*
 * Holds the configuration key names under the fs.jfs. prefix, together with their defaults for the
 * jfs file system. Each key has a matching constant ending in _DEFAULT, which readers pass as the
 * fallback value, as JindoFileSystem does when it reads list-located.enable.
 */
package shade.com.aliyun.emr.fs.jfs;

public final class Constants {
  public static final String FS_JFS = "jfs";
  /**
   * Every key below begins with this prefix; for example, the block size key is fs.jfs.blocksize.
   */
  private static final String JFS_CONF_PREFIX_KEY = "fs." + FS_JFS + ".";

  /**
   * JFS and JindoFileSystem both return this value as their default port.
   */
  public static final int FS_JFS_DEFAULT_PORT = -1;

  public static final String FS_JFS_LOGIC_BLOCKSIZE = JFS_CONF_PREFIX_KEY + "blocksize";

  /**
   * 128L * 1024 * 1024 is 134217728 bytes, or 128 MiB. Unlike the other constants this one is not
   * final, so it can be reassigned at run time.
   */
  public static long FS_JFS_BLOCKSIZE_DEFAULT = 128L * 1024 * 1024;

  /**
   * The key name counts this timeout in seconds, so 600 is ten minutes and the summary default of
   * 3600 is one hour.
   */
  public static final String JINDO_FILESYSTEM_TIMEOUT =  JFS_CONF_PREFIX_KEY + "timeout.second";

  public static final int JINDO_FILESYSTEM_TIMEOUT_DEFAULT = 600;

  public static final String JINDO_FILESYSTEM_SUMMARY_TIMEOUT = JFS_CONF_PREFIX_KEY + "summary.timeout.second";

  public static final int JINDO_FILESYSTEM_SUMMARY_TIMEOUT_DEFAULT = 3600;

  public static final String JINDO_BLOCK_LOCATION_ENABLE =  JFS_CONF_PREFIX_KEY + "block.location.enable";

  public static final boolean JINDO_BLOCK_LOCATION_ENABLE_DEFAULT = true;

  public static final String JINDO_JBOOT_WRITER_BUFFER_SIZE = JFS_CONF_PREFIX_KEY + "write.buffer.size";

  /**
   * 1048576 bytes is 1 MiB.
   */
  public static final int JINDO_JBOOT_WRITER_BUFFER_SIZE_DEFAULT = 1048576;

  public static final String JINDO_DATA_VERIFY_ENABLE = JFS_CONF_PREFIX_KEY + "data.verify.enable";
  public static final boolean JINDO_DATA_VERIFY_ENABLE_DEFAULT = true;

  public static final String JINDO_JBOOT_READER_OSS_ONLY = JFS_CONF_PREFIX_KEY + "read.oss-only";
  public static final boolean JINDO_JBOOT_READER_OSS_ONLY_DEFAULT = false;

  public static final String JINDO_DIRECT_UPLOAD_ENABLE = JFS_CONF_PREFIX_KEY + "direct.upload.enable";
  public static final boolean JINDO_DIRECT_UPLOAD_ENABLE_DEFAULT = false;

  public static final String JINDO_ASYNC_UPLOAD_ENABLE = JFS_CONF_PREFIX_KEY + "async.upload.enable";
  public static final boolean JINDO_ASYNC_UPLOAD_ENABLE_DEFAULT = false;

  public static final String JINDO_LIST_LOCATED_ENABLE = JFS_CONF_PREFIX_KEY + "list-located.enable";
  public static final boolean JINDO_LIST_LOCATED_ENABLE_DEFAULT = true;

  public static final String JINDO_LIST_LOCATED_RECACHE_ENABLE = JFS_CONF_PREFIX_KEY + "list-located.recache.enable";
  public static final boolean JINDO_LIST_LOCATED_RECACHE_ENABLE_DEFAULT = true;

  public static final String JINDO_READ_OSS_PERCENT = JFS_CONF_PREFIX_KEY + "read.oss.percent";
  public static final int JINDO_READ_OSS_PERCENT_DEFAULT = 0;

  public static final String JINDO_BUFFER_POOL = JFS_CONF_PREFIX_KEY + "buffer.pool";
  public static final boolean JINDO_BUFFER_POOL_DEFAULT = false;

  public static final String JINDO_IS_FROM_CMD = JFS_CONF_PREFIX_KEY + "isCmd";
  public static final boolean JINDO_IS_FROM_CMD_DEFAULT = false;
}
