/*
 * Drives the premium album-art path against the fake watch. The watch's launch command leads to a
 * colour message and then an art-size message. Its art request starts chunked sending under
 * transaction id 99, and ACK, NACK and cancel commands steer the chunks. Further tests feed
 * artwork through NLService and check the dominant-colour choice and its mapping to the watch
 * palette.
 */
package ca.garbenia.musictime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataEditor;
import android.media.RemoteController;
import android.os.Bundle;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;

public class AlbumArtTest extends WatchTestBase {

    private static final int ART_TX_ID = 99;

    // Premium art sequence up to the watch's art request; returns the encoded PNG
    private byte[] requestArt(Integer bufferSize) throws Exception {
        Robolectric.buildService(MainService.class).create();
        PersistenceHelper.setUserPurchasedPremium(app, true);
        FileIOService.saveBitmapToSDCard(app, art(Color.BLUE, 60, Color.YELLOW));
        PebbleDictionary launch = command(3);
        launch.addUint16(PebbleWatchappReceiver.WATCH_SCREEN_WIDTH, (short) 50);
        launch.addUint16(PebbleWatchappReceiver.WATCH_SCREEN_HEIGHT, (short) 60);
        receive(mConstants.PEBBLE_APP_UUID, 1, launch);
        // The colour message goes out after 200 ms. Key 5 reads 1 here, with premium set, and 0 in
        // MainActivityTest's non-premium run.
        later(200);
        PebbleDictionary colour = data(lastSent());
        assertEquals(Color.BLUE, (long) colour.getInteger(4));
        assertEquals(1L, (long) colour.getInteger(5));

        // The art is encoded at the 50 by 60 resolution sent with the launch. The message sent
        // after a further 1.5 s carries its byte length under key 154.
        later(1500);
        byte[] png = FileIOService.getEncodedPNGImageBytes(app);
        assertEquals(png.length, (long) data(lastSent()).getUnsignedIntegerAsLong(154));
        PebbleDictionary request = command(1);
        if (bufferSize != null)
            request.addUint16(PebbleWatchappReceiver.MAX_BUFFER_SIZE, bufferSize.shortValue());
        receive(mConstants.PEBBLE_APP_UUID, 2, request);
        return png;
    }

    @Test
    public void premiumArtGoesInChunksAtTheWatchResolution() throws Exception {
        byte[] png = requestArt(108);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        Intent chunk = lastSent();
        // Sent while the transfer runs, so it is held back and only appears after the last chunk.
        MainService.sendCheckedDataToPebbleWithTransactionId(app, command(5), 10);
        // Each ACK of id 99 makes the service send the next chunk. The cap of 100 rounds stops the
        // loop if the chunks never end.
        for (int n = 0; data(chunk).contains(153) && n < 100; n++) {
            assertEquals(ART_TX_ID, transactionId(chunk));
            byte[] bytes = data(chunk).getBytes(153);
            assertTrue(bytes.length <= 100);
            joined.write(bytes);
            ack(ART_TX_ID);
            chunk = lastSent();
        }
        assertEquals("held back until the end", 5L, (long) data(chunk).getUnsignedIntegerAsLong(0));
        assertEquals(1985L, (long) data(sent().get(sent().size() - 2)).getUnsignedIntegerAsLong(155));
        assertArrayEquals(png, joined.toByteArray());
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(50, shown.getWidth());
        assertEquals(60, shown.getHeight());
    }

    @Test
    public void nackedChunkIsResentThreeTimesThenTheTransferIsCancelled() throws Exception {
        requestArt(null);
        byte[] first = data(lastSent()).getBytes(153);
        // No buffer size is sent here, so the 126 set by WatchTestBase applies and the first chunk
        // is 118 bytes. Above, a buffer of 108 allowed at most 100 bytes per chunk.
        assertEquals(118, first.length);
        for (int resend = 1; resend <= 3; resend++) {
            nack(ART_TX_ID);
            assertArrayEquals(first, data(lastSent()).getBytes(153));
        }
        int before = sent().size();
        // The fourth NACK ends the transfer, so the ACK that follows sends nothing.
        nack(ART_TX_ID);
        ack(ART_TX_ID);
        assertEquals(before, sent().size());
    }

    @Test
    public void cancelCommandStopsTheTransfer() throws Exception {
        requestArt(null);
        receive(mConstants.PEBBLE_APP_UUID, 3, command(2));
        int before = sent().size();
        ack(ART_TX_ID);
        assertEquals(before, sent().size());
    }

    @Test
    public void capturedArtworkIsSavedAndStartsTheArtSequenceOnce() throws Exception {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        RemoteController controller = new RemoteController(app, service);
        Bitmap artwork = art(Color.MAGENTA, 100, 0);
        Bundle metadata = new Bundle();
        metadata.putParcelable(String.valueOf(MediaMetadataEditor.BITMAP_KEY_ARTWORK), artwork);

        // Passing the same artwork twice must save it and flush the queue only once.
        service.onClientMetadataUpdate(controller.new MetadataEditor(metadata, 0L) { });
        assertEquals(1, broadcasts(FLUSH).size());
        assertTrue(artwork.sameAs(FileIOService.getArtFromDataFolder(app)));
        assertEquals(Color.MAGENTA, (long) data(lastSent()).getInteger(4));

        service.onClientMetadataUpdate(controller.new MetadataEditor(metadata, 0L) { });
        assertEquals(1, broadcasts(FLUSH).size());
    }

    @Test
    public void dominantColourTakesTheMostFrequentValueOfEachChannel() {
        // 60 shades that a 16-level copy merges, against 40 pixels of one other colour
        Bitmap bitmap = art(Color.BLACK, 0, Color.rgb(0xF0, 0xF0, 0x00));
        // Red runs from 0x30 to 0x3B, green from 0x60 to 0x6B and blue from 0xC4 to 0xCF, with
        // each exact colour on five pixels. No single colour beats the 40 yellow pixels until
        // nearby shades are merged.
        for (int i = 0; i < 60; i++)
            bitmap.setPixel(i % 10, i / 10, Color.rgb(0x30 + i % 12, 0x60 + i % 12, 0xC4 + i % 12));
        int dominant = MainService.generateDominantColor(app, bitmap);
        assertEquals(Color.rgb(0x33, 0x66, 0xCC), dominant);
        // getPebbleColor rounds each channel with (c + 42) / 85 * 85. For 0x33 (51), 93 / 85 = 1,
        // giving 0x55. 0x66 also gives 0x55. For 0xCC (204), 246 / 85 = 2, giving 0xAA.
        assertEquals(Color.rgb(0x55, 0x55, 0xAA), FileIOService.getPebbleColor(dominant));
    }

    @Test
    public void blackOrWhiteArtFallsBackToPaletteSwatches() throws Exception {
        FileIOService.saveBitmapToSDCard(app, art(Color.rgb(0xFF, 0x80, 0xC0), 30, Color.WHITE));
        MainService.sendCurrentDominantColour(app, false);
        // This is the pink minority colour mapped to the palette. 0xFF stays, 0x80 gives (128 +
        // 42) / 85 = 2 and so 0xAA, and 0xC0 also gives 0xAA.
        assertEquals(Color.rgb(0xFF, 0xAA, 0xAA), (long) data(lastSent()).getInteger(4));

        FileIOService.saveBitmapToSDCard(app, art(Color.rgb(0x80, 0, 0), 30, Color.BLACK));
        MainService.sendCurrentDominantColour(app, false);
        // In the same way, the 0x80 red over black becomes 0xAA.
        assertEquals(Color.rgb(0xAA, 0, 0), (long) data(lastSent()).getInteger(4));
    }
}
