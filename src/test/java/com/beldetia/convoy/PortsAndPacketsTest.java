/*
 * Tests the rules that nodes build on: which input ports an output port may connect to, and how a
 * disconnection shows at both ends and in a pull. It also covers how packets keep their type and
 * properties when repacked, and how a payload keeps packets in one queue per port ID.
 */
package com.beldetia.convoy;

import static com.beldetia.convoy.TestNodes.endNode;
import static com.beldetia.convoy.TestNodes.startNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PortsAndPacketsTest {

    @Test
    public void connectRefusesIncompatibleBusyAndMissingInputPorts() {
        OutputPort<Number> out = new OutputPort<Number>("out", Number.class);
        // An Integer input cannot take every Number, so the connect is refused, while an Object
        // input can.
        assertFalse(out.connect(new InputPort<Integer>("in", Integer.class)));
        InputPort<Object> in = new InputPort<Object>("in", Object.class);
        assertTrue(out.connect(in));
        // That input already has an output, so a second one is refused.
        assertFalse(new OutputPort<Number>("other", Number.class).connect(in));

        StartNode<Integer> start = startNode(Integer.class);
        EndNode<Integer> end = endNode(Integer.class);
        assertTrue(start.connect("out", end, "in"));
        // The end node has no port "mistyped". The refused call leaves the first connection in
        // place, as the next lines check.
        assertFalse(start.connect("out", end, "mistyped"));
        assertSame(end.getInputPort(), start.getOutputPort().getInputPort());
        assertEquals(Port.Status.READY, end.getInputPort().getStatus());
    }

    @Test(timeout = 10000)
    public void disconnectedPortsRefusePushesAndPullTheEnd() {
        OutputPort<String> out = new OutputPort<String>("out", String.class);
        InputPort<String> in = new InputPort<String>("in", String.class);
        out.connect(in);
        out.disconnect();

        assertEquals(Port.Status.DISCONNECTED, out.getStatus());
        assertEquals(Port.Status.DISCONNECTED, in.getStatus());
        try {
            out.push(new DefaultPacket<String>("x", String.class));
            fail("pushed on a disconnected port");
        } catch (IllegalStateException expected) {
            // the packet is not dropped silently
        }
        // A disconnected input returns the EndPacket instance instead of waiting.
        assertSame(EndPacket.getInstance(), in.pull());

        // A pull that is already waiting ends when the port is disconnected.
        out.connect(in);
        // Disconnects from another thread after 200 ms while the main thread waits in pull.
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // disconnects at once
            }
            out.disconnect();
        }).start();
        assertSame(EndPacket.getInstance(), in.pull());
    }

    @Test
    public void packetsNeedATypeAndKeepTheirPropertiesWhenPacked() {
        try {
            new DefaultPacket<String>("x", null);
            fail("accepted a null type");
        } catch (IllegalArgumentException expected) {
            // the type is what ports check
        }
        DefaultPacket<String> packet = new DefaultPacket<String>("x", String.class);
        packet.setProperty("key", "value");
        // pack swaps in new data and a new type while the properties carry over.
        DefaultPacket<Integer> packed = packet.pack(5, Integer.class);
        assertEquals(Integer.valueOf(5), packed.getData());
        assertEquals(Integer.class, packed.getDataType());
        assertEquals("value", packed.getProperty("key"));

        EndPacket<String> end = (EndPacket<String>) EndPacket.<String>getInstance();
        // Packing the end packet gives back the end packet itself, so the end of the stream
        // survives any repacking.
        assertSame(end, end.pack(5, Integer.class));
    }

    @Test
    public void payloadKeepsOneFifoQueuePerPortId() {
        Packet<String> first = new DefaultPacket<String>("1", String.class);
        Packet<String> second = new DefaultPacket<String>("2", String.class);
        Packet<String> other = new DefaultPacket<String>("3", String.class);
        Payload payload = new Payload("a");
        // Packets pushed without a port ID go to the default port "a".
        payload.push(first, second);
        payload.push("b", other);

        assertSame(first, payload.pop());
        // Moves queue b to c, as the map below shows.
        payload.reassignPort("b", "c");
        Map<String, List<Packet<?>>> map = payload.mapify();
        assertEquals(Arrays.<Packet<?>>asList(second), map.get("a"));
        assertEquals(Arrays.<Packet<?>>asList(other), map.get("c"));
        assertFalse(map.containsKey("b"));

        // drain empties only the default port's queue, which by now holds just second.
        assertEquals(Arrays.<Packet<?>>asList(second), payload.drain());
        assertSame(other, payload.pop("c"));
        assertTrue(payload.isEmptyPayload());
        // An empty queue pops null, and moving a port with nothing queued leaves the payload
        // empty.
        assertNull(payload.pop("c"));
        payload.reassignPort("c", "d");
        assertTrue(payload.isEmptyPayload());
    }
}
