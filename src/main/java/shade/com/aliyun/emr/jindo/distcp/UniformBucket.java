/*
 * Groups input files under a bucket number with a running total of their sizes; buckets compare by
 * that total alone, so sorting puts the lightest bucket first.
 */
package shade.com.aliyun.emr.jindo.distcp;

import java.util.ArrayList;
import java.util.List;

public class UniformBucket implements Comparable<UniformBucket> {
    private int bucketNum;
    private long filesize;
    private List<InputTuple> files = new ArrayList<>();

    UniformBucket(){}

    UniformBucket(int bucketNum, long filesize){
        this.bucketNum = bucketNum;
        this.filesize = filesize;
    }

    public void setBucketNum(int bucketNum) {
        this.bucketNum = bucketNum;
    }

    /**
     * Adds to the running total instead of replacing it.
     */
    public void addFilesize(long filesize) {
        // E.g. a bucket holding 100 given 50 then holds 150.
        this.filesize += filesize;
    }

    public int getBucketNum() {
        return bucketNum;
    }

    public long getFilesize() {
        return filesize;
    }

    public List<InputTuple> getFiles() {
        return files;
    }

    private void addToFiles(InputTuple inputTuple){
        this.files.add(inputTuple);
    }


    @Override
    public int compareTo(UniformBucket uniformBucket) {
        return Long.compare(this.filesize, uniformBucket.filesize);
    }
}
