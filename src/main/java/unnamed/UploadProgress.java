/*
 * Told how far a file upload has got: 10, 20 ... 100 percent, then completed or cancelled.
 */
package unnamed;

public interface UploadProgress {
    void setProgress(int percent);

    void onCompleted();

    void onCancelled();
}
