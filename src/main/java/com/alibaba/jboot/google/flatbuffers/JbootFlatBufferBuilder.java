package com.alibaba.jboot.google.flatbuffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A FlatBufferBuilder that builds in direct memory, so the finished buffer can go to native code
 * as it is. As with any builder, the data of dataBuffer() starts at its position.
 */
public class JbootFlatBufferBuilder extends FlatBufferBuilder {

  public JbootFlatBufferBuilder() {
    // Starts at 1024 bytes; every growth also allocates direct, little-endian memory, the byte
    // order FlatBuffers uses.
    super(1024, capacity -> ByteBuffer.allocateDirect(capacity).order(ByteOrder.LITTLE_ENDIAN));
  }
}
