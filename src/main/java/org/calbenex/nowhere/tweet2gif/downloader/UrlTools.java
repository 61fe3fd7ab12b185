package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP download helpers with cooperative cancellation: stop() sets a flag that the read loops
 * check after each chunk. The retry wrappers clear it on entry, so a stop() issued before they are
 * called has no effect.
 */
public class UrlTools {
	private volatile boolean stop; //set by stop() from another thread
	
	private Hooks hooks = new Hooks(){}; //initialize to no-op hooks 
	public void setHooks(Hooks h) {
		hooks = h;
	}
	
	public UrlTools() {
		init();
	}
	
	public void stop() {
		this.stop  = true;
	}
	
	private void init() {
	    this.stop = false;
	}
	
	/**
	 * Makes a single attempt. It returns true only for a 2xx status. The status is read after the
	 * body has been copied, so a false return can still leave the file written.
	 */
	private boolean downloadUrlToFile(String urlString, File fileName) throws IOException {
		URL url = new URL(urlString);
	    HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
	    
	    httpConn.setReadTimeout(15000 /* milliseconds */);
	    httpConn.setConnectTimeout(15000 /* milliseconds */);
	    httpConn.setRequestMethod("GET");
	    httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
	    httpConn.setDoInput(true);
	    httpConn.connect();
	    
	    InputStream in = new BufferedInputStream(httpConn.getInputStream());
	    FileOutputStream fos = new FileOutputStream(fileName);
	    
	    byte data[] = new byte[4096];
	    int count;
	    // The stop flag is checked only after a chunk is written. A blocked read can therefore
	    // delay cancellation by up to the 15 s read timeout. Both streams are closed however the
	    // copy ends.
	    try {
	        while ((count = in.read(data)) > 0) {
	            fos.write(data, 0, count);
	            if (this.stop) {
	            	throw new IOException("UrlTools.exception.cancelled.by.user");
	            }
	        }
	    } finally {
	        fos.close();
	        in.close();
	    }
	    int response = httpConn.getResponseCode();
	    httpConn.disconnect();
	    
	    hooks.debugHook("    downloadUrlToFile() response=" + response + " url=" + urlString);	    
	    
	    return (response >= 200) && (response < 300);
	}
	
	/**
	 * retries is the total number of attempts, not extra ones. With 0 or less the method returns
	 * false without connecting. With 3, there are up to 3 attempts and 2 sleeps of 5 s.
	 */
	public boolean downloadUrlToFile(String urlString, File fileName, int retries) throws IOException {
		boolean ret = false;
	    this.init();
	    int retriesLeft = retries;
	    while (retriesLeft > 0) {
	    	try {
	    		ret = downloadUrlToFile(urlString, fileName);
	    		// This is true only if an earlier attempt failed. For example, with retries=3 and
	    		// success on the third attempt, the hook reports 2.
	    		if (retriesLeft < retries) {
	    			hooks.debugRemoteHook("Download_file_needed_retries=" + (retries - retriesLeft));
	    		}
	    		return ret;
	    	} catch (IOException e) {
	    		// SocketTimeoutException is an InterruptedIOException, so timeouts propagate at
	    		// once instead of being retried.
	    		if (e instanceof java.io.InterruptedIOException) {
	    			//interrupted or timed out, do not retry
	    			throw e;
	    		}
	    		retriesLeft = retriesLeft - 1;
	    		if (retriesLeft == 0) {
	    			hooks.debugHook("    downloadUrlToFile() throwing=" + e.toString() + " url=" + urlString);
	    			throw e;
	    		} else {
	    			try {
						// An interrupt during the pause ends the retries: the flag is kept for the
						// caller and the last failure is thrown.
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						throw e;
					}
	    		}
	    	}
	    }
		return false;
	}
	
	/**
	 * Makes a single attempt and does not reset the stop flag. The body is decoded as UTF-8
	 * whatever charset the server declares.
	 */
	public String downloadUrlToString(String urlString, List<Map.Entry<String, String>> httpHeaders, String httpVerb) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setReadTimeout(15000 /* milliseconds */);
		httpConn.setConnectTimeout(15000 /* milliseconds */);
		httpConn.setRequestMethod(httpVerb);
		httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
		// Caller headers are set after User-Agent, so a User-Agent entry here replaces the
		// default. httpHeaders must not be null; an empty list adds nothing.
		for (Map.Entry<String, String> entry: httpHeaders) {
			httpConn.setRequestProperty(entry.getKey(), entry.getValue());
		}
		httpConn.setDoInput(true);
		httpConn.connect(); 
		int response = httpConn.getResponseCode();
		if (response == 403) {
			// we do not have permission to access the data
			throw new IOException("UrlTools.exception.no.permission");
		}
		InputStream inputStream = httpConn.getInputStream();
		char[] charbuffer = new char[4096]; //some decent size
		InputStreamReader inputreader = new InputStreamReader(inputStream, "UTF8");
		StringWriter outWriter = new StringWriter();
		int len;
		try {
			while ((-1 != (len = inputreader.read(charbuffer)))) {
				try {
					outWriter.write(charbuffer, 0, len);
				}catch (OutOfMemoryError oome) {
					//failure to append: the text would miss this chunk, so the download fails
					throw new IOException("UrlTools.exception.out.of.memory");
				}
				if (this.stop) {
					throw new IOException("UrlTools.exception.cancelled.by.user");
				}
			}
		} finally {
			inputStream.close();
		}
		httpConn.disconnect();
		hooks.debugHook("    downloadUrlToString() response=" + response + " url=" + urlString);
		
		return outWriter.toString();
	}
	
	/**
	 * Same attempt counting as the file variant. It returns "" when retries is 0 or less.
	 */
	public String downloadUrlToString(String urlString, int retries, List<Map.Entry<String, String>> httpHeaders, String httpVerb) throws IOException {
		String ret = "";
	    this.init();
	    int retriesLeft = retries;
	    while (retriesLeft > 0) {
	    	try {
	    		ret = downloadUrlToString(urlString, httpHeaders, httpVerb);
	    		if (retriesLeft < retries) {
	    			hooks.debugRemoteHook("Download_string_needed_retries=" + (retries - retriesLeft));
	    		}
	    		return ret;
	    	} catch (IOException e) {
	    		if (e instanceof java.io.InterruptedIOException) {
	    			//interrupted or timed out, do not retry
	    			throw e;
	    		} 
	    		retriesLeft = retriesLeft - 1;
	    		if (retriesLeft == 0) {
	    			hooks.debugHook("    downloadUrlToString() throwing=" + e.toString() + " url=" + urlString);
	    			throw e;
	    		} else {
	    			try {
	    				Thread.sleep(5000);
	    			} catch (InterruptedException e1) {
	    				Thread.currentThread().interrupt();
	    				throw e;
	    			}
	    		}
	    	}
	    }
		return "";
	}
	
	/**
	 * GET with no extra headers.
	 */
	public String downloadUrlToString(String urlString, int retries) throws IOException {
		return downloadUrlToString(urlString, retries, new ArrayList<Map.Entry<String, String>>(), "GET");
	}
	
	/**
	 * Follows redirects one hop per loop pass, with automatic following turned off, for at most 20
	 * hops, so a redirect loop ends. A relative location is resolved against the URL that sent it.
	 * It returns the last URL reached. On any exception it returns the URL reached so far rather
	 * than throwing.
	 */
	public static String getFinalRedirectedUrl(String url) {
	    HttpURLConnection connection;
	    for (int hops = 0; hops < 20; hops++) {
	      boolean redirect = false;
	      try {
	        connection = (HttpURLConnection) new URL(url).openConnection();
	        // this value plays a part to decide if the user has been redirected
	        connection.setInstanceFollowRedirects(false);
	        connection.setUseCaches(false);
	        connection.setRequestMethod("GET");
	        connection.connect();
	        int status = connection.getResponseCode();
	        if (status >= 300 && status < 400) {
	          redirect = true;
	        }
	        if (redirect) {
	          // get redirect url from "location" header field
	          String newUrl = connection.getHeaderField("Location");
	          if (newUrl != null) {
	            url = new URL(new URL(url), newUrl).toString();
	            // Inside this branch the status is 3xx, so this test always holds and the next hop
	            // is followed.
	            if (connection.getResponseCode() != 200) {
	              // follow the next hop
	              connection.disconnect();
	              continue;
	            }
	          }
	        }
	        connection.disconnect();
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	      return url;
	    }
	    return url;
	}
	
	/**
	 * Returns all matches in input order, or an empty list. The scheme match is case-insensitive.
	 */
	public static List<String> extractUrls(String input) {
	    List<String> result = new ArrayList<String>();
	    
	    // pattern for matching a URL
	    String pattern = "((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+\\-=\\\\\\.&]*)";
	    Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
	    Matcher m = p.matcher(input);
	    while (m.find()) {
	        result.add(input.substring(m.start(0), m.end(0)));
	    }
	    return result;
	}
	
	public static String extractFirstUrl(String input) {
		List<String> result = extractUrls(input);
	    if (result.size() > 0) {
	    	return result.get(0);
	    }
		// An empty string, never null, signals no URL.
		return "";
	}
	
	/**
	 * Default no-op methods let implementors override only the hooks they need.
	 */
	public interface Hooks {
		default void debugHook(String text) {};
	    default void debugRemoteHook(String text) {};      
	}

}
