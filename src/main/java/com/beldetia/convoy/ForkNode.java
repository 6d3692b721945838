package com.beldetia.convoy;

import java.util.Collection;
import java.util.List;

/**
 * This Node is used to fork the incoming packets in the outport ports.
 * 
 * @param <T> The type of the object the Node is able to handle.
 */
public final class ForkNode<T> extends AbstractNode {

    /**
     * Creates a Node with the given ports.
     * 
     * @param inputPort The inputPort of the Node.
     * @param outputPorts The outputPorts of the Node.
     */
    public ForkNode(InputPort<T> inputPort, Collection<OutputPort<T>> outputPorts) {
        super(new SimplePullStrategy());
        addInputPort(inputPort);
        for (OutputPort<T> output : outputPorts) {
            addOutputPort(output);
        }
    }

    @Override
    protected Payload processNode(Payload input) {
        // The payload has no default port; packets are addressed to each output port by ID.
        Payload output = new Payload();
        List<Packet<?>> data = input.drain();
        for (OutputPort<?> outPort : getOutputPorts()) {
            // Every output port gets the same list and the same packet objects. Unlike CloneNode,
            // nothing is copied.
            output.push(outPort.getId(), data);
        }

        return output;
    }
}
