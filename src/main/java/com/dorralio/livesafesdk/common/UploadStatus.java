/*
 * Upload lifecycle states, each paired with an integer code so a status can be stored as a number
 * and read back.
 */
package com.dorralio.livesafesdk.common;

public enum UploadStatus {
    QUEUED(0),
    IN_PROGRESS(1),
    SUCCEEDED(2),
    FAILED(3);

    /**
     * Maps a stored code back to its state, for example 2 gives SUCCEEDED; any code outside 0 to 3
     * throws IllegalArgumentException.
     */
    public static UploadStatus from(int status) {
        switch (status) {
            case 0:
                return QUEUED;
            case 1:
                return IN_PROGRESS;
            case 2:
                return SUCCEEDED;
            case 3:
                return FAILED;
            default:
                throw new IllegalArgumentException("invalid value: " + status);
        }
    }

    public int value;

    UploadStatus(int value) {
        this.value = value;
    }
}
