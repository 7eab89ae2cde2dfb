/*
 * Wraps the filelet system's multipart-upload calls: aborting an upload, completing one from the
 * part list in a pending commit record, and listing uncompleted uploads under a prefix as key and
 * upload-id pairs. Only the listing swallows failures and returns an empty list; abort and
 * complete pass IOExceptions on.
 */
package shade.com.aliyun.emr.fs.oss.commit.magic;

import valbenia.protocol.type.CltListMultiUploadReply;
import valbenia.protocol.type.UploadInfo;
import valbenia.protocol.type.UploadInfoList;

import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jfs.OssFileletSystem;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.internal.oss.OssPartInfo;

/**
 * Wrapper over multipart upload operations on OSS.
 */
public class OssDirectClient {

    private Logger LOG = LoggerFactory.getLogger(OssDirectClient.class);

    private OssFileletSystem fileletSystem;

    public OssDirectClient(OssFileletSystem ossFileletSystem) {
        this.fileletSystem = ossFileletSystem;
    }

    public void abortMultipartUpload(String destKey, String uploadId) throws IOException {
        LOG.debug("Aborting multipart upload {} to {}", uploadId, destKey);
        fileletSystem.abortUpload(destKey, uploadId);
    }

    /**
     * The commit record's parts are encoded into one buffer for the completion call. The returned
     * length is the one stored in the record, not one reported back by the call.
     */
    public long completeMultipartUpload(SinglePendingCommit commit) throws IOException {
        List<OssPartInfo> parts = commit.getPartInfoList();
        ByteBuffer partListBuffer = OssPartInfo.createPartList(parts);
        LOG.debug("Commit multi upload, key: {}, uploadId: {}, bucket: {}", commit.getDestinationKey(), commit.getUploadId(), commit.getBucket());
        fileletSystem.completeUpload(commit.getDestinationKey(), commit.getUploadId(), partListBuffer);
        return commit.getLength();
    }

    /**
     * List all the upload under a specified path.
     *
     * @param path path prefix to match
     * @return a list of upload
     */
    public List<Pair<String, String>> listPendingUploadUnderPath(String path) {
        CltListMultiUploadReply multiUploadReply = null;
        try {
            multiUploadReply = fileletSystem.listMultipartUpload(path);
            UploadInfoList uploads = multiUploadReply.uploadListAsUploadInfoList();
            // Each pair holds the key first and the upload id second, in the order the reply lists
            // them.
            List<Pair<String, String>> result = new ArrayList<>(uploads.uploadsLength());
            for (int i = 0; i < uploads.uploadsLength(); i++) {
                UploadInfo uploadInfo = uploads.uploads(i);
                LOG.debug("key: {}, uploadId: {}", uploadInfo.key(), uploadInfo.uploadId());
                result.add(new Pair<>(uploadInfo.key(), uploadInfo.uploadId()));
            }
            LOG.info("Found {} incomplete upload under {}", result.size(), path);
            return result;
        } catch (IOException e) {
            LOG.warn("Failed to list multipart uploads due to access denied, " +
                "add 'oss:ListMultipartUploads' permission to AliyunEMRECSRolePolicy, " +
                "or you can manually clear uncompleted multipart uploads under " + path + " if exists.");
            return new ArrayList<>();
        } finally {
            // The reply's pooled buffer is returned only after every pair has been copied out of
            // it, because the list being returned is fully built first.
            if (multiUploadReply != null) {
                JbootBufferFactory.returnBuffer(multiUploadReply.getByteBuffer());
            }
        }
    }
}
