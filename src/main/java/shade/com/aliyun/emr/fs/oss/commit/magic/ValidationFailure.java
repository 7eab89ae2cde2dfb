package shade.com.aliyun.emr.fs.oss.commit.magic;

import java.io.IOException;

/**
 * Commit data failed validation.
 */
public class ValidationFailure extends IOException {

  public ValidationFailure(String message, Object... args) {
    // message is a format string: args fill its specifiers, and a literal % must be written as %%.
    super(String.format(message, args));
  }

  /**
   * Throws a ValidationFailure with the formatted message when expression is false.
   */
  public static void verify(boolean expression, String message, Object... args)
      throws ValidationFailure {
    if (!expression) {
      throw new ValidationFailure(message, args);
    }
  }
}
