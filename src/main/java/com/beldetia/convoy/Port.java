package com.beldetia.convoy;

/**
 * A typed end point of a {@link Node} through which {@link Packet}s enter or leave it.
 * 
 * @param <T> The type of the objects the {@link Port} is able to handle.
 */
public interface Port<T> {

    /**
     * The state of a {@link Port}.
     */
    enum Status {
        /** The port is not connected to another port. */
        DISCONNECTED,
        /** The port is connected and accepts packets. */
        READY,
        /** The port is connected but its buffer is full. */
        BLOCKED
    }

    /**
     * @return The identifier of the port, unique among the input or the output ports of a node.
     */
    String getId();

    /**
     * @return The type of the data the port handles.
     */
    Class<T> getDataType();

    /**
     * @return The current status of the port.
     */
    Status getStatus();
}
