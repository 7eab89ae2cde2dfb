/*
 * Holds the part number, size and etag of one uploaded part, and converts parts to and from two
 * encodings. One is a fixed-order DataOutputStream record for a single part. The other is a
 * FlatBuffers PartList table for many parts. Part lists come either straight from the caller or
 * from TaskletResult states stored under the key uploadPartResult or uploadPartCopyResult, and
 * each such state must be an OssPartInfo. The builders from task results or lists return null, not
 * an empty result, when their input is null or empty.
 */
package shade.com.aliyun.emr.fs.internal.oss;

import valbenia.protocol.type.PartInfo;
import valbenia.protocol.type.PartList;

import com.alibaba.jboot.google.flatbuffers.FlatBufferBuilder;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.oss.commit.magic.CommitUtils;
import shade.com.aliyun.emr.task.TaskletResult;

public class OssPartInfo {
  private static Logger LOG = LoggerFactory.getLogger(OssPartInfo.class);
  int partNum;
  long size;
  String etag;

  public void setPartNum(int partNum) {
    this.partNum = partNum;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public int getPartNum() {
    return partNum;
  }

  public long getSize() {
    return size;
  }

  public String getEtag() {
    return etag;
  }

  /**
   * Writes partNum as 4 bytes, then size as 8 bytes, then the etag through CommitUtils, and
   * fromBytes must read them back in exactly this order. A write error is logged and rethrown,
   * while a failure while closing is only logged, so it never replaces the returned array.
   */
  public byte[] toBytes() throws IOException {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
    try {
      dataOutputStream.writeInt(partNum);
      dataOutputStream.writeLong(size);
      CommitUtils.writeStringToOutputStream(dataOutputStream, etag);
      dataOutputStream.flush();
      return outputStream.toByteArray();
    } catch (IOException e){
      LOG.error("Failed to serialize OSSPartInfo.", e);
      throw e;
    } finally {
      try {
        dataOutputStream.close();
        outputStream.close();
      } catch (IOException e) {
        LOG.warn("Failed to close OutputStream.", e);
      }
    }
  }

  public static OssPartInfo fromBytes(byte[] bytes) throws IOException {
    // Only an empty array is rejected here. An array shorter than the 12 fixed bytes fails in
    // readInt or readLong with an EOFException, which is logged and rethrown.
    Preconditions.checkArgument(bytes.length > 0, "Empty input byte array.");
    ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    try {
      OssPartInfo partInfo = new OssPartInfo();
      partInfo.partNum = dataInputStream.readInt();
      partInfo.size = dataInputStream.readLong();
      partInfo.etag = CommitUtils.readStringFromInputStream(dataInputStream);
      return partInfo;
    } catch (IOException e){
      LOG.error("Failed to deserialize OssPartInfo.", e);
      throw e;
    } finally {
      try {
        dataInputStream.close();
        inputStream.close();
      } catch (IOException e) {
        LOG.warn("Failed to close InputStream.", e);
      }
    }
  }

  public static List<OssPartInfo> fromPartList(PartList partList) {
    // A null PartList gives null rather than an empty list, while a PartList with no parts gives
    // an empty list.
    if (partList == null) {
      return null;
    }
    List<OssPartInfo> result = new ArrayList<>(partList.partsLength());
    for (int i = 0; i < partList.partsLength(); i++) {
      PartInfo partInfo = partList.parts(i);
      result.add(new OssPartInfo(partInfo.partNum(), partInfo.size(), partInfo.eTag()));
    }
    return result;
  }

  /**
   * Builds a FlatBuffers PartList from the OssPartInfo that each TaskletResult holds under the
   * state key type. Every result must hold one there, or the cast fails, and the part order in the
   * buffer follows the list order.
   */
  private static ByteBuffer createPartList(List<TaskletResult> taskResults, String type) {
    if (taskResults == null || taskResults.isEmpty()) {
      return null;
    }
    int size = taskResults.size();
    int[] partList = new int[size];
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int i = 0;
    for (TaskletResult result : taskResults) {
      OssPartInfo partInfo = (OssPartInfo) result.getState(type);
      // The etag string is created before its PartInfo table because FlatBuffers cannot build
      // other objects while a table is open.
      int etagOffset = builder.createString(partInfo.etag);
      partList[i] = PartInfo.createPartInfo(builder, partInfo.partNum, partInfo.size, etagOffset);
      i++;
    }

    // The vector of part offsets is finished in the same way before startPartList opens the root
    // table.
    int partListOffset = builder.createVectorOfTables(partList);
    PartList.startPartList(builder);
    PartList.addParts(builder, partListOffset);

    builder.finish(PartList.endPartList(builder));
    return builder.dataBuffer();
  }

  /**
   * Collects the objects that getState returns, not new copies, in list order.
   */
  private static List<OssPartInfo> getOssPartInfoList(List<TaskletResult> taskResults, String type) {
    if (taskResults == null || taskResults.isEmpty()) {
      return null;
    }
    List<OssPartInfo> partList = new ArrayList<>(taskResults.size());
    for (TaskletResult result : taskResults) {
      OssPartInfo partInfo = (OssPartInfo) result.getState(type);
      partList.add(partInfo);
    }
    return partList;
  }

  /**
   * Uses the same layout as the private overload, for parts the caller already holds. For example,
   * two parts give a PartList whose parts vector has length 2, in the given order.
   */
  public static ByteBuffer createPartList(List<OssPartInfo> partInfos) {
    if (partInfos == null || partInfos.isEmpty()) {
      return null;
    }
    int size = partInfos.size();
    int[] partList = new int[size];
    FlatBufferBuilder builder = new FlatBufferBuilder();
    int i = 0;
    for (OssPartInfo partInfo : partInfos) {
      int etagOffset = builder.createString(partInfo.etag);
      partList[i] = PartInfo.createPartInfo(builder, partInfo.partNum, partInfo.size, etagOffset);
      i++;
    }

    int partListOffset = builder.createVectorOfTables(partList);
    PartList.startPartList(builder);
    PartList.addParts(builder, partListOffset);

    builder.finish(PartList.endPartList(builder));
    return builder.dataBuffer();
  }

  public OssPartInfo(int partNum, long size, String etag) {
    this.partNum = partNum;
    this.size = size;
    this.etag = etag;
  }

  public OssPartInfo(PartInfo partInfo) {
    this.partNum = partInfo.partNum();
    this.size = partInfo.size();
    this.etag = partInfo.eTag();
  }

  public OssPartInfo() {}

  /**
   * This key must match the one getUploadPartList reads, so that both methods see the same task
   * states.
   */
  public static ByteBuffer createUploadPartList(List<TaskletResult> taskResults) {
    return createPartList(taskResults, "uploadPartResult");
  }

  public static List<OssPartInfo> getUploadPartList(List<TaskletResult> taskResults) {
    return getOssPartInfoList(taskResults, "uploadPartResult");
  }

  /**
   * Copied parts sit under their own key, so upload and copy results stay apart.
   */
  public static ByteBuffer createCopyPartList(List<TaskletResult> taskResults) {
    return createPartList(taskResults, "uploadPartCopyResult");
  }
}
