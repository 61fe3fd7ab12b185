/*
 * Downloads a list of URLs one after another into separate temporary files, reporting progress and
 * debug text through an optional Hooks callback. runBlocking resets state through init, then for
 * each URL builds a Download, which creates its temp file in its constructor, and runs it; the
 * first failure ends the loop and records an error code and exception text. getLocalFiles and
 * deleteAll read the downloads list of the latest run, so call them after runBlocking and before
 * the next run clears it. stop may be called from another thread and is checked once per URL,
 * before its download starts.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ChunkDownloader {
    
    /**
     * One entry per URL attempted in the current run, in input order, including the entry that
     * failed.
     */
    private ArrayList<Download> downloads;
    /**
     * 0 means no error; runBlocking sets 1 when a temp file could not be created, 2 when a
     * download failed and 3 when stopped.
     */
    private int error;
    private String errorExtra;
    private volatile boolean stop; // set by stop() from another thread
    
    /**
     * Starts as an anonymous instance whose methods are all no-op defaults, so the hooks can be
     * called even if setHooks is never used.
     */
    private Hooks hooks = new Hooks() {};
    
    public ChunkDownloader() {
        init();
    }

    private void init() {
        downloads = new ArrayList<>();
        error = 0;
        errorExtra = "";
        stop = false;
    }
    
    /**
     * Returns one path per attempted URL; an entry whose temp file creation failed gives an empty
     * string, and a run that stopped early gives fewer paths than URLs.
     */
    public ArrayList<String> getLocalFiles() {
        ArrayList<String> res = new ArrayList<>();
        for (Download download : downloads) {
            res.add(download.getLocalPath());
        }
        return res;
    }
    
    public int getError() {
        return error;
    }
    
    public String getErrorExtra() {
        return errorExtra;
    }
    
    public void stop() {
        stop = true;
    }
    
    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
    }
    
    /**
     * Returns true only when every URL was saved. Progress after each file is 100 * counter / size
     * in integer division, so three URLs report 33, 66, 100. An empty list skips the loop, reports
     * 100 and returns true. A failed download (code 2) returns without the final 100 that codes 1
     * and 3 send.
     */
    public boolean runBlocking( ArrayList<String> targetUrls ) {
        
        // Replaces the downloads list, so temp files from a previous run are no longer reachable
        // by deleteAll; it also clears any stop requested before this call.
        init();
        // Iterates over a copy, so changes the caller makes to its list during the run do not
        // affect the loop.
        ArrayList<String> urls = new ArrayList<String>(targetUrls);
        
        int counter = 0;
        for (String u : urls) {
            counter++;
            Download download = new Download(u);
            // Added before the checks so that deleteAll also removes the temp file of a failed or
            // stopped entry.
            downloads.add(download);
            
            // fail if we ran out of tempfiles
            if (download.isFailed()) {
                error = 1;
                errorExtra = download.getErrorExtra();
                hooks.debugRemoteHook("ChunkDownloader error " + error + " extra="+errorExtra);
                hooks.notifyProgressHook(100);
                return false;
            }
            
            // fail if we must stop
            if (stop) {
                error = 3;
                hooks.notifyProgressHook(100);
                return false;
            }
            
            // download it
            hooks.debugRemoteHook("  download_chunk("+download.getUrl()+", "+download.getLocalPath()+")");
            if (!download.run()) {
                error = 2;
                errorExtra = download.getErrorExtra();
                hooks.debugRemoteHook("ChunkDownloader error " + error + " extra="+errorExtra);
                return false;
            }
            hooks.notifyProgressHook(100 * counter / urls.size());
        }
        hooks.notifyProgressHook(100);
        
        return true;
    }
    
    /**
     * Ignores the result of File.delete; entries whose temp file was never created have a null
     * localFile and are skipped.
     */
    public void deleteAll() {
        hooks.debugRemoteHook("ChunkDownloader deleteAll()");
        for (Download d : downloads) {
            if (d.localFile!=null) {
                d.localFile.delete();
            }
        }
    }
    
    
    private class Download {
        
        private String url;
        private boolean failed;
        private File localFile;
        private String errorExtra;
        
        public Download(String url) {
            this.url = url;
            failed = false;
            
            // get a local temp file
            try {
                // Creates an empty file in the default temp directory, so the failure is known
                // before run is called.
                localFile = File.createTempFile("chunk", "tmp");
            } catch (IOException e) {
                failed = true;
                errorExtra = e.toString();
            }
        }
        
        public String getLocalPath() {
            if (failed) {
                return "";
            }
            return localFile.getPath();
        }
        
        public String getUrl() {
            return url;
        }
        
        public boolean isFailed() {
            return failed;
        }
        
        public String getErrorExtra() {
            return errorExtra;
        }
        
        /**
         * Uses a fresh UrlTools for each file, so ChunkDownloader.stop cannot interrupt a transfer
         * already in progress; it only prevents the next one.
         */
        public boolean run() {
            UrlTools u = new UrlTools();
            try {
                u.downloadUrlToFile(url, localFile, 3);
            } catch (IOException e) {
                failed = true;
                errorExtra = e.toString();
                return false;
            }
            return true;
        }
    }
    
    public interface Hooks {
        default void debugRemoteHook(String text) {}
        default void notifyProgressHook(int percent) {}
    }
}
