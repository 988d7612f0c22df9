/*
 * Stand-in listener of the RemoteMetadataProvider library (see RemoteMetadataProvider).
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

public interface OnMetadataChangeListener {
    void onMetadataChanged(String artist, String albumArtist, String album, String genre, long duration);
}
