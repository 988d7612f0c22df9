/*
 * Stand-in listener of the RemoteMetadataProvider library (see RemoteMetadataProvider).
 */
package com.woodblockwithoutco.remotemetadataprovider.v18.media.listeners;

import android.graphics.Bitmap;

public interface OnArtworkChangeListener {
    void onArtworkChanged(Bitmap bitmap);
}
