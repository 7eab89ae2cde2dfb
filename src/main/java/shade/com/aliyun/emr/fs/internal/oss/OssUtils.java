/*
 * Turns Hadoop paths into OSS object keys and into readable strings. pathToKey accepts only
 * absolute paths and drops the leading slash, so /a/b becomes a/b. printOssPath keeps the scheme,
 * host and path but leaves out the port and user info, and returns just the path when there is no
 * scheme.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import java.net.URI;

import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OssUtils {
  final static Logger LOG = LoggerFactory.getLogger(OssUtils.class);

  static String pathToKey(Path path) {
    if (!path.isAbsolute()) {
      throw new IllegalArgumentException("Path must be absolute: " + path);
    }

    String absolutePath = path.toUri().getPath();
    return absolutePath.substring(1);
  }

  public static String printOssPath(Path path) {
    if (path == null) {
      return null;
    }
    URI uri = path.toUri();
    LOG.debug("path: " + path + ", uri: " + uri +
        ", schema :" + uri.getScheme() +
        ", authority: " + uri.getAuthority() +
        ", host: " + uri.getHost());
    if (uri.getScheme() != null) {
      return uri.getScheme() + "://" + uri.getHost() + uri.getPath();
    } else {
      return uri.getPath();
    }
  }
}
