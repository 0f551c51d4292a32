/*
 * Fetches an image's bytes over HTTP on a new thread for each downloadImage call, then reports
 * through the callback. An IOException, including a missing url or a non-200 status, goes to
 * downloadFailed with its text; otherwise downloadSuccesful gets the bytes.
 */
package com.ralranex.fuelfinder_lib.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the bytes of one image on its own thread and hands them to the callback on that
 * thread.
 */
public class ImageDownloader {

	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIME_OUT = 5000;

	private final String mUrl;
	private final Callback mCallback;

	public ImageDownloader(String url, Callback callback) {
		mUrl = url;
		mCallback = callback;
	}

	public void downloadImage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] image;
				try {
					image = download();
				} catch (IOException e) {
					mCallback.downloadFailed(e.toString());
					return;
				}
				mCallback.downloadSuccesful(image);
			}
		}).start();
	}

	private byte[] download() throws IOException {
		// A null url is reported through downloadFailed like any other IOException.
		if (mUrl == null) {
			throw new IOException("no image url");
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		connection.setConnectTimeout(TIME_OUT);
		connection.setReadTimeout(TIME_OUT);
		try {
			// Anything but 200 is a failure, so an error page is never handed back as image bytes.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + mUrl);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies in 4 KB chunks until read returns -1 at the end of the stream.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			// Disconnects on both success and failure.
			connection.disconnect();
		}
	}

	public interface Callback {
		public void downloadSuccesful(byte[] image);

		public void downloadFailed(String error);
	}
}
