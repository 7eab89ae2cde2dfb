/*
 * Holds one version constant and looks up its name.
 */
package valbenia.protocol.type;

/**
 * major version
 */
@SuppressWarnings("unused")
public final class MajorVersion {
  private MajorVersion() { }
  public static final short MAJOR_V1 = 1;

  public static final String[] names = { "MAJOR_V1", };

  /**
   * Subtracts MAJOR_V1 first, so only 1 resolves to a name.
   */
  public static String name(int e) { return names[e - MAJOR_V1]; }
}
