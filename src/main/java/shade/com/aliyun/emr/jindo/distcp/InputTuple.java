package shade.com.aliyun.emr.jindo.distcp;

/**
 * A listed source file: its UID, the key it is planned under (its path relative to the source
 * folder, or its group), its path, its destination name and its size.
 */
class InputTuple {
    final long fileUID;
    /**
     * Only used to pick the plan key; toFileInfo drops it.
     */
    final String key;
    final String inputFileName;
    final String outputFileName;
    final long fileSize;

    InputTuple(long fileUID, String key, String inputFileName, String outputFileName, long fileSize) {
        this.fileUID = fileUID;
        this.key = key;
        this.inputFileName = inputFileName;
        this.outputFileName = outputFileName;
        this.fileSize = fileSize;
    }

    FileInfo toFileInfo() {
        return new FileInfo(fileUID, inputFileName, outputFileName, fileSize);
    }
}
