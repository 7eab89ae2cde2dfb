/*
 * Names seven storage policy codes as byte constants, each equal to its position in names, so name
 * turns a code back into its label.
 */
package valbenia.protocol.type;

/**
 * Storage policy
 */
public final class StoragePolicy {
  private StoragePolicy() { }
  public static final byte AR = 0;
  public static final byte IA = 1;
  public static final byte COLD = 2;
  public static final byte WARM = 3;
  public static final byte HOT = 4;
  public static final byte TEMP = 5;
  public static final byte ALL_HDD = 6;

  public static final String[] names = { "AR", "IA", "COLD", "WARM", "HOT", "TEMP", "ALL_HDD", };

  /**
   * Throws ArrayIndexOutOfBoundsException for a code outside 0 to 6, for example 7.
   */
  public static String name(int e) { return names[e]; }
}
