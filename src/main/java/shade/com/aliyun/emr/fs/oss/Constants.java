/*
 * Defines the configuration keys read for the OSS file system, each built by appending a suffix to
 * one shared prefix, together with a default value for most keys. Several keys have a deprecated
 * twin that differs only by a hyphen in place of the dot after "oss".
 */
package shade.com.aliyun.emr.fs.oss;

/**
 * All configurable keys and default values for JindoOss.
 */
public final class Constants {

  /**
   * Every key below starts with this prefix, so the suffix "oss.endpoint" becomes
   * "fs.jfs.cache.oss.endpoint"; changing it renames all keys at once.
   */
  private static final String CONF_PREFIX_KEY = "fs.jfs.cache.";

  // oss access key
  public static final String OSS_ACCESS_KEY_ID =
      CONF_PREFIX_KEY + "oss.accessKeyId";

  /**
   * Same setting as the key above, under the older hyphenated spelling; the access key id, secret,
   * security token and endpoint each have such a twin.
   */
  public static final String DEPRECATED_OSS_ACCESS_KEY_ID =
      CONF_PREFIX_KEY + "oss-accessKeyId";

  // oss secret key
  public static final String OSS_ACCESS_KEY_SECRET =
      CONF_PREFIX_KEY + "oss.accessKeySecret";

  public static final String DEPRECATED_OSS_ACCESS_KEY_SECRET =
      CONF_PREFIX_KEY + "oss-accessKeySecret";

  // oss sts token
  public static final String OSS_SECURITY_TOKEN =
      CONF_PREFIX_KEY + "oss.securityToken";
  public static final String DEPRECATED_OSS_SECURITY_TOKEN =
      CONF_PREFIX_KEY + "oss-securityToken";

  // oss endpoint
  public static final String OSS_ENDPOINT =
      CONF_PREFIX_KEY + "oss.endpoint";

  public static final String DEPRECATED_OSS_ENDPOINT =
      CONF_PREFIX_KEY + "oss-endpoint";

  // Default is any valid port
  public static final int OSS_DEFAULT_PORT = -1;

  // Virtual block size of oss file block locations
  public static final String OSS_VIRTUAL_BLOCK_SIZE =
      CONF_PREFIX_KEY + "oss-blocksize";
  /**
   * 128L << 20 is 134,217,728 bytes, that is 128 MiB.
   */
  public static final long OSS_VIRTUAL_BLOCK_SIZE_DEFAULT = 128L << 20;

  public static final String OSS_FILESYSTEM_TIMEOUT_IN_SECOND =
      CONF_PREFIX_KEY + "timeout.second";
  public static final int OSS_FILESYSTEM_TIMEOUT_IN_SECOND_DEFAULT = 10;

  public static final String OSS_BLOCK_LOCATION_ENABLE =
      CONF_PREFIX_KEY + "block.location.enable";
  public static final boolean OSS_BLOCK_LOCATION_ENABLE_DEFAULT = true;

  public static final String OSS_COPY_SIMPLE_MAX_BYTE =
      CONF_PREFIX_KEY + "copy.simple.max.byte";
  public static final long OSS_COPY_SIMPLE_MAX_BYTE_DEFAULT = -1L;

  public static final String OSS_ATOMIC_RENAME_ENABLE =
          CONF_PREFIX_KEY + "atomic-rename.enable";
  public static final boolean OSS_ATOMIC_RENAME_DEFAULT = false;

  public static final String OSS_WRITE_BUFFER_SIZE =
          CONF_PREFIX_KEY + "write.buffer.size";
  /**
   * 1,048,576 bytes, which is 1 MiB.
   */
  public static final int OSS_WRITE_BUFFER_SIZE_DEFAULT = 1048576;

  public static final String OSS_BUFFER_POOL =
      CONF_PREFIX_KEY + "buffer.pool";
  public static final boolean OSS_BUFFER_POOL_DEFAULT = false;

  public static final String OSS_SUMMARY_BATCH_SIZE =
          CONF_PREFIX_KEY + "get-summary.batch-size";
  public static final int OSS_SUMMARY_BATCH_SIZE_DEFAULT = 1000;
  /**
   * The default batch size equals this maximum, so the default is already the largest allowed
   * value.
   */
  public static final int OSS_SUMMARY_BATCH_SIZE_MAX = 1000;

  /**
   * Whether jindosdk verify the data uploaded to jindoosdk.
   */
  public static final String OSS_DATA_VERIFY_ENABLE =
          CONF_PREFIX_KEY + "data.verify.enable";
  public static final boolean OSS_DATA_VERIFY_ENABLE_DEFAULT = true;
}
