/*
 * Queries the device's MediaStore for music files off the UI thread, optionally limited to one
 * MIME type and ordered by a chosen key. For each track it fills a set of parallel lists in a
 * MusicQueryResult, so that index i in every list describes the same file. Bitrate is read by
 * opening each file, and the album-art path may point to a cache file written from the file's
 * embedded picture. On the UI thread, any error string is shown as a toast. Otherwise the paths
 * become media's playlist, every list is padded to the path count and all of them are handed to
 * media.MusicFilesRetrieved.
 */
package elralor.joedevmedia.repacked;

import android.content.ContentUris;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import elralor.joedevmedia.JoeDevMedia;

public final class MusicLoadTask extends AsyncTask<String, Void, MusicQueryResult> {
	
	private JoeDevMedia media;
	private final String sortOrder;
	
	public MusicLoadTask(JoeDevMedia media, String sortOrder) {
		this.media = media;
		// Null falls back to "title"; any other unrecognised key also ends up sorted by title
		// through the switch default.
		this.sortOrder = sortOrder != null ? sortOrder : "title";
	}
	
	private MusicQueryResult loadMusicFiles(String... filter) {
		MusicQueryResult result = new MusicQueryResult();

		try {
			// Check permissions first
			if (!media.hasRequiredPermissions()) {
				// Setting error makes onPostExecute show a toast and return before touching the
				// playlist.
				result.error = "Storage permission is not granted.";
				return result;
			}

			// Map of filter names to MIME types
			Map<String, String> supportedFormats = new HashMap<>();

			// Common audio formats
			supportedFormats.put("MP3", "audio/mpeg");
			supportedFormats.put("AAC", "audio/aac");
			supportedFormats.put("WAV", "audio/wav");
			supportedFormats.put("OGG", "audio/ogg");
			supportedFormats.put("FLAC", "audio/flac");
			supportedFormats.put("MIDI", "audio/midi");
			supportedFormats.put("MP4", "audio/mp4");
			// MP4 and M4A map to the same MIME type, so either filter matches the same files.
			supportedFormats.put("M4A", "audio/mp4");
			supportedFormats.put("WMA", "audio/x-ms-wma");
			supportedFormats.put("OPUS", "audio/opus");
			
			// Query for music files
			Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			String[] projection = {
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.DURATION,
					MediaStore.Audio.Media.TRACK,
					MediaStore.Audio.Media.YEAR,
					MediaStore.Audio.Media.GENRE,
					MediaStore.Audio.Media.COMPOSER,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.ALBUM_ID
			};
			
			// Filter by file type if specified
			String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
			String[] selectionArgs = null;
			// The first parameter is the filter name; an empty array or a null element throws,
			// which the outer catch turns into an error message.
			String mimeTypeFilter = filter[0];
			
			// Matching ignores case: "flac" becomes "FLAC", which maps to audio/flac. A name not
			// in the map, such as "xyz", adds no clause, so every music file is returned.
			if (!mimeTypeFilter.equalsIgnoreCase("All") && 
					supportedFormats.get(mimeTypeFilter.toUpperCase()) != null) {
				selection += " AND " + MediaStore.Audio.Media.MIME_TYPE + "=?";
				selectionArgs = new String[] { supportedFormats.get(mimeTypeFilter.toUpperCase()) };
			}
			
			// Determine sort order
            String actualSortOrder = switch (sortOrder.toLowerCase()) {
                case "title" -> MediaStore.Audio.Media.TITLE + " ASC";
                case "artist" -> MediaStore.Audio.Media.ARTIST + " ASC";
                case "album" -> MediaStore.Audio.Media.ALBUM + " ASC";
                case "duration" -> MediaStore.Audio.Media.DURATION + " DESC";
                case "size" -> MediaStore.Audio.Media.SIZE + " DESC";
                case "date" -> MediaStore.Audio.Media.DATE_ADDED + " DESC";
                case "filename" -> MediaStore.Audio.Media.DISPLAY_NAME + " ASC";
                default -> MediaStore.Audio.Media.TITLE + " ASC";
            };

			// Execute query
			Cursor cursor = media.context.getContentResolver().query(
					collection,
					projection,
					selection,
					selectionArgs,
					actualSortOrder
			);
			
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						// Get file path
						String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
						
						// Rows are skipped before anything is added, so no list gets an entry for
						// a track missing from paths.
						if (path == null || path.isEmpty()) {
							continue;
						}
						
						// Check if file exists
						File file = new File(path);
						if (!file.exists()) {
							continue;
						}
						
						// File is valid, add to results
						result.paths.add(path);
						
						// Get all metadata
						int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
						// A missing column or a null value becomes an empty string; the track
						// number uses "0" instead.
						result.names.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
						result.artists.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
						result.albums.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						// Raw duration
						int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
						// With no duration column, 0 ms is passed to formatDuration.
						long durationMillis = durationIndex != -1 ? cursor.getLong(durationIndex) : 0;
						String formattedDuration = media.formatDuration(durationMillis);
						result.durations.add(formattedDuration);
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.TRACK);
						result.trackNumbers.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "0") : "0");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
						result.years.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.GENRE);
						result.genres.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
						result.composers.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
						// Size is read as text and handed to formatFileSize, which receives ""
						// when the column is absent or null.
						result.fileSizes.add(media.formatFileSize(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : ""));
						
						columnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
						result.fileNames.add(columnIndex != -1 ? Objects.requireNonNullElse(cursor.getString(columnIndex), "") : "");
						
						// Get audio quality information
						result.audioQualities.add(getBitrate(path));
						
						// Get album art path
						result.albumArtPaths.add(getAlbumArtPath(cursor));
						
					} while (cursor.moveToNext());
				}
				cursor.close();
				
				// An empty result is reported as an error, so the playlist is left as it was.
				if (result.paths.isEmpty()) {
					result.error = "No music files found matching criteria.";
				}
			} else {
				result.error = "Failed to access music library.";
			}
		} catch (Exception e) {
			result.error = "Error loading music files: " + e.getMessage();
			e.printStackTrace();
		}

		return result;
	}
	
	private static String getBitrate(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			if (bitrate != null && !bitrate.isEmpty()) {
				try {
					int bitrateInt = Integer.parseInt(bitrate);
					// Convert to kbps
					bitrateInt = bitrateInt / 1000;
					return bitrateInt + " kbps";
				} catch (NumberFormatException e) {
					return bitrate;
				}
			}
		} catch (Exception ignored) {
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e);
			}
		}

		return "";
	}
	
	// Get the path to album art
	private String getAlbumArtPath(Cursor cursor) {
		// Get album ID
		int albumIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
		long albumId = cursor.getLong(albumIdColumn);
		
		// A negative album ID skips the album-art provider and extracts from the file, naming the
		// cache file by path hash.
		if (albumId < 0) {
			return extractAlbumArtFromMetadata(cursor);
		}
		
		// Try to get album art file path from album ID
		try {
			Uri albumArtUri = ContentUris.withAppendedId(
					Uri.parse("content://media/external/audio/albumart"), albumId);
			
			try (Cursor albumCursor = media.context.getContentResolver().query(
					albumArtUri,
					new String[] { MediaStore.Audio.Media.DATA },
					null,
					null,
					null
			)) {
				if (albumCursor != null && albumCursor.moveToFirst()) {
					String path = albumCursor.getString(0);
					
					if (path != null && new File(path).exists()) {
						return path;
					}
				}
			}
			
			// If no album art file found, try to extract from audio file
			String dataColumn = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
			// When the provider has no usable file, the embedded picture is cached under a name
			// built from the album ID.
			return extractEmbeddedAlbumArt(dataColumn, albumId);
		} catch (Exception e) {
			Log.e("JoeDevMedia", "Error getting album art path", e);
		}
		
		return "";
	}
	
	// Extract embedded album art
	private String extractEmbeddedAlbumArt(String audioFilePath, long albumId) {
		if (audioFilePath == null || audioFilePath.isEmpty()) {
			return "";
		}
		
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(audioFilePath);
			byte[] artBytes = retriever.getEmbeddedPicture();
			
			if (artBytes != null) {
				// Create a cache file for the album art
				File cacheDir = media.context.getCacheDir();
				// The current time in the name makes each call write a new file; for example,
				// album 42 gives album_art_42_<millis>.jpg. The bytes are written unchanged,
				// whatever their image format.
				String fileName = "album_art_" + albumId + "_" + System.currentTimeMillis() + ".jpg";
				File cacheFile = new File(cacheDir, fileName);
				
				// Write the image to cache file
				try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
					fos.write(artBytes);
					fos.flush();
				}
				
				return cacheFile.getAbsolutePath();
			}
		} catch (Exception e) {
			Log.e("JoeDevMedia", "Error extracting album art from file", e);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e);
			}
		}
		
		return "";
	}
	
	// Extract album art from audio file metadata
	private String extractAlbumArtFromMetadata(Cursor cursor) {
		try {
			int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
			String filePath = cursor.getString(pathColumn);
			
			if (filePath == null || filePath.isEmpty()) {
				return "";
			}
			
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				byte[] artBytes = retriever.getEmbeddedPicture();
				
				if (artBytes != null) {
					// Save to cache
					String cacheName = "album_art_" + Integer.toHexString(filePath.hashCode()) + "_" + System.currentTimeMillis() + ".jpg";
					File cacheFile = new File(media.context.getCacheDir(), cacheName);
					
					// Write the image to cache file
					try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
						fos.write(artBytes);
						fos.flush();
					}
					
					return cacheFile.getAbsolutePath();
				}
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					Log.e("JoeDevMedia", "Error releasing MediaMetadataRetriever", e);
				}
			}
		} catch (Exception e) {
			Log.e("JoeDevMedia", "Error extracting album art from metadata", e);
		}
		
		return "";
	}
	
	/**
	 * Runs on the UI thread after doInBackground. A non-empty error takes priority over any
	 * partial results.
	 */
	protected final void onPostExecute(MusicQueryResult result) {
		// Handle error if any
		if (result.error != null && !result.error.isEmpty()) {
			Toast.makeText(media.context, result.error, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Update playlist
		media.SetPlaylist(result.paths);
		
		// paths sets the expected length for the padding below.
		int expectedSize = result.paths.size();
		
		// Ensure all lists have the same size
		List[] allLists = {
				result.names, result.artists, result.albums, result.durations, 
				result.trackNumbers, result.years, result.genres, result.composers, 
				result.fileSizes, result.fileNames, result.audioQualities, result.albumArtPaths
		};
		
		// Shorter lists are padded with "" up to the number of paths; a longer list would not be
		// trimmed.
		for (List list : allLists) {
			while (list.size() < expectedSize) {
				list.add("");
			}
		}
		
		// Pass results to callback
		media.MusicFilesRetrieved(
				result.paths, 
				result.names,
				result.artists,
				result.albums,
				result.durations,
				result.trackNumbers,
				result.years,
				result.genres,
				result.composers,
				result.fileSizes,
				result.fileNames,
				result.audioQualities,
				result.albumArtPaths
		);
	}

	/**
	 * The whole parameter array is forwarded, and only its first element is read as the filter
	 * name.
	 */
	protected final MusicQueryResult doInBackground(String[] mimeTypeFilter) {
		return this.loadMusicFiles(mimeTypeFilter);
	}
}
