package com.beldetia.convoy;

/**
 * The {@link AbstractPort} class implements behaviors common to both input and output ports such as
 * storing the Status.
 * 
 * 
 * @param <T> The type of the objects the {@link Port} is able to handle.
 */
public abstract class AbstractPort<T> implements Port<T> {

    /** The unique identifier of the {@link Port}. */
    private final String id;
    /** The data type of the {@link Port}. */
    private final Class<T> dataType;
    /** The current {@link Status} of the {@link Port}. */
    private volatile Status status = Status.DISCONNECTED;

    /**
     * Creates a new {@link Port} with the given ID and data type. The initial status of the
     * {@link Port} will be {@link Status}#DISCONNECTED.
     * 
     * @param id The unique identifier of the {@link Port}.
     * @param dataType The data type of the {@link Port}.
     */
    protected AbstractPort(String id, Class<T> dataType) {
        // The ID is the key under which AbstractNode stores the port, so one node cannot hold two
        // input or two output ports with the same ID.
        this.id = id;
        this.dataType = dataType;
    }

    public final String getId() {
        return id;
    }

    public Class<T> getDataType() {
        return dataType;
    }

    public Status getStatus() {
        return status;
    }

    protected void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Returns false when the packet is not taken. InputPort, for example, returns false when
     * stopped or interrupted instead of waiting for good.
     */
    protected abstract boolean push(Packet<? extends T> packet);
}
