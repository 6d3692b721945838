package com.beldetia.convoy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link InputPort}s are the data entries of the {@link Node}s. Every incoming data flow enters
 * through one of the {@link InputPort}s of the {@link Node}. This class guarantees that only the
 * appropriate data is delivered to the process method of the {@link Node} that could be cast into
 * T. Casting problems should only occur if unsafe data was introduced to the system.
 * <p>
 * The class also utilizes a cache that gathers the incoming data blocks as send by the predecessor
 * of the {@link Node}.
 * <p>
 * Note that {@link InputPort}s have buffer space to store the incoming {@link Packet}s until they
 * arrive to the {@link Node}.
 * 
 * 
 * @param <T> The type of the objects the {@link InputPort} is able to handle.
 */
public class InputPort<T> extends AbstractPort<T> {

    /** The capacity of the queue to cache the packets arriving at the port. */
    private static final int CACHE_SIZE = 100;
    /** The timeout period that is waited for the push/pull operations. */
    private static final int TIMEOUT = 100;
    private static final String INTERRUPTED_WHILE_PUSHING = "Interrupted while pushing";
    private static final String INTERRUPTED_WHILE_PULLING = "Interrupted while pulling";
    private static final String PORT_IS_DISCONNECTED = "Port is disconnected";
    private static final Logger LOGGER = Logger.getLogger(InputPort.class.getName());

    /**
     * The {@link Queue} that caches each arriving packet before it is delivered to the process
     * method.
     */
    private final BlockingQueue<Packet<? extends T>> queue;
    /** A lock used for synchronizing the {@link #pull()} operations. */
    private final Object lock = new Object();
    /** The flag which determines if the node is stopped. */
    private volatile boolean stopped = false;

    /**
     * Creates a new {@link InputPort} with the given ID and data type. The initial status of the
     * {@link InputPort} will be {@link Status}#DISCONNECTED. The default cache size is 100 packets
     * in order to support the non-blocking delivery of the the incoming {@link Packet}s.
     * 
     * @param id The unique identifier of the {@link InputPort}.
     * @param dataType The data type of the {@link InputPort}.
     */
    public InputPort(String id, Class<T> dataType) {
        super(id, dataType);
        // Holds at most CACHE_SIZE (100) packets; a push to a full queue waits.
        this.queue = new ArrayBlockingQueue<Packet<? extends T>>(CACHE_SIZE);
    }

    /**
     * Pushes a {@link Packet} to the {@link InputPort}. The {@link Packet}s will be pushed to an
     * internal {@link Queue}. If the queue is full when the timeout expires, then the
     * {@link Port} is {@link Status}ed as blocking.
     * 
     * @param packet the {@link Packet} to be pushed to the {@link InputPort}.
     * @return false if the port is stopped or the push was interrupted. Upon successful push true
     *         is returned.
     * @throws IllegalStateException if the {@link InputPort} is not connected and therefore
     *             unavailable.
     */
    @Override
    protected synchronized boolean push(Packet<? extends T> packet) {
        // A stopped port refuses at once. A disconnected one throws IllegalStateException.
        if (!canAccept()) {
            return false;
        }

        try {
            while (true) {
                // Each try waits up to TIMEOUT (100 ms) and is repeated until the packet fits or
                // the port is stopped. The method holds the port's monitor the whole time, so
                // start() waits for a blocked push to end.
                if (queue.offer(packet, TIMEOUT, TimeUnit.MILLISECONDS)) {
                    // Every successful offer resets the status to READY, which clears an earlier
                    // BLOCKED.
                    setStatus(Status.READY);
                    return true;
                }

                // BLOCKED is set only when the queue is really full after the timeout.
                if (queue.remainingCapacity() < 1) {
                    setStatus(Status.BLOCKED);
                }

                // Checked after every timeout, so stop(), which does not need the monitor, ends
                // the wait within about 100 ms.
                if (stopped) {
                    return false;
                }
            }

        } catch (InterruptedException ie) {
            // TODO handle the exception gracefully
            LOGGER.log(Level.WARNING, INTERRUPTED_WHILE_PUSHING, ie);
            return false;
        }
    }

    /**
     * A stopped port is refused before its status is checked, so a stopped and disconnected port
     * returns false rather than throwing.
     */
    private boolean canAccept() {
        if (stopped) {
            return false;
        }
        if (getStatus() == Status.DISCONNECTED) {
            throw new IllegalStateException(PORT_IS_DISCONNECTED);
        }
        return true;
    }

    /**
     * Pulls the {@link Packet} from the {@link InputPort}. The {@link Packet}s are taken from the
     * internal {@link Queue}.
     * 
     * @return the {@link Packet} to be delivered or an {@link EndPacket} if the input port is
     *         disconnected and nothing else can arrive.
     */
    public Packet<? extends T> pull() {
        // Only one pull operation may run at a time.
        synchronized (lock) {
            // A disconnected port still hands out its buffered packets. It reports the end only
            // once the queue is empty.
            if (Status.DISCONNECTED == getStatus() && queue.isEmpty()) {
                return EndPacket.getInstance();
            }
            Packet<? extends T> polled;

            try {
                polled = queue.poll(TIMEOUT, TimeUnit.MILLISECONDS);

                // Polls every 100 ms until data arrives. Buffered packets are still returned after
                // a stop or a disconnect; only a stopped or disconnected port with an empty queue
                // yields the EndPacket.
                while (polled == null) {
                    if (stopped || Status.DISCONNECTED == getStatus()) {
                        polled = EndPacket.getInstance();
                    } else {
                        polled = queue.poll(TIMEOUT, TimeUnit.MILLISECONDS);
                    }
                }

            } catch (InterruptedException ie) {
                // TODO handle the exception gracefully
                LOGGER.log(Level.WARNING, INTERRUPTED_WHILE_PULLING, ie);
                // An interrupt is reported to the caller as end of stream.
                return EndPacket.getInstance();
            }

            return polled;
        }
    }

    /**
     * Stops the {@link InputPort} if it is started, otherwise does nothing.
     */
    public void stop() {
        // Not synchronized, so it can run while a push holds the monitor. The volatile flag is
        // seen by the waiting loops.
        stopped = true;
    }

    /**
     * Starts the {@link InputPort} if it is stopped, otherwise does nothing.
     */
    public synchronized void start() {
        stopped = false;
    }

    /**
     * 
     * @return <code>true</code> if the buffer of the input port is empty.
     */
    public boolean isBufferEmpty() {
        return queue.isEmpty();
    }

}
