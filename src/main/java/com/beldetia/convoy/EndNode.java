package com.beldetia.convoy;

/**
 * The {@link EndNode} has only one {@link InputPort} for recieving data. The recieveData() function
 * have to be called in order to start the data processing.
 * 
 * @param <T> The type of the object the Node is able to handle.
 */
public final class EndNode<T> extends AbstractNode {

    /** The input port. */
    private final InputPort<T> inputPort;

    /**
     * Creates a Node with the given ports.
     * 
     * @param inputPort The inputPort of the Node.
     */
    public EndNode(InputPort<T> inputPort) {
        // There is no pull strategy and no worker. Data is read only through recieveData, on the
        // caller's thread.
        super(null);

        this.inputPort = inputPort;
        // super.addInputPort bypasses this class's override, which throws, so no port can be added
        // later.
        super.addInputPort(inputPort);
    }

    /**
     * Recieves the data of an arriving {@link Packet}.
     * 
     * @return the data of the packet.
     */
    public T recieveData() {
        // Waits until a packet arrives. An EndPacket has null data, so null means either end of
        // stream or a packet carrying null.
        return getInputPort().pull().getData();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void start() {
        // Only the input port is started; no processing thread is launched.
        getInputPort().start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void stop() {
        getInputPort().stop();
    }

    @Override
    protected Payload processNode(Payload input) {
        // Does nothing.
        return null;
    }

    /**
     * Returns the input port of the node.
     * 
     * @return the input port.
     */
    public InputPort<T> getInputPort() {
        return inputPort;
    }

    @Override
    protected boolean addInputPort(InputPort<?> port) {
        throw new UnsupportedOperationException("Output port cannot be attached");
    }

    @Override
    protected boolean addOutputPort(OutputPort<?> port) {
        throw new UnsupportedOperationException("Input port cannot be attached");
    }
}
