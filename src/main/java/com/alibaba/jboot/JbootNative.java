/*
 * Holds the single process-wide bridge to the native library. A static initializer loads the
 * library and records, rather than throws, any load failure. instance() then reports that failure
 * or lazily builds the singleton. Construction creates the support, cache, storage and admin
 * objects, and init registers them natively in that order: support, cache, storage, admin. The
 * getters hand those same objects to callers, and getNativeConf reads the native configuration
 * JSON through the support object.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.jni.NativeClass;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class JbootNative extends NativeClass {
  private static Object initLock = new Object();

  /**
   * Fixed once by the static block; false makes checkLoaded, instance and init throw with the
   * loader's recorded error.
   */
  private static boolean loadSucceeded;

  private static JbootNative _instance = null;

  private JbootSupport jbootSupport = new JbootSupport();
  private JbootAdmin jbootAdmin;
  private JbootStorage jbootStorage;
  private JbootCache jbootCache = new JbootCache();

  static {
    NativeCodeLoader.load();
    // Capturing the error instead of throwing keeps class loading from failing, so the cause
    // surfaces later with a readable message.
    loadSucceeded = NativeCodeLoader.getError() == null;
  }

  public static void checkLoaded() {
    if (!loadSucceeded) {
      throw new RuntimeException("JbootNative loading failed: "
          + NativeCodeLoader.getError());
    }
  }

  public static JbootNative instance() {
    checkLoaded();
    initialize();
    return _instance;
  }

  private static void initialize() {
    // Fast path without locking; the second null check inside the lock stops two racing threads
    // from each constructing and registering an instance.
    if (_instance != null) {
      return;
    }
    synchronized (initLock) {
      if (_instance == null) {
        _instance = new JbootNative();
        _instance.init();
      }
    }
  }

  private JbootNative() {
    jbootStorage = new JbootStorage();
    jbootAdmin = new JbootAdmin();
  }

  /**
   * Re-checks loadSucceeded because it is reachable only through initialize, and it must not call
   * into native code when the library is absent.
   */
  private synchronized void init() {
    if (!loadSucceeded) {
      throw new RuntimeException("unable to init because NativeCodeLoader is not loaded, error:"
          + NativeCodeLoader.getError());
    }

    try {
      initNative(jbootSupport);
      initCache(jbootCache);
      initStorage(jbootStorage);
      initAdmin(jbootAdmin);
    } catch (Throwable e) {
      throw e;
    }
  }

  /**
   * Synchronized on the singleton, so configuration calls are serialized with init, destroy and
   * the other synchronized native methods.
   */
  public synchronized native void setConfDir(String confDir);

  public synchronized native void setOption(String key, String value);

  public JbootSupport getJbootSupport() {
    if (jbootSupport == null) {
      throw new RuntimeException("jbootSupport isn't correctly initialized");
    }

    return jbootSupport;
  }

  public JbootStorage getJbootStorage() {
    if (jbootStorage == null) {
      throw new RuntimeException("jbootStorage isn't correctly initialized");
    }

    return jbootStorage;
  }

  public JbootAdmin getJbootAdmin() {
    if (jbootAdmin == null) {
      throw new RuntimeException("jbootAdmin isn't correctly initialized");
    }

    return jbootAdmin;
  }

  public JbootCache getJbootCache() {
    if (jbootCache == null) {
      throw new RuntimeException("jbootCache isn't correctly initialized");
    }

    return jbootCache;
  }

  @Override
  public synchronized native void destroy();

  private synchronized native void initNative(JbootSupport jbootSupport);

  private synchronized native void initStorage(JbootStorage jbootStorage);

  private synchronized native void initCache(JbootCache jbootCache);

  private synchronized native void initAdmin(JbootAdmin jbootAdmin);

  /**
   * The native conf is a JSON map of section name to (conf key -> conf value);
   * all sections are flattened into one map of conf key -> conf value.
   */
  public static Map<String, String> getNativeConf() {
    JbootSupport jbootSupport = JbootNative.instance().getJbootSupport();
    String json = jbootSupport.getNativeConf();
    Map<String, String> resultMap = new HashMap<>();

    Gson gson = new Gson();
    Type sectionMapType = new TypeToken<Map<String, Map<String, String>>>() {}.getType();
    // Gson returns null for null or empty input, which yields an empty map below.
    Map<String, Map<String, String>> sectionMap = gson.fromJson(json, sectionMapType);

    if (sectionMap == null) {
      return resultMap;
    }

    for (Map.Entry<String, Map<String, String>> section : sectionMap.entrySet()) {
      for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
        // When a key appears in several sections, the value from the section visited last wins.
        resultMap.put(entry.getKey(), entry.getValue());
      }
    }
    return resultMap;
  }
}
