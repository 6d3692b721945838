package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract base class for {@link Node} implementations. This class implements some default ways
 * of proceeding and process the {@link Payload}s coming from the {@link InputPort}s of the
 * {@link Node}. The heavy lifting here happens in {@link AbstractNode.ProcessStrategy}
 * and specifically in the {@link #process()} method, therefore, inheriting nodes may want to use a
 * different way of data processing.</br>
 * This class implements methods for adding and removing {@link Port}s and also for connecting and
 * disconnecting them.
 */
public abstract class AbstractNode implements Node {

    /** The delay between two attempts of pushing to a blocked port. */
    private static final int DELAY = 100;
    
    /** The input ports mapped by their ID. */
    private final Map<String, InputPort<?>> inputPorts;
    /** The output ports mapped by their ID. */
    private final Map<String, OutputPort<Object>> outputPorts;
    /** The active strategy for pulling data from the InputPorts to the OutputPorts. */
    private final PullStrategy pullStrategy;
    /** <code>true</code> if execution has been requested to stop. */
    private volatile boolean stopRequested;
    /** <code>true</code> if currently executing. */
    private volatile boolean running;
    /** The packets that have not been pushed yet, mapped by the ID of their output port. */
    private Map<String, List<Packet<?>>> pendingPackets;
    /** The IDs of the OutputPorts to which an EndPacket was sent */
    private Set<String> finishedPorts;

    /**
     * A strategy for processing packets coming from the {@link InputPort}s and pushing them to the
     * {@link OutputPort}s.
     */
    private final class ProcessStrategy implements Runnable {

        /**
         * Runs on the single-thread executor started by process(). The finally block clears
         * running however the run ends: normal end, stop request or exception.
         */
        public void run() {
            try {
                boolean canProceed = true;

                // Packets left from a run that was stopped in the middle of a push are sent before
                // anything new is pulled. If that push is cut short again, the loop does not
                // start.
                if (pendingPackets != null) {
                    canProceed = pushPackets(pendingPackets);
                }

                // Each iteration pulls one payload through the pull strategy. InputPort.pull waits
                // until data arrives or the port is stopped.
                while (canProceed && !stopRequested) {
                    Payload output = processNode(pullInput());
                    // A null result from processNode sends nothing, and the loop pulls again.
                    if (output != null) {
                        Map<String, List<Packet<?>>> outputMap = output.mapify();
                        // If a stop cuts this push short, the unsent packets stay in
                        // pendingPackets and the loop condition ends the run.
                        pushPackets(outputMap);
                        // A port counts as finished once a payload for it ends with the EndPacket
                        // singleton.
                        markFinishedPorts(outputMap);
                        // When every output port is finished or disconnected, the node stops
                        // itself, which also stops its input ports.
                        if (allPortsFinished()) {
                            stop();
                        }
                    }
                }
            } catch (Exception e) {
                // On any failure every output port is sent an EndPacket so downstream nodes can
                // finish. stop() comes afterwards, so stopRequested is normally still false and
                // those pushes are retried until accepted.
                Logger.getLogger(AbstractNode.class.getName()).log(Level.WARNING,
                        "Node failed:", e);
                pushEndPackets();
                stop();
            } finally {
                running = false;
            }
        }

        /**
         * Only the last packet of each list counts. An EndPacket earlier in a list does not mark
         * the port.
         */
        private void markFinishedPorts(Map<String, List<Packet<?>>> outputMap) {
            for (Map.Entry<String, List<Packet<?>>> entry : outputMap.entrySet()) {
                List<Packet<?>> packets = entry.getValue();
                if (endsWithEndPacket(packets)) {
                    finishedPorts.add(entry.getKey());
                }
            }
        }

        /**
         * Does the given packet list end with an end packet.
         * 
         * @param packets The packets to check.
         * @return <code>true</code> if an end packet is at the end.
         */
        private boolean endsWithEndPacket(List<Packet<?>> packets) {
            // Compared by identity because EndPacket is a singleton. An empty list never marks a
            // port as finished.
            boolean ends = false;
            if (!packets.isEmpty()) {
                Packet<?> last = packets.get(packets.size() - 1);
                ends = EndPacket.getInstance() == last;
            }
            return ends;
        }

        /**
         * Have all the connected ports finished.
         * 
         * @return <code>true</code> if all the connected ports have sent an end packet.
         */
        private boolean allPortsFinished() {
            // With no output ports this is true at once, so the first non-null payload stops the
            // node. Otherwise a port that never got an EndPacket still counts as finished while it
            // is disconnected.
            if (finishedPorts.size() == getOutputPorts().size()) {
                return true;
            } else {
                for (OutputPort<?> outputPort : getOutputPorts()) {
                    if (!finishedPorts.contains(outputPort.getId())
                            && outputPort.getStatus() != Port.Status.DISCONNECTED) {
                        return false;
                    }
                }
            }

            return true;
        }

        /**
         * Tries to push the packets to the Node's {@link OutputPort}s.
         * 
         * @param outputMap The packets to send.
         * @return True if all the output was succesfully pushed to the outputports. If the process
         *         was terminated false is returned.
         */
        private boolean pushPackets(Map<String, List<Packet<?>>> outputMap) {
            // Starts as a copy of the whole map, and each packet is removed from its list once it is
            // pushed. An early return leaves what remains here for the next run to send first.
            pendingPackets = new HashMap<String, List<Packet<?>>>();
            pendingPackets.putAll(outputMap);

            for (Map.Entry<String, List<Packet<?>>> outputEntry : outputMap.entrySet()) {
                OutputPort<Object> port = outputPorts.get(outputEntry.getKey());
                List<Packet<?>> outputValues = outputEntry.getValue();

                for (Packet<?> packet : outputValues) {
                    // The EndPacket skips the type check because its data type is null. For
                    // example, a port typed Object accepts a String packet, but a port typed
                    // String rejects an Object packet. The exception is handled in run().
                    if (!packet.equals(EndPacket.getInstance())
                            && !port.getDataType().isAssignableFrom(packet.getDataType())) {
                        throw new IllegalArgumentException("Output port " + outputEntry.getKey()
                                + " is not compatible with the given packet.");
                    }

                    // A refused push is retried every DELAY (100 ms) until it is accepted or a
                    // stop is requested. An interrupt is only logged and the retry continues.
                    while (!port.push(packet)) {
                        if (stopRequested) {
                            return false;
                        } else {
                            try {
                                Thread.sleep(DELAY);
                            } catch (InterruptedException e) {
                                Logger.getLogger(AbstractNode.class.getName()).log(Level.WARNING,
                                        e.getMessage(), e);
                            }
                        }
                    }

                    List<Packet<?>> rest = pendingPackets.get(outputEntry.getKey());
                    pendingPackets.put(outputEntry.getKey(), rest.subList(1, rest.size()));
                }
            }

            // null means nothing is pending; run() checks for this before its loop.
            pendingPackets = null;
            return true;
        }

        /**
         * Every output port gets the same one-element list holding the EndPacket singleton,
         * whatever its status.
         */
        private boolean pushEndPackets() {
            Map<String, List<Packet<?>>> map = new HashMap<String, List<Packet<?>>>();
            List<Packet<?>> endList = new ArrayList<Packet<?>>();
            endList.add(EndPacket.getInstance());

            for (OutputPort<?> oPort : getOutputPorts()) {
                map.put(oPort.getId(), endList);
            }

            return pushPackets(map);
        }
    }

    /**
     * Creates a new node that uses the given pull strategy during processing.
     * 
     * @param pullStrategy The strategy that is used for pulling data from the {@link InputPort}s
     *            to the {@link OutputPort}s.
     */
    protected AbstractNode(PullStrategy pullStrategy) {
        // The getters return copies of these maps' values, so a caller iterating ports is not
        // affected by later add or remove calls.
        this.inputPorts = new HashMap<String, InputPort<?>>();
        this.outputPorts = new HashMap<String, OutputPort<Object>>();
        this.pullStrategy = pullStrategy;
    }

    public InputPort<?> getInputPort(String id) {
        return inputPorts.get(id);
    }

    public OutputPort<?> getOutputPort(String id) {
        return outputPorts.get(id);
    }

    public Set<InputPort<?>> getInputPorts() {
        return new HashSet<InputPort<?>>(inputPorts.values());
    }

    public Set<OutputPort<?>> getOutputPorts() {
        return new HashSet<OutputPort<?>>(outputPorts.values());
    }

    /**
     * A node that is running and was not asked to stop ignores the call. A worker that was asked
     * to stop is waited for, so that two never run at once. Then the finished ports are reset and
     * the input ports restarted before a new worker is launched.
     */
    public synchronized void start() {
        while (running && stopRequested) {
            try {
                wait(DELAY);
            } catch (InterruptedException e) {
                Logger.getLogger(AbstractNode.class.getName()).log(Level.WARNING, e.getMessage(), e);
            }
        }
        if (!running) {
            finishedPorts = new HashSet<String>();
            stopRequested = false;

            for (InputPort<?> input : getInputPorts()) {
                input.start();
            }

            process();
        }
    }

    /**
     * Only sets the flag and stops the input ports. The worker notices at its next loop check,
     * push retry or end-of-stream pull. isRunning stays true until the worker has ended.
     */
    public synchronized void stop() {
        stopRequested = true;

        for (InputPort<?> input : getInputPorts()) {
            input.stop();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Adds a new input Port to the Node.
     * 
     * @param port The Port to add.
     * @return False if an InputPort with the same id is already added to this Node.
     */
    protected boolean addInputPort(InputPort<?> port) {
        // Ports are keyed by ID. A second port with the same ID is rejected, not replaced.
        if (inputPorts.containsKey(port.getId())) {
            return false;
        } else {
            inputPorts.put(port.getId(), port);
            return true;
        }
    }

    /**
     * Removes an input Port from the Node.
     * 
     * @param port The Port to remove.
     * @return False if the Port has another status than disconnected or it was never added to the
     *         Node.
     */
    protected boolean removeInputPort(InputPort<?> port) {
        // Only a disconnected port that was added to this node can be removed.
        if (Port.Status.DISCONNECTED == port.getStatus() && inputPorts.containsValue(port)) {
            return inputPorts.values().remove(port);
        } else {
            return false;
        }
    }

    /**
     * Removes an input Port from the Node.
     * 
     * @param id The ID of the Port to remove.
     * @return False if the Port has another status than disconnected or it was never added to the
     *         Node.
     */
    protected boolean removeInputPort(String id) {
        if (!inputPorts.containsKey(id) || Port.Status.DISCONNECTED != inputPorts.get(id).getStatus()) {
            return false;
        } else {
            inputPorts.remove(id);
            return true;
        }
    }

    /**
     * Stored as OutputPort<Object> so pushPackets can push any packet. The data type is checked at
     * runtime against getDataType instead.
     */
    protected boolean addOutputPort(OutputPort<?> port) {
        if (outputPorts.containsKey(port.getId())) {
            return false;
        } else {
            outputPorts.put(port.getId(), (OutputPort<Object>) port);
            return true;
        }
    }

    /**
     * Removes an output Port from the Node.
     * 
     * @param port The Port to remove.
     * @return False if the Port has another status than disconnected or it was never added to the
     *         Node.
     */
    protected boolean removeOutputPort(OutputPort<?> port) {
        if (Port.Status.DISCONNECTED == port.getStatus() && outputPorts.containsValue(port)) {
            return outputPorts.values().remove(port);
        } else {
            return false;
        }
    }

    /**
     * Removes an output Port from the Node.
     * 
     * @param id The ID of the Port to remove.
     * @return False if the Port has another status than disconnected or it was never added to the
     *         Node.
     */
    protected boolean removeOutputPort(String id) {
        if (!outputPorts.containsKey(id)
                || Port.Status.DISCONNECTED != outputPorts.get(id).getStatus()) {
            return false;
        } else {
            outputPorts.remove(id);
            return true;
        }
    }

    /**
     * The strategy gets a fresh copy of the input ports on every pull.
     */
    private Payload pullInput() {
        return pullStrategy.pullData(getInputPorts());
    }

    /**
     * Implementors of this method define the behavior of the node when a {@link Payload} is
     * received at an input port. The returned {@link Payload} will be used to determine to what
     * output port the message will be sent.
     * 
     * @param input The input payload that the node has to process.
     * @return The resulting payload that will be used to determine to which output port the
     *         generated packets should be sent to.
     */
    protected abstract Payload processNode(Payload input);

    /**
     * Starts the data processing of the Node. Data flow starts with the first {@link Packet} and
     * this method is invisible for the user.
     */
    protected final synchronized void process() {
        // running is set before the task is submitted, so isRunning is true as soon as start
        // returns. Each call makes its own executor. shutdown still lets the submitted task run,
        // and the thread ends after it.
        running = true;
        Runnable pipelineTask = new ProcessStrategy();
        ExecutorService es = Executors.newSingleThreadExecutor();
        es.execute(pipelineTask);
        es.shutdown();
    }

    /**
     * Tries to connect the specified OutputPort of the current Node to the specified InputPort of
     * the given Node.
     * 
     * @param sourcePortId The ID of the OutputPort of the current Node.
     * @param target The Node to connect to.
     * @param inputPortId the ID of the InputPort of the target Node.
     * @return False if the target Node does not have InputPort with the given input port ID or the
     *         port is already connected or the data type of the InputPorts are not compatible.
     */
    public boolean connect(String sourcePortId, Node target, String inputPortId) {
        InputPort<?> targetPort = target.getInputPort(inputPortId);
        return targetPort != null && connect(sourcePortId, targetPort);
    }

    /**
     * Tries to connect the specified OutputPort of the current Node to the given InputPort.
     * 
     * @param sourcePortId The ID of the OutputPort of the current Node.
     * @param target The InputPort to connect to.
     * @return False if the Node has no OutputPort with the given ID, the InputPort is already
     *         connected or the data type of the InputPorts are not compatible.
     */
    public boolean connect(String sourcePortId, InputPort<?> target) {
        boolean connected = false;

        OutputPort<?> outputPort = getOutputPort(sourcePortId);
        // Returns false when there is no output port with that ID. Otherwise the result is that of
        // OutputPort.connect.
        if (outputPort != null) {
            connected = outputPort.connect(target);
        }

        return connected;
    }

    /**
     * Disconnects the given OutputPort of the Node.
     * 
     * @param sourcePortId The ID of the OutputPort to disconnect.
     */
    public void disconnect(String sourcePortId) {
        OutputPort<?> outputPort = getOutputPort(sourcePortId);
        if (outputPort != null) {
            outputPort.disconnect();
        }
    }

    /**
     * Disconnects all OutputPorts of the Node.
     */
    public void disconnect() {
        for (OutputPort<?> outputPort : getOutputPorts()) {
            outputPort.disconnect();
        }
    }

    /**
     * Returns the pull strategy.
     * 
     * @return The {@link AbstractNode#pullStrategy} of the node.
     */
    protected PullStrategy getPullStrategy() {
        return pullStrategy;
    }
}
