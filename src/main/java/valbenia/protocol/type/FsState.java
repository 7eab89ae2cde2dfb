/*
 * Defines fourteen byte codes, 0 through 13, as constants, with names holding each code's label at
 * the index equal to its value.
 */
package valbenia.protocol.type;

@SuppressWarnings("unused")
public final class FsState {
  private FsState() { }
  public static final byte Creating = 0;
  public static final byte Finalized = 1;
  public static final byte Standard = 2;
  public static final byte LocalOnly = 3;
  public static final byte IA = 4;
  public static final byte Archived = 5;
  public static final byte Uncached = 6;
  public static final byte Cached = 7;
  public static final byte ToCache = 8;
  public static final byte ToUncache = 9;
  public static final byte ToAR = 10;
  public static final byte ToIA = 11;
  public static final byte ToStandard = 12;
  public static final byte Unknown = 13;

  public static final String[] names = { "Creating", "Finalized", "Standard", "LocalOnly", "IA", "Archived", "Uncached", "Cached", "ToCache", "ToUncache", "ToAR", "ToIA", "ToStandard", "Unknown", };

  /**
   * Indexes names directly by the code, so name(FsState.ToIA) returns "ToIA"; a value below 0 or
   * above 13 throws ArrayIndexOutOfBoundsException.
   */
  public static String name(int e) { return names[e]; }
}
