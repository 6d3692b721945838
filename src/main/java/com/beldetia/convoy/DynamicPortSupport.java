package com.beldetia.convoy;

/**
 * Implemented by a {@link Node} whose ports can be added after it is created. When a workflow is
 * saved as XML, the ports of such a node are written as calls of these methods.
 */
public interface DynamicPortSupport {

    /**
     * Adds a new input port to the node.
     * 
     * @param port The port to add.
     * @return False if an input port with the same ID is already added to the node.
     */
    boolean addInputPort(InputPort<?> port);

    /**
     * Adds a new output port to the node.
     * 
     * @param port The port to add.
     * @return False if an output port with the same ID is already added to the node.
     */
    boolean addOutputPort(OutputPort<?> port);
}
