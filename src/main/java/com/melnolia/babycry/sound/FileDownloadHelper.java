package com.melnolia.babycry.sound;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class FileDownloadHelper {

	interface DownloadListener {
		int getProgressInterval();
		void setTotalBytes(long totalBytes);
		// Returns true when the download should stop
		boolean onProgress(long bytes);
	}

	/** Where a download to file is written until it is complete. */
	static File getTempFile(File file) {
		return new File(file.getPath() + ".tmp");
	}

	/**
	 * Downloads fromUri into file + ".tmp", then renames it to file. A stop requested by the
	 * listener, or a failure, deletes the temporary file and leaves file as it was.
	 */
	static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
		URL url = new URL(fromUri);
		HttpURLConnection conn;
		int code;
		for (int redirects = 0; ; redirects++) {
			conn = (HttpURLConnection)url.openConnection();
			if (acceptHeader != null) {
				conn.setRequestProperty("Accept", acceptHeader);
			}
			code = conn.getResponseCode();
			String location = conn.getHeaderField("Location");
			// HttpURLConnection itself does not follow a redirect to another protocol (http to https).
			if (code / 100 != 3 || location == null || redirects >= 5) {
				break;
			}
			conn.disconnect();
			url = new URL(url, location);
		}
		File temp = getTempFile(file);
		boolean done = false;
		try {
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
			}
			String type = conn.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				throw new IOException("Unacceptable content type " + type + ": " + url);
			}
			listener.setTotalBytes(Math.max(conn.getContentLengthLong(), 0));
			int interval = listener.getProgressInterval();
			long total = 0;
			long reported = -1;
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					if (total - Math.max(reported, 0) >= interval) {
						reported = total;
						if (listener.onProgress(total)) {
							return;
						}
					}
				}
			}
			if (reported != total && listener.onProgress(total)) {
				return;
			}
			if (file.exists() && !file.delete() || !temp.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
			done = true;
		} finally {
			conn.disconnect();
			if (!done) {
				temp.delete();
			}
		}
	}
}
