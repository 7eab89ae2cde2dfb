package com.alibaba.jboot.buffer;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Direct buffers for requests, replies and data handed to native code. With the pool on, returned
 * direct buffers are kept by capacity and handed out again for the same size; with it off, or for
 * a heap buffer, returning a buffer only drops it.
 */
public class JbootBufferFactory {
  /**
   * Once a capacity has this many buffers kept, further returns of that capacity are dropped.
   */
  private static final int MAX_POOLED_PER_SIZE = 16;

  private static volatile boolean usePool = false;
  private static final Map<Integer, Queue<ByteBuffer>> pool = new ConcurrentHashMap<>();

  public static void setUsePool(boolean enabled) {
    usePool = enabled;
    if (!enabled) {
      // Dropping the kept buffers means none handed out before disabling is reused after a later
      // enable.
      pool.clear();
    }
  }

  /**
   * Returns a direct buffer at position 0 with limit equal to size.
   */
  public static ByteBuffer allocateBuffer(int size) {
    if (usePool) {
      Queue<ByteBuffer> free = pool.get(size);
      ByteBuffer buffer = free == null ? null : free.poll();
      if (buffer != null) {
        // clear sets position 0 and limit to capacity, which equals size because the pool is keyed
        // by capacity.
        buffer.clear();
        return buffer;
      }
    }
    return ByteBuffer.allocateDirect(size);
  }

  public static void returnBuffer(ByteBuffer buffer) {
    if (!usePool || buffer == null || !buffer.isDirect()) {
      return;
    }
    // Keyed by capacity, not limit, so a buffer is reused only for a request of its full size.
    Queue<ByteBuffer> free = pool.computeIfAbsent(buffer.capacity(), k -> new ConcurrentLinkedQueue<>());
    if (free.size() < MAX_POOLED_PER_SIZE) {
      free.offer(buffer);
    }
  }
}
