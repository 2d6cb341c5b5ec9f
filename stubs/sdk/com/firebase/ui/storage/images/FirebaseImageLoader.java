// Stand-in for FirebaseUI Storage's Glide loader, which no public registry serves: Glide fetches a
// StorageReference by downloading its media URL.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.storage.StorageReference;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Any StorageReference is accepted and fetched with one plain HTTP GET of its media URL, and a
 * status other than 200 fails the load with an IOException.
 */
public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {
        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(StorageReference ref, int width, int height, Options options) {
        return new LoadData<InputStream>(new ObjectKey(ref.toString()), new Fetcher(ref));
    }

    @Override
    public boolean handles(StorageReference ref) {
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final StorageReference ref;
        private HttpURLConnection conn;
        private InputStream stream;

        Fetcher(StorageReference ref) {
            this.ref = ref;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                conn = (HttpURLConnection) new URL(ref.getMediaUrl()).openConnection();
                int code = conn.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onLoadFailed(new IOException("HTTP " + code + " for " + ref));
                    return;
                }
                stream = conn.getInputStream();
            } catch (IOException e) {
                callback.onLoadFailed(e);
                return;
            }
            callback.onDataReady(stream);
        }

        @Override
        public void cleanup() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        /**
         * Cancel does nothing, so a dropped load still runs its request, whereas FirebaseUI's
         * fetcher cancels its running stream download.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
