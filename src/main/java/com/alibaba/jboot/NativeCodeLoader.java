/*
 * Loads the jboot native library by copying it from the class path into a temp folder and passing
 * it to System.load. load() serializes attempts under the class lock and records the failure text
 * for getError. loadLibrary tries /tmp and then java.io.tmpdir. The per-folder method reads the
 * version from a bundled VERSION resource, extracts the matching platform library under a
 * UUID-suffixed name, and loads it. When linking fails, dumpAnalysisLog writes the exceptions,
 * class path and class-loader jars to stderr and to a /tmp file before the error propagates.
 */
package com.alibaba.jboot;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

final class NativeCodeLoader {
    private NativeCodeLoader() {};

    /**
     * Set only after a successful System.load; while it is false, each load() call retries the
     * whole sequence.
     */
    private static boolean nativeCodeLoaded = false;
    /**
     * Text of the most recent failed attempt, reset to null once a load succeeds.
     */
    private static String error;

    private static final String resourcePath = "/com/alibaba/jboot/native/";

    private static final String versionResourcePath = resourcePath + "VERSION";

    public static void load() {
        // The lock keeps concurrent callers from extracting and loading at the same time, and the
        // flag check inside it turns later calls into no-ops after a success.
        synchronized (NativeCodeLoader.class) {
            try {
                if (!nativeCodeLoaded) {
                    loadLibrary();
                    nativeCodeLoaded = true;
                    error = null;
                }
            } catch (Throwable e) {
                // Failures are not thrown to the caller: they show up only on stderr and through
                // getError, and nativeCodeLoaded stays false so the next call tries again.
                String err = JbootUtils.stringifyException(e);
                System.err.println(err);
                error = err;
            }
        }
    }

    static void loadLibrary() {
        File tmpFolder = new File("/tmp");
        try {
            loadLibrary(tmpFolder);
        } catch (Throwable origEx) {
            File javaTmpFolder = new File(System.getProperty("java.io.tmpdir"));
            try {
                loadLibrary(javaTmpFolder);
            } catch (Throwable e) {
                // The fallback folder's own exception is discarded, so the caller sees why /tmp
                // failed.
                throw origEx;
            }
        }
    }

    static void loadLibrary(File tmpFolder) {
        String version = getVersion();
        // A new UUID per attempt gives each attempt its own target path, e.g. version 1.2 on Linux
        // gives libjboot-1.2-<uuid>.so inside tmpFolder.
        String libFileName = "libjboot-" + version + "-" + UUID.randomUUID().toString() + fileExtension();
        File sharedLibFile = new File(tmpFolder, libFileName);

        // The bundled resource has no UUID, e.g. /com/alibaba/jboot/native/libjboot-1.2.dylib on
        // macOS.
        String libResourcePath = "/com/alibaba/jboot/native/libjboot-" + version + fileExtension();

        FileInputStream fileDiscriptorHolder = null;
        try {
            // If a file already sits at the target path, extraction is skipped and a stream on it
            // stays open until the finally block closes it.
            if (sharedLibFile.exists()) {
                try {
                    fileDiscriptorHolder = new FileInputStream(sharedLibFile);
                } catch (Throwable ignored) {
                }
            }
            if (!sharedLibFile.exists()) {
                extractLibraryFile(libResourcePath, sharedLibFile, tmpFolder);
                sharedLibFile.deleteOnExit();
            }
            if (!sharedLibFile.exists()) {
                throw new RuntimeException(String.format("find library file at %s is not found", sharedLibFile));
            }
            // System.load needs a readable, executable file; setPermissions grants both to all
            // users during extraction.
            if (!sharedLibFile.canExecute() || !sharedLibFile.canRead()) {
                throw new RuntimeException(String.format("find library file at %s but cannot read", sharedLibFile));
            }
            try {
                System.load(sharedLibFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError originEx) {
                // The JVM lets one native library file be linked by only one class loader, so when
                // another loader already holds this file a fresh UUID-named copy is made and
                // loaded instead.
                if (originEx.getMessage().contains("already loaded in another classloader")) {
                    // may be already loaded
                    // load new temp file and try again
                    try {
                        String uuid = UUID.randomUUID().toString();
                        String tmpLibFileName = "libjboot-" + version + "-" + uuid + fileExtension();
                        File copiedFile = new File(tmpFolder, tmpLibFileName);
                        Files.copy(sharedLibFile.toPath(), copiedFile.toPath());
                        copiedFile.deleteOnExit();
                        setPermissions(copiedFile);
                        System.load(copiedFile.getAbsolutePath());
                    } catch (Throwable quietEx) {
                        // When the retry fails, both errors are logged but the original link error
                        // is the one rethrown.
                        dumpAnalysisLog(sharedLibFile, originEx, quietEx);
                        throw originEx;
                    }
                } else {
                    dumpAnalysisLog(sharedLibFile, originEx);
                    throw originEx;
                }
            } catch (Throwable originEx) {
                dumpAnalysisLog(sharedLibFile, originEx);
                throw originEx;
            }
        } finally {
            if (null != fileDiscriptorHolder) {
                try {
                    fileDiscriptorHolder.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Diagnostics only: every failure inside is swallowed, so calling it never changes what the
     * caller throws, and a null ex array is skipped.
     */
    public static void dumpAnalysisLog(File sharedLibFile, Throwable... ex) {
        try {
            StringBuilder logMsg = new StringBuilder();
            if (null != ex) {
                for (Throwable oneEx : ex) {
                    String exceptionMsg = JbootUtils.stringifyException(oneEx);
                    logMsg.append("Exception: ").append(exceptionMsg).append("\n");
                }
            }
            try {
                File f = new File(JbootSupport.class.getProtectionDomain().getCodeSource().getLocation().getPath());
                logMsg.append("JbootSupport code source: ").append(f.getAbsolutePath()).append("\n");
            } catch (Throwable ignored) {
            }

            if (null != sharedLibFile) {
                long filelen = sharedLibFile.length();
                logMsg.append("sharedLibFile: ").append(sharedLibFile.getAbsolutePath()).append(" ").append(filelen).append(" bytes").append("\n");
            } else {
                logMsg.append("nativeLibFile is null \n");
            }

            String classPath = System.getProperty("java.class.path");
            logMsg.append("classPath: ").append(classPath).append("\n");
            logMsg.append("classloader jars:\n");
            // Walks from the loader of JbootSupport up through its parents, listing each
            // URLClassLoader entry with its byte size when it is a regular file.
            for (ClassLoader cls = JbootSupport.class.getClassLoader(); cls != null; cls = cls.getParent()) {
                if (cls instanceof URLClassLoader) {
                    URL[] urls = ((URLClassLoader) cls).getURLs();
                    for (URL url : urls) {
                        String urlFilePath = url.getFile();
                        File urlFile = new File(urlFilePath);
                        if (urlFile.isFile()) {
                            logMsg.append(urlFilePath).append(" ").append(urlFile.length()).append(" bytes").append("\n");
                        } else {
                            logMsg.append(urlFilePath).append("\n");
                        }
                    }
                }
            }
            String finalLogMsg = logMsg.toString();
            System.err.println(finalLogMsg);
            try {
                // Each dump goes to a new /tmp file whose name ends in the current time in
                // milliseconds.
                String fileName = "/tmp/jboot_load_native_err_" + System.currentTimeMillis();
                Path errFile = Paths.get(fileName);
                Files.write(errFile, Arrays.asList(finalLogMsg), StandardOpenOption.CREATE);
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    private static File tmpFile(File tmpFolder) {
        String uuid = UUID.randomUUID().toString();
        // Always ends in .so; the platform extension comes from sharedLibFile when
        // extractLibraryFile renames this file onto it.
        String extractedLibFileName = String.format("libjboot-%s.so", uuid);
        return new File(tmpFolder, extractedLibFileName);
    }
    private static void setPermissions(File file) {
        // Readable and executable by all users, writable only by the owner; the && chain stops at
        // the first setter that reports false, and any false raises.
        if (file.setReadable(true, false) && file.setExecutable(true, false) && file.setWritable(true, true)) {

        } else {
            throw new RuntimeException("Invalid path for library path");
        }
    }

    /**
     * Returns the first line of the VERSION resource and throws a RuntimeException when the
     * resource is missing.
     */
    public static String getVersion() {
        try {
            try(
                InputStream reader = NativeCodeLoader.class.getResourceAsStream(versionResourcePath);
            ) {
                if (null == reader) {
                    throw new RuntimeException(versionResourcePath + " is not found!");
                }
                try (
                    BufferedReader br = new BufferedReader(new InputStreamReader(reader))
                ) {
                    return br.readLine();
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String fileExtension() {
        // Example: os.name Mac OS X lowercases to mac os x and gets .dylib, while Linux and every
        // other name get .so.
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isMacOs = osName.startsWith("mac");
        if (isMacOs) {
            return ".dylib";
        } else {
            return ".so";
        }
    }

    /**
     * Streams the resource into a temp file in the same folder and marks it for deletion on exit,
     * even after a failed copy. It then sets permissions and renames the file onto sharedLibFile,
     * checking the byte count after the copy and again after the rename.
     */
    private static void extractLibraryFile(String libResourcePath, File sharedLibFile, File tmpFolder) {
        File extractedLibFile = tmpFile(tmpFolder);

        byte[] buffer = new byte[8192];

        long fileSize = 0;
        try {
            try (
                InputStream reader = NativeCodeLoader.class.getResourceAsStream(libResourcePath);
                FileOutputStream writer = new FileOutputStream(extractedLibFile);
            ) {
                int bytesRead = 0;
                while ((bytesRead = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, bytesRead);
                    fileSize += bytesRead;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Delete the extracted lib file on JVM exit.
            extractedLibFile.deleteOnExit();
        }

        // Set executable (x) flag to enable Java to load the native library
        setPermissions(extractedLibFile);

        // The bytes counted during the copy must equal the length on disk; a mismatch fails before
        // the rename.
        if (fileSize != extractedLibFile.length()) {
            throw new RuntimeException(String.format("Failed to write a native library file at %s", extractedLibFile));
        }
        try {
            boolean renameResult = extractedLibFile.renameTo(sharedLibFile);
            if (!renameResult) {
                throw new RuntimeException(String.format("Failed to rename file %s to %s", extractedLibFile, sharedLibFile));
            }
        } catch (SecurityException se) {
            if (!sharedLibFile.exists()) {
                throw new RuntimeException(se);
            }
        }
        // Rechecks the length at the final path, so System.load only runs on a file of the
        // expected size.
        if (fileSize != sharedLibFile.length()) {
            throw new RuntimeException(String.format("sharedLibFile %s file size is not expected, real is %d expected is %d", sharedLibFile, sharedLibFile.length(), fileSize));
        }
    }

    /**
     * Null before any failed attempt and after a successful load.
     */
    public static String getError() {
        return error;
    }
}
