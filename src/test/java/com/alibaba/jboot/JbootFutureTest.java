/*
 * Checks how a JbootFuture failed with a numeric error code turns into a Java exception. It tests
 * two routes: ByteBufferFuture.get, which wraps the exception in ExecutionException, and
 * JbootFuture.checkFuture, which throws IOException types itself.
 */
package com.alibaba.jboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.jboot.exception.ShouldIgnoreException;
import com.alibaba.jboot.exception.ShouldReturnFalseException;
import com.alibaba.jboot.future.ByteBufferFuture;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.security.AccessControlException;
import org.junit.Test;

public class JbootFutureTest {

  /**
   * Fails a fresh future with the code and message, then returns the cause that get() wraps in
   * ExecutionException.
   */
  private static Throwable failWith(int code, String message) {
    JbootFuture future = new JbootFuture();
    future.handleError(code, message);
    try {
      new ByteBufferFuture(future).get();
      fail("no error for " + code);
    } catch (ExecutionException ee) {
      return ee.getCause();
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // Never reached, since fail throws, but the compiler still needs a return.
    return null;
  }

  @Test
  public void nativeCodesBecomeTheExceptionsCallersBranchOn() {
    Throwable notFound = failWith(25002, "[E1001:2]jfs://ns/a");
    assertTrue(notFound instanceof FileNotFoundException);
    // The bracketed prefix of the message is dropped and replaced with text for the code, inside
    // the common "ErrorCode : N , ErrorMsg: " form.
    assertEquals("ErrorCode : 25002 , ErrorMsg: File not found. jfs://ns/a", notFound.getMessage());
    assertTrue(failWith(25012, "gone") instanceof FileNotFoundException);
    assertTrue(failWith(25000, "x") instanceof FileAlreadyExistsException);
    assertTrue(failWith(25010, "x") instanceof ShouldReturnFalseException);
    assertTrue(failWith(25026, "x") instanceof ShouldIgnoreException);
    assertTrue(failWith(25016, "x") instanceof AccessControlException);
    assertTrue(failWith(23005, "x") instanceof NullPointerException);
    Throwable other = failWith(29999, null);
    // An unmapped code gives exactly IOException, not a subclass, and a null message becomes empty
    // text.
    assertEquals(IOException.class, other.getClass());
    assertEquals("ErrorCode : 29999 , ErrorMsg: ", other.getMessage());
  }

  @Test
  public void checkFutureKeepsIOExceptionTypesAndWrapsTheRest() throws Exception {
    JbootFuture denied = new JbootFuture();
    denied.handleError(25016, "denied");
    try {
      JbootFuture.checkFuture(denied, 1);
      fail();
    } catch (AccessControlException expected) {
    }
    JbootFuture npe = new JbootFuture();
    npe.handleError(23005, "null");
    try {
      // NullPointerException is not an IOException, so checkFuture wraps it as the cause of one.
      // AccessControlException above is an IOException and comes out unwrapped.
      JbootFuture.checkFuture(npe, 1);
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getCause() instanceof NullPointerException);
    }
    JbootFuture pending = new JbootFuture();
    try {
      // A future that was never completed, with 0 as the second argument, ends in an IOException
      // caused by TimeoutException.
      JbootFuture.checkFuture(pending, 0);
      fail();
    } catch (IOException expected) {
      assertTrue(expected.getCause() instanceof java.util.concurrent.TimeoutException);
    }
  }
}
