/*
 * Serializable record of one upload: a status string, an S3 id, the total file size and the bytes
 * sent so far. Only the progress can change after construction; size is held as a long while
 * progress is an int.
 */
package seesaw.shadowpuppet.co.seesaw.model;

import java.io.Serializable;

public class S3FileUpload implements Serializable {

    private String mUploadStatus;
    private String mS3Id;
    private long mFileSizeInBytes;
    private int mUploadProgressInBytes;

    public S3FileUpload(String uploadStatus, String s3Id, long fileSizeInBytes, int uploadProgressInBytes) {
        mUploadStatus = uploadStatus;
        mS3Id = s3Id;
        mFileSizeInBytes = fileSizeInBytes;
        mUploadProgressInBytes = uploadProgressInBytes;
    }

    public long getFileSizeInBytes() {
        return mFileSizeInBytes;
    }

    public String getS3Id() {
        return mS3Id;
    }

    public int getUploadProgressInBytes() {
        return mUploadProgressInBytes;
    }

    public String getUploadStatus() {
        return mUploadStatus;
    }

    /**
     * The sole mutator; status, id and size stay as constructed.
     */
    public void setUploadProgressInBytes(int uploadProgressInBytes) {
        mUploadProgressInBytes = uploadProgressInBytes;
    }

}
