/*
 * Tests how MainService tracks checked messages. An ACK drops a message, and each NACK resends it
 * under the same id until three resends are used up. Messages are held back while an image
 * transfer runs and sent once it is cancelled. A disconnect from the watch drops whatever is being
 * tracked.
 */
package ca.garbenia.musictime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.getpebble.android.kit.util.PebbleDictionary;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class MainServiceTest extends WatchTestBase {

    /**
     * Kept so that the first test can destroy this instance and start another.
     */
    private ServiceController<MainService> service;

    @Before
    public void startService() {
        service = Robolectric.buildService(MainService.class).create();
    }

    private int sendTracked(int key) throws Exception {
        PebbleDictionary dict = new PebbleDictionary();
        dict.addInt32(key, 1);
        MainService.sendCheckedDataToPebbleWithTransactionId(app, dict, 10);
        Intent send = lastSent();
        assertTrue(data(send).contains(key));
        return transactionId(send);
    }

    @Test
    public void ackRemovesMessageAndNacksResendUntilRetriesRunOut() throws Exception {
        int acked = sendTracked(40);
        assertTrue(acked >= 81 && acked <= 97);
        ack(acked);
        int before = sent().size();
        nack(acked);
        assertEquals("an ACKed message is no longer tracked", before, sent().size());

        int nacked = sendTracked(41);
        for (int resend = 1; resend <= 3; resend++) {
            nack(nacked);
            assertEquals(nacked, transactionId(lastSent()));
            assertTrue(data(lastSent()).contains(41));
        }
        before = sent().size();
        nack(nacked);
        // Neither extra NACK triggers a resend, so the message was dropped after its third resend.
        nack(nacked);
        assertEquals("dropped once its retries ran out", before, sent().size());

        service.destroy();
        Robolectric.buildService(MainService.class).create();
        nacked = sendTracked(43);
        before = sent().size();
        nack(nacked);
        // Exactly one resend shows that only the new service's receiver reacted. A receiver left
        // over from the destroyed service would add a second.
        assertEquals("a destroyed service's handlers are gone", before + 1, sent().size());
    }

    @Test
    public void messagesAreHeldBackDuringImageTransferAndFlushedOnDisconnect() throws Exception {
        int before = sent().size();
        // The static flag is set directly, with no real transfer, to reach the hold-back path.
        MainService.imageTransferInProgress = true;
        MainService.sendCheckedDataToPebbleWithTransactionId(app, command(5), 10);
        assertEquals(before, sent().size());
        MainService.cancelCurrentImageTransfer();
        assertEquals("sent once the transfer ends", 5L, (long) data(lastSent()).getUnsignedIntegerAsLong(0));

        // an art request with no art starts no transfer, so nothing is held back
        receive(mConstants.PEBBLE_APP_UUID, 1, command(1));
        int id = sendTracked(42);
        // After this, a NACK of the tracked id resends nothing.
        app.sendBroadcast(new Intent("com.getpebble.action.PEBBLE_DISCONNECTED"));
        before = sent().size();
        nack(id);
        assertEquals(before, sent().size());
    }
}
