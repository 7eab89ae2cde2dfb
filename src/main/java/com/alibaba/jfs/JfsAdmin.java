/*
 * Turns administrative namespace and cluster operations into blocking calls on the native admin
 * handle. Each call serializes its arguments and the caller's ugi into a direct buffer through a
 * request wrapper, hands it to jbootAdmin, and waits on the returned future up to a timeout. Calls
 * with a reply wrap the future in a ByteBufferFuture and decode the result buffer with the reply
 * type's getRootAs method, while calls without one wait through JbootFuture.checkFuture. Overloads
 * without a timeout read DEFAULT_FUTRUE_TIMEOUT when they run. Failures while waiting reach the
 * caller as IOException, and the request buffer is handed back to JbootBufferFactory only after a
 * successful wait.
 */
package com.alibaba.jfs;

import valbenia.protocol.type.CltDecommissionReply;
import valbenia.protocol.type.CltMetaStatusReply;
import valbenia.protocol.type.NssBlockletFsckReply;
import valbenia.protocol.type.NssFileletDiffReply;
import valbenia.protocol.type.NssFileletFsckReply;
import valbenia.protocol.type.NssFileletGetStoragePolicyReply;

import com.alibaba.jboot.JbootAdmin;
import com.alibaba.jboot.JbootFuture;
import com.alibaba.jboot.JbootNative;
import com.alibaba.jboot.JbootUtils;
import com.alibaba.jboot.buffer.JbootBufferFactory;
import com.alibaba.jboot.future.ByteBufferFuture;
import com.alibaba.jboot.protocols.BlockletFsckRequestWrapper;
import com.alibaba.jboot.protocols.DecommissionRequestWrapper;
import com.alibaba.jboot.protocols.FileletArchiveRequestWrapper;
import com.alibaba.jboot.protocols.FileletDiffRequestWrapper;
import com.alibaba.jboot.protocols.FileletFsckRequestWrapper;
import com.alibaba.jboot.protocols.FileletGetStoragePolicyRequestWrapper;
import com.alibaba.jboot.protocols.FileletSetStoragePolicyRequestWrapper;
import com.alibaba.jboot.protocols.FileletSyncRequestWrapper;
import com.alibaba.jboot.protocols.MetaStatusRequestWrapper;
import com.alibaba.jboot.protocols.TransitionLeadershipRequestWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Extends JfsSystemBase for the inherited ugi field that every request wrapper here is built with.
 */
public class JfsAdmin extends JfsSystemBase {

    /**
     * Fetched once per instance from the JbootNative singleton; every operation in this class
     * sends its request through this handle.
     */
    private JbootAdmin jbootAdmin = JbootNative.instance().getJbootAdmin();

    /**
     * Public and non-final, in seconds: changing it on an instance changes the wait for every
     * overload that omits a timeout, and for the three calls that take no timeout parameter at
     * all.
     */
    public long DEFAULT_FUTRUE_TIMEOUT = 180;

    /**
     * Reads the instance's current default timeout at call time, not at construction.
     */
    public void archive(String path) throws IOException {
        archive(path, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Waits in two steps: future.get bounds the wait by timeoutInSeconds, then checkFuture is
     * applied to the already completed future with the same limit. An IOException from either
     * passes through unchanged, while anything else, such as a TimeoutException from get, becomes
     * the cause of a new IOException.
     */
    public void archive(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletArchiveRequestWrapper(this.ugi, path).toDirectBuffer();
        // The request buffer goes back to the pool only once the call has answered.
        boolean rpc_succeed = false;

        try {
            int retryCount = 0;
            JbootFuture future = jbootAdmin.archive(request);
            IOException lastException;
            try {
                future.get(timeoutInSeconds, TimeUnit.SECONDS);
                JbootFuture.checkFuture(future, timeoutInSeconds);
                // Set only after both checks pass; every throwing path leaves it false, which the
                // finally block uses to decide on the buffer.
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("archive", retryCount);
                return;
            } catch (IOException e) {
                lastException = e;
            } catch (Exception e) {
                lastException = new IOException(e);
            }
            // Single exit for both failure branches, so the finally block still sees rpc_succeed
            // as false.
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public void setStoragePolicy(String path, boolean recursive, byte policy) throws IOException {
        setStoragePolicy(path, recursive, policy, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Unlike archive, the bounded wait here is done by checkFuture alone; recursive and the policy
     * byte are passed to the wrapper as given.
     */
    public void setStoragePolicy(String path, boolean recursive, byte policy, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletSetStoragePolicyRequestWrapper(this.ugi, path, recursive, policy).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            JbootFuture future = jbootAdmin.setStoragePolicy(request);
            IOException lastException;
            try {
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("setStoragePolicy", retryCount);
                return;
            } catch (IOException e) {
                lastException = e;
            } catch (Exception e) {
                lastException = new IOException(e);
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public NssFileletGetStoragePolicyReply getStoragePolicy(String path) throws IOException {
        return getStoragePolicy(path, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Every exception in the wait, an IOException included, becomes the cause of a new
     * IOException, so callers see one more layer of nesting than archive or sync would give for
     * the same failure.
     */
    public NssFileletGetStoragePolicyReply getStoragePolicy(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletGetStoragePolicyRequestWrapper(this.ugi, path).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.getStoragePolicy(request));
            ByteBuffer result;
            try {
                result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("getStoragePolicy", retryCount);
                // Decoding runs after rpc_succeed is set, so a decode failure still returns the
                // request buffer in the finally block but surfaces as a wrapped IOException.
                return NssFileletGetStoragePolicyReply.getRootAsNssFileletGetStoragePolicyReply(result);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public NssFileletDiffReply diff(String path, boolean recursive) throws IOException {
        return diff(path, recursive, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Same flow as getStoragePolicy; recursive goes into the request, and the reply bytes are
     * decoded as NssFileletDiffReply.
     */
    public NssFileletDiffReply diff(String path, boolean recursive, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletDiffRequestWrapper(this.ugi, path, recursive).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.diff(request));
            ByteBuffer result;
            try {
                result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("diff", retryCount);
                return NssFileletDiffReply.getRootAsNssFileletDiffReply(result);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public void sync(String path, boolean recursive) throws IOException {
        sync(path, recursive, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Same shape as setStoragePolicy: checkFuture alone does the bounded wait, and an IOException
     * it throws reaches the caller unwrapped.
     */
    public void sync(String path, boolean recursive, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletSyncRequestWrapper(this.ugi, path, recursive).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            JbootFuture future = jbootAdmin.sync(request);
            IOException lastException;
            try {
                JbootFuture.checkFuture(future, timeoutInSeconds);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("sync", retryCount);
                return;
            } catch (IOException e) {
                lastException = e;
            } catch (Exception e) {
                lastException = new IOException(e);
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public NssBlockletFsckReply fsckBlocklet(String marker,
                                             String nsName,
                                             String backendUri,
                                             int batchCount,
                                             int cleanInterval) throws IOException {
        return fsckBlocklet(marker, nsName, backendUri, batchCount, cleanInterval, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * The five scan arguments go into the request untouched; nothing here checks ranges, so zero
     * or negative batchCount and cleanInterval reach the wrapper as given.
     */
    public NssBlockletFsckReply fsckBlocklet(String marker,
                                             String nsName,
                                             String backendUri,
                                             int batchCount,
                                             int cleanInterval,
                                             long timeoutInSeconds) throws IOException {
        ByteBuffer request = new BlockletFsckRequestWrapper(this.ugi,
                marker,
                nsName,
                backendUri,
                batchCount,
                cleanInterval).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.fsckBlocklet(request));
            ByteBuffer result;
            IOException lastException;
            try {
                result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("fsckBlocklet", retryCount);
                return NssBlockletFsckReply.getRootAsNssBlockletFsckReply(result);
            } catch (ExecutionException e) {
                lastException = wrapIOException(e);
            } catch (Exception e) {
                lastException = new IOException(e);
            }
            throw lastException;
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    public NssFileletFsckReply fsckFilelet(String path) throws IOException {
        return fsckFilelet(path, DEFAULT_FUTRUE_TIMEOUT);
    }

    /**
     * Takes only a path; the wait, the decoding and the error wrapping match getStoragePolicy.
     */
    public NssFileletFsckReply fsckFilelet(String path, long timeoutInSeconds) throws IOException {
        ByteBuffer request = new FileletFsckRequestWrapper(this.ugi, path).toDirectBuffer();
        boolean rpc_succeed = false;
        try {
            int retryCount = 0;
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.fsckFilelet(request));
            ByteBuffer result;
            try {
                result = future.get(timeoutInSeconds, TimeUnit.SECONDS);
                rpc_succeed = true;
                JbootUtils.logRetrySuccess("fsckFilelet", retryCount);
                return NssFileletFsckReply.getRootAsNssFileletFsckReply(result);
            } catch (Exception e) {
                throw new IOException(e);
            }
        } finally {
            if (rpc_succeed) {
                JbootBufferFactory.returnBuffer(request);
            }
        }
    }

    /**
     * Waits DEFAULT_FUTRUE_TIMEOUT seconds, 180 unless changed. Like the methods above, it returns
     * its request buffer to the pool once the call has answered.
     */
    public CltMetaStatusReply queryMetaStatus(boolean detailed)
            throws IOException {
        try {
            // Building the request sits inside the try here, so a failure while encoding is also
            // wrapped in IOException.
            ByteBuffer request = new MetaStatusRequestWrapper(this.ugi, detailed).toDirectBuffer();
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.queryMetaStatus(request));
            ByteBuffer result = future.get(DEFAULT_FUTRUE_TIMEOUT, TimeUnit.SECONDS);
            // Placed after get and before decoding: if the wait throws, this line is skipped and
            // the buffer stays out of the pool, while a later decode failure happens after the
            // buffer is already back.
            JbootBufferFactory.returnBuffer(request);
            return CltMetaStatusReply.getRootAsCltMetaStatusReply(result);
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    /**
     * Has no timeout parameter and returns nothing; it waits DEFAULT_FUTRUE_TIMEOUT seconds
     * through checkFuture, so success is signalled only by returning without an exception.
     */
    public void transferLeadership(String targetHost) throws IOException {
        try {
            ByteBuffer request = new TransitionLeadershipRequestWrapper(this.ugi, targetHost).toDirectBuffer();
            JbootFuture future = jbootAdmin.transitionLeadership(request);
            JbootFuture.checkFuture(future, DEFAULT_FUTRUE_TIMEOUT);
            // Reached only when checkFuture returns normally; any exception skips it, leaving the
            // buffer unreturned, and every exception, an IOException included, is wrapped in a new
            // one.
            JbootBufferFactory.returnBuffer(request);
        } catch (Exception e) {
            throw new IOException(e);
        }

    }

    /**
     * Same flow as queryMetaStatus with the target host as the only argument besides ugi; the
     * reply bytes are decoded as CltDecommissionReply.
     */
    public CltDecommissionReply decommission(String decommissionHost) throws IOException {
        try {
            ByteBuffer request = new DecommissionRequestWrapper(this.ugi, decommissionHost).toDirectBuffer();
            ByteBufferFuture future = new ByteBufferFuture(jbootAdmin.decommission(request));
            ByteBuffer result = future.get(DEFAULT_FUTRUE_TIMEOUT, TimeUnit.SECONDS);
            JbootBufferFactory.returnBuffer(request);
            return CltDecommissionReply.getRootAsCltDecommissionReply(result);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Used by fsckBlocklet: an IOException cause is returned as is, while any other cause, say an
     * IllegalStateException, becomes the cause of a fresh IOException, so the caller always
     * receives an IOException to throw.
     */
    public IOException wrapIOException(ExecutionException ee) {
        if (ee.getCause() instanceof IOException) {
            return (IOException) ee.getCause();
        }
        return new IOException(ee.getCause());
    }

}
