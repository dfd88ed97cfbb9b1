/*
 * Downloads an image on an AsyncTask background thread and hands back a local file path for it.
 * fetchAlbumArt decodes the URL's bytes into a Bitmap, writes it as a JPEG at quality 90 into the
 * app cache directory and returns that file's absolute path. When decoding yields nothing or any
 * exception occurs, loadFallbackAsset copies the named asset into the cache and that path is
 * returned instead. Only if the asset copy also fails does the result become text starting with
 * "Error: ".
 */
package elralor.joedevmedia.repacked;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import elralor.joedevmedia.JoeDevMedia;

/**
 * Takes String parameters, reports no progress and yields a String that is either a file path or
 * error text.
 */
public final class AlbumArtTask extends AsyncTask<String, Void, String> {
    private JoeDevMedia media;

    public AlbumArtTask(JoeDevMedia media) {
        this.media = media;
    }

    // params[0] is the image URL, params[1] the asset used when the download fails
    private String fetchAlbumArt(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setDoInput(true);
            // Connect and read each give up after 5 seconds, and the asset is used instead.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            Bitmap bitmap;
            try (InputStream inputStream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
            // decodeStream gives null for data it cannot decode, which leads to the asset rather
            // than to an exception.
            if (bitmap != null) {
                File cacheFile = new File(this.media.context.getCacheDir(), "AlbumArt_URL_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                }
                return cacheFile.getAbsolutePath();
            } else {
                // An IOException here lands in the catch below, which tries the same asset once
                // more before falling back to the error text.
                return loadFallbackAsset(params[1]);
            }
        } catch (Exception e) {
            try {
                return loadFallbackAsset(params[1]);
            } catch (IOException ioException) {
                return "Error: " + e.getMessage();
            }
        } finally {
            // Runs on every exit path, including the early returns, so the connection is released
            // each time.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String loadFallbackAsset(String assetPath) throws IOException {
        InputStream inputStream = this.media.context.getAssets().open(assetPath);
        File outputFile = new File(this.media.context.getCacheDir(), "ReplacementArt_" + System.currentTimeMillis() + ".jpg");
        // Both streams are resources, so the asset stream is closed even if opening the output
        // file throws.
        try (inputStream; FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        }

        return outputFile.getAbsolutePath();
    }

    @Override
    protected final String doInBackground(String[] urls) {
        return fetchAlbumArt(urls);
    }
}
