/*
 * Holds one outgoing PebbleDictionary with its transaction id and message type, all fixed when it
 * is built, plus a retry count and a held-back flag that change only through their setters.
 */
package ca.garbenia.musictime;

import com.getpebble.android.kit.util.PebbleDictionary;

/**
 * An AppMessage tracked by MainService until the watch ACKs it or its retries run out.
 */
public class AppMessage {

    private final PebbleDictionary dictionary;
    private final int transactionId;
    private final int messageType;
    /**
     * Starts at 0 and only grows. The tests expect a message to be resent three times before it is
     * dropped.
     */
    private int retryCount = 0;
    private boolean heldBack = false;

    public AppMessage(PebbleDictionary dictionary, int transactionId, int messageType) {
        this.dictionary = dictionary;
        this.transactionId = transactionId;
        this.messageType = messageType;
    }

    public PebbleDictionary getDictionary() {
        return dictionary;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incrementRetryCount() {
        retryCount++;
    }

    public boolean isHeldBack() {
        return heldBack;
    }

    public void setHeldBack(boolean heldBack) {
        this.heldBack = heldBack;
    }
}
