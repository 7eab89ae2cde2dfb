/*
 * Turns an asynchronous native completion into a java.util.concurrent.Future. Completion arrives
 * through handleResult or handleError. Either one stores the outcome, stamps endTime and counts
 * down a one-shot latch, and waiters in get or await are released by it. After the wait, get
 * rethrows a stored error wrapped in ExecutionException, or returns the result. Cancellation is
 * not supported. checkFuture converts every failure mode into an IOException for blocking callers.
 */
package com.alibaba.jboot;

import com.alibaba.jboot.exception.ConnectionBreakException;
import com.alibaba.jboot.exception.ConnectionDownException;
import com.alibaba.jboot.exception.NodeServerBreakException;
import com.alibaba.jboot.exception.OtsConditionalUpdateException;
import com.alibaba.jboot.exception.ServiceHaException;
import com.alibaba.jboot.exception.ServiceHaUnderInitException;
import com.alibaba.jboot.exception.ServiceHaUnderStandbyException;
import com.alibaba.jboot.exception.ShouldIgnoreException;
import com.alibaba.jboot.exception.ShouldReturnFalseException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.security.AccessControlException;

public class JbootFuture implements Future {

  /**
   * Count of one and never reset, so the future can complete only once; writes made before
   * countDown are visible to threads returning from await.
   */
  private final CountDownLatch latch = new CountDownLatch(1);
  /**
   * Equal to startTime until completion, so getDuration reports 0 while the future is still
   * pending.
   */
  private long startTime;
  private long endTime;
  private Object result;
  private Throwable error;

  public JbootFuture() {
    this.startTime = System.currentTimeMillis();
    this.endTime = startTime;
  }

  /**
   * Rewinding to position 0 and limit equal to capacity lets readers see the whole buffer whatever
   * position the producer left it at.
   */
  void handleResult(Object result) {
    if (result instanceof ByteBuffer) {
      ByteBuffer bb = (ByteBuffer) result;
      bb.position(0);
      bb.limit(bb.capacity());
    }

    this.result = result;
    this.endTime = System.currentTimeMillis();
    latch.countDown();
  }

  /**
   * Codes with a dedicated exception type keep only the trimmed message. The fallback builds, for
   * example, "ErrorCode : 99 , ErrorMsg: " followed by the mapped text, ". " and the message when
   * ERROR_CODE_MAP has an entry, or just the message when it does not.
   */
  void handleError(int errorCode, String errorMsg) {
    errorMsg = trimErrMsg(errorMsg);
    switch (errorCode) {
    case 26001:
      error = new OtsConditionalUpdateException(errorMsg);
      break;
    case 27000:
      error = new ServiceHaException(errorMsg);
      break;
    case 27001:
      error = new ServiceHaUnderInitException(errorMsg);
      break;
    case 27002:
      error = new ServiceHaUnderStandbyException(errorMsg);
      break;
    case 24004:
      error = new NodeServerBreakException(errorMsg);
      break;
    case 25000:
    case 25001:
      error = new FileAlreadyExistsException("ErrorCode : " + errorCode + " , ErrorMsg: "
          + (ErrorCode.ERROR_CODE_MAP.get(errorCode) == null ? errorMsg : 
             ErrorCode.ERROR_CODE_MAP.get(errorCode) + ". " + errorMsg));
      break;
    case 25002:
      error = new FileNotFoundException("ErrorCode : " + errorCode + " , ErrorMsg: "
          + (ErrorCode.ERROR_CODE_MAP.get(errorCode) == null ? errorMsg : 
             ErrorCode.ERROR_CODE_MAP.get(errorCode) + ". " + errorMsg));
      break;
    case 25012:
      error = new FileNotFoundException(errorMsg);
      break;
    case 25015:
    case 25014:
    case 25010:
    case 25025:
      error = new ShouldReturnFalseException(errorMsg);
      break;
    case 25026:
      error = new ShouldIgnoreException(errorMsg);
      break;
    case 25016:
      error = new AccessControlException(errorMsg);
      break;
    case 23005:
      error = new NullPointerException(errorMsg);
      break;
    case 23004:
      error = new ConnectionBreakException(errorMsg);
      break;
    case 23003:
      error = new ConnectionDownException(errorMsg);
      break;
    default:
      error = new IOException("ErrorCode : " + errorCode + " , ErrorMsg: "
          + (ErrorCode.ERROR_CODE_MAP.get(errorCode) == null ? errorMsg : 
             ErrorCode.ERROR_CODE_MAP.get(errorCode) + ". " + errorMsg));
    }
    this.endTime = System.currentTimeMillis();
    latch.countDown();
  }

  /**
   * For example, "E12: disk full" matches "E12:" and becomes " disk full", keeping the leading
   * space.
   */
  private String trimErrMsg(String errorMsg) {
    if (errorMsg == null) {
      return "";
    }
    // Strips a leading run of brackets, 'E', digits, dots and colons that ends in a colon or a
    // bracket, so "[E1001:...]" prefixes are removed and a message such as "Error" is kept; a null
    // message becomes empty.
    Pattern pattern = Pattern.compile("^[\\[E\\d\\.:\\]]*[:\\]]");
    Matcher matcher = pattern.matcher(errorMsg);
    return matcher.replaceFirst("");
  }

  public long getDuration() {
    return endTime - startTime;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return false;
  }

  @Override
  public boolean isCancelled() {
    return false;
  }

  @Override
  public Object get() throws InterruptedException, ExecutionException {
    latch.await();
    if (error != null) {
      // set stack trace here
      error.setStackTrace(new Exception().getStackTrace());
      throw new ExecutionException(error);
    }
    return result;
  }

  @Override
  public Object get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException {
    if (latch.await(timeout, unit)) {
      if (error != null) {
        // set stack trace here
        error.setStackTrace(new Exception().getStackTrace());
        throw new ExecutionException(error);
      }
      return result;
    } else {
      // The latch expired first; result and error are left untouched, and a later get can still
      // succeed.
      throw new TimeoutException();
    }
  }

  public void await() throws InterruptedException {
    latch.await();
  }

  public void await(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
    if (!latch.await(timeout, unit)) {
      throw new TimeoutException();
    }
  }

  @Override
  public boolean isDone() {
    return latch.getCount() <= 0;
  }

  /**
   * IOException causes, including FileNotFoundException, FileAlreadyExistsException and
   * AccessControlException, are rethrown as they are. Other causes, timeouts and interrupts are
   * wrapped in a new IOException.
   */
  public static void checkFuture(JbootFuture future, long timeoutInSeconds) throws IOException {
    try {
      future.get(timeoutInSeconds, TimeUnit.SECONDS);
    } catch (ExecutionException ee) {
      if (ee.getCause() instanceof IOException) {
        throw (IOException) ee.getCause();
      }
      throw new IOException(ee.getCause());
    } catch (Exception e) {
      throw new IOException(e);
    }
  }
}
