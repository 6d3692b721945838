package com.beldetia.convoy;

/**
 * The {@link LinearNode} class is a {@link Node} which has a single {@link InputPort} and a single
 * {@link OutputPort}.
 * 
 * 
 * @param <I> The type of the data entering the {@link LinearNode} through the {@link InputPort} of
 *            the {@link LinearNode}
 * @param <O> The type of the data leaving the {@link LinearNode} through its {@link OutputPort}.
 */
public abstract class LinearNode<I, O> extends AbstractNode {

    /** The input port of the node. */
    private final InputPort<I> input;
    /** The output port of the node. */
    private final OutputPort<O> output;

    /**
     * Creates a new linear node with the given {@link InputPort} and {@link OutputPort}.
     * 
     * @param input The input port of the node.
     * @param output The output port of the node.
     * @param pullStrategy see {@link AbstractNode}
     */
    protected LinearNode(InputPort<I> input, OutputPort<O> output, PullStrategy pullStrategy) {
        super(pullStrategy);
        this.input = input;
        this.output = output;
        // The super calls bypass this class's overrides, which throw. That way the ports are fixed
        // once the constructor has run.
        super.addOutputPort(output);
        super.addInputPort(input);
    }

    /**
     * 
     * @return The {@link InputPort} which receives the data from the predecessor
     *         {@link Node}.
     */
    public InputPort<I> getInputPort() {
        return input;
    }

    /**
     * 
     * @return The {@link OutputPort} which is able to send the data to the
     *         successor {@link Node}.
     */
    public OutputPort<O> getOutputPort() {
        return output;
    }

    /**
     * Tries to connect the current {@link Node} with the given {@link Node}. If the given
     * {@link Node} is non-linear (e.g. {@link ForkNode}) then the connection
     * may fail: see return value.
     * 
     * @param target the target {@link Node} to connect to.
     * @param targetInputPortId The input port where the connection should be attached to.
     * @return true if the connection was successfully made, or false if the connection could not be
     *         established.
     */
    public boolean connect(Node target, String targetInputPortId) {
        // Goes through AbstractNode.connect, which looks the target's input port up by ID.
        return super.connect(output.getId(), target, targetInputPortId);
    }

    /**
     * Tries to connect the current {@link Node} to the specified {@link LinearNode}.
     * 
     * @param target The target {@link LinearNode} to connect to.
     * @return true if the connection was successful. False if the {@link OutputPort} of the current
     *         {@link LinearNode} is already connected or the data type of the {@link InputPort} and
     *         {@link OutputPort} are not compatible.
     */
    public boolean connect(LinearNode<? super O, ?> target) {
        // Connects port to port directly. The type bound makes sure at compile time that the
        // target's input accepts O.
        return output.connect(target.input);
    }

    /**
     * Adding new input port is not allowed to linear nodes.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    protected boolean addInputPort(InputPort<?> port) {
        // Subclasses rely on having exactly one input port and one output port, set in the
        // constructor.
        throw new UnsupportedOperationException("Output port cannot be attached");
    }

    /**
     * Adding new output port is not allowed to linear nodes.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    protected boolean addOutputPort(OutputPort<?> port) {
        throw new UnsupportedOperationException("Input port cannot be attached");
    }
}
