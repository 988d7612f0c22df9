/*
 * Relays messages to a Pebble watchapp and streams album art to it in chunks. Ordinary messages go
 * through sendCheckedDataToPebbleWithTransactionId. Each gets a random transaction id from 81 to
 * 97 and stays in the static appMessages list until an ACK removes it or its NACK retries run out.
 * Art goes in this order: a colour message, a NETDL_BEGIN size message, NETDL_DATA chunks under
 * the fixed id 99 (each sent only after the previous one is ACKed), and finally NETDL_END. All
 * state is static and shared by the static helpers, and messages queued while art streams are held
 * back until the transfer ends or is cancelled.
 */
package ca.garbenia.musictime;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import androidx.palette.graphics.Palette;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.RemoteMetadataProvider;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * ACK and NACK handling only works once the system has created the service, because the PebbleKit
 * receivers are registered only in onCreate.
 */
public class MainService extends Service {

    /**
     * Base context saved in onCreate so the static cancelCurrentImageTransfer can release
     * held-back messages; it stays null until the service has been created.
     */
    private static Context mContext;
    private bcReceiver myBroadcastListener;
    // PebbleKit's receivers, registered on the application context and released in onDestroy
    private BroadcastReceiver ackReceiver;
    private BroadcastReceiver nackReceiver;
    private BroadcastReceiver disconnectedReceiver;
    private BroadcastReceiver connectedReceiver;
    /**
     * Tracked messages awaiting an ACK, matched by transaction id; two entries can share a random
     * id, and the handlers act on the first match only.
     */
    private static ArrayList<AppMessage> appMessages;
    /**
     * Bounds for tracked ids: the generator yields 81 to 97, while the ACK and NACK handlers
     * accept 81 to 98.
     */
    private static final int TX_ID_MIN = 81;
    private static final int TX_ID_MAX = 98;
    /**
     * Fixed id for every art chunk; it lies outside the tracked range, so chunk ACKs and NACKs
     * never touch appMessages.
     */
    private static int ART_TX_ID = 99;
    private static final String TAG = "MainService";
    private static Bitmap currentAlbumArt;
    /**
     * True from the first chunk until END is about to be sent or the transfer is cancelled.
     */
    static Boolean imageTransferInProgress = false;
    private static byte[] currentAlbumArtImageByteArray = new byte[0];
    /**
     * Start offset of the chunk now in flight; it advances by chunkSize only when the watch ACKs
     * id 99.
     */
    private static int indexInAlbumArtImageByteArray;
    private static int MAX_MESSAGE_SIZE = 126;
    /**
     * Payload bytes per art chunk, always 8 less than the message size, so the default 126 gives
     * 118.
     */
    private static Integer chunkSize = MAX_MESSAGE_SIZE - 8;
    PebbleWatchappReceiver mPebbleWatchAppReceiver;
    private static Runnable ratingRunnable;
    private static Runnable ratingSupportedRunnable;
    Handler mHandler = new Handler();
    /**
     * Last chunk sent, kept so a NACK for id 99 can resend the same bytes.
     */
    private static PebbleDictionary currentArtChunk;
    /**
     * Resends of the current chunk: reset to 0 for each new chunk and set to -1 by a cancel, so a
     * later NACK for id 99 cancels again instead of resending.
     */
    private static Integer currentArtChunkResends = 0;

    private static final Integer NUMBER_OF_RETRIES_DEFAULT = 2;
    private static final Integer NUMBER_OF_RETRIES_MEDIA_INFO = 4;
    private static final Integer NUMBER_OF_RETRIES_ART_BEGIN_END = 3;

    /**
     * Target size for the PNG encoding done before NETDL_BEGIN; replaced through
     * setWatchResolution.
     */
    private static Integer watchWidth = 144;
    private static Integer watchHeight = 168;


    public static void setWatchResolution(Integer width, Integer height){
        watchWidth = width;
        watchHeight = height;
    }

    /**
     * Recomputes chunkSize as well; a call during a transfer changes the step that the next ACK of
     * id 99 adds to the offset.
     */
    public static void setBufferSize(Integer size){
        MAX_MESSAGE_SIZE = size;
        chunkSize = MAX_MESSAGE_SIZE - 8;
    }

    /**
     * Above 15 tracked entries the whole queue is dropped before the new one is added: a queue of
     * 15 grows to 16, and the next send clears it and leaves 1.
     */
    private static final Integer MAX_QUEUE_SIZE = 15;
    /**
     * Set in onCreate only when the SDK check passes; otherwise it stays null.
     */
    static RemoteMetadataProvider mProvider;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This Handler is bound to the thread running onCreate and runs the delayed NETDL_BEGIN
        // work posted by sendAlbumArtBeginMessage.
        serviceHandler = new Handler();


        mContext = getBaseContext();
        mPebbleWatchAppReceiver = new PebbleWatchappReceiver();
        // Messages coming from the watchapp are handled by PebbleWatchappReceiver.
        this.registerReceiver(mPebbleWatchAppReceiver, new IntentFilter("com.getpebble.action.app.RECEIVE"));

        Log.d(TAG,"Starting External Action Service, will now register receivers");

        // Recreated on each service creation, which drops anything queued before it.
        appMessages = new ArrayList<AppMessage>();

        // ACKs and NACKs for this app's UUID drive both the tracked queue and the art stream.
        ackReceiver = PebbleKit.registerReceivedAckHandler(getApplicationContext(), new PebbleKit.PebbleAckReceiver(mConstants.PEBBLE_APP_UUID) {
            @Override
            public void receiveAck(Context context, int transactionId) {
                handleAckedMessage(context, transactionId);
            }
        });

        nackReceiver = PebbleKit.registerReceivedNackHandler(getApplicationContext(), new PebbleKit.PebbleNackReceiver(mConstants.PEBBLE_APP_UUID) {

            @Override
            public void receiveNack(Context context, int transactionId) {
               handleNackedMessage(context,transactionId);
            }
        });

        disconnectedReceiver = PebbleKit.registerPebbleDisconnectedReceiver(getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                //empty out messages because they disconnected
                flushAppMessageQueue();
            }
        });

        connectedReceiver = PebbleKit.registerPebbleConnectedReceiver(getApplicationContext(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                //empty out messages because they connected
                flushAppMessageQueue();
            }
        });

        myBroadcastListener = new bcReceiver();
        // Receives the queue-flush broadcast sent by sendAlbumArtBeginMessage and
        // beginConfirmedSendAlbumArtToWatch.
        this.registerReceiver(myBroadcastListener, new IntentFilter("ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH"));

        //Use the remote metadata provider to get album art on 4.3 only
        if(FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2) && !FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT)) {
            try {
                mProvider = RemoteMetadataProvider.getInstance(getApplicationContext());
                mProvider.acquireRemoteControls(200, 200);
                mProvider.setOnMetadataChangeListener(new OnMetadataChangeListener() {
                    @Override
                    public void onMetadataChanged(String artist, String albumArtist, String album, String genre, long duration) {
                    }
                });
                mProvider.setOnArtworkChangeListener(new OnArtworkChangeListener() {
                    @Override
                    public void onArtworkChanged(Bitmap bitmap) {

                        // A null bitmap, or one equal to the stored art, starts nothing, so the
                        // same artwork reported twice is not resent.
                        if (bitmap == null || bitmap.sameAs(currentAlbumArt)) {
                            Log.e("MainService", "Received bitmap is null");
                        } else {

                            // Stores and saves the new art, then starts the colour and begin
                            // sequence.
                            setCurrentAlbumArt(bitmap);
                            sendAlbumArtBeginMessage(getApplicationContext());

                        }
                    }
                });
            } catch (Exception e) {
                Log.e("MainService", "Error getting instance of remote metadata provider");
            }
        }
    }


    public static RemoteMetadataProvider getRemoteMediaProvider(){
        return mProvider;
    }

    /**
     * mProvider is null unless onCreate set it; the resulting exception is caught and only logged.
     */
    public static void refreshRemoteMetadataProvider(Context context){
        try {
            mProvider.acquireRemoteControls();
        } catch (Exception e) {
            Log.e("MainService", "Error getting instance of remote metadata provider");
        }
    }


    /**
     * Drops every tracked message, held-back ones included, so their pending retries are lost; any
     * exception, such as a list that was never created, is swallowed.
     */
    private static void flushAppMessageQueue() {
        Log.e(TAG,"Flushing AppMessageQueue");
        try{
            appMessages.clear();
        }catch (Exception e){
        }
    }

    /**
     * The messageType values used in this class are 7 for art begin, 9 for art end and 10 for the
     * colour; types 7 and 9 get more NACK retries.
     */
    public static void sendCheckedDataToPebbleWithTransactionId(Context context,PebbleDictionary dictionary, int messageType) {
        if(appMessages == null){
            appMessages = new ArrayList<AppMessage>();
            Log.e(TAG,"appMessages Null, creating it");
        }

        int randInt;

        Random rand = new Random();
        // nextInt(17) gives 0 to 16, so ids run from 81 to 97; a new id is not checked against ids
        // already queued.
        randInt = rand.nextInt(TX_ID_MAX - TX_ID_MIN) + TX_ID_MIN;

        AppMessage newMessage = new AppMessage(dictionary, randInt, messageType);
// Check and see if there are too many items in list, something's probably wrong
        if (appMessages.size() > MAX_QUEUE_SIZE) {
            flushAppMessageQueue();
        }

        appMessages.add(newMessage);
        // Logging only; it has no effect on the queue.
        spitAppMessages();

        // During an image transfer the message is queued and held back until the transfer ends
        // or is cancelled. The NACK and ACK handlers also ignore tracked ids while a transfer runs.
        if (!imageTransferInProgress) {
            Log.d(TAG,"Sending new AppMessage: List size:"+String.valueOf(appMessages.size())+" ID: "+String.valueOf(newMessage.getTransactionId())+" MSG Type:"+String.valueOf(newMessage.getMessageType()));
            PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, newMessage.getDictionary(), newMessage.getTransactionId());
        }else {
            newMessage.setHeldBack(true);
            Log.d(TAG,"HOLDING BACK new AppMessage: List size:"+String.valueOf(appMessages.size())+" ID: "+String.valueOf(newMessage.getTransactionId())+" MSG Type:"+String.valueOf(newMessage.getMessageType()));
        }

    }

    // Sends the tracked messages that were held back while an image transfer ran.
    private static void sendHeldBackAppMessages(Context context) {
        // Sent entries stay in the list so that their ACK or NACK can still be matched later.
        for (AppMessage message : appMessages) {
            if (message.isHeldBack()) {
                message.setHeldBack(false);
                PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, message.getDictionary(), message.getTransactionId());
            }
        }
    }

    /**
     * Logs the id and type of every queued message on one line; an empty queue logs an empty
     * string.
     */
    private static void spitAppMessages() {
        StringBuilder logContainer = new StringBuilder();
        for (int i = 0; i < appMessages.size(); i++) {
            if(i == 0)
                logContainer.append("List Contains: ");
            try {
                logContainer.append(String.valueOf(appMessages.get(i).getTransactionId()));
                logContainer.append(" type: "+String.valueOf(appMessages.get(i).getMessageType()));
                logContainer.append(" / ");

            } catch (Exception e) {
                Log.e(TAG, "Error displaying app message Id");
            }
        }
        Log.d(TAG,logContainer.toString());
    }

    /**
     * A NACK for id 99 resends the current art chunk. A NACK for a tracked id resends that message
     * until its retry count passes its limit, and then the message is dropped.
     */
    protected void handleNackedMessage(Context context, final int transactionId){

        //Specific We should differentiate based on the ACK being from
        //an image transfer message or a regular message.
        if(transactionId == ART_TX_ID){
            resendCurrentChunk(context);

        }else if(transactionId >= TX_ID_MIN && transactionId <= TX_ID_MAX) {
            Log.e(TAG, "Received nack for transaction " + transactionId + "\n-------------");
            if (!imageTransferInProgress) {
                int retries;
                for (int i = 0; i < appMessages.size(); i++) {
                    try {
                        if (appMessages.get(i).getTransactionId() == transactionId) {
                            // Types 7 and 9 are the art BEGIN and END messages, which get a limit
                            // of 3 instead of 2.
                            if (appMessages.get(i).getMessageType() == 7 || appMessages.get(i).getMessageType() == 9) {
                                retries = NUMBER_OF_RETRIES_ART_BEGIN_END;
                            } else {
                                retries = NUMBER_OF_RETRIES_DEFAULT;
                            }
                            // The comparison is strict: the message is resent while its count is
                            // at or below the limit, and dropped on the first NACK after the count
                            // passes it.
                            if (appMessages.get(i).getRetryCount() > retries) {
                                //give up and remove it from the list
                                Log.e(TAG, transactionId + " has exceeded retries, deleting from list.\n-------------");
                                appMessages.remove(i);
                                Log.e(TAG, "Item removed/AppMessage tracker list size: " + String.valueOf(appMessages.size()));
                                spitAppMessages();

                            } else {
                                //try it again
                                Log.d(TAG, "Received NACK: Trans: " + transactionId + " MSG Type: " + String.valueOf(appMessages.get(i).getMessageType() + " **********"));
                                PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, appMessages.get(i).getDictionary(), appMessages.get(i).getTransactionId());
                                appMessages.get(i).incrementRetryCount();
                            }
                            // Returns on the first matching id, so a NACK for a duplicate id
                            // affects only one entry.
                            return;
                        }
                    } catch (Exception e) {
                    }
                }

                //only should get here if the message isn't tracked for some reason (whoops)
                Log.e(TAG, transactionId + " not found in list of tracked messages");
            }
        }
    }

    /**
     * An ACK for id 99 moves the offset past the chunk just sent and sends the next chunk; an ACK
     * for a tracked id removes the first matching entry.
     */
    protected void handleAckedMessage(Context context, final int transactionId){

        //Specific We should differentiate based on the ACK being from
        //an image transfer message or a regular message.
        if(transactionId == ART_TX_ID){
            // This also runs after the last, shorter chunk, which pushes the offset past the end
            // so that transferNextArtChunk sends END.
            indexInAlbumArtImageByteArray += chunkSize;
            transferNextArtChunk(context);

        }else if(transactionId >= TX_ID_MIN && transactionId <= TX_ID_MAX) {

            if (!imageTransferInProgress) {
                for (int i = 0; i < appMessages.size(); i++) {
                    try {
                        if (appMessages.get(i).getTransactionId() == transactionId) {
                            Log.d(TAG, "Received ACK: Trans: " + transactionId + " MSG Type: " + String.valueOf(appMessages.get(i).getMessageType()));
                            appMessages.remove(i);
                            spitAppMessages();
                            return;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        Log.d(TAG,"Service Destroyed: Unregistering receivers");
        unregisterReceiver(myBroadcastListener);
        unregisterReceiver(mPebbleWatchAppReceiver);
        getApplicationContext().unregisterReceiver(ackReceiver);
        getApplicationContext().unregisterReceiver(nackReceiver);
        getApplicationContext().unregisterReceiver(disconnectedReceiver);
        getApplicationContext().unregisterReceiver(connectedReceiver);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"Service is running");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Afterwards any late ACK for id 99 finds an empty array, so transferNextArtChunk sends
     * nothing. Held-back messages are released only if both the service context and the list
     * exist.
     */
    protected static void cancelCurrentImageTransfer(){
        currentAlbumArtImageByteArray = new byte[0];
        indexInAlbumArtImageByteArray = 0;
        currentArtChunkResends = -1;
        currentArtChunk = null;
        imageTransferInProgress = false;
        if (mContext != null && appMessages != null)
            sendHeldBackAppMessages(mContext);
        Log.e("IMAGESEND","Cancelled Image Transfer...");
    }

    //Send the dominant colour, then encode the current art and announce its size to the watch
    public static void sendAlbumArtBeginMessage(Context context){
        // Tracked messages are cleared first, so retries of older messages stop when new art
        // arrives.
        flushAppMessageQueue();
        // Premium users get the colour, then the delayed begin message. Others get only the colour
        // with the premium flag at 0, plus a queue-flush broadcast.
        if(PersistenceHelper.getUserPurchasedPremium(context)) {


            sendCurrentDominantColour(context,true);
            int artChunkSendDelay = 1500;
            Log.i(TAG,"sendAlbumArtBeginMessage start");

            // Built only once; later calls reuse it, so it keeps the context passed on the first
            // call.
            if(sendAlbumArtBeginMessageRunnable == null) {
                sendAlbumArtBeginMessageRunnable = new Runnable() {

                    @Override
                    public void run() {

                        Log.i(TAG,"sendAlbumArtBeginMessage RUNNABLE start");
                        if (context == null)
                            return;

                        try {
                            Log.i("IMAGESEND", "Encoding image to: "+String.valueOf(watchWidth)+"x"+String.valueOf(watchHeight));

                            // Encoding failures are only logged; the bytes read next may then come
                            // from an earlier encoding.
                            FileIOService.encodeCurrentAlbumArtPNG(context, watchWidth, watchHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.i(TAG,"Encoded art");
                        try {
                            // If reading fails, the array keeps its previous contents, which after
                            // a cancel is the empty array, so BEGIN would then report 0 bytes.
                            currentAlbumArtImageByteArray = FileIOService.getEncodedPNGImageBytes(context);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e("IMAGESEND", "Couldn't load encoded image bytes");
                        }
                        Log.i(TAG,"Got art byte array: "+String.valueOf(currentAlbumArtImageByteArray.length));

                        PebbleDictionary dict = new PebbleDictionary();
                        Log.i("MUSICTIME","Sending NETDL_BEGIN for album art size: "+String.valueOf(currentAlbumArtImageByteArray.length));

                        // NETDL_BEGIN carries the total byte count so the watch can size its buffer
                        // before chunks arrive.
                        dict.addUint32(PebbleWatchappReceiver.NETDL_BEGIN, currentAlbumArtImageByteArray.length);
                        // Sent as tracked type 7, so a NACK retries it up to its higher limit.
                        sendCheckedDataToPebbleWithTransactionId(context, dict, 7);
                    }
                };
            }

            if(sendAlbumArtBeginMessageRunnable != null){
                try {
                    // Removes a begin run that is still waiting, so rapid art changes only encode
                    // the newest one.
                    serviceHandler.removeCallbacks(sendAlbumArtBeginMessageRunnable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(imageTransferInProgress) {
                //Cancel the running transfer and wait longer before sending the next message
                cancelCurrentImageTransfer();
                artChunkSendDelay = 2000;
            }
            // Covers calls made before onCreate; Handler() then binds to the caller's thread,
            // which must have a Looper.
            if(serviceHandler == null){
                serviceHandler = new Handler();
            }
            try{
                serviceHandler.postDelayed(sendAlbumArtBeginMessageRunnable, artChunkSendDelay);
            }catch(Exception e){
                e.printStackTrace();
            }
        } else {
            context.sendBroadcast(new Intent("ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH"));
            sendCurrentDominantColour(context, false);
        }
    }

    //After the messaging stuff happens, send it on to do the actual album art transfer messages.
    public static void beginConfirmedSendAlbumArtToWatch(Context context){
        // Starts streaming at offset 0. A call while a transfer runs is ignored rather than
        // restarting the transfer.
        context.sendBroadcast(new Intent("ca.garbenia.musictime.MUSIC_TIME_APP_MESSAGE_QUEUE_FLUSH"));



        if(!imageTransferInProgress) {
            // An empty image starts no transfer, so the flag is set only after this check.
            if (currentAlbumArtImageByteArray.length <= 1)
                return;
            imageTransferInProgress = true;


            indexInAlbumArtImageByteArray = 0;
            transferNextArtChunk(context);
        }else{
            Log.i("IMAGESEND", "IMAGE TRANSFER already in progress...not sending new image.");
        }
    }

    /**
     * Allows 3 resends per chunk: counts 0, 1 and 2 pass and are incremented. The fourth NACK for
     * the same chunk, or any NACK after a cancel (count -1), cancels the transfer.
     */
    private static void resendCurrentChunk(Context context){

        if(currentArtChunkResends >= 0 && currentArtChunkResends < 3){
            // With no chunk sent yet, the NACK has no effect beyond the counter check.
            if(currentArtChunk != null){
                Log.i("IMAGESEND","Resending chunk.");
                currentArtChunkResends++;
                PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, currentArtChunk, ART_TX_ID);
            }
        }else{
            Log.e("IMAGESEND","Resends exceeded cancelling transfer.");
            cancelCurrentImageTransfer();
        }
    }

    /**
     * Sends the chunk at the current offset, or END once the offset has passed the end; it runs
     * once to start and then once per ACK of id 99.
     */
    private static void transferNextArtChunk(Context context){

        byte[] bytes = currentAlbumArtImageByteArray;
        Log.i(TAG,"Next Chunk: bytes size = "+String.valueOf(bytes.length));


        // A length of 0 or 1 counts as no image, as after a cancel, so nothing is sent.
        if(bytes.length <= 1)
            return;

        // Each new chunk gets a fresh resend budget.
        currentArtChunkResends = 0;
        // The comparison is strict, so when exactly one full chunk remains it goes through the
        // last-chunk branch. With 236 bytes and chunkSize 118, [0,118) goes here and [118,236)
        // goes as the last chunk; the next ACK then brings END.
        if(bytes.length > (indexInAlbumArtImageByteArray+chunkSize) ) {
            byte[] chunk = Arrays.copyOfRange(bytes, indexInAlbumArtImageByteArray, indexInAlbumArtImageByteArray + chunkSize);
            Log.i("IMAGESEND", "Sending " + chunk.length + " bytes - starting at offset " + indexInAlbumArtImageByteArray);
            currentArtChunk = new PebbleDictionary();
            currentArtChunk.addBytes(PebbleWatchappReceiver.NETDL_DATA, chunk);
            PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, currentArtChunk, ART_TX_ID);

        }else{
            //Last chunk; it runs to the end of the array.
            if((bytes.length-indexInAlbumArtImageByteArray) > 0){
                // Example: 300 bytes with chunkSize 118 gives chunks [0,118) and [118,236), then
                // the last chunk [236,300). After that ACK the offset is 354, so the length minus
                // offset is no longer positive and END is sent.
                byte[] lastChunk = Arrays.copyOfRange(bytes, indexInAlbumArtImageByteArray, bytes.length);
                Log.i("IMAGESEND", "Sending last chunk " + lastChunk.length + " bytes - starting at offset " + indexInAlbumArtImageByteArray);
                currentArtChunk = new PebbleDictionary();
                currentArtChunk.addBytes(PebbleWatchappReceiver.NETDL_DATA, lastChunk);
                PebbleKit.sendDataToPebbleWithTransactionId(context, mConstants.PEBBLE_APP_UUID, currentArtChunk, ART_TX_ID);
            }else{

                Log.i("IMAGESEND", "Sending END of IMAGE Command");
                PebbleDictionary dict = new PebbleDictionary();
                dict.addUint32(PebbleWatchappReceiver.NETDL_END, 1985);
                // The flag is cleared before sending END, so type 9 is actually transmitted and
                // its ACK or NACK is processed through the tracked queue. The messages held back
                // during the transfer follow it.
                imageTransferInProgress = false;

                sendCheckedDataToPebbleWithTransactionId(context, dict, 9);
                sendHeldBackAppMessages(context);

            }
        }
    }

    /**
     * Keeps the result of Bitmap.createBitmap for the sameAs check in the artwork listener and
     * saves the bitmap it received; null or recycled bitmaps are ignored.
     */
    private void setCurrentAlbumArt(Bitmap artwork) {
        if (artwork != null && !artwork.isRecycled()) {
            currentAlbumArt = Bitmap.createBitmap(artwork);

            try {
                FileIOService.saveBitmapToSDCard(getApplicationContext(), artwork);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    private class bcReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        }
    }
    /**
     * Loads the saved art, reduces it to a watch colour and sends it as tracked type 10 with the
     * premium flag; if loading throws or returns null, nothing is sent.
     */
    public static void sendCurrentDominantColour(Context context, boolean sendPremium){

        PebbleDictionary data = new PebbleDictionary();

        Bitmap currentArtwork = null;
        try {
            currentArtwork = FileIOService.getArtFromDataFolder(context);
        }catch(Exception e){
            e.printStackTrace();
            return;
        }
        if(currentArtwork == null )
            return;

        int pebbleColor;
        if(currentArtwork == null || currentArtwork.isRecycled() ){
            pebbleColor = 16777215;
        }else {
            // The colour is compared after mapping through getPebbleColor. A result equal to the
            // Black or White resource is treated as lacking colour and retried with Palette
            // swatches.
            pebbleColor = generateDominantColor(context, currentArtwork);
            pebbleColor = FileIOService.getPebbleColor(pebbleColor);

            if (pebbleColor == context.getResources().getColor(R.color.Black)) {
                //couldn't get much color from regular dominant, try to get one using palette:
                Palette color = Palette.generate(currentArtwork);

                int aColor = color.getDarkVibrantColor(context.getResources().getColor(R.color.Black));
                pebbleColor = FileIOService.getPebbleColor(aColor);

            } else if (pebbleColor == context.getResources().getColor(R.color.White)) {
                //couldn't get much color from regular dominant, try to get one using palette:
                Palette color = Palette.generate(currentArtwork);

                int aColor = color.getLightVibrantColor(context.getResources().getColor(R.color.Black));
                pebbleColor = FileIOService.getPebbleColor(aColor);

            }
            // The remaining fallbacks run only while the result is still White: light muted, dark
            // vibrant, dark muted, then the light vibrant swatch's title text colour; each Palette
            // default is the Black resource.
            if (pebbleColor == context.getResources().getColor(R.color.White)) {
                Palette color = Palette.generate(currentArtwork);

                int aColor = color.getLightMutedColor(context.getResources().getColor(R.color.Black));
                pebbleColor = FileIOService.getPebbleColor(aColor);
            }
            if (pebbleColor == context.getResources().getColor(R.color.White)) {
                Palette color = Palette.generate(currentArtwork);

                int aColor = color.getDarkVibrantColor(context.getResources().getColor(R.color.Black));
                pebbleColor = FileIOService.getPebbleColor(aColor);
            }
            if (pebbleColor == context.getResources().getColor(R.color.White)) {
                Palette color = Palette.generate(currentArtwork);

                int aColor = color.getDarkMutedColor(context.getResources().getColor(R.color.Black));
                pebbleColor = FileIOService.getPebbleColor(aColor);
            }
            if (pebbleColor == context.getResources().getColor(R.color.White)) {
                Palette color = Palette.generate(currentArtwork);
                Palette.Swatch swatch = color.getLightVibrantSwatch();

                // Without a light vibrant swatch, the White result is kept.
                if (swatch != null) {

                    pebbleColor = FileIOService.getPebbleColor(swatch.getTitleTextColor());
                }

            }
        }



        Log.i("IMAGESEND","Sending Dominant Colour: "+String.valueOf(pebbleColor));
        data.addInt32(PebbleWatchappReceiver.DOMINANT_COLOUR_KEY, pebbleColor);
        if(sendPremium) {
            // IS_PREMIUM_KEY tells the watch whether premium art will follow the colour.
            data.addInt8(PebbleWatchappReceiver.IS_PREMIUM_KEY, (byte) 1);
        }else{

            data.addInt8(PebbleWatchappReceiver.IS_PREMIUM_KEY, (byte) 0);
        }
        sendCheckedDataToPebbleWithTransactionId(context, data, 10);
    }


    /**
     * Kept static so that a pending begin run can be found and removed by the next call.
     */
    private static Runnable sendAlbumArtBeginMessageRunnable;
    private static Handler serviceHandler;

    /**
     * Takes each channel's most frequent value on its own, so the result need not match any pixel.
     * Example: 2 pixels (255,0,0), 2 pixels (0,0,255) and 1 pixel (0,255,0) give red 0 (3 to 2),
     * green 0 (4 to 1) and blue 0 (3 to 2), which is black. Null input or any exception returns
     * the Black resource.
     */
    public static int generateDominantColor(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            Log.e(TAG,"Bitmap is null returning white dominant colour");
            return context.getResources().getColor(R.color.Black);
        }

        int RED = 0; int GREEN = 1; int BLUE = 2;
        try {


            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            int size = width * height;
            int pixelColor;
            int r, g, b;
            int[] pixels = new int[size];

            // The ARGB_4444 copy keeps 4 bits per channel, so nearby shades fall into the same
            // histogram bucket.
            bitmap.copy(Bitmap.Config.ARGB_4444, false).getPixels(pixels, 0, width, 0, 0, width, height);

            List<HashMap<Integer, Integer>> mColorMap = new ArrayList<HashMap<Integer, Integer>>();
            mColorMap.add(RED, new HashMap<Integer, Integer>());
            mColorMap.add(GREEN, new HashMap<Integer, Integer>());
            mColorMap.add(BLUE, new HashMap<Integer, Integer>());

            for (int i = 0; i < pixels.length; i++) {
                pixelColor = pixels[i];
                r = Color.red(pixelColor);
                g = Color.green(pixelColor);
                b = Color.blue(pixelColor);

                Integer rn = mColorMap.get(RED).get(r);
                rn = (rn == null ? 0 : rn) + 1;
                mColorMap.get(RED).put(r, rn);

                Integer gn = mColorMap.get(GREEN).get(g);
                gn = (gn == null ? 0 : gn) + 1;
                mColorMap.get(GREEN).put(g, gn);

                Integer bn = mColorMap.get(BLUE).get(b);
                bn = (bn == null ? 0 : bn) + 1;
                mColorMap.get(BLUE).put(b, bn);
            }

            int[] rgb = new int[3];
            for (int x = 0; x < 3; x++) {

                Iterator it = mColorMap.get(x).entrySet().iterator();

                int max = 0;
                int value = 0;
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // With a strict comparison, ties go to whichever key the HashMap iterates
                    // first.
                    if ((int) pairs.getValue() > max) {
                        value = (int) pairs.getKey();
                        max = (int) pairs.getValue();
                    }
                }


                rgb[x] = value;
            }
            return (Color.rgb(rgb[RED], rgb[GREEN], rgb[BLUE]));
        }catch(Exception e){
            return context.getResources().getColor(R.color.Black);

        }

    }
}
