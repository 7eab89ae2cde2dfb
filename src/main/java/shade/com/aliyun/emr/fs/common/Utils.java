package shade.com.aliyun.emr.fs.common;

import java.net.URI;

import org.apache.hadoop.fs.Path;

/**
 * Path helpers shared by the file systems and their stores. A "jindo path" is the full URI string
 * handed to the native side, e.g. jfs://ns/dir/file or oss://[id:secret@]bucket[.endpoint]/key.
 */
public class Utils {

    /**
     * Resolves a relative path against workingDir, then puts uri's scheme and authority on it,
     * replacing any the path already had (so a store can add or strip credentials).
     */
    public static Path qualifyPath(Path path, URI uri, Path workingDir) {
        // A relative path is resolved against workingDir first, so the result always has an
        // absolute path part.
        if (!path.isAbsolute()) {
            path = new Path(workingDir, path);
        }
        // Only the path part is kept. Any scheme, authority, query or fragment the path carried is
        // dropped in favour of uri's.
        return new Path(uri.getScheme(), uri.getAuthority(), path.toUri().getPath());
    }

    public static String pathToJindoPath(Path qualifiedPath) {
        return qualifiedPath.toString();
    }

    /**
     * The key is the URI path without its leading slash; the root gives "".
     */
    public static String pathToKey(Path path) {
        String key = path.toUri().getPath();
        // For example, /dir/file gives dir/file.
        return key.startsWith("/") ? key.substring(1) : key;
    }

    public static String maybeAddTrailingSlash(String key) {
        // An empty key (the root) stays empty rather than becoming "/". A key already ending in
        // "/" comes back unchanged.
        if (!key.isEmpty() && !key.endsWith("/")) {
            return key + "/";
        }
        return key;
    }
}
