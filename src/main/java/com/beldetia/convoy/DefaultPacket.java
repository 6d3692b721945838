package com.beldetia.convoy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The default {@link Packet} implementation. This implementation allows to add additional
 * information within the packet in a form of {@link Map} in addition to the data itself. Once it is
 * created the data attached to the {@link Packet} cannot be changed.
 * 
 * 
 * @param <T>
 *            The type of the data held by the {@link Packet}.
 */
public class DefaultPacket<T> implements Packet<T> {

    /**
     * The data of the packet.
     */
    private final T data;

    /**
     * The type of the data.
     */
    private final Class<T> dataType;

    /**
     * A map holding the properties of the packet.
     */
    private Map<String, Object> properties = null;

    /**
     * Constructs a new {@link Packet} holding the given data. The given {@link Class} parameter is
     * used to determine the type of the data that can be checked. The constructor throws an
     * {@link IllegalArgumentException} if the given {@link Class} is <code>null</code>.
     * 
     * @param data The data object.
     * @param dataType The {@link Class} representing the type of the data.
     */
    public DefaultPacket(T data, Class<T> dataType) {
        // Null data is allowed; only a null type is rejected.
        if (dataType == null) {
            throw new IllegalArgumentException("Data type must not be null.");
        }
        this.data = data;
        this.dataType = dataType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<T> getDataType() {
        return dataType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getData() {
        return data;
    }

    /**
     * The map is created on the first setProperty, so packets without properties carry no map.
     */
    private Map<String, Object> getOrCreateProperties() {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        return properties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setProperty(String key, Object value) {
        getOrCreateProperties().put(key, value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getProperty(String key) {
        // Returns null for an absent key, for a key set to null, and when no properties exist.
        if (properties != null) {
            return properties.get(key);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getPropertyKeys() {
        // A read-only view that reflects later setProperty calls once the map exists.
        if (properties == null) {
            return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(properties.keySet());
        }
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder("DefaultPacket [");
        bld.append("data=").append(data).append(",dataType=").append(dataType);
        if (properties != null) {
            bld.append(",properties=").append(properties);
        }
        bld.append(']');

        return bld.toString();
    }

    /**
     * The new packet has the given data and type and a new map holding this packet's properties.
     * The property values themselves are shared.
     */
    public <V> DefaultPacket<V> pack(V data, Class<V> dataType) {
        DefaultPacket<V> result = new DefaultPacket<V>(data, dataType);
        if (properties != null) {
            for (Map.Entry<String, Object> entry : properties.entrySet()) {
                result.setProperty(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }
}
