package com.alibaba.jboot;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native client library (test and run classpath only): the Java side that the
 * stand-in's C library hands every native call to. It runs the call at once on the local store
 * of StandInStore and answers the way the native library does: natives that return a JbootFuture
 * get one that is already completed, through handleResult or handleError with the library's error
 * codes; the others get their value directly.
 */
public final class NativeStandIn {
  static final int EXISTS = 25000;
  static final int NOT_FOUND = 25002;
  static final int RENAME_REFUSED = 25010;
  static final int ACCESS_DENIED = 25016;
  static final int FAILED = 29000;

  /** A failure to answer with a native error code. */
  static final class NativeError extends RuntimeException {
    final int code;

    NativeError(int code, String message) {
      super(message);
      this.code = code;
    }
  }

  private static final Map<String, Class<?>> HANDLERS = new HashMap<>();

  static {
    HANDLERS.put("JbootStorage", StandInStorage.class);
    HANDLERS.put("JbootCache", StandInCache.class);
    HANDLERS.put("JbootAdmin", StandInAdmin.class);
    HANDLERS.put("JbootBlockletWriter", StandInStreams.class);
    HANDLERS.put("JbootBlockletReader", StandInStreams.class);
  }

  private NativeStandIn() {
  }

  /**
   * Entry point of the C side: self is the Java peer whose native method was called.
   */
  public static Object call(Object self, String name, Object[] args) throws Throwable {
    String peer = self.getClass().getSimpleName();
    if (peer.equals("JbootNative")) {
      return null;
    }
    if (peer.equals("JbootSupport")) {
      return name.equals("getLogName") ? "jboot-standin" : StandInStore.settingsAsJson();
    }
    Class<?> handler = HANDLERS.get(peer);
    boolean withSelf = handler == StandInStreams.class;
    Method method = find(handler, name, args.length + (withSelf ? 1 : 0));
    Object[] callArgs = args;
    if (withSelf) {
      callArgs = new Object[args.length + 1];
      callArgs[0] = self;
      System.arraycopy(args, 0, callArgs, 1, args.length);
    }
    // destroy returns nothing, and the namespace and audit log calls answer directly
    boolean future = method.getReturnType() != void.class
        && !name.equals("getNamespaceInfo") && !name.equals("getAuditLogBucket");
    JbootFuture result = new JbootFuture();
    try {
      Object value;
      synchronized (StandInStore.class) {
        value = method.invoke(null, callArgs);
      }
      if (!future) {
        return value;
      }
      result.handleResult(value);
    } catch (InvocationTargetException e) {
      if (!future) {
        throw e.getCause();
      }
      fail(result, e.getCause());
    }
    return result;
  }

  private static void fail(JbootFuture result, Throwable cause) {
    if (cause instanceof NativeError) {
      result.handleError(((NativeError) cause).code, cause.getMessage());
    } else if (cause instanceof FileNotFoundException || cause instanceof NoSuchFileException) {
      result.handleError(NOT_FOUND, cause.getMessage());
    } else if (cause instanceof FileAlreadyExistsException) {
      result.handleError(EXISTS, cause.getMessage());
    } else if (cause instanceof DirectoryNotEmptyException) {
      result.handleError(FAILED, "Directory is not empty: " + cause.getMessage());
    } else {
      result.handleError(FAILED, String.valueOf(cause));
    }
  }

  /**
   * The handler method of a native; the object store answers what it shares with the namespace
   * service (open, status, listing, ...) through StandInStorage.
   */
  private static Method find(Class<?> handler, String name, int count) {
    for (Method method : handler.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == count) {
        method.setAccessible(true);
        return method;
      }
    }
    if (handler == StandInCache.class) {
      return find(StandInStorage.class, name, count);
    }
    throw new UnsupportedOperationException(handler.getSimpleName() + " has no " + name);
  }
}
