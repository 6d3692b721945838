package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.List;

/**
 * A convenience class for wrapping some other {@link Node}s. The {@link InputPort}s and
 * {@link OutputPort}s of the {@link ContainerNode} are those ports of the wrapped input and output
 * {@link Node}s that were registered with {@link #addInputNode(Node, String)} and
 * {@link #addOutputNode(Node, String)}.
 * 
 */
public class ContainerNode extends AbstractNode {

    /**
     * The nodes wrapped by this container.
     */
    private final List<Node> nodes;

    /**
     * The input nodes of the container.
     */
    private final List<Node> inputNodes;

    /**
     * The output nodes of the container.
     */
    private final List<Node> outputNodes;

    /**
     * Creates an empty {@link ContainerNode} without a {@link PullStrategy}.
     */
    public ContainerNode() {
        // There is no pull strategy, because the container never runs its own processing loop.
        // start is overridden to start the wrapped nodes instead.
        super(null);
        nodes = new ArrayList<Node>();
        inputNodes = new ArrayList<Node>();
        outputNodes = new ArrayList<Node>();
    }

    @Override
    protected Payload processNode(Payload input) {
        // Not called, since the container starts no worker of its own.
        return null;
    }

    /**
     * Start all {@link Node}s contained in this container. The intended input or output nodes
     * should be added before the node is started.
     */
    @Override
    public synchronized void start() {
        // Starts every wrapped node, including those added only with add().
        for (Node node : nodes) {
            node.start();
        }
    }

    /**
     * Stops the input {@link Node}s of the container.
     */
    @Override
    public synchronized void stop() {
        // Only the input nodes are told to stop. The other wrapped nodes keep running until they
        // stop themselves.
        for (Node node : inputNodes) {
            node.stop();
        }
    }

    /**
     * Returns whether the Node is currently executing.
     * 
     * @return true if any of the {@link Node}s are in running status
     */
    public boolean isRunning() {
        boolean running = false;
        for (Node node : nodes) {
            running |= node.isRunning();
        }
        return running;
    }

    /**
     * Add a new {@link Node} to the container.
     * 
     * @param newNode The node to be added to the container
     * @return true if the node was not already contained in the container.
     */
    public boolean add(Node newNode) {
        // Duplicates are detected with equals, and a repeated add returns false.
        if (nodes.contains(newNode)) {
            return false;
        }
        return nodes.add(newNode);
    }

    /**
     * Adds the {@link InputPort} of the given {@link Node} with given portId to the container's
     * {@link InputPort}s. The given node is not started and should be started by the user.
     * 
     * @param inputNode The node to add to the container and whose intput port is also added
     * @param portId The id of the input port
     * @return whether both the node and the port was correctly added
     */
    public boolean addInputNode(Node inputNode, String portId) {
        // Because of short-circuiting, a node that is already wrapped is neither registered as an
        // input node nor has its port added. The port added is the inner node's own port object,
        // so data sent to the container's port goes straight into the inner node.
        boolean wasAdded = add(inputNode) && inputNodes.add(inputNode);
        if (wasAdded) {
            wasAdded = addInputPort(inputNode.getInputPort(portId));
        }
        return wasAdded;
    }

    /**
     * Adds the {@link OutputPort} of the given {@link Node} with given portId to the container's
     * {@link OutputPort}s. The given node is not started and should be started by the user.
     * 
     * @param outputNode The node to add to the container and whose output port is also added
     * @param portId The id of the output port
     * @return whether both the node and the port was correctly added
     */
    public boolean addOutputNode(Node outputNode, String portId) {
        boolean wasAdded = add(outputNode) && outputNodes.add(outputNode);
        if (wasAdded) {
            // Same rule as addInputNode: an already wrapped node adds nothing, and the inner
            // node's own port object becomes the container's port.
            wasAdded = addOutputPort(outputNode.getOutputPort(portId));
        }
        return wasAdded;
    }
}
