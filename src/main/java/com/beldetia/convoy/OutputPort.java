package com.beldetia.convoy;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Port for pushing data to the {@link InputPort} it is connected to.
 * 
 * 
 * @param <T> the type of the data sent through the port
 * @see InputPort
 */
public class OutputPort<T> extends AbstractPort<T> {

    /**
     * Logs failures of the bean setup in the static block below.
     */
    private static final Logger LOGGER = Logger.getLogger(OutputPort.class.getName());

    private static final String INITIALIZATION_FAILED = "Initialization failed";

    private InputPort<? super T> inputPort = null;

    static {
        try {
            // Registers connect(InputPort) as the bean write method of the "inputPort" property,
            // so bean tools that set the property go through connect. If introspection or the
            // method lookup fails, a warning is logged and the class still loads.
            PropertyDescriptor[] props = Introspector.getBeanInfo(OutputPort.class)
                    .getPropertyDescriptors();
            for (int i = 0; i < props.length; i++) {
                if ("inputPort".equals(props[i].getName())) {
                    props[i].setWriteMethod(OutputPort.class.getMethod("connect", InputPort.class));
                }
            }
        } catch (IntrospectionException ex) {
            LOGGER.log(Level.WARNING, INITIALIZATION_FAILED, ex);
        } catch (NoSuchMethodException ex) {
            LOGGER.log(Level.WARNING, INITIALIZATION_FAILED, ex);
        }
    }

    /**
     * Constructor
     * @param id identifier for the port. Must be unique per {@link Node}
     * @param dataType the type of the data that can be broadcasted through the port  
     */
    public OutputPort(final String id, final Class<T> dataType) {
        super(id, dataType);
    }

    /**
     * OutputPort pushes the data to the connected {@link InputPort} 
     * @param packet the data send through the output port
     * @return true if the operation was successful
     */
    @Override
    public synchronized boolean push(final Packet<? extends T> packet) {
        // A port must be connected before data can be pushed; pushing on a DISCONNECTED port
        // throws instead of dropping the packet.
        if (this.getStatus() == Status.DISCONNECTED) throw new IllegalStateException(
                "Port is disconnected");

        return inputPort.push(packet);
    }

    /**
     * checks if the {@link InputPort} is suitable for connection to this {@link OutputPort} according to the data type preference
     * @param inputPort to check compatibility
     * @return true if the input port accepts the data type of this port
     */
    public boolean isCompatible(InputPort<?> inputPort) {
        // The input port's type must be the same as this port's type or a supertype of it. For
        // example, an Integer output can feed a Number input, but not the reverse.
        return inputPort.getDataType().isAssignableFrom(this.getDataType());
    }

    /**
     * Connects to another {@link InputPort}.
     * Any ongoing data traffic will be finished first.
     * 
     * @param inputPort the port to connect to, or null to disconnect
     * @return true if the connection has been changed
     */
    public synchronized boolean connect(final InputPort<?> inputPort) {
        // An incompatible target is refused and the current link is left unchanged.
        if (inputPort != null && !isCompatible(inputPort)) return false;

        // A target whose status is not DISCONNECTED is refused, so an input port already linked by
        // connect is not taken over.
        if (inputPort != null && inputPort.getStatus() != Status.DISCONNECTED) return false;

        // disconnect old link
        if (this.inputPort != null) this.inputPort.setStatus(Status.DISCONNECTED);
        // The unchecked cast is backed by the compatibility check above.
        this.inputPort = (InputPort<? super T>) inputPort;
        if (inputPort == null) setStatus(Status.DISCONNECTED);
        else {
            // Both ends become READY together; the previous target was already set to DISCONNECTED
            // above.
            this.inputPort.setStatus(Status.READY);
            setStatus(Status.READY);
        }
        return true;
    }

    /**
     * Disconnects from the current {@link InputPort}. Does nothing if not connected.
     * Any ongoing data traffic will be finished first.
     * 
     */
    public synchronized void disconnect() {
        // Does nothing if not connected, so calling it twice is harmless.
        if (inputPort == null) return;
        inputPort.setStatus(Status.DISCONNECTED);
        inputPort = null;
        setStatus(Status.DISCONNECTED);
    }

    public synchronized InputPort<? super T> getInputPort() {
        return inputPort;
    }

}
