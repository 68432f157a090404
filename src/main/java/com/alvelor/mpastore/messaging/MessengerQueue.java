package com.alvelor.mpastore.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Manages the lifetime of a {@link android.os.Messenger}.
 * <p/>
 * Messages sent to unattached queues are stored in-memory,
 * and dispatched upon attaching.
 */
public final class MessengerQueue {

    private static final String LOG_TAG = MessengerQueue.class.getSimpleName();

    /**
     * Current messenger.
     */
    private Messenger messenger = null;

    /**
     * Messages waiting to be sent.
     */
    private final Queue<Message> pending = new LinkedList<Message>();

    /**
     * Detaches the current Messenger.
     */
    public void detach() {
        synchronized (this) {
            this.messenger = null;
        }
    }

    /**
     * Sends a message to the current Messenger.
     *
     * @param msg   Message to send
     */
    public void send(final Message msg) {
        send(msg, false);
    }

    /**
     * Sends a message to the current Messenger.
     *
     * @param msg           Message to send
     * @param discardNotAck Whether the message should be discarded, if there is no acknowledged
     *                      Messenger.
     */
    public void send(final Message msg, final boolean discardNotAck) {
        synchronized (this) {
            // Enqueue the message if there's no valid messenger previously set
            if (messenger == null) {
                // When detached, discardNotAck drops the message instead of queueing it.
                if (!discardNotAck) {
                    pending.add(msg);
                }
            }
            // Try to send the message directly
            else try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Messenger failed to send a message", e);
                // The lock is reentrant. Later sends queue until a new messenger is attached.
                detach(); // Null out the messenger on failure
                pending.add(msg); // Queue the failed message
            }
        }
    }

    /**
     * Attaches a new Messenger. New messages will be delivered to this Messenger, after dispatching
     * all pending messages.
     *
     * @param messenger Messenger to attach
     */
    public void attach(final Messenger messenger) {
        // Pending messages are only ever added while no messenger is attached, so the queue is
        // empty whenever one is set.
        synchronized (this) {
            // Only attempt to send pending messages if no previous messenger was set
            if (this.messenger == null) while (!pending.isEmpty()) {
                // Peek before poll, so a message leaves the queue only after it has been
                // delivered. A failed message stays at the head and order is kept.
                final Message msg = pending.peek();
                try {
                    messenger.send(msg);
                    pending.poll();
                } catch (RemoteException e) {
                    Log.e(LOG_TAG, "Messenger failed to send a message, detaching", e);
                    // The new messenger is not kept, and the unsent messages wait for the next
                    // attach.
                    detach(); // Null out the messenger on failure
                    return;
                }
            }
            this.messenger = messenger;
        }
    }
}
