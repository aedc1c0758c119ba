/*
 * Builds camera capture paths under external storage, and downloads a zip archive over HTTP and
 * unpacks it in place. downloadZip holds the class lock and a wake lock while it streams the body
 * to disk in 1 KB chunks. It reports percentages, then success or failure, through
 * ProgressListener, and retries itself on exceptions. createHttpClient builds its client, and the
 * finally block with closeQuietly releases streams, connections and the lock on every exit.
 */
package com.obdarix.pos.teatime.util;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import com.obdarix.pos.teatime.api.HttpClient2;
import com.obdarix.pos.teatime.api.SecureSocketFactory;

public class FileDownloader {
	public interface ProgressListener{
		void onProgress(int progress);
		void onSuccess();
		void onFailure();
	}


	/**
	 * Only builds the path external-storage/RetailPos/<deviceId>/CAPTURE_<millis>.jpg without
	 * creating the file; null means the directory could not be made.
	 */
	public static File createCaptureFile(String deviceId) {
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory() + "/"
						+ "RetailPos" + "/"
				+ deviceId);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("RetailPos", "Oops! Failed create ");
				return null;
			}
		}

		String timeStamp = System.currentTimeMillis() + "";
		File mediaFile = null;

		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "CAPTURE_" + timeStamp + ".jpg");

		return mediaFile;
	}

	/**
	 * Shared by every call: it counts retries after exceptions and goes back to 0 only after a
	 * successful download.
	 */
	static int retryCount = 0;
	public static String downloadZip(String urlString, String dir,
			Context context, String deviceId, ProgressListener listener) {
		
	
		
		synchronized (FileDownloader.class) {
		// A URL without ".zip" has "sqlite" replaced by "zip", so a .sqlite address becomes the
		// matching .zip address.
		if (!urlString.contains(".zip")) {
			urlString = urlString.replace("sqlite", "zip");
		}
		System.gc();
		if (urlString == null || urlString.length() <= 0) {
			return null;
		}
		String targetFileName = deviceId+".zip";
		File targetFile = new File(dir, targetFileName);
		if (targetFile.exists()) {
			targetFile.delete();
		}

		String targetFileLocation = null;

		PowerManager.WakeLock mWakeLock = null;
		DefaultHttpClient httpClient = null;
		InputStream in = null;
		FileOutputStream fileOutputStream = null;
		BufferedOutputStream outputStream = null;
		
		
		
		byte[] data = new byte[1024];
		
		try {
			
			// keep the device awake during the download
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			 mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		
			urlString = urlString.replace(" ", "%20");
			
					httpClient = createHttpClient();

		
				HttpGet httpGet = new HttpGet(urlString);
				acquireWakeLock(context, mWakeLock);
				
				HttpResponse response = httpClient.execute(httpGet);
				
				if(null==response){
					return null;
				}

				
		    HttpEntity entity = response.getEntity();
		    // getContentLength is -1 when the server sends no length; the checks for a length
		    // above 0 below then skip progress reports and the size check.
		    int lengthOfFile = (int) entity.getContentLength();
		    in = entity.getContent();

				File destDir = new File(dir);
				if (!destDir.isDirectory()) {
					destDir.mkdirs();
				}
				targetFileLocation = dir + targetFileName;

				fileOutputStream = new FileOutputStream(targetFileLocation);
				outputStream = new BufferedOutputStream(fileOutputStream);

				long total = 0;
				int count = 0;
				boolean connected;
				
				while ((connected = NetworkUtil.isConnected(context))) {
					count = in.read(data, 0, data.length);
					
					if(count>0){
					outputStream.write(data, 0, count);
					outputStream.flush();}
					
					total += count;
					// publishing the progress
					if (lengthOfFile > 0) {
						// Percentage of the declared length, e.g. 256000 of 1024000 bytes gives
						// 25.
						listener.onProgress((int) ((total * 100) / lengthOfFile));
					}

					if (count <= 0) {
						break;
					}
				}

				// A dropped connection deletes the partial file; with a known length, the size
				// check below then returns null.
				if(!connected){
					targetFile.delete();
					
				}
				// A body shorter than the declared length counts as incomplete and returns null
				// without calling either listener method.
				if(lengthOfFile>targetFile.length()){
					targetFile.delete();
					return null;
				}
				
				// unzip writes the archive's contents into dir; an IOException from it goes down
				// the same retry path as a download error.
				ZipUtils.unzip(targetFile, dir);
				
				// closing streams
				outputStream.close();
				fileOutputStream.close();
				in.close();
				retryCount=0;
				listener.onSuccess();
				return targetFileLocation;
			} catch (Exception e) {
				targetFile.delete();
				// While retryCount is below 3, each failure starts a fresh download, on the same
				// thread under the same reentrant lock, and returns its result; once retryCount
				// reaches 3, onFailure is called and null is returned.
				if(retryCount<3){
					retryCount++;
					e.printStackTrace();
					String targetFileLocationReport = downloadZip(urlString, dir, context, deviceId, listener);
					return targetFileLocationReport;
				}else{
					listener.onFailure();
				}
			} finally {
				// Runs after every return, including after a nested retry returns, so each attempt
				// closes its own streams, shuts down its own client and releases its wake lock.
				closeQuietly(outputStream);
				closeQuietly(fileOutputStream);
				closeQuietly(in);
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				if (mWakeLock != null && mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}

		return null;
		}
	}

	public static DefaultHttpClient createHttpClient() {

		BasicHttpParams params = new BasicHttpParams();
		// The same connect and read timeouts as the other server requests, so a server that stops
		// answering ends the download instead of holding the lock for hours.
		HttpConnectionParams.setConnectionTimeout(params, HttpClient2.connectTimeout);
		HttpConnectionParams.setSoTimeout(params, HttpClient2.readTimeout);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Plain HTTP uses port 80; HTTPS on port 443 goes through SecureSocketFactory.
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		SecureSocketFactory ssf = new SecureSocketFactory();
		schemeRegistry.register(new Scheme("https", ssf, 443));
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
				params, schemeRegistry);

		DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
		return httpClient;
	}

	
	/**
	 * Close errors are ignored so cleanup in finally never replaces the real outcome; null is
	 * allowed for streams never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static void acquireWakeLock(Context mContext, PowerManager.WakeLock mWakeLock) {
		
		
		mWakeLock.acquire();
		Log.e("acquire",""+"DONE");
	}
}
