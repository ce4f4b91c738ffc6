package com.belnelia.baramchat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;

public class WebCrawler implements Runnable {
	public static final int MAXSIZE = 20000;

	/**
	 * These fields are static, so all instances share one URL and one result.
	 */
	public static URL url = null;
	public static boolean isRunning = false;
	public static String retStr = "";

	public WebCrawler(URL url) {
		WebCrawler.url = url;
	}

	public String getPage() {
		isRunning = true;
		Thread thr = new Thread(this);
		thr.start();
		try {
			// Waits at most about one second, so the returned text may be partial or left from an
			// earlier fetch.
			if (isRunning)
				Thread.sleep(1000); // sleep for a sec to retrieve the page
		} catch (Exception e) {
		}
		return retStr;
	}

	@Override
	public void run() {
		isRunning = true;
		InputStream urlStream = null;
		try {
			URLConnection urlConnection = url.openConnection();
			urlConnection.setAllowUserInteraction(false);
			urlStream = url.openStream();
			// read in the first few characters, decoded across reads so none is split..
			Reader urlReader = new InputStreamReader(urlStream);
			char b[] = new char[1000];
			int numRead = urlReader.read(b);
			retStr = (numRead < 0) ? "" : new String(b, 0, numRead);
			// Stops once 20000 characters are held, possibly overshooting by up to one 1000-character
			// read.
			while ((numRead != -1) && (retStr.length() < MAXSIZE)) {
				numRead = urlReader.read(b);
				if (numRead != -1) {
					String newContent = new String(b, 0, numRead);
					retStr += newContent;
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				if (urlStream != null)
					urlStream.close();
			} catch (IOException e) {
			}
		}
		isRunning = false;
	}
}
