/*
 * Wraps Firebase analytics, remote config, anonymous sign-in and a realtime-database debug log,
 * and adds a messaging service that turns incoming notifications into local ones. Remote debug
 * messages enter through debugRemote: when the user is signed in, the last config fetch succeeded
 * and the config regexes enable debugging for this user and version, the message is written
 * straight to the database; otherwise it is queued, with a size cap and a staleness cutoff, and
 * sign-in or fetching is started. The sign-in and config-activation callbacks flush the queue and
 * send a header block. The authenticatingInFirebase and fetchingRemoteConfig flags keep sign-in
 * and fetching from being started twice at once.
 */
package org.calbenex.nowhere.tweet2gif;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.calbenex.nowhere.tweet2gif.plus.R;
import org.calbenex.nowhere.tweet2gif.ui.main.MainActivity;

public class FirebaseWrapper {

    private final Tweet2gif app;
    /**
     * Cap on queued messages; once debugRemote pushes the queue past it, the oldest entry is
     * dropped.
     */
    private static int UNSENTMSGQUEUE_SIZE = 200;
    /**
     * Minutes since the newest queued message after which dumpMsgQueueIfTooOld drops the whole
     * queue.
     */
    private static int UNSENTMSGQUEUE_MINUTESSTALE = 10;
    private FirebaseAuth mFirebaseAuth;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Mirrors whether a Firebase user is signed in; it is set by the auth listener and checked at
     * construction.
     */
    private boolean authenticatedInFirebase = false;
    /**
     * True while an anonymous sign-in is in flight, so authenticate() returns without starting
     * another.
     */
    private boolean authenticatingInFirebase = false;
    private boolean fetchingRemoteConfig = false;
    private LinkedList<QMessage> unsentMsgQueue;
    private static FirebaseWrapper instance;
    /**
     * Wall-clock deadline for temporary remote debugging; at 0 the check in isRemoteDebugEnabled
     * is always false.
     */
    private long debug_enabled_until_millis = 0;

    private FirebaseWrapper(final Tweet2gif app) {
        this.app = app;
        this.unsentMsgQueue = new LinkedList<>();


        //Analytics init
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.app.getApplicationContext());


        // Remote config init
        this.mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // In debug mode fetches may be made as often as every 120 seconds.
        if(this.app.isDebugEnabled()) {
            FirebaseRemoteConfigSettings.Builder configSettings = new FirebaseRemoteConfigSettings.Builder();
            configSettings.setMinimumFetchIntervalInSeconds(120);
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings.build());
        }

        // getString returns these defaults until a fetched config has been activated.
        Map <String,Object> defaults = new HashMap<>();
        defaults.put("debug_propose_ids_regex","");
        defaults.put("debug_propose_version_regex","");
        defaults.put("debug_filter_ids_regex","");
        defaults.put("debug_filter_version_regex","");
        defaults.put("debug_force_ids_regex","");
        defaults.put("newest_version_to_push","");


        mFirebaseRemoteConfig.setDefaultsAsync(defaults);
        // The fetch starts before sign-in; both finish asynchronously, and either callback may
        // flush the queue.
        fetchRemoteConfig();

        //Authentication init
         mFirebaseAuth = FirebaseAuth.getInstance();
         final FirebaseAuth.AuthStateListener authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    app.debug("onAuthStateChanged:signed_in:" + user.getUid());
                    authenticatedInFirebase = true;
                } else {
                    // User is signed out
                    app.debug("onAuthStateChanged:signed_out");
                    authenticatedInFirebase = false;
                }
            }
        };
         mFirebaseAuth.addAuthStateListener(authListener);

         // Sets the flag at once from the current user, so the authenticate() call below sees an
         // existing session without waiting for the listener.
         if (mFirebaseAuth.getCurrentUser() != null){
            authenticatedInFirebase = true;
         }

        authenticate();
    }

    /**
     * Creates the single instance lazily; the app argument is used only on the first call, and
     * later calls ignore it.
     */
    public static FirebaseWrapper getInstance(final Tweet2gif app) {
        if (instance == null) {
            instance = new FirebaseWrapper(app);
        }
        return instance;
    }

    /**
     * Returns at once while a sign-in is in flight. If already signed in it flushes the queue;
     * otherwise it starts an anonymous sign-in whose success flushes the queue and sends the
     * headers. Failure or an exception clears the in-flight flag, so a later call tries again.
     */
    private void authenticate() {
        if (this.authenticatingInFirebase){
            return;
        }
        if (authenticatedInFirebase){
            //No need to authenticate, send queued events
            sendQueuedMessages();
        }
        else {
            this.app.debug("signing in anonymously...");
            authenticatingInFirebase = true;
            try {
                OnCompleteListener<AuthResult> onCompleteListener = new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        app.debug("signInAnonymously:onComplete:" + task.isSuccessful());
                        authenticatingInFirebase = false;
                        if (!task.isSuccessful()) {
                            app.debug("signInAnonymously error:"+task.getException());
                        }
                        else {
                            sendQueuedMessages();
                            sendDebugAppHeaders();
                        }
                    }
                };

                mFirebaseAuth.signInAnonymously().addOnCompleteListener(onCompleteListener);

            }
            catch (Exception e){
                this.app.debug("Error authenticating: "+ e.toString());
                this.authenticatingInFirebase = false;
            }
        }
    }

    private void fetchRemoteConfig(){
        // Cache expiration in seconds: 7200 (two hours) normally, 0 in debug mode to force a
        // network fetch.
        long cacheExpiration = 7200;
        if (this.app.isDebugEnabled()) {
            cacheExpiration = 0; // force a fetch
        }
        // Set before the fetch and cleared in its callback whatever the outcome, so
        // getFirebaseReady starts at most one fetch at a time.
        fetchingRemoteConfig = true;
        mFirebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    fetchingRemoteConfig = false;
                    if (task.isSuccessful()) {
                        app.debug("Firebase Config Fetch succeded");
                        // Once the config is successfully fetched it must be activated before newly fetched
                        // values are returned, so the queue waits for the activation.
                        mFirebaseRemoteConfig.activate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(@NonNull Task<Boolean> activated) {
                                // Send or keep the messages queued while the config was being fetched
                                if (!authenticatedInFirebase)
                                    authenticate();
                                else sendQueuedMessages();
                                sendDebugAppHeaders();
                            }
                        });

                    }
                    else {
                        app.debug( "Firebase Config Fetch failed: "+task.getException());
                    }
                }
            });

        // Logged as soon as the fetch is issued; its callback may run later.
        app.debug("Firebase Config Fetch started");
    }


    /**
     * Sending needs both a signed-in user and a successful last config fetch; either one alone is
     * not enough.
     */
    private boolean isFirebaseReady() {
        return authenticatedInFirebase && mFirebaseRemoteConfig.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS;
    }

    private void getFirebaseReady() {
        // A failed fetch, e.g. offline at start, is tried again, as sending needs a successful one.
        if (!fetchingRemoteConfig && mFirebaseRemoteConfig.getInfo().getLastFetchStatus() != FirebaseRemoteConfig.LAST_FETCH_STATUS_SUCCESS)
            fetchRemoteConfig();
        authenticate();
    }

    /**
     * Returns false without touching the queue when Firebase isn't ready, debugging is off or
     * nothing is waiting. Otherwise it drains from the head, so messages go out in the order they
     * were queued.
     */
    private boolean sendQueuedMessages() {
        if (!isFirebaseReady() || !isRemoteDebugEnabled() || unsentMsgQueue.isEmpty()) {
            return false;
        }

        app.debug("Sending "+unsentMsgQueue.size()+" queued messages...");

        while(!unsentMsgQueue.isEmpty()){
            QMessage q = unsentMsgQueue.poll();
            if (q != null){
                sendActualLog(q.getNanos(),q.getMessage());
            }
        }
        return true;
    }

    /**
     * Each header goes through debugRemote, so when Firebase isn't ready the headers are queued
     * like any other message.
     */
    private void sendDebugAppHeaders() {
        debugRemote( "##########");
        debugRemote("FB Msg Token: " + getMessagingToken());
        debugRemote("FB User ID: " + getUserId());
        debugRemote("App ID: " + app.getApplicationID());
        debugRemote("Version: " + app.getVersion());
        debugRemote("Device: " + app.getDeviceName());

    }

    /**
     * A user id matching the force regex enables debugging whatever the filters say. Otherwise
     * debugging is enabled by a version containing "b", an active temporary window, or a proposed
     * id or version, as long as neither the id nor the version matches a filter regex. For
     * example, version "2.1b3" is enabled unless a filter matches. Any exception, such as an
     * invalid regex, yields false.
     */
    private boolean isRemoteDebugEnabled(){
        try {
            if (getUserId().matches(mFirebaseRemoteConfig.getString("debug_force_ids_regex")))
                return true;

            boolean betaVersion = app.getVersion().contains("b");
            boolean proposedId = getUserId().matches(mFirebaseRemoteConfig.getString("debug_propose_ids_regex"));
            boolean proposedVersion = app.getVersion().matches(mFirebaseRemoteConfig.getString("debug_propose_version_regex"));
            boolean temporarilyEnabled = System.currentTimeMillis() < debug_enabled_until_millis;
            boolean filteredId = getUserId().matches(mFirebaseRemoteConfig.getString("debug_filter_ids_regex"));
            boolean filteredVersion = app.getVersion().matches(mFirebaseRemoteConfig.getString("debug_filter_version_regex"));

            return (betaVersion || temporarilyEnabled || proposedId || proposedVersion) && !filteredId && !filteredVersion;
        }
        catch (Exception e){
            return false;
        }
    }

    private boolean dumpMsgQueueIfTooOld() {
        if (unsentMsgQueue.isEmpty()) {
            return false;
        }
        Date now = new Date();
        // The limit is 10 * 60000 = 600000 ms; if the newest entry was queued 11 minutes ago,
        // 660000 > 600000 and the whole queue is cleared.
        if (now.getTime() - unsentMsgQueue.getLast().getDate().getTime() > UNSENTMSGQUEUE_MINUTESSTALE * 60000){
            app.debug("Dumping firebase message queue because it's too old");
            unsentMsgQueue.clear();
            return true;
        }
        return false;
    }

    /**
     * Writes to debug/<version>/<yyyyMM>/<first id char>/<second id char>/<id>/<yyyyMMdd HH>h,
     * where the version has ".", "#", "$", "[" and "]" replaced by "_" because Realtime Database
     * keys can't contain them. The id has to be at least two characters long for the substrings.
     */
    private void sendActualLog(Long nanos, String message) {
        String userId = getUserId();
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference debugRef = database.getReference("debug");
        Map<String, Object> objMap = new HashMap<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMM", Locale.ENGLISH);
        String currentYearMonth = simpleDateFormat.format(new Date());
        simpleDateFormat = new SimpleDateFormat("dd HH", Locale.ENGLISH);
        String currentDayHour = simpleDateFormat.format(new Date());
        // Pads nanos to at least 14 digits before splitting: 123456789012 becomes
        // "00123456789012", giving the key "00123s456789012ns". updateChildren merges, so messages
        // from the same hour collect under one node.
        DecimalFormat fmt = new DecimalFormat("#00000000000000");
        String fmtNanos = fmt.format(nanos);
        objMap.put(fmtNanos.substring(0,5)+"s"+fmtNanos.substring(5)+"ns",message);
        debugRef.child(app.getVersion().replaceAll("[.#$\\[\\]]","_"))
                .child(currentYearMonth)
                .child(userId.substring(0, 1))
                .child(userId.substring(1, 2))
                .child(userId)
                .child(currentYearMonth+currentDayHour+"h")
                .updateChildren(objMap);



    }

    //Public Methods

    public void enableRemoteDebugTemporarily(){
       // Opens a window of 5 * 60000 = 300000 ms, five minutes from now.
       debug_enabled_until_millis = System.currentTimeMillis() + 5 * 60000;
       sendQueuedMessages(); //Immediate Send
       sendDebugAppHeaders();

    }

    public void logEvent(String item){
        mFirebaseAnalytics.logEvent(item,null);
    }

    /**
     * Each logEvent overload sends either no parameters or a Bundle with exactly one entry.
     */
    public void logEvent(String item,String key,String value){
        Bundle bundle = new Bundle();
        bundle.putString(key,value);
        mFirebaseAnalytics.logEvent(item,bundle);
    }

    public void logEvent(String item,String key,int value){
        Bundle bundle = new Bundle();
        bundle.putInt(key,value);
        mFirebaseAnalytics.logEvent(item,bundle);
    }

    public void debugRemote(String message){
        app.debug(message);
        // Runs before the new message is queued, so the staleness check looks only at earlier
        // messages.
        dumpMsgQueueIfTooOld();
        // Taken before any queueing, so a queued message keeps its creation time as its database
        // key.
        Long nanos =  System.nanoTime();
        if (!isFirebaseReady() || !isRemoteDebugEnabled()) {

            this.unsentMsgQueue.add(new QMessage(nanos, message));

            // After adding the 201st entry, the oldest is polled off, which brings the queue back
            // to 200.
            if (unsentMsgQueue.size() > UNSENTMSGQUEUE_SIZE)
                unsentMsgQueue.poll();

            // Only an unready Firebase triggers a fetch or sign-in; if Firebase is ready but
            // debugging is off, messages wait until it is turned on, for example by
            // enableRemoteDebugTemporarily.
            if (!isFirebaseReady())
                getFirebaseReady();
        }
        else{
            // Flushing first keeps earlier queued messages ahead of this one.
            sendQueuedMessages(); //Send pending queued messages first
            sendActualLog(nanos,message);
        }
    }

    /**
     * Returns "unavailable" when nobody is signed in; sends happen only when signed in, so this
     * never ends up in a database path.
     */
    public String getUserId(){
        FirebaseUser user = mFirebaseAuth.getCurrentUser();
        if (user == null)
            return "unavailable";
        return user.getUid();
    }

    public String getMessagingToken(){
        return CloudMessageReceiverService.getToken();
    }

    public String getNewestVersionToPush(){
        return mFirebaseRemoteConfig.getString("newest_version_to_push");
    }

    public String getConfigString(String key){
        return mFirebaseRemoteConfig.getString(key);
    }

    //Private Classes

    private class QMessage{
        /**
         * Queued messages are cut to their first 4000 characters; messages sent directly are not
         * cut.
         */
        private int MAXMSGSIZE = 4000;

        String message;
        Long nanos;
        Date date;

        public QMessage(Long nanos,String message){
            //Truncate long messages
            this.message = message.substring(0,Math.min(MAXMSGSIZE,message.length()));
            this.nanos = nanos;
            // The creation time is read only by the staleness check in dumpMsgQueueIfTooOld.
            this.date = new Date();
        }

        public Date getDate() {
            return date;
        }

        public Long getNanos() {
            return nanos;
        }

        public String getMessage() {
            return message;
        }
    }

    public static class CloudMessageReceiverService extends FirebaseMessagingService {

        /**
         * Static, so getMessagingToken can read it without a service instance; it stays
         * "unavailable" until onNewToken runs.
         */
        private static String token = "unavailable";

        @Override
        public void onNewToken(String newToken) {
            super.onNewToken(newToken);
            token = newToken;
        }

        public static String getToken() {
            return token;
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            // Only messages carrying a notification payload are shown; data-only messages are
            // ignored.
            if (remoteMessage.getNotification() == null)
                return;

            String title = "";
            String body = "";

            // A missing title or body becomes an empty string rather than null.
            if(remoteMessage.getNotification().getTitle() != null)
                title = remoteMessage.getNotification().getTitle();
            if(remoteMessage.getNotification().getBody() != null)
                body = remoteMessage.getNotification().getBody();

            Map<String, String> data = remoteMessage.getData();


            Log.e("notification", "recieved");

            sendNotification(title, body, data);
        }



        private void sendNotification(String title, String body, Map<String, String> data) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra ("popup_title", title);
            intent.putExtra ("popup_message", body);

            // Data pairs are copied after popup_title and popup_message, so a data key with either
            // name replaces them.
            for (Map.Entry<String, String> entry : data.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int requestCode = getRequestCode();
            // FLAG_ONE_SHOT makes the pending intent usable once; requestCode keeps it apart from
            // earlier notifications' intents.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            String channelId = "firebase_notif_channel";
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_info_outline_black_24dp)
                            .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                            .setContentTitle(title)
                            .setContentText(body)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel id must match the one given to the builder above for the
                // notification to post on Oreo and later.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // requestCode also serves as the notification id, so each notification gets its own
            // slot unless codes collide.
            notificationManager.notify(requestCode, notificationBuilder.build());
        }

        private int getRequestCode(){
            // Returns 100 to 900099, because nextInt(900000) gives 0 to 899999. A fresh code for each
            // notification and its intent usually keeps earlier ones, and their texts, from being
            // replaced, though codes can repeat.
            return new Random().nextInt(900000)+100;
        }
    }
}
