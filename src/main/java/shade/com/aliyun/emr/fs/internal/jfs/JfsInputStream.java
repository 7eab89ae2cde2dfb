/*
 * Base for JFS input streams that extends the shared ReadContext with the inode id, blocklet
 * reader, OSS-only flag and filelet system, and computes how much of a request fits in one 8 MiB
 * blocklet.
 */
package shade.com.aliyun.emr.fs.internal.jfs;

import com.alibaba.jboot.JbootBlockletReader;
import com.alibaba.jfs.JfsBlobSystem;
import com.alibaba.jfs.JfsFileletSystem;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shade.com.aliyun.emr.fs.internal.JindoInputStream;

public abstract class JfsInputStream extends JindoInputStream {

    static final Logger LOG = LoggerFactory.getLogger(JfsInputStream.class);

    public static class JfsReadContext extends JindoInputStream.ReadContext {
        public String iNodeId;
        JbootBlockletReader blockletReader;
        public boolean readOssOnly;
        public JfsFileletSystem fileletSystem;
    }

    protected final JfsReadContext context;
    protected final JfsBlobSystem blobSystem;

    protected static final int BLOCKLET_SIZE = 8 * 1024 * 1024;

    /**
     * Id of the thread that constructed the stream.
     */
    final long tid = Thread.currentThread().getId();

    public JfsInputStream(JfsReadContext context) {
        super(context);
        this.context = context;
        this.blobSystem = new JfsBlobSystem();
    }

    /**
     * Clamps length so one read never crosses a blocklet boundary or the end of file. With
     * fileSize 20 MiB there are 3 blocklets; position 17 MiB gives index 2 and offset 1 MiB in the
     * last blocklet, so 20 - 17 = 3 MiB remain and a 5 MiB request returns 3 MiB. At position 7
     * MiB in blocklet 0 only 1 MiB is left.
     */
    protected int getActualLength(long blockletIndex, int length, long offsetInBlocklet) {
        int totalBlockletNum = context.fileSize % BLOCKLET_SIZE == 0 ? (int) (context.fileSize / BLOCKLET_SIZE) : (int) (context.fileSize / BLOCKLET_SIZE) + 1;
        long actualLen;
        if (blockletIndex == totalBlockletNum - 1) {
            long remainingLen = context.fileSize - (blockletIndex * BLOCKLET_SIZE + offsetInBlocklet);
            actualLen = Math.min(remainingLen, length);
        } else {
            long remainingLen = BLOCKLET_SIZE - offsetInBlocklet;
            actualLen = Math.min(remainingLen, length);
        }
        return (int) actualLen;
    }

    @Override
    public void close() throws IOException {
        super.close();
    }
}
