package com.alibaba.jfs;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Base of the client systems: every request they send carries the Hadoop user that created them.
 */
public class JfsSystemBase {
    protected UserGroupInformation ugi;

    public JfsSystemBase() {
        try {
            // The user is captured once here, so later changes of the current user do not reach
            // this system. The IOException of getCurrentUser is rethrown unchecked.
            ugi = UserGroupInformation.getCurrentUser();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public UserGroupInformation getUgi() {
        return ugi;
    }
}
