package com.beldetia.convoy;

import java.util.Collections;
import java.util.Set;

/**
 * Singleton {@link Packet} that is used at the end of the data stream.
 * 
 * 
 * @param <T> The type of the data in the {@link EndPacket}.
 */
public final class EndPacket<T> implements Packet<T> {

    /** The singleton instance. */
    private static final Packet INSTANCE = new EndPacket();

    /**
     * Only the single INSTANCE exists, so an EndPacket can be recognised by identity.
     */
    private EndPacket() {
    }

    /**
     * Returns the singleton instance.
     * 
     * @return the instance of the class
     */
    public static <T> Packet<T> getInstance() {
        // The raw instance is returned as any Packet<T>. Its data and data type are null.
        return INSTANCE;
    }

    public T getData() {
        return null;
    }

    public Class<T> getDataType() {
        return null;
    }

    public Object getProperty(String key) {
        return null;
    }

    /**
     * Ignored, so the shared singleton never carries state.
     */
    public void setProperty(String key, Object property) {
    }

    public Set<String> getPropertyKeys() {
        return Collections.emptySet();
    }

    /**
     * Returns the same instance, so the end marker stays recognisable after repacking.
     */
    public <V> EndPacket<V> pack(V data, Class<V> dataType) {
        return (EndPacket<V>) this;
    }
}
