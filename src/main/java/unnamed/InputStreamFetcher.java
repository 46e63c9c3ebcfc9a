package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamFetcher implements DataFetcher2 {

    @Override
    public Object get() throws IOException {
        return getStream();
    }

    /**
     * Factory for {@link InputStreamFetcher} instances.
     */
    public static final class Factory implements DataFetcher2.Factory<InputStream> {
        private final ByteArrayPool byteArrayPool;

        public Factory(ByteArrayPool byteArrayPool) {
            this.byteArrayPool = byteArrayPool;
        }

        @Override
        public DataFetcher2<InputStream> build(InputStream data) {
            return new InputStreamFetcher(data, byteArrayPool);
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }
    }

    private final MarkableStream stream;

    InputStreamFetcher(InputStream inputStream, ByteArrayPool byteArrayPool) {
        // 5242880 is 5 × 1024 × 1024. Marking at construction lets each getStream rewind to the
        // start, as long as no more than 5 MB has been read since the mark.
        stream = new MarkableStream(inputStream, byteArrayPool);
        // Mark limit of 5 MB
        stream.mark(5242880);
    }

    public InputStream getStream() throws IOException {
        // Reset on every call, so repeated get calls return the same stream positioned at its
        // beginning.
        stream.reset();
        return stream;
    }

    @Override
    public void cleanup() {
        stream.release();
    }
}
