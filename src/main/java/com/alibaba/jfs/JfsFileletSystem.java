/*
 * Client-side file and metadata operations over a native storage handle. Each operation turns its
 * arguments into a direct request buffer through a request wrapper and submits it to JbootStorage.
 * It then waits on the returned future for a timeout given in seconds and either parses the reply
 * buffer into a protocol type or reduces the outcome to a boolean. Overloads without a timeout
 * forward DEFAULT_FUTURE_TIMEOUT. Future failures are unwrapped so that selected exceptions such
 * as FileNotFoundException reach the caller unchanged, while others pass through wrapIOException
 * or a new IOException. The shared state is the jbootStorage handle set in the constructor and the
 * inherited ugi, which is passed into every request that takes it.
 */
package com.alibaba.jfs;

import valbenia.protocol.type.BlockInfoList;
import valbenia.protocol.type.FileletStatus;
import valbenia.protocol.type.FileletStatusList;
import valbenia.protocol.type.FileletSummary;
import valbenia.protocol.type.FileletSummaryList;
import valbenia.protocol.type.FileletXattributeList;
import valbenia.protocol.type.NamespaceInfo;
import valbenia.protocol.type.NsAuditLogInfo;
import valbenia.protocol.type.Xattribute;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jboot.JbootBlockletWriter;
import com.alibaba.jboot.JbootFuture;
import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootStorage;
import com.alibaba.jboot.JbootUtils;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.exception.ShouldReturnFalseException;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.protocols.AuditLogInfoRequestWrapper;
import com.alibaba.jboot.protocols.ClientArchiveRequestWrapper;
import com.alibaba.jboot.protocols.ClientCacheRequestWrapper;
import com.alibaba.jboot.protocols.ClientCheckPermissionRequestWrapper;
import com.alibaba.jboot.protocols.ClientUnarchiveRequestWrapper;
import com.alibaba.jboot.protocols.ClientUncacheRequestWrapper;
import com.alibaba.jboot.protocols.FileletCreateRequestWrapper;
import com.alibaba.jboot.protocols.FileletDeleteRequestWrapper;
import com.alibaba.jboot.protocols.FileletFinalizeRequestWrapper;
import com.alibaba.jboot.protocols.FileletGetXattrRequestWrapper;
import com.alibaba.jboot.protocols.FileletListRequestWrapper;
import com.alibaba.jboot.protocols.FileletListXattrsRequestWrapper;
import com.alibaba.jboot.protocols.FileletOpenRequestWrapper;
import com.alibaba.jboot.protocols.FileletRemoveXattrRequestWrapper;
import com.alibaba.jboot.protocols.FileletRenameRequestWrapper;
import com.alibaba.jboot.protocols.FileletSetOwnerRequestWrapper;
import com.alibaba.jboot.protocols.FileletSetPermissionRequestWrapper;
import com.alibaba.jboot.protocols.FileletSetXattrRequestWrapper;
import com.alibaba.jboot.protocols.FileletStatusRequestWrapper;
import com.alibaba.jboot.protocols.FileletSummaryRequestWrapper;
import com.alibaba.jboot.protocols.GetFileletBlockLocationsRequestWrapper;
import com.alibaba.jboot.protocols.NamespaceInfoRequestWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * In every operation below, each path through the while (true) body either returns or throws, so
 * one request is sent per call and retryCount is still 0 when it is handed to
 * JbootUtils.logRetrySuccess.
 */
public class JfsFileletSystem extends JfsSystemBase {
    /**
     * Set once in the constructor from JbootNative.instance(); every RPC in this class goes
     * through this handle.
     */
    private JbootStorage jbootStorage;
    /**
     * Timeout in seconds, read afresh on each call of the short overloads, so assigning a new
     * value to this public non-final field changes the wait for later calls on the same instance
     * only.
     */
    public long DEFAULT_FUTURE_TIMEOUT = 600;

    /**
     * The base constructor runs before the storage handle is fetched; no other setup is needed
     * before the operations can be called.
     */
    public JfsFileletSystem() {
        super();
        this.jbootStorage = JbootNative.instance().getJbootStorage();
    }

    /**
     * Forwards to the six-argument create with DEFAULT_FUTURE_TIMEOUT; the result is the file id
     * read from the server's reply.
     */
    public String create(String path, boolean overWrite, ByteBuffer filelet, boolean asyncUpload, JbootBlockletWriter writer)
    throws IOException {
        return create(path, overWrite, filelet, asyncUpload, writer, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Same as the five-argument rename with the default timeout; false means the server reported
     * the rename as not done rather than failed.
     */
    public boolean rename(String oldPath, String newPath, boolean appendName, boolean ignoreHidden) throws IOException {
        return rename(oldPath, newPath, appendName, ignoreHidden, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Same as the four-argument delete with the default timeout; a missing path gives false
     * instead of an exception.
     */
    public boolean delete(String path, boolean isRecursive, boolean ignoreHidden) throws IOException {
        return delete(path, isRecursive, ignoreHidden, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Waits up to DEFAULT_FUTURE_TIMEOUT seconds (600 unless the field was changed) for the status
     * reply.
     */
    public FileletStatus getFileStatus(String path) throws IOException {
        return getFileStatus(path, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Passes all four listing flags through unchanged and adds only the default timeout.
     */
    public FileletStatusList list(String path, boolean isRecursive, boolean located, boolean isCmd, boolean reCacheLocation) throws IOException {
        return list(path, isRecursive, located, isCmd, reCacheLocation, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Keeps the iNodeId-first parameter order of the four-argument finalizeFile.
     */
    public boolean finalizeFile(String iNodeId, String path, long fileSize) throws IOException {
        return finalizeFile(iNodeId, path, fileSize, DEFAULT_FUTURE_TIMEOUT);
    }

    public Xattribute getXattr(String path, String name) throws IOException {
        return getXattr(path, name, DEFAULT_FUTURE_TIMEOUT);
    }

    public boolean setXattr(String path, String name, String value) throws IOException {
        return setXattr(path, name, value, DEFAULT_FUTURE_TIMEOUT);
    }

    public FileletXattributeList listXattrs(String path) throws IOException {
        return listXattrs(path, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * The two-argument form removes the attribute from this path alone, fixing recursive to false.
     */
    public boolean removeXattr(String path, String name) throws IOException {
        return removeXattr(path, name, false);
    }

    /**
     * Adds only the default timeout to the recursive variant.
     */
    public boolean removeXattr(String path, String name, boolean recursive) throws IOException {
        return removeXattr(path, name, recursive, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * The int logicBlockSize is widened to long here, which selects the five-argument overload
     * with the long timeout.
     */
    public BlockInfoList getFileBlockLocations(String path, long start, long len, int logicBlockSize) throws IOException {
        return getFileBlockLocations(path, start, len, logicBlockSize, DEFAULT_FUTURE_TIMEOUT);
    }

    /**
     * Unlike the other operations, this one calls jbootStorage synchronously with no future and no
     * timeout, and the request carries no ugi.
     */
    public NsAuditLogInfo getNamespaceAuditLogInfo() throws IOException {
        ByteBuffer buffer;
        ByteBuffer request = new AuditLogInfoRequestWrapper().toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            buffer = jbootStorage.getAuditLogBucket(request);
            // A null reply is the only failure signal on this path and becomes an IOException.
            if (buffer == null) {
                throw new IOException("Failed to get audit log Info");
            }
            rpc_succeed = true;
        } finally {
            // The request buffer goes back to JbootBufferFactory only when a reply arrived; after
            // the null-reply exception it is left as is.
            if (request != null && rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
        // Parsing happens after the finally block, so the reply buffer is not returned to the pool
        // by this method.
        return NsAuditLogInfo.getRootAsNsAuditLogInfo(buffer);
    }

    /**
     * Fetches namespace details for nsName as the ugi user; both a missing reply and a reply
     * marked invalid are reported as IOException.
     */
    public NamespaceInfo getNamespaceInfo(String nsName) throws IOException {
        ByteBuffer buffer;
        // The request is built before the try, so a failure while building it leaves nothing for
        // the finally block to release.
        ByteBuffer request = new NamespaceInfoRequestWrapper(ugi, nsName).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            buffer = jbootStorage.getNamespaceInfo(request);
            if (buffer == null) {
                throw new IOException("Failed to get namespace info for " + nsName + ", please check if the name is correct and if the corresponding namespace is correctly configured");
            }
            rpc_succeed = true;
        } finally {
            if (request != null && rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }

        NamespaceInfo nsInfo = NamespaceInfo.getRootAsNamespaceInfo(buffer);
        // A parsed result whose valid() is false carries the server's reason; that text becomes
        // the IOException message instead of returning the object.
        if (nsInfo != null && !nsInfo.valid()) {
            throw new IOException(nsInfo.errorText());
        }
        return nsInfo;
    }

    public String create(String path, boolean overWrite, ByteBuffer filelet, boolean asyncUpload, JbootBlockletWriter writer, long timeoutInSeconds)
    throws IOException {
        // The wrapper takes the overwrite choice as an int: true maps to 1, false to 0.
        int overWriteFlag = 0;
        if (overWrite == true) {
            overWriteFlag = 1;
        } else {
            overWriteFlag = 0;
        }
        // The filelet buffer and the asyncUpload flag are forwarded into the request unchanged.
        ByteBuffer request = new FileletCreateRequestWrapper(ugi,path, overWriteFlag, filelet, asyncUpload).toDirectBuffer();

        boolean rpc_succeed = false;
        ByteBuffer result = null;
        try {
            int retryCount = 0;
            while (true) {
                String fid = "";
                // The writer is submitted together with the request to jbootStorage.create, which
                // returns the future awaited below.
                JbootFuture jbootFuture = jbootStorage.create(request, writer);
                ByteBufferFuture future = new ByteBufferFuture(jbootFuture);
                try {
                    // A TimeoutException or InterruptedException from this wait falls to the catch
                    // (Exception) clause and reaches the caller as an IOException.
                    result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    FileletStatus reply = FileletStatus.getRootAsFileletStatus(result);
                    // The file id String is read before the finally block hands the result buffer
                    // back to the pool.
                    fid = reply.inodeAsInodeStatus().fileId();
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("create", retryCount);
                    return fid;
                } catch (ExecutionException ee) {
                    // An existing path is rethrown as the original FileAlreadyExistsException so
                    // callers can tell it apart from other I/O failures.
                    if (ee.getCause() instanceof FileAlreadyExistsException) {
                        JbootUtils.logRetrySuccess("create", retryCount);
                        throw (FileAlreadyExistsException) ee.getCause();
                    }
                    // A NullPointerException cause is rethrown unchecked rather than wrapped, so
                    // it escapes the method's IOException contract.
                    if (ee.getCause() instanceof NullPointerException) {
                        throw (NullPointerException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            // The request buffer is released only after a successful reply, but the result buffer
            // is released whenever one arrived, even if parsing it then failed.
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
            if (result != null) {
                JbootBufferFactory.returnBuffer(result);
            }
        }
    }

    /**
     * Opens path for reading through the given reader; ossOnly and dataVerify are forwarded into
     * the request, and there is no overload with a default timeout.
     */
    public FileletStatus open(String path, JbootBlockletReader reader, boolean ossOnly, boolean dataVerify, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletOpenRequestWrapper(ugi, path, ossOnly, dataVerify).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                // Each attempt wraps the native future in a ByteBufferFuture so the reply can be
                // awaited as a ByteBuffer.
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.open(request, reader));
                try {
                    ByteBuffer buffer = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("open", retryCount);
                    // The reply buffer is passed to FileletStatus.getRootAsFileletStatus and,
                    // unlike create's result buffer, is not returned to JbootBufferFactory.
                    return FileletStatus.getRootAsFileletStatus(buffer);
                } catch (ExecutionException ee) {
                    // A missing file surfaces as the original FileNotFoundException; other causes
                    // go through wrapIOException, which keeps IOException subtypes.
                    if (ee.getCause() instanceof FileNotFoundException) {
                        JbootUtils.logRetrySuccess("open", retryCount);
                        throw (FileNotFoundException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Gives true on success and false when checkFuture raises ShouldReturnFalseException; any
     * IOException propagates unchanged.
     */
    public boolean rename(String oldPath, String newPath, boolean appendName, boolean ignoreHidden, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletRenameRequestWrapper(ugi, oldPath, newPath, appendName, ignoreHidden).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.rename(request);
                try {
                    // checkFuture waits up to timeoutInSeconds and raises the future's failure as
                    // an exception rather than returning a result.
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("rename", retryCount);
                    return true;
                } catch (ShouldReturnFalseException e) {
                    JbootUtils.logRetrySuccess("rename", retryCount);
                    return false;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Sends isRecursive and ignoreHidden with the path; a FileNotFoundException from checkFuture
     * maps to false, and any other IOException propagates.
     */
    public boolean delete(String path, boolean isRecursive, boolean ignoreHidden, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletDeleteRequestWrapper(ugi, path, isRecursive, ignoreHidden).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.delete(request);
                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("delete", retryCount);
                    return true;
                } catch (FileNotFoundException e) {
                    JbootUtils.logRetrySuccess("delete", retryCount);
                    return false;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Same future-and-unwrap pattern as open, without a reader; a missing path raises
     * FileNotFoundException.
     */
    public FileletStatus getFileStatus(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletStatusRequestWrapper(ugi, path).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.getFileStatus(request));
                try {
                    ByteBuffer buffer = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("getFileStatus", retryCount);
                    return FileletStatus.getRootAsFileletStatus(buffer);
                } catch (ExecutionException ee) {
                    if (ee.getCause() instanceof FileNotFoundException) {
                        JbootUtils.logRetrySuccess("getFileStatus", retryCount);
                        throw (FileNotFoundException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Returns the first summary in the reply list, or null when the list is empty; the wrapper's
     * third argument is fixed at -1 here.
     */
    public FileletSummary getContentSummary(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletSummaryRequestWrapper(ugi, path, -1).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.getContentSummary(request));
                try {
                    ByteBuffer buffer;
                    // A timeout of zero or less waits with no limit; the other future-based
                    // operations always pass their timeout to get.
                    if (timeoutInSeconds > 0) {
                        buffer = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    } else {
                        buffer = future.get();
                    }
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("getContentSummary", retryCount);
                    FileletSummary summary = null;
                    // Example: a reply list with 0 entries leaves summary null, while one with 3
                    // entries yields the entry at index 0; the root is parsed once for the length
                    // and again for the element.
                    if (FileletSummaryList.getRootAsFileletSummaryList(buffer).summarysLength() > 0) {
                        summary = FileletSummaryList.getRootAsFileletSummaryList(buffer).summarys(0);
                    }
                    return summary;
                } catch (ExecutionException ee) {
                    if (ee.getCause() instanceof FileNotFoundException) {
                        JbootUtils.logRetrySuccess("getContentSummary", retryCount);
                        throw (FileNotFoundException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * The four flags shape the listing request; a missing path raises FileNotFoundException, and
     * other causes go through wrapIOException.
     */
    public FileletStatusList list(String path, boolean isRecursive, boolean located, boolean isCmd, boolean reCacheLocation, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletListRequestWrapper(ugi, path, isRecursive, located, isCmd, reCacheLocation).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.list(request));
                try {
                    ByteBuffer result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("list", retryCount);
                    // The reply is parsed into a FileletStatusList that is returned to the caller
                    // as is.
                    return FileletStatusList.getRootAsFileletStatusList(result);
                } catch (ExecutionException ee) {
                    if (ee.getCause() instanceof FileNotFoundException) {
                        JbootUtils.logRetrySuccess("list", retryCount);
                        throw (FileNotFoundException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Succeeds with true or throws; there is no false return path.
     */
    public boolean finalizeFile(String iNodeId, String path, long fileSize, long timeoutInSeconds) throws IOException {
        // The wrapper receives path before iNodeId, the reverse of this method's parameter order,
        // so the two strings must not be swapped when editing either side.
        ByteBuffer request = new FileletFinalizeRequestWrapper(ugi, path, iNodeId, fileSize).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.finalizeFile(request);
                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("finalizeFile", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Unlike getFileStatus, no cause gets special handling: every execution failure goes through
     * wrapIOException, so IOException subtypes keep their type and others are wrapped.
     */
    public Xattribute getXattr(String path, String key, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletGetXattrRequestWrapper(ugi, path, key).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.getXattr(request));
                try {
                    ByteBuffer ret = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("getXattr", retryCount);
                    return Xattribute.getRootAsXattribute(ret);
                } catch (ExecutionException ee) {
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * An IOException from checkFuture propagates unchanged, and any other exception is wrapped in
     * a new IOException; success always returns true.
     */
    public boolean setXattr(String path, String key, String value, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletSetXattrRequestWrapper(ugi, path, key, value).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.setXattr(request);
                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("setXattr", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * The single catch wraps every exception, including the ExecutionException itself, so an
     * underlying FileNotFoundException reaches callers two levels down the cause chain rather than
     * as its own type.
     */
    public FileletXattributeList listXattrs(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletListXattrsRequestWrapper(ugi, path).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.listXattrs(request));
                try {
                    ByteBuffer ret = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("listXattrs", retryCount);
                    return FileletXattributeList.getRootAsFileletXattributeList(ret);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * recursive is forwarded into the request; the error handling matches setXattr.
     */
    public boolean removeXattr(String path, String name, boolean recursive, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletRemoveXattrRequestWrapper(ugi, path, name, recursive).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.removeXattr(request);
                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("removeXattr", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * The timeout is an int here and is widened when passed to checkFuture; permission and
     * permissionDelta are forwarded as shorts unchanged.
     */
    public boolean setPermission(String path, short permission, short permissionDelta, boolean recursive, int timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletSetPermissionRequestWrapper(ugi, path, permission, permissionDelta, recursive).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.setPermission(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("setPermission", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * A null username or groupName is sent as an empty string, so callers can change just one of
     * the two.
     */
    public boolean setOwner(String path, String username, String groupName, boolean recursive, int timeoutInSeconds) throws IOException {
        if(username == null) {
            username = "";
        }

        if(groupName == null) {
            groupName = "";
        }

        // When both names end up empty the call fails before any request buffer is built, so
        // nothing is sent or allocated.
        if(username.isEmpty() && groupName.isEmpty()) {
            throw new IOException("Both username and groupName are empty.");
        }

        ByteBuffer request = new FileletSetOwnerRequestWrapper(ugi, path, username, groupName, recursive).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.setOwner(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("setOwner", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * start, len and logicBlockSize are forwarded unchanged; the retry log uses the singular name
     * getFileBlockLocation.
     */
    public BlockInfoList getFileBlockLocations(String path, long start, long len, long logicBlockSize, long timeoutInSeconds) throws IOException{
        ByteBuffer request = new GetFileletBlockLocationsRequestWrapper(ugi,path, start, len, logicBlockSize).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.getFileBlockLocations(request));
                try {
                    ByteBuffer result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("getFileBlockLocation", retryCount);
                    return BlockInfoList.getRootAsBlockInfoList(result);
                } catch (ExecutionException ee) {
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if(rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Returns an IOException cause unchanged, otherwise wraps the cause: a FileNotFoundException
     * cause comes back as that same object, while an IllegalStateException cause becomes new
     * IOException(cause); a null cause also takes the wrapping branch.
     */
    public IOException wrapIOException(ExecutionException ee) {
        return ee.getCause() instanceof IOException? (IOException)(ee.getCause()) :new IOException(ee.getCause());
    }

    /**
     * Returns true when the future completes without error; there is no false path, so a failed
     * check surfaces as an exception from checkFuture.
     */
    public boolean checkPermission(String path, boolean doCheckOwner, short parentAccess, short access, long timeoutInSeconds)
    throws IOException {
        ByteBuffer request = new ClientCheckPermissionRequestWrapper(ugi,path, doCheckOwner, parentAccess, access).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.checkPermission(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("checkPermission", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Same checkFuture pattern as checkPermission: true on success, and the IOException from the
     * future otherwise.
     */
    public boolean cache(String path, long timeoutInSeconds)
    throws IOException {
        ByteBuffer request = new ClientCacheRequestWrapper(ugi,path).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.cache(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("cache", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Mirrors cache with the uncache request and storage call.
     */
    public boolean uncache(String path, long timeoutInSeconds)
    throws IOException {
        ByteBuffer request = new ClientUncacheRequestWrapper(ugi,path).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.uncache(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("uncache", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * The boxed policy is passed to the wrapper as given; success returns true, and failures
     * propagate as IOException.
     */
    public boolean archive(String path,Byte policy, long timeoutInSeconds)
    throws IOException {
        ByteBuffer request = new ClientArchiveRequestWrapper(ugi,path, policy).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.archive(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("archive", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Mirrors archive, sending the policy through the unarchive request.
     */
    public boolean unarchive(String path,Byte policy, long timeoutInSeconds)
    throws IOException {
        ByteBuffer request = new ClientUnarchiveRequestWrapper(ugi,path, policy).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                JbootFuture future = jbootStorage.unarchive(request);

                try {
                    JbootFuture.checkFuture(future, timeoutInSeconds);
                    rpc_succeed = true;
                    JbootUtils.logRetrySuccess("unarchive", retryCount);
                    return true;
                } catch (IOException e) {
                    throw e;
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Reuses the list request wrapper with isRecursive true and the other three flags false, but
     * sends it to jbootStorage.checkProgress and parses the reply as one FileletStatus.
     */
    public FileletStatus checkProgress(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletListRequestWrapper(ugi, path, true, false, false,false).toDirectBuffer();

        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            while (true) {
                ByteBufferFuture future = new ByteBufferFuture(jbootStorage.checkProgress(request));
                try {
                    ByteBuffer buffer = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                    rpc_succeed = true;
                    // Retry logging here uses the name "list", so log entries from this method
                    // share that label with list.
                    JbootUtils.logRetrySuccess("list", retryCount);
                    return FileletStatus.getRootAsFileletStatus(buffer);
                } catch (ExecutionException ee) {
                    if (ee.getCause() instanceof FileNotFoundException) {
                        JbootUtils.logRetrySuccess("list", retryCount);
                        throw (FileNotFoundException) ee.getCause();
                    }
                    throw wrapIOException(ee);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }
}
