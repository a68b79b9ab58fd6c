/*
 * Downloads ad content into a cache directory, which VideoView playback reuses through
 * listContentFiles, and can prompt installation of a downloaded APK. getContentDir uses a folder
 * on external storage when write permission is granted and the storage is mounted. Otherwise it
 * uses the app's private files directory. Download progress goes to AdPlay.notifyDownloadProgress
 * as a percentage, and 100 is also reported when a download is skipped or already cached.
 */
package adplay.ir.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ContentDownloader {
	public static File downloadContent(Context context, String contentUrl, String contentName, boolean useMobileConnection) {
		return doDownload(context, contentUrl, contentName, useMobileConnection);
	}

	/**
	 * Returns the cached file, or null for a non-200 response, a skipped mobile download, a name
	 * that escapes the cache directory, a length mismatch or an I/O error.
	 */
	private static File doDownload(Context context, String contentUrl, String contentName, boolean useMobileConnection) {
		InputStream dlInputStream = null;
		OutputStream dlDestination = null;
		HttpURLConnection connection = null;
		File targetFile = null;

		int fileLength = 0;
		int chunk = 0;
		long totalRead = 0;
		
		try {
			URL url = new URL(contentUrl);
			connection = (HttpURLConnection)url.openConnection();
			connection.connect();

			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}

			fileLength = connection.getContentLength();
			/* if mobile connection must not be used and the device is on one, skip the download */
			if (!useMobileConnection && DeviceInfo.isMobileConnected(context)) {
				connection.disconnect();
				AdPlay.notifyDownloadProgress(100);
				return null;
			}

			File cacheDir = getContentDir(context);
			targetFile = new File(cacheDir, contentName);
			// Rejects names such as "../x" whose canonical path leaves the cache directory.
			if (!isInsideDir(cacheDir, targetFile)) {
				connection.disconnect();
				return null;
			}
			dlInputStream = connection.getInputStream();
			// A file whose size equals Content-Length is reused without reading the body. When the
			// length is -1, no file matches, so the content is downloaded again.
			if (targetFile.exists()) {
				if (targetFile.length() == fileLength) {
					dlInputStream.close();
					connection.disconnect();
					AdPlay.notifyDownloadProgress(100);
					return targetFile;
				} else {
					targetFile.delete();
					dlDestination = new FileOutputStream(targetFile);
				}
			} else {
				dlDestination = new FileOutputStream(targetFile);
			}

			byte buffer[] = new byte[4096];

			int dlCount = 0;

			while ((dlCount = dlInputStream.read(buffer)) != -1) {
				++chunk;
				totalRead += dlCount;

				// Reports roughly every 21 reads of at most 4096 bytes each, plus once on the
				// final byte: for example, 50000 of 100000 bytes gives 50.
				if (fileLength > 0 && (chunk > 20 || totalRead == fileLength)) {
					chunk = 0;
					AdPlay.notifyDownloadProgress((int) (totalRead * 100 / fileLength));
				}

				dlDestination.write(buffer, 0, dlCount);
			}

			if (dlDestination != null)
				dlDestination.flush();

			dlDestination.close();

			if (dlInputStream != null)
				dlInputStream.close();

			if (connection != null)
				connection.disconnect();

			// Without a Content-Length header the length is -1 and the whole stream counts.
			if (fileLength >= 0 && targetFile.length() != fileLength) {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (dlDestination != null) {
					dlDestination.flush();
					dlDestination.close();
				}

				if (dlInputStream != null) {
					dlInputStream.close();
				}

				if (connection != null)
					connection.disconnect();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		return targetFile;
	}

	/**
	 * The trailing separator is appended so that a sibling such as ".../com.adPlay.contentsX"
	 * doesn't pass as inside ".../com.adPlay.contents".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	protected static boolean hasStoragePermission(Context context) {
		return context.checkCallingOrSelfPermission(
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public static File getContentDir(Context context) {
		File cacheDir = null;

		if (hasStoragePermission(context) && Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			cacheDir = new File(
					Environment.getExternalStorageDirectory() + File.separator + "com.adPlay.contents");

			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}

		// Also reached when external storage was chosen but mkdirs failed to create the folder.
		if (cacheDir == null || !cacheDir.isDirectory()) {
			cacheDir = new File(
					context.getFilesDir() + File.separator + "com.adPlay.contents");
			if (!cacheDir.isDirectory()) {
				cacheDir.mkdirs();
			}
		}

		return cacheDir;
	}

	public static void installApk(Context context, File apkFile) {
		Intent promptInstall = new Intent(Intent.ACTION_VIEW);
		if (apkFile != null) {
			promptInstall.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android" +
					".package-archive");
			promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(promptInstall); //installation...

		}
	}

	/**
	 * listFiles gives null when the directory can't be read, and that case becomes an empty array
	 * so callers can loop safely.
	 */
	public static File [] listContentFiles(Context context) {
		File files[] = getContentDir(context).listFiles();

		if (files != null)
			return files;

		return new File[0];
	}
}
