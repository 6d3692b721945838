/*
 * Checks that both BlockPullStrategy classes, the one in this package and the one in the strategy
 * package, pull packets from a port in runs. Each run is a set of consecutive packets with the
 * same "group" value.
 */
package com.beldetia.convoy;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PullStrategyTest {

    /**
     * A null group leaves the property unset, so the packet belongs to no group.
     */
    private static DefaultPacket<String> packet(String data, String group) {
        DefaultPacket<String> packet = new DefaultPacket<String>(data, String.class);
        if (group != null) {
            packet.setProperty("group", group);
        }
        return packet;
    }

    private static List<String> data(Payload payload) {
        List<String> data = new ArrayList<String>();
        for (Packet<?> packet : payload.drain()) {
            data.add((String) packet.getData());
        }
        return data;
    }

    @Test(timeout = 10000)
    public void blockPullStrategiesPullOneGroupOfConsecutiveKeyValuesAtATime() {
        PullStrategy[] strategies = {new BlockPullStrategy("group", "in"),
                new com.beldetia.convoy.strategy.BlockPullStrategy("group", "in")};
        // Each strategy gets a fresh port holding the same five packets.
        for (PullStrategy strategy : strategies) {
            InputPort<String> in = new InputPort<String>("in", String.class);
            OutputPort<String> out = new OutputPort<String>("out", String.class);
            out.connect(in);
            out.push(packet("a1", "A"));
            out.push(packet("a2", "A"));
            out.push(packet("b1", "B"));
            out.push(packet("solo", null));
            out.push(packet("b2", "B"));
            // A disconnected port still hands out what it holds, then the end.
            out.disconnect();
            Collection<InputPort<?>> ports = Collections.<InputPort<?>>singleton(in);

            // a1 and a2 share A. b1 is cut off by solo, which is a run of its own. b2 starts a new
            // B run although B was seen before. The last pull gets the end, whose data is null.
            assertEquals(Arrays.asList("a1", "a2"), data(strategy.pullData(ports)));
            assertEquals(Arrays.asList("b1"), data(strategy.pullData(ports)));
            assertEquals(Arrays.asList("solo"), data(strategy.pullData(ports)));
            assertEquals(Arrays.asList("b2"), data(strategy.pullData(ports)));
            assertEquals(Collections.singletonList(null), data(strategy.pullData(ports)));
        }
    }
}
