/*
 * Pairs one image URL with its target file and its batch. The inner task does the download off the
 * main thread. It then reports the outcome to the batch, which counts down to its callback.
 */
package download;

import android.os.AsyncTask;

import util.HttpRequest;

import java.io.File;

/**
 * Downloads one image of an ImageBatch to its file.
 */
public class ImageDownloader {
    public final String url;
    public final File file;
    private final ImageBatch mBatch;

    public ImageDownloader(String url, File file, ImageBatch batch) {
        this.url = url;
        this.file = file;
        mBatch = batch;
    }

    /**
     * An inner class, so it reads the enclosing downloader's url, file and batch.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // A file that already exists counts as success with no request made.
            return file.exists() || HttpRequest.download(url, file);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread, where ImageBatch expects onTaskEnded.
            mBatch.onTaskEnded(success);
        }
    }
}
