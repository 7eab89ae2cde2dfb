/*
 * Adapts a JbootFuture, whose result is untyped, to a Future of ByteBuffer by forwarding every
 * call to it and casting the result.
 */
package com.alibaba.jboot.future;

import com.alibaba.jboot.JbootFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A JbootFuture whose result is a reply buffer; its ExecutionException passes through unchanged,
 * so callers can branch on the cause.
 */
public class ByteBufferFuture implements Future<ByteBuffer> {
  /**
   * The only state; cancellation and completion live in the wrapped future.
   */
  private final JbootFuture future;

  public ByteBufferFuture(JbootFuture future) {
    this.future = future;
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning) {
    return future.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return future.isCancelled();
  }

  @Override
  public boolean isDone() {
    return future.isDone();
  }

  @Override
  public ByteBuffer get() throws InterruptedException, ExecutionException {
    // The cast is unchecked, so a native call that completes with anything other than a buffer
    // throws ClassCastException here instead of ExecutionException.
    return (ByteBuffer) future.get();
  }

  @Override
  public ByteBuffer get(long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return (ByteBuffer) future.get(timeout, unit);
  }
}
