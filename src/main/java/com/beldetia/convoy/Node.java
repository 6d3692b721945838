package com.beldetia.convoy;

import java.util.Set;

/**
 * A processing unit of a workflow. It receives {@link Packet}s through its {@link InputPort}s and
 * sends them on through its {@link OutputPort}s.
 */
public interface Node {

    /**
     * @param id The ID of the input port.
     * @return The input port with the given ID, or null if the node has none.
     */
    InputPort<?> getInputPort(String id);

    /**
     * @param id The ID of the output port.
     * @return The output port with the given ID, or null if the node has none.
     */
    OutputPort<?> getOutputPort(String id);

    /**
     * @return The input ports of the node.
     */
    Set<InputPort<?>> getInputPorts();

    /**
     * @return The output ports of the node.
     */
    Set<OutputPort<?>> getOutputPorts();

    /**
     * Starts the data processing of the node.
     */
    void start();

    /**
     * Requests the node to stop.
     */
    void stop();

    /**
     * @return <code>true</code> if the node is currently executing.
     */
    boolean isRunning();
}
