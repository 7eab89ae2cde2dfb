package com.alibaba.jfs;

/**
 * Blob-level access of the JFS streams, made on behalf of the current user.
 */
public class JfsBlobSystem extends JfsSystemBase {
}
