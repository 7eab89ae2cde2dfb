package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;

/**
 * Layout of magic commit paths. A task writes to
 * {@code <dest>/__magic/<job attempt>/<task attempt>/__base/<relative path>}; the data goes to
 * {@code <dest>/<relative path>} as an uncompleted multipart upload, and the committer completes
 * it. The elements between __magic and __base are the committer's; a magic path without __base
 * maps to {@code <dest>/<file name>}. The committer's own records (.pending, .pendingset) under
 * __magic are plain files.
 */
public final class MagicCommitPaths {
  static final String MAGIC = "__magic";
  static final String BASE = "__base";
  static final String PENDING_SUFFIX = ".pending";
  static final String PENDINGSET_SUFFIX = ".pendingset";

  private MagicCommitPaths() {
  }

  /**
   * True for a file below a __magic directory that is not a committer record.
   */
  public static boolean isMagicCommitPath(Path path) {
    List<String> elements = splitPathToElements(path);
    // Only the first __magic element counts.
    int magic = elements.indexOf(MAGIC);
    // __magic as the last element is the directory itself, not a file below it.
    if (magic < 0 || magic == elements.size() - 1) {
      return false;
    }
    String name = elements.get(elements.size() - 1);
    // Committer records are plain files, not uploads.
    return !name.endsWith(PENDING_SUFFIX) && !name.endsWith(PENDINGSET_SUFFIX);
  }

  /**
   * Maps a magic path to scheme://authority/dest/relative path (see the class comment); the
   * authority is given by the caller so that it may carry credentials.
   */
  public static Path pathOfFinalDestination(Path magicPath, String authority) {
    List<String> elements = splitPathToElements(magicPath);
    // A path without __magic makes indexOf return -1, and subList then throws. Callers pass magic
    // paths only.
    int magic = elements.indexOf(MAGIC);
    List<String> dest = new ArrayList<>(elements.subList(0, magic));
    List<String> children = elements.subList(magic + 1, elements.size());
    int base = children.indexOf(BASE);
    // __base needs something after it. For example, /out/__magic/j/t/__base/a/b maps to /out/a/b,
    // while /out/__magic/j/t/f maps to /out/f.
    if (base >= 0 && base < children.size() - 1) {
      dest.addAll(children.subList(base + 1, children.size()));
    } else {
      dest.add(children.get(children.size() - 1));
    }
    // The scheme comes from the magic path and the authority from the caller.
    return new Path(magicPath.toUri().getScheme(), authority, "/" + String.join("/", dest));
  }

  private static List<String> splitPathToElements(Path path) {
    List<String> elements = new ArrayList<>();
    for (String element : path.toUri().getPath().split("/")) {
      // Empty elements are dropped, so a leading slash or doubled slashes add none.
      if (!element.isEmpty()) {
        elements.add(element);
      }
    }
    return elements;
  }
}
