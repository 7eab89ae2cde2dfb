/*
 * Client-side filelet operations that forward each call to the native cache obtained from
 * JbootNative. Almost every method follows the same path: it checks its arguments, encodes them
 * with a request wrapper into a direct buffer, and submits that buffer to jbootCache. It then
 * blocks on the returned future, decodes any reply buffer with the matching getRootAs method, and
 * gives the request buffer back to JbootBufferFactory. An ExecutionException is unwrapped so its
 * cause surfaces inside an IOException, and some methods rethrow FileNotFoundException or
 * FileAlreadyExistsException unchanged. Multipart upload is a sequence: initUpload yields an
 * upload id that uploadPart, copyPart, completeUpload and abortUpload all take.
 */
package com.alibaba.jfs;

import valbenia.protocol.type.BlockInfoList;
import valbenia.protocol.type.CltCopyPartReply;
import valbenia.protocol.type.CltInitUploadReply;
import valbenia.protocol.type.CltListMultiUploadReply;
import valbenia.protocol.type.CltUploadPartReply;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletStatusList;
import valbenia.protocol.type.FileletSummary;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.JbootCache;
import com.alibaba.jboot.JbootFuture;
import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootUtils;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.exception.ShouldIgnoreException;
import com.alibaba.jboot.exception.ShouldReturnFalseException;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.protocols.ClientAbortUploadRequestWrapper;
import com.alibaba.jboot.protocols.ClientArchiveRequestWrapper;
import com.alibaba.jboot.protocols.ClientCacheRequestWrapper;
import com.alibaba.jboot.protocols.ClientCheckPermissionRequestWrapper;
import com.alibaba.jboot.protocols.ClientCompleteUploadRequestWrapper;
import com.alibaba.jboot.protocols.ClientCopyPartRequestWrapper;
import com.alibaba.jboot.protocols.ClientDeleteRequestWrapper;
import com.alibaba.jboot.protocols.ClientInitUploadRequestWrapper;
import com.alibaba.jboot.protocols.ClientListMultiUploadRequestWrapper;
import com.alibaba.jboot.protocols.ClientListRequestWrapper;
import com.alibaba.jboot.protocols.ClientMkdirRequestWrapper;
import com.alibaba.jboot.protocols.ClientReadRequestWrapper;
import com.alibaba.jboot.protocols.ClientRenameRequestWrapper;
import com.alibaba.jboot.protocols.ClientStatusRequestWrapper;
import com.alibaba.jboot.protocols.ClientUnarchiveRequestWrapper;
import com.alibaba.jboot.protocols.ClientUncacheRequestWrapper;
import com.alibaba.jboot.protocols.ClientUploadPartRequestWrapper;
import com.alibaba.jboot.protocols.ClientWriteRequestWrapper;
import com.alibaba.jboot.protocols.FileletCacheCreateRequestWrapper;
import com.alibaba.jboot.protocols.FileletCacheOpenRequestWrapper;
import com.alibaba.jboot.protocols.FileletListRequestWrapper;
import com.alibaba.jboot.protocols.FileletSummaryRequestWrapper;
import com.alibaba.jboot.protocols.GetCacheBlockLocationsRequestWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Extends JfsSystemBase, which supplies the ugi passed as the first argument to every request
 * wrapper built here.
 */
public class OssFileletSystem extends JfsSystemBase {

    /**
     * Taken from the JbootNative singleton when the object is created; all requests in this class
     * are submitted through it.
     */
    private JbootCache jbootCache = JbootNative.instance().getJbootCache();

    /**
     * Blocking read of length bytes at offset: it builds the request, hands it and the caller's
     * buffer to asyncRead, and waits for the future. Nothing is returned; the result goes through
     * buffer.
     */
    public void read(String path, long offset, long length, ByteBuffer buffer) throws IOException {
        // Zero length is rejected, so offset 0 with length 0 throws IllegalArgumentException
        // before any buffer is taken from the factory.
        if (JbootUtils.isEmpty(path) || offset < 0 || length <= 0) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientReadRequestWrapper(ugi, path, offset, length).toDirectBuffer();
        JbootFuture f = asyncRead(request, buffer);
        try {
            f.get();
        } catch (ExecutionException ee) {
            // The cause of the failed task is kept as the cause of the IOException, so callers can
            // still inspect its type.
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            // Reached for failures of get itself, such as an interrupted wait; path, offset and
            // length go into the message.
            throw new IOException("Read task failed: " + path + " . " + offset + ":" + length, e);
        } finally {
            // The request is given back on every outcome, but only after get has returned or
            // thrown, so the pending read never sees a reused buffer.
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Does not wait and does not release request; a direct caller takes on what read does,
     * returning request to the factory only once the future has completed.
     */
    public JbootFuture asyncRead(ByteBuffer request, ByteBuffer buffer) throws IOException {
        return jbootCache.readObject(request, buffer);
    }

    /**
     * Blocking put of the bytes in buffer to path. The buffer may be empty, which storeEmptyFile
     * relies on.
     */
    public void write(String path, ByteBuffer buffer) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientWriteRequestWrapper(ugi, path).toDirectBuffer();
        JbootFuture f = asyncWrite(request, buffer);
        try {
            f.get();
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            // Position and limit are read when the exception is built, after the failed write, so
            // they show the buffer's state at that point.
            throw new IOException("Write failed: " + path + " . " + buffer.position() + ":" + buffer.limit(), e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Like asyncRead, it leaves the request buffer with the caller until the future completes.
     */
    public JbootFuture asyncWrite(ByteBuffer request, ByteBuffer buffer) throws IOException {
        return jbootCache.putObject(request, buffer);
    }

    /**
     * Writes a zero-length object at path by way of write, which does the path check.
     */
    public void storeEmptyFile(String path) throws IOException {
        ByteBuffer buffer = null;
        try {
            // If allocation throws, buffer stays null, and the finally block then skips returning
            // it.
            buffer = JbootBufferFactory.allocateBuffer(100);
            // an empty file is written from a buffer with nothing in it
            buffer.limit(0);
            write(path, buffer);
        } finally {
            if (buffer != null) {
                JbootBufferFactory.returnBuffer(buffer);
            }
        }
    }

    /**
     * First step of a multipart upload: returns the upload id that later part, copy, complete and
     * abort calls must pass.
     */
    public String initUpload(String path) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientInitUploadRequestWrapper(ugi, path).toDirectBuffer();
        ByteBuffer result = null;
        try {
            // The raw future is wrapped in a ByteBufferFuture so that get yields the reply buffer.
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.initUploadObject(request));
            result = f.get();
            CltInitUploadReply reply = CltInitUploadReply.getRootAsCltInitUploadReply(result);
            // The id is read out before the finally block runs, so giving result back to the
            // factory afterwards does not affect the returned string.
            return reply.uploadId();
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Init upload failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
            if (result != null) {
                JbootBufferFactory.returnBuffer(result);
            }
        }
    }

    /**
     * Sends one part of an upload; the caller picks partNum, and 0 passes the check because only
     * negative numbers are rejected.
     */
    public CltUploadPartReply uploadPart(String path, String uploadId, int partNum, ByteBuffer buffer)
            throws IOException {
        if (JbootUtils.isEmpty(path) || JbootUtils.isEmpty(uploadId) || partNum < 0) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientUploadPartRequestWrapper(ugi, path, uploadId, partNum).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.uploadPart(request, buffer));
            ByteBuffer result = f.get();
            // Only request is given back here; result stays with the reply handed to the caller.
            // initUpload, by contrast, copies out the upload id and then returns result as well.
            return CltUploadPartReply.getRootAsCltUploadPartReply(result);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Upload part failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Finishes the upload named by uploadId; partList is passed through to the request wrapper as
     * an already encoded buffer and must not be null.
     */
    public void completeUpload(String path, String uploadId, ByteBuffer partList) throws IOException {
        if (JbootUtils.isEmpty(path) || JbootUtils.isEmpty(uploadId) || partList == null) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientCompleteUploadRequestWrapper(ugi, path, uploadId, partList).toDirectBuffer();
        try {
            JbootFuture f = jbootCache.completeUploadObject(request);
            f.get();
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Complete upload failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Lists the multipart uploads under path, built from the reply buffer, which is not returned
     * to the factory.
     */
    public CltListMultiUploadReply listMultipartUpload(String path) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientListMultiUploadRequestWrapper(ugi, path).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.listMultipartUpload(request));
            ByteBuffer result = f.get();
            return CltListMultiUploadReply.getRootAsCltListMultiUploadReply(result);
        } catch (ExecutionException ee) {
            // A missing path surfaces as FileNotFoundException itself, not wrapped, so callers can
            // catch it separately; other causes are wrapped.
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Get status failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Cancels the upload named by uploadId at path; it waits for completion and returns nothing on
     * success.
     */
    public void abortUpload(String path, String uploadId) throws IOException {
        if (JbootUtils.isEmpty(path) || JbootUtils.isEmpty(uploadId)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientAbortUploadRequestWrapper(ugi, path, uploadId).toDirectBuffer();
        try {
            JbootFuture f = jbootCache.abortUploadObject(request);
            f.get();
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Abort upload failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Adds a part to an upload at dstPath by copying len bytes from srcPath, starting at offset,
     * as part partNum.
     */
    public CltCopyPartReply copyPart(String srcPath, String dstPath, String uploadId, int partNum, long offset,
            long len) throws IOException {
        // Unlike read, a zero len is accepted here; only negative values of partNum, offset or len
        // are rejected.
        if (JbootUtils.isEmpty(srcPath) || JbootUtils.isEmpty(dstPath) || JbootUtils.isEmpty(uploadId) || partNum < 0
                || offset < 0 || len < 0) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientCopyPartRequestWrapper(ugi, srcPath, dstPath, uploadId, partNum, offset, len)
                .toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.copyPart(request));
            ByteBuffer result = f.get();
            return CltCopyPartReply.getRootAsCltCopyPartReply(result);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Copy part failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Creates the directory at path, blocking until the cache reports the result.
     */
    public void mkdir(String path) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientMkdirRequestWrapper(ugi, path).toDirectBuffer();
        try {
            JbootFuture f = jbootCache.mkdir(request);
            f.get();
        } catch (ExecutionException ee) {
            // An existing target is rethrown unchanged; any other cause is wrapped with the path
            // in the message.
            if (ee.getCause() instanceof FileAlreadyExistsException) {
                throw (FileAlreadyExistsException) ee.getCause();
            }
            throw new IOException("Mkdir failed on :" + path, ee.getCause());
        } catch (Exception e) {
            throw new IOException("Mkdir failed on :" + path, e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Moves srcPath to dstPath; the four options are packed into the request in the wrapper's own
     * argument order, which differs from this method's order.
     */
    public boolean rename(String srcPath, String dstPath, long copyPartSize, boolean atomicRename, boolean appendName,
            boolean ignoreHidden) throws IOException {
        if (JbootUtils.isEmpty(srcPath) || JbootUtils.isEmpty(dstPath)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientRenameRequestWrapper(ugi, srcPath, dstPath, appendName, ignoreHidden,
                copyPartSize, atomicRename).toDirectBuffer();
        try {
            JbootFuture f = jbootCache.rename(request);
            f.get();
            // Success is reported only after the future completes without error.
            return true;
        } catch (ExecutionException ee) {
            // The cause of the failure decides the result: FileNotFoundException gives false,
            // FileAlreadyExistsException is rethrown, ShouldReturnFalseException gives false,
            // ShouldIgnoreException gives true, and anything else is wrapped.
            if (ee.getCause() instanceof FileNotFoundException) {
                return false;
            } else if (ee.getCause() instanceof FileAlreadyExistsException) {
                throw (FileAlreadyExistsException) ee.getCause();
            } else if (ee.getCause() instanceof ShouldReturnFalseException) {
                return false;
            } else if (ee.getCause() instanceof ShouldIgnoreException) {
                return true;
            } else {
                // The message carries both paths and the ExecutionException's own message, and the
                // original cause is kept.
                throw new IOException("rename src:" + srcPath + ", dst:" + dstPath + "," + ee.getMessage(),
                        ee.getCause());
            }
        } catch (Exception e) {
            throw new IOException("Rename failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Deletes path; recursive is forwarded in the request. A missing path is rethrown as
     * FileNotFoundException.
     */
    public void delete(String path, boolean recursive) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientDeleteRequestWrapper(ugi, path, recursive).toDirectBuffer();
        try {
            JbootFuture f = jbootCache.delete(request);
            f.get();
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Delete failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Creates the file at path for writing through jbootWriter; storageOption goes into the
     * request as is. The reply is awaited but not decoded.
     */
    public void create(String path, JbootBlockletWriter jbootWriter, String storageOption) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new FileletCacheCreateRequestWrapper(ugi, path, storageOption).toDirectBuffer();
        ByteBuffer result = null;
        try {
            // Waiting on the future means create returns only after the cache has accepted the
            // file, so jbootWriter is ready for use on return.
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.create(request, jbootWriter));
            result = f.get();
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Open failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
            // The reply has no use here, so result is returned along with request; it is null if
            // get threw.
            if (result != null) {
                JbootBufferFactory.returnBuffer(result);
            }
        }
    }

    /**
     * Opens path for reading through jbootReader and returns the file's status decoded from the
     * reply; ossOnly and dataVerify are forwarded in the request.
     */
    public FileletStatus open(String path, JbootBlockletReader jbootReader, boolean ossOnly, boolean dataVerify)
            throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new FileletCacheOpenRequestWrapper(ugi, path, ossOnly, dataVerify).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.open(request, jbootReader));
            ByteBuffer result = f.get();
            return FileletStatus.getRootAsFileletStatus(result);
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Open failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Fetches the status of a single path; a missing path is rethrown as FileNotFoundException.
     */
    public FileletStatus getStatus(String path) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientStatusRequestWrapper(ugi, path).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.getStatus(request));
            ByteBuffer result = f.get();
            return FileletStatus.getRootAsFileletStatus(result);
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Get status failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Lists the statuses under path; recursive and isSummary are forwarded, and the whole list
     * arrives as one reply buffer.
     */
    public FileletStatusList listStatus(String path, boolean recursive, boolean isSummary) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientListRequestWrapper(ugi, path, recursive, isSummary).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.list(request));
            ByteBuffer result = f.get();
            return FileletStatusList.getRootAsFileletStatusList(result);
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Get status failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Asks the cache for block locations of the byte range start to start plus len of the object
     * with the given etag, split by logicBlockSize. Unlike most methods, path is not checked here.
     */
    public BlockInfoList getFileBlockLocations(String path, String etag, long start, long len, long logicBlockSize)
            throws IOException {
        ByteBuffer request = new GetCacheBlockLocationsRequestWrapper(ugi, path, etag, start, len, logicBlockSize)
                .toDirectBuffer();
        // The flag is set only after get returns, so the request buffer goes back to the factory
        // only on that path.
        boolean rpc_succeed = false;
        try {
            ByteBufferFuture future = new ByteBufferFuture(jbootCache.getFileBlockLocations(request));
            // A wait longer than the limit throws TimeoutException, which the generic catch below
            // wraps in an IOException.
            ByteBuffer result = future.get(60, TimeUnit.SECONDS); // FIXME: hard coded
            rpc_succeed = true;
            // A null reply counts as a completed call: the flag is already set, so the request is
            // still returned, and the caller gets null.
            if (result == null) {
                return null;
            }
            return BlockInfoList.getRootAsBlockInfoList(result);
        } catch (ExecutionException ee) {
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            // On failure or timeout the request buffer is not handed back to the factory.
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Checks access to path and its parent; the two short values are forwarded unchanged.
     */
    public boolean checkPermission(String path, boolean doCheckOwner, short parentAccess, short access)
            throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new ClientCheckPermissionRequestWrapper(ugi, path, doCheckOwner, parentAccess, access)
                .toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            JbootFuture f = jbootCache.checkPermission(request);
            f.get(60, TimeUnit.SECONDS); // FIXME: hard coded
            rpc_succeed = true;
            // The method returns true or throws; a denial arrives as the future's failure and
            // becomes an exception.
            return true;
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("Get status failed", e);
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Asks the cache to cache path and waits at most timeoutInSeconds through
     * JbootFuture.checkFuture. path is not checked here.
     */
    public boolean cache(String path, long timeoutInSeconds) throws IOException {

        ByteBuffer request = new ClientCacheRequestWrapper(ugi, path).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            IOException lastException;
            int retryCount = 0;
            JbootFuture future = jbootCache.cache(request);
            try {
                // The call completes only by returning true or by throwing an IOException from
                // checkFuture.
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("cache", retryCount);
                return true;
            } catch (IOException e) {
                lastException = e;
            }
            // lastException is assigned only in the catch above, so this line runs only when
            // checkFuture threw.
            throw lastException;
        } finally {
            // As in getFileBlockLocations, the request goes back to the factory only when
            // checkFuture succeeded.
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Same flow as cache but with an uncache request: returns true on success and otherwise throws
     * the IOException from checkFuture.
     */
    public boolean uncache(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new ClientUncacheRequestWrapper(ugi, path).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            IOException lastException;
            int retryCount = 0;
            JbootFuture future = jbootCache.uncache(request);
            try {
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("uncache", retryCount);
                return true;
            } catch (IOException e) {
                lastException = e;
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Same flow as cache, with policy added to the archive request; returns true or throws.
     */
    public boolean archive(String path, Byte policy, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new ClientArchiveRequestWrapper(ugi, path, policy).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            IOException lastException;
            int retryCount = 0;
            JbootFuture future = jbootCache.archive(request);
            try {
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("archive", retryCount);
                return true;
            } catch (IOException e) {
                lastException = e;
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Same flow as archive, with an unarchive request carrying policy.
     */
    public boolean unarchive(String path, Byte policy, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new ClientUnarchiveRequestWrapper(ugi, path, policy).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            IOException lastException;
            int retryCount = 0;
            JbootFuture future = jbootCache.unarchive(request);
            try {
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("unarchive", retryCount);
                return true;
            } catch (IOException e) {
                lastException = e;
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Sends a list request for path through the checkProgress call and decodes a status list from
     * the reply; timeoutInSeconds plays no part in the wait, since get has no limit.
     */
    public FileletStatusList checkProgress(String path, long timeoutInSeconds) throws IOException {
        if (JbootUtils.isEmpty(path)) {
            throw new IllegalArgumentException("Input parameter is not correct");
        }
        ByteBuffer request = new FileletListRequestWrapper(ugi, path, true, false, false, false).toDirectBuffer();
        try {
            ByteBufferFuture f = new ByteBufferFuture(jbootCache.checkProgress(request));
            ByteBuffer result = f.get();
            return FileletStatusList.getRootAsFileletStatusList(result);
        } catch (ExecutionException ee) {
            if (ee.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) ee.getCause();
            }
            throw new IOException(ee.getCause());
        } catch (Exception e) {
            throw new IOException("List failed", e);
        } finally {
            JbootBufferFactory.returnBuffer(request);
        }
    }

    /**
     * Returns the content summary of path; batchSize is forwarded in the request, and path is not
     * checked here.
     */
    public FileletSummary getContentSummary(String path, int batchSize) throws IOException {
        ByteBuffer request = new FileletSummaryRequestWrapper(ugi, path, batchSize).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            ByteBuffer buffer;
            IOException lastException;
            int retryCount = 0;
            ByteBufferFuture future = new ByteBufferFuture(jbootCache.getContentSummary(request));
            try {
                // The reply buffer is not returned to the factory, because the FileletSummary
                // handed back is decoded from it.
                buffer = future.get();
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("getContentSummary", retryCount);
                return FileletSummary.getRootAsFileletSummary(buffer);
            } catch (ExecutionException ee) {
                if (ee.getCause() instanceof FileNotFoundException) {
                    JbootUtils.logRetrySuccess("getContentSummary", retryCount);
                    throw (FileNotFoundException) ee.getCause();
                } else {
                    // Using wrapIOException means an IOException cause reaches the caller
                    // unchanged rather than nested in a new IOException.
                    lastException = wrapIOException(ee);
                    throw lastException;
                }
            } catch (Exception e) {
                lastException = new IOException(e);
            }
            // Reached only from the generic catch, since every other path above returns or throws.
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Returns the cause itself when it is an IOException; for example a FileNotFoundException
     * cause is returned as is, while an IllegalStateException cause is wrapped in a new
     * IOException.
     */
    public IOException wrapIOException(ExecutionException ee) {
        if (ee.getCause() instanceof IOException) {
            return (IOException) ee.getCause();
        } else {
            return new IOException(ee.getCause());
        }
    }
}
