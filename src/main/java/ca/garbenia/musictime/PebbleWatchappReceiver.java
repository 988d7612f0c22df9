/*
 * Handles app messages sent from the watch app. onReceive drops intents whose UUID is not
 * mConstants.PEBBLE_APP_UUID, parses the JSON payload into a PebbleDictionary, acknowledges it and
 * switches on the value under CMD_KEY. Command 1 starts an album-art transfer through MainService,
 * optionally setting its buffer size first; command 2 cancels the current transfer; command 3
 * records the watch resolution, pushes settings through MainActivity and, 200 ms later, announces
 * album art. The integer constants are dictionary keys or command values in the message protocol
 * shared with the watch app.
 */
package ca.garbenia.musictime;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

import org.json.JSONException;

public class PebbleWatchappReceiver extends BroadcastReceiver {

    protected static final int NETDL_DATA = 153;
    protected static final int NETDL_BEGIN = 154;
	protected static final int NETDL_END = 155;

    // App Message Keys
    public static final int CUST_TOP_SHOW_OPTION = 9;
    
    public static final int WATCH_SCREEN_WIDTH = 6;
	public static final int WATCH_SCREEN_HEIGHT = 7;
	public static final int MAX_BUFFER_SIZE = 8;
	
	/**
	 * Key whose value selects the action; only the values 1, 2 and 3 are acted on below.
	 */
	private static final int CMD_KEY = 0;
	public static final int IS_PREMIUM_KEY = 5;
	private static final int CANCEL_IMAGE_TRANSFER_KEY = 2;
	private static final int WATCH_APP_OPEN_FOR_ALBUM_ART = 1;
	private static final int WATCH_APP_LAUNCH = 3;
	
	public static final int CUST_TOP_INFO_OPTION = 19;
	public static final int CUST_MIDDLE_TOP_SHOW_OPTION = 16;
	public static final int CUST_MIDDLE_BOTTOM_SHOW_OPTION = 17;
	public static final int CUST_BOTTOM_SHOW_OPTION = 18;
	public static final int CUST_MIDDLE_TOP_INFO_OPTION = 20;
	public static final int CUST_MIDDLE_BOTTOM_INFO_OPTION = 21;
	public static final int CUST_BOTTOM_INFO_OPTION = 22;
	public static final int DOMINANT_COLOUR_KEY = 4;
	public static final int CUST_CHANGE_DATE_FORMAT = 23;
	public static final int CUST_METRIC_IMPERIAL = 24;
	
	Handler mHandler;
	Context context;

    protected static final String TAG = "WatchAppReceiver";

    // Receive message from Pebble
    @SuppressWarnings("deprecation")
	@Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals("com.getpebble.action.app.RECEIVE")) {
            final UUID receivedUuid = (UUID) intent.getSerializableExtra("uuid");

            // Ignore messages meant for other watch apps
            if (!mConstants.PEBBLE_APP_UUID.equals(receivedUuid)) {
                Log.d(TAG, "not my UUID: " + receivedUuid.toString() );
                return;
            }
            
            // Stored in a field and a new Handler created for each accepted message; the delayed
            // task below uses the final parameter instead.
            this.context = context;
            
            PreferenceManager.getDefaultSharedPreferences(context);
            
            // Bound to the looper of the thread running onReceive, which the postDelayed call
            // below depends on.
            mHandler = new Handler();
            
            // Pebble data (JSON)
            final int transactionId = intent.getIntExtra("transaction_id", -1);
            // The dictionary travels as a JSON string; an empty or missing payload is dropped
            // without an acknowledgement.
            final String jsonData = intent.getStringExtra("msg_data");
            if (jsonData == null || jsonData.isEmpty()) {
            	Log.d("PebbleWatchappReceiver", "jsonData null");
                return;
            }
            final PebbleDictionary data;
            try {
                data = PebbleDictionary.fromJson(jsonData);
            } catch (JSONException e) {
            	// Returning here also skips the acknowledgement below, so the watch gets no ack
            	// for a payload that cannot be parsed.
            	Log.d("PebbleWatchappReceiver", "failed reived -> dict" + e);
                return;
            }

            // ACK the message
            PebbleKit.sendAckToPebble( context, transactionId );

            Long command = data.getUnsignedIntegerAsLong( CMD_KEY );
            
            // Any command value without a case falls through with no action, though it has already
            // been acknowledged.
            switch( command.intValue() )
            {
            	// Request for album art
            	case WATCH_APP_OPEN_FOR_ALBUM_ART:
            	{   
            		try
    				{
    					// When the key is absent or unreadable the call throws into the empty
    					// catch, leaving MainService's buffer size as it was.
    					Integer bufferSize = data.getUnsignedIntegerAsLong(MAX_BUFFER_SIZE).intValue();
    					if( bufferSize != null )
    						MainService.setBufferSize( bufferSize );
    				}catch(Exception e){ }
            		
            		// The transfer starts whether or not a buffer size was received.
            		MainService.beginConfirmedSendAlbumArtToWatch(context);
            		Log.i("MUSICTIME", "WATCH_APP_OPEN_FOR_ALBUM_ART  beginConfirmedSendAlbumArtToWatch");
            		break;
            	}
            	// Request cancel
            	case CANCEL_IMAGE_TRANSFER_KEY:
            	{   
            		Log.e("MUSICTIME", "Cancelling image transfer (key received)");
            		
            		MainService.cancelCurrentImageTransfer();
            		break;
            	}
            	// Watch app launched
            	case WATCH_APP_LAUNCH:
            	{   
            		Log.i(TAG, "Watch app launched");
					try
					{
						// Both dimensions must read without error for the resolution to be set;
						// otherwise the catch skips it and launch handling goes on.
						Integer width = data.getUnsignedIntegerAsLong(WATCH_SCREEN_WIDTH).intValue();
						Integer height = data.getUnsignedIntegerAsLong(WATCH_SCREEN_HEIGHT).intValue();
						if( width!=null && height!=null )
						{
							MainService.setWatchResolution(width, height);
						}
					}catch(Exception e){ }
					
					// Sends the current settings to the watch each time the watch app starts.
					MainActivity.updateMusicTimeSettings(context);
					
					// The album-art announcement is posted 200 ms later, so it is issued after the
					// settings push above.
					mHandler.postDelayed(new Runnable() {
	    			    @Override
	    			    public void run() 
	    			    {
	    			    	MainService.sendAlbumArtBeginMessage(context);
	    			    }
	    			}, 200);
            		break;
            	}
            }
        }
    }
}
