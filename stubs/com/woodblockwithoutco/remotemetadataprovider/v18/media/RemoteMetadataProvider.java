/*
 * Stand-in for the RemoteMetadataProvider library, which no registry serves. The real library
 * reads the player's metadata through Android 4.3's hidden remote-control display; MainService
 * only uses it on SDK 18. This stand-in keeps one instance per process, the listeners and the
 * requested art size, and reports nothing by itself.
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media;

import android.content.Context;

import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnArtworkChangeListener;
import com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners.OnMetadataChangeListener;

public final class RemoteMetadataProvider {

    private static RemoteMetadataProvider instance;

    private OnMetadataChangeListener metadataListener;
    private OnArtworkChangeListener artworkListener;
    private int artworkWidth = -1;
    private int artworkHeight = -1;

    private RemoteMetadataProvider() {
    }

    public static synchronized RemoteMetadataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteMetadataProvider();
        }
        return instance;
    }

    public void acquireRemoteControls() {
        acquireRemoteControls(artworkWidth, artworkHeight);
    }

    public void acquireRemoteControls(int maxWidth, int maxHeight) {
        artworkWidth = maxWidth;
        artworkHeight = maxHeight;
    }

    public void setOnMetadataChangeListener(OnMetadataChangeListener listener) {
        metadataListener = listener;
    }

    public void setOnArtworkChangeListener(OnArtworkChangeListener listener) {
        artworkListener = listener;
    }
}
