/*
 * Turns a tweet link into the media URLs to download, filling targetUrls and setting isGif, an
 * error code and a track label that names the branch reached. runBlocking normalises the link,
 * takes the numeric status id or the suggested id, fetches the video page, gets auth headers
 * through authGuestToken or else authBearerOnly, fetches the video config JSON, and then tries a
 * fixed series of regex patterns on it, where the first match decides the result. All network
 * calls in a run go through one shared UrlTools, so stop can abort the transfer in progress and
 * the hooks set by setHooks see its debug output. Error codes are 1 for no known pattern, 3 for an
 * IOException, 5 for stopped, 6 for a playlist or page with no media, 7 for no tweet id and 8 for
 * failed auth or a missing config.
 */
package org.calbenex.nowhere.tweet2gif.downloader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterParser {
    
    /**
     * Cleared by init at the start of every run, so a stop issued before runBlocking does not stop
     * that run's own checks.
     */
    private volatile boolean stop; // set by stop() from another thread
    private int error;
    private String errorExtra;
    /**
     * Updated before each attempt, so after a failure it names the step where parsing gave up, and
     * after a success the branch that matched.
     */
    private String track;
    private ArrayList<String> targetUrls;
    private Hooks hooks = new Hooks() {};
    /**
     * Reused for every download in a run; setHooks and stop act on this instance.
     */
    private UrlTools currentUrlDownload;
    private boolean isGif;
    /**
     * Package-private name/value header list set by the two auth methods; authBearerOnly sets it
     * to null on every failure, and authGuestToken does so when the player script is missing.
     */
    List<Map.Entry<String, String>> authHeaders;
    private String original_url;
    /**
     * Used only when the link has no status id; init does not clear it, so it carries over between
     * runs.
     */
    private String suggestedTweetId;
    /**
     * Holds "0" after init until an id is taken from the link or from suggestedTweetId.
     */
    String tweetId;
    
    public TwitterParser() {
        currentUrlDownload = new UrlTools();
        init();
    } 
    
    private void init() {
        stop = false;
        error = 0;
        errorExtra = "";
        track = "";
        targetUrls = new ArrayList<>();
        isGif = false;
        tweetId = "0";
    }
    
    /**
     * Passes only the two debug hooks on to UrlTools, so progress and resolution choice stay with
     * this parser; the forwarding object refers to the hooks given here.
     */
    public void setHooks(Hooks hooks) {
        this.hooks = hooks;
        currentUrlDownload.setHooks(new UrlTools.Hooks() {
            @Override
            public void debugRemoteHook(String text) {
                hooks.debugRemoteHook(text);
            }
            @Override
            public void debugHook(String text) {
                hooks.debugHook(text);
            }
        });
    }
    
    public void setSuggestedTweetId(String id) {
        suggestedTweetId = id;
    }
    
    public void stop() {
        stop = true;
        currentUrlDownload.stop();
    }
    
    public int getError() {
        return error;
    }
    
    public String getErrorExtra() {
        return errorExtra;
    }
    
    public String getTweetId() {
        return tweetId;
    }
    
    public String getTrack() {
        return track;
    }
    
    // return false to mark as end of parsing
    public boolean finishWithError(int errorNum) {
        hooks.notifyProgressHook(100);
        error = errorNum;
        hooks.debugRemoteHook("TwitterParser error=" + error + " extra="+errorExtra);
        return false;
    }
    
    // return true to mark as end of parsing and success
    private boolean finishWithSuccess() {
        hooks.notifyProgressHook(100);
        hooks.debugRemoteHook("Good track "+ track);
        return true;
    }
    
    /**
     * Both overloads pass the same fixed argument 3 to UrlTools.
     */
    private String downloadToString(String url) throws IOException {
        return currentUrlDownload.downloadUrlToString(url, 3);
    }
    
    private String downloadToString(String url, List<Map.Entry<String, String>> customHeaders, String method) throws IOException {
        return currentUrlDownload.downloadUrlToString(url, 3, customHeaders, method);
    }
    
    public ArrayList<String> getTargetUrls() {
        return targetUrls;
    }
    
    public boolean isGif() {
        return isGif;
    }
    
    /**
     * Returns true with targetUrls filled, or false with error set; progress moves through 30 or
     * 40, then 60, then 70 or 80, and ends at 100.
     */
    public boolean runBlocking( String url ) {
        
        // setup for new run
        init();
        original_url = url;
        
        try {

            hooks.debugRemoteHook("TwitterParser runBlocking (" + original_url + ")");
            
            // deal with short redirects
            if (original_url.contains("twitter.com/")==false) {
                // Links that do not contain "twitter.com/" are first resolved through their
                // redirects; stop is checked afterwards because this call may block.
                original_url = UrlTools.getFinalRedirectedUrl(original_url);
                hooks.debugRemoteHook("  redirect_url("+ original_url +")");
                if (stop) {
                    return finishWithError(5);
                }
            }
            
            // original_url is later the page that authBearerOnly fetches, so only the desktop host
            // is ever requested.
            original_url = original_url.replace("mobile.twitter.com", "twitter.com");
            
            track = "FB0";
            
            // extract the tweet id from the url
            Pattern pattern = Pattern.compile( ".*status/([0-9]+)" );
            Matcher matcher = pattern.matcher(original_url);
            boolean potential = matcher.find();
            // An id in the link takes precedence over suggestedTweetId; code 7 is set only when
            // neither supplies one.
            if (! potential &&  suggestedTweetId==null) {
                hooks.debugHook("potential: " + potential);
                hooks.debugHook("original_url: " + original_url);
                return finishWithError(7);
            }
            if (potential) {
                tweetId = matcher.group(1);
            }
            else {
                tweetId = suggestedTweetId;
            }
            
            // get the website contents for tweet-id
            hooks.debugRemoteHook("  get_video_url_again_fallback1(https://twitter.com/i/videos/tweet/"+ tweetId +")");
            // This page serves both the gif marker check below and authGuestToken, which looks for
            // the player script in it.
            String contents = downloadToString("https://twitter.com/i/videos/tweet/" + tweetId);
            if (stop) {
                return finishWithError(5);
            }
            
            // is this a gif?
            Pattern pattern2 = Pattern.compile( "PlayableMedia--gif" );
            Matcher matcher2 = pattern2.matcher(contents);
            // isGif is only ever set to true within a run, either here or from the JSON marker
            // later.
            if (matcher2.find()) {
                isGif = true;
            }

            // authorize if needed
            String response = "";
            // The guest-token route is tried first; when its script or tokens are missing it
            // returns false and the bearer-only route runs on original_url, but an IOException
            // from it jumps to the catch at the end with code 3.
            if ( authGuestToken( contents ) ) {
                track = "FB0_GT";
                hooks.notifyProgressHook(30);
                // API1.1 json config
                String url_info = "https://api.twitter.com/1.1/videos/tweet/config/"+tweetId+".json";
                hooks.debugRemoteHook("  get_json_config_API_1.1("+url_info+")");
                try {
                    response = downloadToString(url_info, authHeaders, "GET");
                } catch (FileNotFoundException e) {
                    return finishWithError(8);
                }
            }
            else {
                track = "FB0_BO";
                
                // do auth thru bearer-only
                if (authBearerOnly(original_url) == false ) {
                    return finishWithError(8);
                }

                hooks.notifyProgressHook(40);
                
                // API1.1 json config
                String url_info = "https://api.twitter.com/1.1/videos/tweet/config/"+tweetId+".json";
                hooks.debugRemoteHook("  get_json_config_API_1.1("+url_info+")");
                try {
                    response = downloadToString(url_info, authHeaders, "GET");
                } catch (FileNotFoundException e) {
                    return finishWithError(8);
                }
            }
            
            hooks.notifyProgressHook(60);
            
            Pattern pattern3;
            Matcher matcher3;
            
            // however we got here, check if json contains gif indicator
            Pattern pattern4 = Pattern.compile( "\"contentType\":\"gif\"" );
            Matcher matcher4 = pattern4.matcher(response);
            if (matcher4.find()) {
                isGif = true;
            }
            
            track = "FB7";
            // Use playbackUrl to get m3u8
            pattern3 = Pattern.compile("playbackUrl\":\"(http[^\"]*m3u8)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                
                // get the first part of the m3u8 file
                String m3u8_file = matcher3.group(1).replace("\\", "");
                // base host url
                String m3u8_host = m3u8_file.replaceAll("\\.com/.*", ".com");
                // download the part, then decide how to preceed
                hooks.debugRemoteHook("  get_video_url_again_Fback7("+m3u8_file+")");
                hooks.notifyProgressHook(70);
                response = downloadToString(m3u8_file);
                if (stop) {
                    return finishWithError(5);
                }
                
                // At this point we know we are live here so we assume we lose
                //   should we fail to build our list of targetUrls
                
                // build list of stages 
                ArrayList<String> stages = new ArrayList<>();
                String[] stage_list = response.split("\\r?\\n");
                for (String s : stage_list) {
                    if (! s.contains("#")) {
                        stages.add( m3u8_host + s );
                    }
                }
                
                // get the next level down
                if (stages.size() > 0) {
                    
                    // The hook gets a non-empty list of full variant URLs; the default picks the
                    // first.
                    String resolution = hooks.selectResolutionHook( stages );
                    
                    hooks.debugRemoteHook("  get_video_url_again_Fback7("+resolution+")");
                    hooks.notifyProgressHook(80);
                    response = downloadToString(resolution);
                    if (stop) {
                        return finishWithError(5);
                    }
                    
                    // replace comments and whitespace lines
                    response = response.replaceAll( "#.*?\n", "\n" );
                    String[] mp4_list = response.split("\\r?\\n");
                    
                    // build the list of chunk targetUrls
                    for (String s: mp4_list) {
                        if (s.contains("/")) {
                            targetUrls.add( m3u8_host + s );
                        }
                    }
                    
                }

                // Code 6 covers both a master with no variants and a variant with no segments.
                if (targetUrls.size()<1) {
                    return finishWithError(6);
                }
                
                return finishWithSuccess();
            }
            
            track = "FB8";
            // Use playbackUrl to get mp4
            pattern3 = Pattern.compile("playbackUrl\":\"(http[^\"]*mp4)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                String mp4_url = matcher3.group(1).replace("\\", "");
                targetUrls.add(mp4_url);
                return finishWithSuccess();
            }
            
            track = "FB9";
            // Is there a vmapUrl we can look at? {"vmapUrl": "http.*vmap"}
            pattern3 = Pattern.compile("vmapUrl\":\"(http[^\"]*vmap)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                hooks.notifyProgressHook(80);
                hooks.debugRemoteHook("  get_video_url_again_Fback9("+matcher3.group(1).replace("\\", "")+")");
                String vmap_contents = downloadToString(matcher3.group(1).replace("\\", ""));
                if (stop) {
                    return finishWithError(5);
                }
                hooks.debugHook(vmap_contents);
                Pattern pattern_vmap = Pattern.compile( "CDATA\\[[ ]+(http.*?)[ ]+\\]");
                Matcher matcher_vmap = pattern_vmap.matcher(vmap_contents);
                if (! matcher_vmap.find()) {
                    return finishWithError(6);
                }
                targetUrls.add(matcher_vmap.group(1));
                return finishWithSuccess();
            }
            
            track = "FB1";
            // Look for an escaped mp4 url here
            pattern3 = Pattern.compile("_url&quot;:&quot;(http[^&]*?[.]mp4)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                targetUrls.add(matcher3.group(1).replace("\\", ""));
                return finishWithSuccess();
            }
            
            track = "FB4";
            // Look for a videoUrl we can grab
            pattern3 = Pattern.compile( "\"videoUrl\":\"(.*?)\"" );
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                targetUrls.add(matcher3.group(1).replace("\\", ""));
                return finishWithSuccess();
            }
            
            track = "FB5";
            // look for m3u8 variant urls
            pattern3 = Pattern.compile("video_url&quot;:&quot;(http.*?m3u8)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                
                // get the first part of the m3u8 file
                String m3u8_file = matcher3.group(1).replace("\\", "");
                // base host url
                String m3u8_host = m3u8_file.replaceAll("\\.com/.*", ".com");
                // download the part, then decide how to preceed
                hooks.debugRemoteHook("  get_video_url_again_Fback5("+m3u8_file+")");
                hooks.notifyProgressHook(80);
                response = downloadToString(m3u8_file);
                if (stop) {
                    return finishWithError(5);
                }
                
                // At this point we know we are live here so we assume we lose
                //   should we fail to build our list of targetUrls
                
                // build list of stages 
                ArrayList<String> stages = new ArrayList<>();
                String[] stage_list = response.split("\\r?\\n");
                for (String s : stage_list) {
                    if (! s.contains("#")) {
                        stages.add( m3u8_host + s );
                    }
                }
                
                // get the next level down
                if (stages.size() > 0) {
                    
                    String resolution = hooks.selectResolutionHook( stages );
                    
                    hooks.debugRemoteHook("  get_video_url_again_Fback5("+resolution+")");
                    response = downloadToString(resolution);
                    if (stop) {
                        return finishWithError(5);
                    }
                    
                    // replace comments and whitespace lines
                    response = response.replaceAll( "#.*?\n", "\n" );
                    String[] mp4_list = response.split("\\r?\\n");
                    
                    // build the list of chunk targetUrls
                    for (String s: mp4_list) {
                        if (s.contains("/")) {
                            targetUrls.add( m3u8_host + s );
                        }
                    }
                    
                }

                if (targetUrls.size()<1) {
                    return finishWithError(6);
                }
                
                return finishWithSuccess();
            }

            track = "FB2";
            // Is there a vmap_url we can look at?
            pattern3 = Pattern.compile("vmap_url&quot;:&quot;(http.*?[.]vmap)");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                hooks.notifyProgressHook(80);
                hooks.debugRemoteHook("  get_video_url_again_Fback2("+matcher3.group(1).replace("\\", "")+")");
                String vmap_contents = downloadToString(matcher3.group(1).replace("\\", ""));
                if (stop) {
                    return finishWithError(5);
                }
                // Unlike the third choice, this CDATA pattern expects the URL right after the
                // bracket with no padding spaces.
                Pattern pattern_vmap = Pattern.compile( "CDATA\\[(http.*?)\\]");
                Matcher matcher_vmap = pattern_vmap.matcher(vmap_contents);
                if (! matcher_vmap.find()) {
                    return finishWithError(6);
                }
                targetUrls.add(matcher_vmap.group(1));
                return finishWithSuccess();
            }
            
            track = "FB3";
            // Give up looking at json, see if we can access .mp4 direct
            pattern3 = Pattern.compile("expanded_url&quot;:&quot;(http.*?)&");
            matcher3 = pattern3.matcher(response);
            if (matcher3.find()) {
                  hooks.notifyProgressHook(80);
                  hooks.debugRemoteHook("  get_video_url_again_Fback2("+matcher3.group(1).replace("\\", "")+")");
                  String response2 = downloadToString(matcher3.group(1).replace("\\", ""));
                  if (stop) {
                      return finishWithError(5);
                  }
                  Pattern pattern_mp4 = Pattern.compile("twitter:player:stream. content=.(http.*?[.]mp4)");
                  Matcher matcher_mp4 = pattern_mp4.matcher(response2);
                  if (! matcher_mp4.find()) {
                      return finishWithError(6);
                  }
                  targetUrls.add(matcher_mp4.group(1));
                  return finishWithSuccess();
            }

            // no known pattern matched
            return finishWithError(1);
            
        } catch (IOException e1) {
            error = 3;
            errorExtra = e1.toString();
            return finishWithError(error);
        }
    }
    
    /**
     * Always returns a string: a tweet URL, or one of two fixed message strings on failure, which
     * callers have to tell apart from a URL. After bearer-only auth on the search page it fetches
     * that page until permalinks appear and picks one at random.
     */
    public String getRandomTweetUrl() {
        
        if (authBearerOnly( "https://twitter.com/search?q=%23gif%20filter%3Amedia%20-filter%3Aimages&src=typd&lang=en" ) == false ) {
            return "random url auth problem";
        }
        
        // A separate UrlTools, so stop() and the hooks do not reach these fetches.
        UrlTools u = new UrlTools();
        String contents;
        ArrayList<String> pm = new ArrayList<>();
        int tries = 0;
        do {
            try {
                contents = u.downloadUrlToString("https://twitter.com/search?q=%23gif%20filter%3Amedia%20-filter%3Aimages&src=typd&lang=en", 3, authHeaders, "GET");
                Pattern pattern_permalinks = Pattern.compile("data-permalink-path=\"([^\"]+)\"");
                Matcher matcher_permalinks = pattern_permalinks.matcher(contents);
                while (matcher_permalinks.find()) {
                    pm.add( "https://twitter.com" + matcher_permalinks.group(1) );
                }
            } catch (IOException e) {
                // ignore and retry
            }
            tries++;
        } while (pm.size()==0 && tries<=3);
        if (pm.size()>0) {
            Random ran = new Random();
            return pm.get( ran.nextInt(pm.size()) );
        }
        
        return "random url not found";
    }
    
    /**
     * Fetches the page, takes an optional guest token, finds the main script URL in it, downloads
     * that script and takes the first quoted string with the given prefix as the bearer token.
     * Unlike authGuestToken it catches IOExceptions itself and reports every failure as false with
     * authHeaders set to null.
     */
    public boolean authBearerOnly(String url) {
        
        String contents;
        try {
            contents = currentUrlDownload.downloadUrlToString(url, 3);
        } catch (IOException e) {
            hooks.debugRemoteHook("Failed AUTH2 - could not download url");
            authHeaders = null;
            return false;
        }
        
        // guest token is optional
        String guestToken = null;
        // For example, "gt=123;" in the page gives the guest token 123; if it is absent, only the
        // authorization header is sent.
        Pattern pattern = Pattern.compile( "gt=([0-9]+);" );
        Matcher matcher = pattern.matcher(contents);
        if (matcher.find()) {
            guestToken = matcher.group(1);
        }
        
        String main_js_url = null;
        pattern = Pattern.compile( "<script [^>]+ src=\"(https://abs.twimg.com/responsive-web/web/main.[^.]+.js)[^\"]*\"></script>" );
        matcher = pattern.matcher(contents);
        if (matcher.find()) {
            main_js_url = matcher.group(1);
        }
        else {
            hooks.debugRemoteHook("Failed AUTH2 - did not find main.js");
            authHeaders = null;
            return false;
        }
        
        // prep the headers
        hooks.debugRemoteHook("Good track AUTH2");
        hooks.debugRemoteHook("  get_bearer_token_AUTH2("+main_js_url+")");
        
        // get the main.*js file
        try {
            contents = downloadToString(main_js_url);
        } catch (IOException e) {
            hooks.debugRemoteHook("Failed AUTH2 - could not download url");
            authHeaders = null;
            return false;
        }
        
        String bearerToken = null;
        pattern = Pattern.compile( "\"(AAAAAAA[^\"]+)\"" );
        matcher = pattern.matcher(contents);
        if (matcher.find()) {
            bearerToken = matcher.group(1);
        }
        else {
            hooks.debugRemoteHook("Failed AUTH2 - did not find bearer token");
            authHeaders = null;
            return false;
        }
        
        hooks.notifyProgressHook(40);
        
        // set up the headers
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        headers.add( new AbstractMap.SimpleEntry<String, String>("authorization", "Bearer " + bearerToken) );
        if (guestToken != null) {
            headers.add( new AbstractMap.SimpleEntry<String, String>("x-guest-token", guestToken) );
        }
        // Assigned only after the bearer token is found, so a partial header list is never stored.
        authHeaders = headers;

        return true;
    }
    
    /**
     * Lets IOExceptions from its downloads propagate. When the player script is missing it clears
     * authHeaders; when the bearer or guest token is missing it returns false and leaves
     * authHeaders unchanged, and the bearer-only fallback then sets them.
     */
    private boolean authGuestToken( String contents ) throws IOException {

        // find the main TwitterVideoPlayerIframe script
        Pattern pattern = Pattern.compile( "<script src=\"(https://abs.twimg.com/web-video-player/TwitterVideoPlayerIframe.[^.]+.js)[^\"]*\"></script>" );
        Matcher matcher = pattern.matcher(contents);
        if (matcher.find()) {
            // do nothing
        }
        else {
            authHeaders = null;
            return false;
        }
        
        // prep the headers
        hooks.debugRemoteHook("Good track AUTH1");
        String main_js = matcher.group(1);
        hooks.debugRemoteHook("  get_bearer_token_AUTH1("+main_js+")");
        
        // get the main TwitterVideoPlayerIframe file
        contents = downloadToString(main_js);
        Pattern pattern4 = Pattern.compile( "authorization:\"(Bearer [^\"]+)\"" );
        Matcher matcher4 = pattern4.matcher(contents);
        if (matcher4.find()) {
            // do nothing
        }
        else {
            return false;
        }
        
        hooks.debugRemoteHook("  get_guest_token_AUTH1(https://api.twitter.com/1.1/guest/activate.json)");
        
        // set up the headers
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        // The activation POST carries only this header; the guest token is then added to the same
        // list, so the stored headers hold both.
        headers.add( new AbstractMap.SimpleEntry<String, String>("authorization", matcher4.group(1)) );

        // get the guest token
        contents = downloadToString("https://api.twitter.com/1.1/guest/activate.json", headers, "POST");
        
        String gToken = null;
        Pattern pattern5 = Pattern.compile( "guest_token\":\"([^\"]+)\"" );
        Matcher matcher5 = pattern5.matcher(contents);
        if (matcher5.find()) {
            gToken = matcher5.group(1);
        }
        else {
            return false;
        }
        headers.add( new AbstractMap.SimpleEntry<String, String>("x-guest-token", gToken) );
        
        authHeaders = headers;

        return true;
    }
    
    /**
     * All methods have defaults, so implementers override only what they need;
     * selectResolutionHook is called only with a non-empty list, so the default get(0) has an
     * element to return.
     */
    public interface Hooks {
        default void debugRemoteHook(String text) {}
        default void notifyProgressHook(int percent) {}
        default String selectResolutionHook(ArrayList<String> list) {
            // select first item
            return list.get(0);
        }
        default void debugHook(String text) {}
    }
}
