/*
 * Loads album art for the current track off the UI thread, either by downloading an http(s) URL or
 * by reading the picture embedded in a local audio file. Any image larger than 512 pixels on a
 * side is scaled down. If that fails, it falls back first to an asset named by the second
 * parameter and then to media's default bitmap. On the UI thread, the chosen bitmap is stored in
 * media.albumArtBitmap and the media session and notification are refreshed.
 */
package elralor.joedevmedia.repacked;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import elralor.joedevmedia.JoeDevMedia;

public class AlbumArtLoadTask extends AsyncTask<String, Void, Bitmap> {
	
	private JoeDevMedia media;
	
	public AlbumArtLoadTask(JoeDevMedia media) {
		this.media = media;
	}
	
	@Override
	protected Bitmap doInBackground(String... paths) {
		try {
			// Both parameters are required: a missing second element throws here and again in the
			// catch, so the task ends up returning media's default bitmap.
			String albumArtPath = paths[0];
			String defaultArtPath = paths[1];
			
			// Try to download remote art first
			if (albumArtPath.startsWith("http://") || albumArtPath.startsWith("https://")) {
				// A null result means a failed connection, a non-200 status or undecodable data;
				// all of these fall through to the default asset.
				Bitmap bitmap = downloadBitmap(albumArtPath);
				if (bitmap != null) {
					return bitmap;
				}
				
				// If download fails, use default asset
				return media.loadBitmapFromAsset(defaultArtPath);
			}

			
			// Try local file
			Bitmap localArt = loadLocalAlbumArt(albumArtPath);
			if (localArt != null) {
				return localArt;
			}
			
			// If loading failed, use default asset
			return media.loadBitmapFromAsset(defaultArtPath);
		} catch (Exception e) {
			// In case of error, try to load default asset
			try {
				return media.loadBitmapFromAsset(paths[1]);
			} catch (Exception ex) {
				// If all fails, return default bitmap
				return media.getDefaultBitmap();
			}
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null result from doInBackground is replaced here, so albumArtBitmap is never set to
		// null by this task.
		media.albumArtBitmap = bitmap != null ? bitmap : media.getDefaultBitmap();
		media.updateMediaSessionAndNotification();
	}
	
	private static Bitmap downloadBitmap(String url) {
		java.net.HttpURLConnection connection = null;
		try {
			java.net.URL imageUrl = new java.net.URL(url);
			connection = (java.net.HttpURLConnection) imageUrl.openConnection();
			connection.setDoInput(true);
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			
			// Any status other than 200 counts as failure, without reading the body.
			if (connection.getResponseCode() != java.net.HttpURLConnection.HTTP_OK) {
				return null;
			}
			
			Bitmap bitmap;
			try (java.io.InputStream input = connection.getInputStream()) {
				// decodeStream yields null for data that is not an image;
				// resizeBitmapForNotification passes that null through.
				bitmap = BitmapFactory.decodeStream(input);
			}
			
			return resizeBitmapForNotification(bitmap);
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private static Bitmap loadLocalAlbumArt(String path) {
		android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] data = retriever.getEmbeddedPicture();
			
			if (data != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				return resizeBitmapForNotification(bitmap);
			}
		} catch (Exception e) {
			Log.e("JoeDevMedia", "Error loading local album art", e);
		} finally {
			try {
				// Release runs whether extraction succeeded, found no picture or threw.
				retriever.release();
			} catch (IOException e) {
				Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e);
			}
		}
		
		return null;
	}
	
	private static Bitmap resizeBitmapForNotification(Bitmap original) {
		if (original == null) {
			return null;
		}
		
		// Target size
		int targetWidth = 512;
		int targetHeight = 512;
		
		// Create resized bitmap if needed
		if (original.getWidth() > targetWidth || original.getHeight() > targetHeight) {
			return Bitmap.createScaledBitmap(original, 
					Math.min(targetWidth, original.getWidth()),
					Math.min(targetHeight, original.getHeight()), 
					true);
		}
		
		return original;
	}
}
