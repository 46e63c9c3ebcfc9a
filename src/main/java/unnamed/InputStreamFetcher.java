/*
 * A Glide DataRewinder that wraps an InputStream in a pooled RecyclableBufferedInputStream and
 * marks its start, so every getStream or rewindAndGet call resets it to the beginning; Factory
 * builds one per stream with a shared ArrayPool.
 */
package unnamed;

import com.bumptech.glide.load.data.DataRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamFetcher implements DataRewinder {

    @Override
    public Object rewindAndGet() throws IOException {
        return getStream();
    }

    /**
     * Factory for {@link InputStreamFetcher} instances.
     */
    public static final class Factory implements DataRewinder.Factory<InputStream> {
        private final ArrayPool byteArrayPool;

        public Factory(ArrayPool byteArrayPool) {
            this.byteArrayPool = byteArrayPool;
        }

        @Override
        public DataRewinder<InputStream> build(InputStream data) {
            return new InputStreamFetcher(data, byteArrayPool);
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }
    }

    private final RecyclableBufferedInputStream stream;

    InputStreamFetcher(InputStream inputStream, ArrayPool byteArrayPool) {
        stream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        // Mark limit of 5 MB
        stream.mark(5242880);
    }

    public InputStream getStream() throws IOException {
        // reset goes back to the mark set in the constructor; it can throw IOException if more
        // than the mark limit was read since then.
        stream.reset();
        return stream;
    }

    @Override
    public void cleanup() {
        // Gives the buffer back to the pool; the stream must not be read after this.
        stream.release();
    }
}
