/*
 * Listens for media playback on behalf of the app, which it can do only as a notification
 * listener. On creation it registers a RemoteController on KitKat and later to get metadata
 * callbacks, and on Lollipop and later it also tracks the first active media session through
 * MediaSessionManager. When metadata arrives with artwork that differs from the last image stored,
 * onClientMetadataUpdate keeps it in a static field, saves it through FileIOService and asks
 * MainService to begin sending album art. onDestroy undoes both registrations, and the static
 * isNotificationAccessActive lets other code check whether this service is running.
 */
package ca.garbenia.musictime;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RemoteController;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.List;

@SuppressLint("NewApi")
public class NLService extends NotificationListenerService implements RemoteController.OnClientUpdateListener {
	private static String TAG = "NLService";
		
	/**
	 * Static, so it is shared by every instance; created in onCreate and unregistered from the
	 * AudioManager in onDestroy.
	 */
	private static RemoteController mRemoteController;
	private Context mContext;
	
	/**
	 * Last artwork accepted, used by onClientMetadataUpdate to skip repeats of the same image;
	 * null until the first artwork arrives.
	 */
	private static Bitmap currentAlbumArt = null;
	private static MediaController mMediaController = null;
	
	MediaSessionManager mMediaSessionManager = null;	
	MediaSessionManager.OnActiveSessionsChangedListener sessionsChangedListener = null;

	@Override
	public void onCreate() {
		super.onCreate();
		
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.KITKAT))
		{
			try{    		
				mContext = getApplicationContext();        
				// Passing this as the listener routes the controller's callbacks, above all
				// onClientMetadataUpdate, to this service.
				mRemoteController = new RemoteController(mContext, this);        
				AudioManager audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
				
				boolean registered = audioManager.registerRemoteController(mRemoteController);
				
				// Asks for artwork scaled to at most 200 by 200 pixels, so the bitmaps handed to
				// the metadata callback stay small.
				mRemoteController.setArtworkConfiguration(200, 200);
				
				if( registered )
					Log.i(TAG, "Remote Controller Registered");
				else
					Log.e(TAG, "Remote Controller NOT Registered");
	        }
	        catch(Exception e){
	        	// Any failure here leaves the controller unregistered; the service still continues
	        	// to the session setup below.
	        	Log.e(TAG, "Error creating remote controller");
	        }
		}
		else
			Log.e(TAG, "SDK not high enough, not instantiating RMC");
		
		ComponentName cn = null;
		try {
			// The listener's own component name; the session manager calls below need it to
			// confirm that this app has notification access.
			cn = new ComponentName(getApplication().getPackageName(), NLService.class.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.LOLLIPOP))
		{
			mMediaSessionManager = (MediaSessionManager) getSystemService("media_session");
						
			// Seeds mMediaController at once, since the listener below fires only when the set of
			// active sessions changes.
			getCurrentMediaController();
						
			sessionsChangedListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
				@Override
				public void onActiveSessionsChanged(List<MediaController> controllers) {
					if( controllers != null && controllers.size() > 0)
					{
						// Only the first controller in the list is kept; the others are ignored.
						MediaController controller = controllers.get(0);
						if(  !controller.equals(null) )
							mMediaController = controller;
					}
				}
			};
			
			if( cn != null )
			{
				mMediaSessionManager.addOnActiveSessionsChangedListener(sessionsChangedListener, cn);
			}
		}        
	}
	
	private void getCurrentMediaController()
	{
		//try to grab reference to the currently active media controller.
		List<MediaController> controllers = null;
		try {
			// Throws when notification access is missing; the catch leaves controllers null, so
			// mMediaController keeps its previous value.
			controllers = mMediaSessionManager.getActiveSessions(new ComponentName(getApplication().getPackageName(), NLService.class.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if( controllers != null && controllers.size() > 0)
		{
			MediaController controller = controllers.get(0);
			if( !controller.equals(null) )
				mMediaController = controller;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try
		{
			// mContext is set only on the KitKat path of onCreate; on older systems this line
			// throws, and the catch below absorbs it.
			AudioManager audioManager = (AudioManager) mContext.getSystemService(AUDIO_SERVICE);
			audioManager.unregisterRemoteController(mRemoteController);
		}
		catch(Exception e)
		{
			Log.e(TAG,"Error unregisteringRemoteController");
		}
		// The listener exists only on Lollipop and later, so this check limits removal to those
		// systems.
		if( sessionsChangedListener != null )
			mMediaSessionManager.removeOnActiveSessionsChangedListener(sessionsChangedListener);
	}
	
	@Override
	public void onClientChange(boolean clearing) { }

	@Override
	public void onClientPlaybackStateUpdate(int state) { }

	@Override
	public void onClientPlaybackStateUpdate(int state, long stateChangeTimeMs, long currentPosMs,
			float speed) { }

	public void onClientSessionEvent(String event, Bundle extras) { }

	@Override
	public void onClientTransportControlUpdate(int transportControlFlags) { }

	@Override
	public void onClientMetadataUpdate(RemoteController.MetadataEditor metadataEditor) {
		
		Bitmap albumArt = null;
		try
		{
			// Returns the null default when the metadata carries no artwork.
			albumArt = metadataEditor.getBitmap(RemoteController.MetadataEditor.BITMAP_KEY_ARTWORK, null);
		}
		catch(Exception e)
		{ 
			e.printStackTrace(); 
		}
		
		// sameAs compares pixels, and sameAs(null) is false, so the first non-null artwork always
		// passes; a later identical image is skipped and only logged.
		if( albumArt != null && !albumArt.sameAs(currentAlbumArt) )
		{
			setCurrentAlbumArt(albumArt);
            MainService.sendAlbumArtBeginMessage(getApplicationContext());
		}
		else {
			Log.e(TAG, "Received bitmap is null");
		}
	}
	
	/**
	 * Returns true only when ActivityManager lists a running service with this class name; on
	 * systems before JELLY_BEAN_MR2 or on any exception it returns false.
	 */
	public static Boolean isNotificationAccessActive(Context context) {
		if (FileIOService.isSDKHighEnough(Build.VERSION_CODES.JELLY_BEAN_MR2))
		{
			ActivityManager manager = null;
			
			try {
				manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				// Integer.MAX_VALUE removes the cap on how many running services are listed.
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					
					if (NLService.class.getName().equals(service.service.getClassName())) 
					{
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;    	
			}
		}
		else
			return false;
		
	}
	
	private void setCurrentAlbumArt(Bitmap albumArt)
	{
		if( albumArt != null && !albumArt.isRecycled() )
		{
			// Updated before saving, so if the save fails the same image is still treated as
			// already handled next time.
			currentAlbumArt  = Bitmap.createBitmap(albumArt);
			try{
				FileIOService.saveBitmapToSDCard( getApplicationContext(), albumArt);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onNotificationRemoved(StatusBarNotification notification) { }

	@Override
	public void onNotificationPosted(StatusBarNotification notification) { }
	
	@Override
	public IBinder onBind(Intent intent) {
		
		Log.i(TAG, "NLService Bind");
		// Announces each bind by the system with a broadcast of this custom action.
		sendBroadcast(new Intent("ca.garbenia.musictime.BRING_TO_FRONT"));
		return super.onBind(intent);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "NLService Unbind");
		
		return super.onUnbind(intent);
	}
}
