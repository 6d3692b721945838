/*
 * Keeps an ordered, duplicate-free list of nodes and runs them as one graph. Links are not stored
 * here: getConnections reads them from each output port's connected input port, and setConnections
 * reapplies saved ones through OutputPort.connect. start starts every node in list order, while
 * stop stops only the nodes with no input ports.
 */
package com.beldetia.convoy.workflow;

import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Node;
import com.beldetia.convoy.OutputPort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Running graph consisting of interacting {@link Node}s.
 * 
 */
public class Workflow {

    /**
     * Snapshot of one link by node and port id. Without equals or hashCode overrides, a Set of
     * these compares by identity, so two calls to getConnections never share elements.
     */
    public static final class Connection {

        private final Node fromNode;

        private final String fromPortId;

        private final Node toNode;

        private final String toPortId;

        public Connection(Node fromNode, String fromPortId, Node toNode, String toPortId) {
            this.toNode = toNode;
            this.toPortId = toPortId;
            this.fromNode = fromNode;
            this.fromPortId = fromPortId;
        }

        public Node getFromNode() {
            return fromNode;
        }

        public Node getToNode() {
            return toNode;
        }

        public String getFromPortId() {
            return fromPortId;
        }

        public String getToPortId() {
            return toPortId;
        }

    }

    private final List<Node> nodes = new ArrayList<Node>();

    /**
     * Adds a new node.
     * @return true if the node has been added
     */
    public boolean add(final Node node) {
        // Membership is checked with equals, so a node already present is not added twice and
        // false is returned.
        if (!nodes.contains(node)) {
            return nodes.add(node);
        }
        return false;
    }

    public boolean remove(final Node node) {
        return nodes.remove(node);
    }

    public List<Node> getNodes() {
        return new ArrayList<Node>(nodes);
    }

    public Set<Connection> getConnections() {
        Set<Connection> connections = new HashSet<Connection>();

        for (final Node node : nodes) {
            for (final OutputPort<?> outputPort : node.getOutputPorts()) {
                if (outputPort.getInputPort() != null) {
                    // toNode is null when the linked input port belongs to a node outside this
                    // workflow; the connection is still recorded.
                    Node toNode = findNode(outputPort.getInputPort());
                    connections.add(new Connection(node, outputPort.getId(), toNode, outputPort
                            .getInputPort().getId()));
                }
            }
        }

        return connections;
    }

    public Set<Node> getConnectedNodes(final Node node) {
        Set<Node> result = new HashSet<Node>();
        for (OutputPort<?> outputPort : node.getOutputPorts()) {
            // Null results, from ports linked outside this workflow, are left out of the result.
            Node toNode = findNode(outputPort.getInputPort());
            if (toNode != null) {
                result.add(toNode);
            }
        }
        return result;
    }

    public void setConnections(final Set<Connection> connections) {
        for (final Connection connection : connections) {
            // connect returns false for an incompatible type or an input port that is not
            // disconnected; that result is ignored, so such connections are skipped without
            // notice.
            connection.getFromNode().getOutputPort(connection.getFromPortId())
                    .connect(connection.getToNode().getInputPort(connection.getToPortId()));
        }
    }

    /**
     * Linear scan of every node's input ports; the first node holding an equal port wins.
     */
    private Node findNode(final InputPort<?> inputPort) {
        for (final Node node : nodes) {
            for (final InputPort<?> port : node.getInputPorts()) {
                if (port.equals(inputPort)) return node;
            }
        }
        return null;
    }

    /**
     * Starts the workflow
     */
    public synchronized void start() {
        for (final Node node : nodes) {
            node.start();
        }
    }

    /**
     * Schedules the workflow to stop by stopping its source nodes.
     */
    public synchronized void stop() {
        for (final Node node : nodes) {
            // only nodes without input ports can be stopped from outside
            if (node.getInputPorts().isEmpty()) {
                node.stop();
            }
        }
    }

    /**
     * States if at least one node is running.
     */
    public synchronized boolean isRunning() {
        for (final Node node : nodes) {
            if (node.isRunning()) return true;
        }
        return false;
    }

}
