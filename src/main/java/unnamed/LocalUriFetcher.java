/*
 * Base Glide data fetcher for content URIs, with subclasses supplying how to open and close a
 * resource of type T. This class opens the resource synchronously in loadData and reports success
 * or failure through Glide's callback. It closes the resource when Glide calls cleanup. The opened
 * value is kept in a field shared by loading and cleanup.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class LocalUriFetcher<T> implements DataFetcher<T> {
    private final ContentResolver contentResolver;
    private final Uri uri;
    private T data;

    public LocalUriFetcher(ContentResolver resolver, Uri uri) {
        contentResolver = resolver;
        this.uri = uri;
    }

    /**
     * 获取返回数据
     * @param priority
     * @param callback
     */
    @Override
    public final void loadData(Priority priority, DataCallback<? super T> callback) {
        try {
            // Only FileNotFoundException is caught and reported through onLoadFailed; the resource
            // is opened on the calling thread.
            data = openData(uri, contentResolver);
        } catch (FileNotFoundException e) {
            if (Log.isLoggable("LocalUriFetcher", Log.DEBUG)) {
                Log.d("LocalUriFetcher", "Failed to open Uri", e);
            }
            callback.onLoadFailed(e);
            return;
        }

        callback.onDataReady(data);
    }

    /**
     * 数据返回后,关闭资源
     */
    @Override
    public void cleanup() {
        // Cleanup closes only when data has been opened, and any error from closing is swallowed.
        if (data != null) {
            try {
                closeData(data);
            } catch (IOException e) {
                // Ignored.
            }
        }
    }

    /**
     * Opening is synchronous, so there is no pending work to cancel.
     */
    @Override
    public void cancel() {
    }

    /**
     * Opens the resource pointed to by uri, and its data.
     */
    protected abstract T openData(Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException;

    /**
     * Closes and cleans up the data type T, throwing any exceptions that
     * closing and cleanup might cause.
     */
    protected abstract void closeData(T data) throws IOException;

    @NonNull
    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

}
