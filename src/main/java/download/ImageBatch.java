package download;

import util.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads a set of images into one folder, one ImageDownloader per URL, and tells the callback
 * once, when every download has ended, whether all succeeded.
 */
public class ImageBatch {

    public interface Callback {
        void onComplete(boolean success);
    }

    /**
     * Downloads are only created here; the caller must run each one's task.
     */
    public final List<ImageDownloader> tasks = new ArrayList<>();
    private final Callback mCallback;
    private int mPending;
    private boolean mAllSucceeded = true;

    public ImageBatch(String dir, List<String> urls, Callback callback) {
        mCallback = callback;
        // With an empty url list this stays 0, so onComplete is never called.
        mPending = urls.size();
        for (String url : urls) {
            tasks.add(new ImageDownloader(url, new File(dir, HttpRequest.fileName(url)), this));
        }
    }

    /** Called on the main thread as each download ends. */
    void onTaskEnded(boolean success) {
        // One failed download makes the whole batch fail, but the callback still waits for the
        // rest to end.
        mAllSucceeded &= success;
        // Reaching 0 happens once, so onComplete fires only after the last download ends.
        if (--mPending == 0) {
            mCallback.onComplete(mAllSucceeded);
        }
    }
}
