package com.beldetia.convoy;

import java.util.Collection;

/**
 * A {@link FilterNode} is a node having exactly one input port as well as exactly one output port
 * that can be used to intercept the data on-the-fly based on an arbitrary applied {@link Filter}.
 * 
 * 
 * @param <T> The type of the data contained in the packets.
 */
public class FilterNode<T> extends LinearNode<T, T> {

    /** The {@link Filter} that is used by the node. */
    protected final Filter<T> filter;

    /**
     * Creates a new node that uses the given filter for filtering the data that arrives from its
     * input port {@link InputPort}.
     * 
     * @param dataType The class of the message type this node processes.
     * @param filter The filter to be used by this node.
     */
    public FilterNode(Class<T> dataType, Filter<T> filter) {
        // Uses the port IDs "input" and "output" and a SimplePullStrategy.
        this(new InputPort<T>("input", dataType), new OutputPort<T>("output", dataType), filter,
                new SimplePullStrategy());
    }

    /**
     * Creates a new filter with the given parameters.
     * 
     * @param input The input port.
     * @param output The output port.
     * @param filter The filter to be used by this node.
     * @param pullStrategy see {@link AbstractNode}
     */
    public FilterNode(InputPort<T> input, OutputPort<T> output, Filter<T> filter,
            PullStrategy pullStrategy) {
        super(input, output, pullStrategy);
        this.filter = filter;
    }

    @Override
    protected Payload processNode(Payload input) {
        // Every packet pushed goes to the single output port.
        Payload output = new Payload(getOutputPort().getId());
        Collection<Packet<T>> packetsToDeliver = (Collection) input.drain();
        for (Packet<T> packet : packetsToDeliver) {
            // The EndPacket bypasses the filter, so the filter never sees it and downstream nodes
            // can still finish. Packets keep their input order.
            if (EndPacket.getInstance().equals(packet) || this.filter.isAllowed(packet)) {
                output.push(packet);
            }
        }
        return output;
    }

    /**
     * The interface to be implemented by the actual filter logic.
     * 
     * @param <T> The type of the objects handled and tested by the filter.
     */
    public interface Filter<T> {

        /**
         * Checks if the given input object conforms to the underlying filter logic. If it is not
         * rejected then true is returned, otherwise false.
         * 
         * @param in The input object to check.
         * @return True if the given object is allowed by the filter, otherwise false.
         */
        boolean isAllowed(Packet<T> in);

    }
}
