package com.beldetia.convoy;

/**
 * {@link Node} implementation for data stream production.
 * Allows to add external data to the {@link com.beldetia.convoy.workflow.Workflow}.
 * 
 * 
 * @param <T> the type of the produced data
 */
public final class StartNode<T> extends AbstractNode {

    private final OutputPort<T> outputPort;

    public StartNode(final OutputPort<T> outputPort) {
        // Gets no pull strategy because it has no inputs; data enters only through sendData.
        super(null);
        this.outputPort = outputPort;
        // Calls the superclass directly because this class's addOutputPort override always throws.
        super.addOutputPort(outputPort);
    }

    /**
     * The function wraps the data into a new DefaultPacket. 
     */
    public void sendData(final T data) {
        // The packet carries the output port's data type.
        sendData(new DefaultPacket<T>(data, getOutputPort().getDataType()));
    }
    
    public void sendData(final Packet<T> packet) {
        getOutputPort().push(packet);
    }

    // Node implementation

    @Override
    public synchronized void start() {
    }

    @Override
    public synchronized void stop() {
        // Stopping sends the EndPacket downstream as the end-of-stream marker. It throws
        // IllegalStateException if the port is disconnected.
        getOutputPort().push(EndPacket.getInstance());
    }

    @Override
    protected Payload processNode(Payload payload) {
        // A start node never produces output from processing.
        return null;
    }

    // end of Node implementation

    public OutputPort<T> getOutputPort() {
        return outputPort;
    }

    @Override
    protected boolean addInputPort(InputPort<?> port) {
        // The port set is fixed at construction.
        throw new UnsupportedOperationException("Output port cannot be attached");
    }

    @Override
    protected boolean addOutputPort(OutputPort<?> port) {
        throw new UnsupportedOperationException("Input port cannot be attached");
    }

}
