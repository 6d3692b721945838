package com.beldetia.convoy;

import java.util.ArrayList;
import java.util.List;

/** Builds the nodes that the tests join, with the port IDs "out" and "in". */
public final class TestNodes {

    public static <T> StartNode<T> startNode(Class<T> type) {
        return new StartNode<T>(new OutputPort<T>("out", type));
    }

    public static <T> EndNode<T> endNode(Class<T> type) {
        return new EndNode<T>(new InputPort<T>("in", type));
    }

    /** Reads the end node until the end of the stream, which arrives as null. */
    public static <T> List<T> receiveAll(EndNode<T> end) {
        List<T> received = new ArrayList<T>();
        for (T value = end.recieveData(); value != null; value = end.recieveData()) {
            received.add(value);
        }
        return received;
    }

    private TestNodes() {
    }
}
