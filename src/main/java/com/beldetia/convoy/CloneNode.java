package com.beldetia.convoy;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * This Node is used to clone the incoming packets into the outport ports.
 * 
 * @param <T>
 *            The type of the object the Node is able to handle.
 */
public final class CloneNode<T extends Cloneable> extends AbstractNode {

    /** The exception message, if the packet data is not cloneable. */
    private static final String CLONE_NOT_SUPPORTED = "Could not clone packet data.";

    /**
     * Creates a node that takes data from the input and clones it to the given output ports.
     * 
     * @param inputPort
     *            The inputPort to pull data from.
     * @param outputPorts
     *            The output ports.
     */
    public CloneNode(InputPort<T> inputPort, Collection<OutputPort<T>> outputPorts) {
        // Output ports are kept by ID, so of several with the same ID only the first one is added.
        super(new SimplePullStrategy());

        addInputPort(inputPort);
        for (OutputPort<T> output : outputPorts) {
            addOutputPort(output);
        }
    }

    @Override
    protected Payload processNode(Payload input) {
        // The payload has no default port; each packet is addressed to an output port by its ID.
        Payload output = new Payload();
        // Only one packet is taken from the input payload per call.
        Packet<T> packet = (Packet<T>) input.pop();

        for (OutputPort<?> outPort : getOutputPorts()) {
            // Each output port gets its own clone, which carries the original packet's properties.
            output.push(outPort.getId(), clonePacket(packet));
        }

        return output;
    }

    /**
     * Clones a data packet.
     * 
     * @param packet The packet to be cloned.
     * @return The clone of the given packet. If the given packet is {@link EndPacket} then the
     *         method returns with the same packet.
     * @throws IllegalArgumentException If the clone method of the data cannot be accessed or the
     *             given packet is not cloneable.
     */
    private Packet<T> clonePacket(Packet<T> packet) {
        // The EndPacket is passed on as the same instance, because end detection relies on
        // identity.
        if (packet.equals(EndPacket.getInstance())) {
            return packet;
        }

        T data = clonePacketData(packet);
        DefaultPacket<T> clone = new DefaultPacket<T>(data, packet.getDataType());
        for (String key : packet.getPropertyKeys()) {
            clone.setProperty(key, packet.getProperty(key));
        }
        return clone;
    }

    /**
     * Clones a data.
     * 
     * @param packet
     *            The packet whose data is clones.
     * @return The cloned data.
     * @throws IllegalArgumentException
     *             If the clone method of the data cannot be accessed or the given packet is not
     *             cloneable.
     */
    private static <T> T clonePacketData(Packet<T> packet) {
        T data = packet.getData();
        if (data != null) {
            // TODO Can the type of clone be expressed like
            // data.getClass().getMethod("clone") returns T?
            try {
                // getMethod finds only public methods. A class that implements Cloneable but keeps
                // Object.clone protected therefore fails here with an IllegalArgumentException.
                return (T) data.getClass().getMethod("clone").invoke(data);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, e);
            } catch (InvocationTargetException e) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(CLONE_NOT_SUPPORTED, e);
            }
        } else {
            // Null data clones to null.
            return null;
        }
    }
}
