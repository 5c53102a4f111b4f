/*
 * Saves captured media into a shared media folder through the MediaStore content resolver and
 * returns the path part of the new content URI. Q and later place the entry under a relative DCIM
 * path; older versions create the folder on external storage and store an absolute file path. A
 * video is copied from a finished recording file, which is first polled until it is non-empty, and
 * the source file is deleted after the copy.
 */
package com.welvera.camera.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageHelper {

	private static final String MEDIA_FOLDER_NAME = "Logisty Alma";
	private static final int WAIT_VIDEO_FILE_DURATION = 100;
	private static final int WAIT_VIDEO_FILE_MAX_TRY = 20;

	private StorageHelper() {
	}

	/**
	 * Returns null both when the file already exists and when creation throws, so a null result
	 * does not tell those two cases apart.
	 */
	public static File createExternalStoragePrivateFile(Context context, String fileName) {
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), fileName);
		try {
			boolean created = file.createNewFile();
			if (created) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Inserts the entry first and then streams the recording into it; duration is stored as given.
	 */
	public static String createMediaStoreVideoFromStream(Context context,
	                                                     String fileName,
	                                                     String filePath,
	                                                     int duration) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.DURATION, duration);
		// DATE_ADDED is in seconds, while DATE_TAKEN below is set in milliseconds.
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
			values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + MEDIA_FOLDER_NAME);
			// The entry stays pending, and hidden from other apps, until the copy ends and the
			// flag is cleared below.
			values.put(MediaStore.Video.Media.IS_PENDING, 1);
			uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		} else {
			// mkdir creates only the last folder level and its result is ignored; the later copy
			// fails if the folder is still missing.
			String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + MEDIA_FOLDER_NAME;
			File file = new File(directory);
			if (!file.exists()) {
				file.mkdir();
			}
			file = new File(directory, fileName);
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		}

		try {
			// The recorder may still be writing, so the copy starts only after the file reports a
			// non-zero length or the wait gives up.
			File inputFile = waitFileToBeReady(filePath);
			try (InputStream input = new FileInputStream(inputFile);
			     OutputStream outputStream = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1 KB chunks and flushes after each chunk; the loop stops at end of
				// stream, where read returns -1.
				while ((length = input.read(buffer)) > 0) {
					outputStream.write(buffer,0, length);
					outputStream.flush();
				}
			}
			// The source is deleted only after both streams have closed without an exception.
			inputFile.delete();
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy is not published: the entry is removed and null returned.
			resolver.delete(uri, null, null);
			return null;
		}

		// Publishing runs only after a successful copy, because the failure path has already
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.clear();
			values.put(MediaStore.Video.Media.IS_PENDING, 0);
			resolver.update(uri, values, null, null);
		}
		// getPath returns only the path part of the content URI, not a file-system path.
		return uri.getPath();
	}

	/**
	 * Same entry setup as the video method, but with no pending flag, so the entry is visible
	 * while the PNG is being written; quality 100 has no effect on PNG, which is lossless.
	 */
	public static String saveImage(Context context,
	                               Bitmap bitmap,
	                               String fileName) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + MEDIA_FOLDER_NAME);
			uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		} else {
			String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + MEDIA_FOLDER_NAME;
			File file = new File(directory);
			if (!file.exists()) {
				file.mkdir();
			}
			file = new File(directory, fileName);
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}

		try (OutputStream outputStream = resolver.openOutputStream(uri)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			// On an IOException the inserted entry is left in place and null is returned.
			return uri.getPath();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Polls up to 20 times at 100 ms each, so the wait is about 2 seconds at most; the file is
	 * returned even if its length is still 0.
	 */
	private static File waitFileToBeReady(String path) {
		File inputFile = new File(path);
		long length = inputFile.length();
		try {
			for (int i = 0; i < WAIT_VIDEO_FILE_MAX_TRY; ++i) {
				if (length != 0) {
					break;
				}
				Thread.sleep(WAIT_VIDEO_FILE_DURATION);
				length = inputFile.length();
				inputFile = new File(path); // get fresh file
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			e.printStackTrace();
		}
		return inputFile;
	}
}
