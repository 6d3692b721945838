package com.beldetia.convoy;

import java.util.Set;

/**
 * A unit of data passed between {@link Node}s, with properties that travel along with it.
 * 
 * @param <T> The type of the data held by the {@link Packet}.
 */
public interface Packet<T> {

    /**
     * @return The {@link Class} representing the type of the data.
     */
    Class<T> getDataType();

    /**
     * @return The data of the packet.
     */
    T getData();

    /**
     * Sets a property of the packet.
     * 
     * @param key The key of the property.
     * @param value The value of the property.
     */
    void setProperty(String key, Object value);

    /**
     * @param key The key of the property.
     * @return The value of the property, or null if it is not set.
     */
    Object getProperty(String key);

    /**
     * @return The keys of the properties set on the packet.
     */
    Set<String> getPropertyKeys();
}
