/*
 * Hooks taking a FileContext and byte size for reads and writes, configured through Configurable,
 * with unchecked close.
 */
package shade.com.aliyun.emr.fs.proxy;

import java.io.IOException;

import org.apache.hadoop.conf.Configurable;

/**
 * Jindo stream hook interface.
 */
public interface JindoStreamHook extends Configurable {
    void doBeforeRead(FileContext context, long size) throws IOException;

    void doBeforeWrite(FileContext context, long size) throws IOException;

    void close();
}
