package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A strategy for pulling data from an input port in blocks. Packets are collected until a packet
 * arrives that is a different 'group' from the ones so far. A group is a number of consecutive
 * packets that are considered to have the same value of a group key, a property of the data packet
 * that can be used to distinguish groups from each other.
 * <p>
 * Each call pulls exactly one group:
 * <ul>
 * <li>A packet that does not have the group key forms a group on its own.</li>
 * <li>A packet that has the group key starts a group containing all subsequent packets that have
 * the same value for the group key.</li>
 * </ul>
 */
public class BlockPullStrategy implements PullStrategy {

    /** The property key used to group the packets. */
    private final String propertyKey;
    /**
     * ID of the input port that is read. With null, the port whose ID is null is chosen.
     */
    private final String portId;

    /**
     * The first packet of the next group, which has already been read from the input port while
     * collecting the previous group. It is sent out first on the next pull so that it is not lost.
     */
    private Packet<?> pending;

    /**
     * Creates a new block pulling strategy using the given property key.
     * 
     * @param propertyKey The key of the packet properties used to group the packets.
     * @param blockInputPortId The input port which would send the blocked list of packets
     */
    public BlockPullStrategy(String propertyKey, String blockInputPortId) {
        this.propertyKey = propertyKey;
        this.portId = blockInputPortId;
    }

    /**
     * Each call returns one group in a payload addressed to portId. For example, the key values A,
     * A, B give [A, A] with B kept pending, and the next call starts its group with B.
     */
    public Payload pullData(Collection<InputPort<?>> inputPorts) {
        InputPort<?> port = findPort(inputPorts);
        Payload payload = new Payload(this.portId);
        Packet<?> packet;

        if (pending != null) {
            packet = pending;
        } else {
            packet = port.pull();
        }

        // On this path pending is not cleared here, because readGroup overwrites it with the
        // packet it read ahead.
        if (packet.getPropertyKeys().contains(propertyKey)) {
            payload.push(readGroup(port, packet));
        } else {
            // A packet without the key forms a group of its own and is consumed, so nothing is
            // pending.
            pending = null;
            payload.push(packet);
        }

        return payload;
    }

    private List<Packet<?>> readGroup(InputPort<?> port, Packet<?> packet) {
        List<Packet<?>> result = new ArrayList<Packet<?>>();
        Packet<?> curPacket = packet;
        Object key = curPacket.getProperty(propertyKey);

        // The first packet always matches itself. The loop ends at a packet with another key value
        // or with no key. That includes an EndPacket, which has no properties, so it becomes
        // pending and is returned alone on the next call.
        while (matchesGroup(key, curPacket)) {
            result.add(curPacket);
            curPacket = port.pull();
        }

        pending = curPacket;
        return result;
    }

    private boolean matchesGroup(Object key, Packet<?> packet) {
        if (hasGroupKey(packet)) {
            // Null key values match each other. Other values are compared with equals.
            return key == null ? packet.getProperty(propertyKey) == null : key.equals(
                    packet.getProperty(propertyKey));
        } else {
            return false;
        }
    }

    private boolean hasGroupKey(Packet<?> packet) {
        return packet.getPropertyKeys().contains(propertyKey);
    }

    /**
     * Returns null when no port has the wanted ID.
     */
    private InputPort<?> findPort(Collection<InputPort<?>> inputPorts) {
        for (InputPort<?> port : inputPorts) {
            if (this.portId == null) {
                if (port.getId() == null) {
                    return port;
                }
            } else if (this.portId.equals(port.getId())) {
                return port;
            }
        }
        return null;
    }
}
