package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Data packet container for {@link Node}-s. Contains the data as set of {@link Packet} coming from the {@link InputPort}s that is
 * later processed by program logic of the node or pushed to {@link OutputPort}s. 
 * 
 */
public class Payload {

    /**
     * One FIFO queue per port id. pop and drain remove a key once its packets are gone, but a push
     * of an empty list still creates the key.
     */
    private final Map<String, Queue<Packet<?>>> queues = new HashMap<String, Queue<Packet<?>>>();

    private String defaultPortId = null;

    /**
     * Constructor.
     * The default port id is set to "default" value
     */
    public Payload() {
        // The default port id is "default".
        this("default");
    }

    /**
     * Constructor.
     * @param defaultPortId the default port id. Used if no specific information provided to push and pop functions 
     */
    public Payload(final String defaultPortId) {
        this.defaultPortId = defaultPortId;
    }

    public void push(final String portId, final Packet<?>... data) {
        push(portId, Arrays.asList(data));
    }

    public void push(final Packet<?>... data) {
        push(defaultPortId, Arrays.asList(data));
    }

    public void push(final List<Packet<?>> data) {
        push(defaultPortId, data);
    }

    public void push(final String portId, final List<Packet<?>> data) {
        Queue<Packet<?>> queue = queues.get(portId);
        if (queue == null) {
            queue = new LinkedList<Packet<?>>();
            queues.put(portId, queue);
        }
        queue.addAll(data);
    }

    public Packet<?> pop(final String portId) {
        Queue<Packet<?>> queue = queues.get(portId);
        if (queue != null) {
            // The key is removed before the last packet is polled, so isEmptyPayload turns true
            // once every queue is consumed. The poll still reads the detached queue.
            if (queue.size() == 1) {
                queues.remove(portId);
            }
            return queue.poll();
        }
        // An unknown port id yields null rather than an exception.
        return null;
    }

    public Packet<?> pop() {
        return pop(defaultPortId);
    }

    public boolean isEmpty(final String portId) {
        Queue<Packet<?>> queue = queues.get(portId);
        // An unknown port id counts as empty.
        return queue != null ? queue.isEmpty() : true;
    }

    public boolean isEmpty() {
        return isEmpty(defaultPortId);
    }

    /**
     * True only when no port key exists at all, so an empty queue created by an empty push makes
     * this false.
     */
    public boolean isEmptyPayload() {
        return queues.isEmpty();
    }

    public List<Packet<?>> drain(final String portId) {
        Queue<Packet<?>> queue = queues.get(portId);
        if (queue != null) {
            queues.remove(portId);
            // Returns the remaining packets in FIFO order and forgets the port.
            return new ArrayList<Packet<?>>(queue);
        }
        return Collections.emptyList();
    }

    public List<Packet<?>> drain() {
        return drain(defaultPortId);
    }

    /**
     * Assigns a new port ID to a data stream previously specified by another.
     * @param oldPortId
     * @param newPortId
     */
    public void reassignPort(final String oldPortId, final String newPortId) {
        // Any queue already stored under newPortId is replaced, not merged. An unknown old port id
        // changes nothing.
        Queue<Packet<?>> queue = queues.remove(oldPortId);
        if (queue != null) {
            queues.put(newPortId, queue);
        }
    }

    /**
     * Sets the default port ID to use if no parameter in external data access is specified.
     * Significant only if more ports are used.
     * @param portId
     */
    public void setDefaultPortId(final String portId) {
        this.defaultPortId = portId;
    }

    /**
     * Returns the default port ID.
     * @return default port ID
     */
    public String getDefaultPortId() {
        return defaultPortId;
    }

    /**
     * Converts current payload to a map where the keys are port IDs,
     * and the values are lists of data packets arrived to this ports.<br /><br />
     *
     * This method duplicates all the packets in this queue.
     * 
     * @return map of port IDs to data packet list map reflecting current payload data
     * @see Packet
     * @see Payload
     */
    public Map<String, List<Packet<?>>> mapify() {
        Map<String, List<Packet<?>>> result = new HashMap<String, List<Packet<?>>>();
        for (final String portId : queues.keySet()) {
            // The lists are new, but the Packet objects in them are the same instances as in the
            // queues.
            result.put(portId, new ArrayList<Packet<?>>(queues.get(portId)));
        }
        return result;
    }

    @Override
    public String toString() {
        return "Payload " + queues;
    }

}
