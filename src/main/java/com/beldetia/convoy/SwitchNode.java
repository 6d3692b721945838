/*
 * Dispatches each packet from the single input port to the output port ids a Condition picks, and
 * sends the end-of-stream packet to every output port. With one input port, SimplePullStrategy
 * makes that port's id the payload default, so pop() reads it.
 */
package com.beldetia.convoy;

import java.util.Collection;
import java.util.Set;

/**
 * Node for data dispatching to multiple destinations.
 * 
 * @param <T> the type of the dispatched data
 */
public final class SwitchNode<T> extends AbstractNode {

    private final Condition<T> condition;

    public SwitchNode(final InputPort<T> inputPort, final Condition<T> condition,
            final Collection<OutputPort<T>> outputPorts) {
        super(new SimplePullStrategy());
        this.condition = condition;

        addInputPort(inputPort);
        for (final OutputPort<T> port : outputPorts) {
            addOutputPort(port);
        }
    }

    @Override
    protected Payload processNode(final Payload payload) {
        Payload outputPayload = new Payload();
        Packet<T> packet = (Packet<T>) payload.pop();
        if (EndPacket.getInstance().equals(packet)) {
            for (final OutputPort<?> port : getOutputPorts())
                outputPayload.push(port.getId(), packet);
        } else {
            // Returned ids become output-payload keys; an empty set drops the packet.
            for (final String portId : condition.evaluate(packet)) {
                outputPayload.push(portId, packet);
            }
        }
        return outputPayload;
    }

    public interface Condition<V> {
        Set<String> evaluate(Packet<V> packet);
    }

}
