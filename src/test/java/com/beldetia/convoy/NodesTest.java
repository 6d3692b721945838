/*
 * Tests each node type wired by hand between a start node and end nodes: filter, duplicate filter,
 * fork, clone, switch and container. It also covers a failing node, a restarted node and a node
 * stopped partway through a group. Stopping the start node sends the end of the stream, and
 * receiveAll reads until that end arrives as null. The timeouts stop any test whose end never
 * comes.
 */
package com.beldetia.convoy;

import static com.beldetia.convoy.TestNodes.endNode;
import static com.beldetia.convoy.TestNodes.receiveAll;
import static com.beldetia.convoy.TestNodes.startNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class NodesTest {

    @Test(timeout = 10000)
    public void linearPipelineDeliversAllowedValuesInOrderThenTheEnd() {
        StartNode<Integer> start = startNode(Integer.class);
        FilterNode<Integer> filter = new FilterNode<Integer>(Integer.class, p -> p.getData() > 2);
        EndNode<Integer> end = endNode(Integer.class);
        assertTrue(start.connect("out", filter, "input"));
        assertTrue(filter.connect(end, "in"));
        filter.start();
        end.start();

        for (int value : new int[] {5, 1, 3, 2, 4}) {
            start.sendData(value);
        }
        // The end of the stream follows the five values, and that end is what lets receiveAll
        // below return.
        start.stop();

        // The filter keeps values above 2, so from 5, 1, 3, 2, 4 it drops 1 and 2 and keeps 5, 3,
        // 4 in send order.
        assertEquals(Arrays.asList(5, 3, 4), receiveAll(end));
    }

    @Test(timeout = 10000)
    public void duplicateFilterDropsRepeatsUntilAMarkedPacketClearsTheCache() {
        StartNode<String> start = startNode(String.class);
        DuplicateFilterNode<String> dedup = new DuplicateFilterNode<String>(String.class);
        EndNode<String> end = endNode(String.class);
        start.connect("out", dedup, "input");
        dedup.connect(end, "in");
        dedup.start();

        start.sendData("a");
        start.sendData("b");
        start.sendData("a");
        DefaultPacket<String> marked = new DefaultPacket<String>("b", String.class);
        marked.setProperty(DuplicateFilterNode.CLEAR_CACHE_PROPERTY, Boolean.TRUE);
        // Trace: a and b pass, and the second a is a repeat, so it is dropped. The marked b is
        // dropped too. After the clear, b and a count as new and pass, giving a, b, b, a.
        start.sendData(marked);
        start.sendData("b");
        start.sendData("a");
        start.stop();

        // The marked "b" is still checked, and dropped, before the cache is cleared.
        assertEquals(Arrays.asList("a", "b", "b", "a"), receiveAll(end));
    }

    @Test(timeout = 10000)
    public void forkSendsEveryPacketToEveryOutputPort() {
        StartNode<Exception> start = startNode(Exception.class);
        ForkNode<Exception> fork = new ForkNode<Exception>(new InputPort<Exception>("in",
                Exception.class), Arrays.asList(new OutputPort<Exception>("a", Exception.class),
                new OutputPort<Exception>("b", Exception.class)));
        EndNode<Exception> endA = endNode(Exception.class);
        EndNode<Exception> endB = endNode(Exception.class);
        start.connect("out", fork, "in");
        fork.connect("a", endA, "in");
        fork.connect("b", endB, "in");
        fork.start();

        // An ErrorPacket's type is the exception's own class, which the Exception ports accept.
        Exception first = new IllegalStateException("first");
        Exception second = new IllegalArgumentException("second");
        start.sendData(new ErrorPacket(first));
        start.sendData(new ErrorPacket(second));
        start.stop();

        // Exception does not override equals, so these checks compare identity: each end gets the
        // very objects that were sent, in order, not copies.
        assertEquals(Arrays.asList(first, second), receiveAll(endA));
        assertEquals(Arrays.asList(first, second), receiveAll(endB));
    }

    @Test(timeout = 10000)
    public void cloneGivesEveryOutputPortItsOwnClone() {
        StartNode<Date> start = startNode(Date.class);
        CloneNode<Date> clone = new CloneNode<Date>(new InputPort<Date>("in", Date.class),
                Arrays.asList(new OutputPort<Date>("a", Date.class),
                        new OutputPort<Date>("b", Date.class)));
        EndNode<Date> endA = endNode(Date.class);
        EndNode<Date> endB = endNode(Date.class);
        start.connect("out", clone, "in");
        clone.connect("a", endA, "in");
        clone.connect("b", endB, "in");
        clone.start();

        // Date compares by its time and can be cloned, so the equal-but-not-same checks below show
        // that each output port got its own copy.
        Date sent = new Date(42);
        DefaultPacket<Date> packet = new DefaultPacket<Date>(sent, Date.class);
        packet.setProperty("key", "value");
        start.sendData(packet);
        start.stop();

        // Pulls the first packet straight from the port so its property can be read; the property
        // is expected to travel with the clone.
        Packet<? extends Date> cloneA = endA.getInputPort().pull();
        assertEquals("value", cloneA.getProperty("key"));
        assertEquals(Collections.emptyList(), receiveAll(endA));
        List<Date> receivedB = receiveAll(endB);
        assertEquals(sent, cloneA.getData());
        assertEquals(Collections.singletonList(sent), receivedB);
        // These three checks show that neither end got the sent object and that the two ends did
        // not share one copy.
        assertNotSame(sent, cloneA.getData());
        assertNotSame(sent, receivedB.get(0));
        assertNotSame(cloneA.getData(), receivedB.get(0));
    }

    /** Cloneable, but keeps Object.clone protected. */
    static class Sheep implements Cloneable {
    }

    /**
     * Sheep keeps clone protected, so the clone node is expected to fail on it. The test expects
     * that node itself to send the end of the stream and then stop.
     */
    @Test(timeout = 10000)
    public void aNodeThatFailsSendsTheEndAndStops() throws InterruptedException {
        StartNode<Sheep> start = startNode(Sheep.class);
        CloneNode<Sheep> clone = new CloneNode<Sheep>(new InputPort<Sheep>("in", Sheep.class),
                Collections.singletonList(new OutputPort<Sheep>("a", Sheep.class)));
        EndNode<Sheep> end = endNode(Sheep.class);
        start.connect("out", clone, "in");
        clone.connect("a", end, "in");
        clone.start();

        start.sendData(new Sheep());

        // The start node is never stopped here, so this null can only come from the failing clone
        // node.
        assertNull(end.recieveData());
        while (clone.isRunning()) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 10000)
    public void aRestartedNodeRunsOneWorker() throws InterruptedException {
        Set<Thread> workers = Collections.synchronizedSet(new HashSet<Thread>());
        StartNode<Integer> start = startNode(Integer.class);
        // Records the thread that runs each filter call. The || true makes the filter allow every
        // packet, whatever add returns.
        FilterNode<Integer> filter = new FilterNode<Integer>(Integer.class,
                p -> workers.add(Thread.currentThread()) || true);
        EndNode<Integer> end = endNode(Integer.class);
        start.connect("out", filter, "input");
        filter.connect(end, "in");
        filter.start();
        start.sendData(0);
        assertEquals(Integer.valueOf(0), end.recieveData());
        // Gives the worker time to wait for its next packet.
        Thread.sleep(50);

        filter.stop();
        filter.start();
        // Drops the first worker's thread so the set holds only threads that handle packets after
        // the restart.
        workers.clear();
        start.sendData(1);
        start.sendData(2);
        start.stop();

        // The stopped worker may have passed on the end of the stream before it ended.
        List<Integer> received = receiveAll(end);
        // If the stopped worker passed on an end, the first read returns empty at once. The second
        // read then gets 1, 2 and the real end.
        if (received.isEmpty()) {
            received = receiveAll(end);
        }
        assertEquals(Arrays.asList(1, 2), received);
        // One thread handled both 1 and 2, so the restart did not leave a second worker taking
        // packets.
        assertEquals(1, workers.size());
    }

    @Test(timeout = 10000)
    public void aNodeStoppedInTheMiddleOfAGroupSendsTheRestWhenRestarted()
            throws InterruptedException {
        StartNode<String> start = startNode(String.class);
        // The block strategy pulls consecutive packets that share a "group" value together, so a1,
        // a2 and a3 are taken as one block.
        FilterNode<String> filter = new FilterNode<String>(new InputPort<String>("input",
                String.class), new OutputPort<String>("output", String.class), p -> true,
                new BlockPullStrategy("group", "input"));
        EndNode<String> end = endNode(String.class);
        start.connect("out", filter, "input");
        filter.connect(end, "in");
        filter.start();
        // The end node's port holds 100 packets, so the group's first packet fills it.
        for (int i = 0; i < 99; i++) {
            // Pushes straight onto the filter's output, past its input and strategy, so 99 of the
            // end port's 100 places are taken.
            filter.getOutputPort().push(new DefaultPacket<String>("fill", String.class));
        }
        for (String value : new String[] {"a1", "a2", "a3"}) {
            DefaultPacket<String> packet = new DefaultPacket<String>(value, String.class);
            packet.setProperty("group", "A");
            start.sendData(packet);
        }
        start.sendData("b");
        // Waits until a1 fills the end port, which leaves a2 and a3 of the pulled block still to
        // be sent.
        while (end.getInputPort().getStatus() != Port.Status.BLOCKED) {
            Thread.sleep(10);
        }
        filter.stop();
        end.stop();
        // Waits for the filter's worker to end before the end port is drained and the filter is
        // restarted.
        while (filter.isRunning()) {
            Thread.sleep(10);
        }

        end.start();
        // The 100 reads take the 99 fillers and a1, which empties the port.
        for (int i = 0; i < 100; i++) {
            end.recieveData();
        }
        // The restarted filter is expected to send the rest of the block, a2 and a3, before it
        // pulls b.
        filter.start();
        start.stop();
        assertEquals(Arrays.asList("a2", "a3", "b"), receiveAll(end));
    }

    @Test(timeout = 10000)
    public void switchRoutesByTheConditionAndSendsTheEndEverywhere() {
        StartNode<Integer> start = startNode(Integer.class);
        // Negative values go to no port, values under 10 go to "low" and the rest go to "high". So
        // 1 and 2 go low, 50 goes high and -1 goes nowhere.
        SwitchNode<Integer> router = new SwitchNode<Integer>(new InputPort<Integer>("in",
                Integer.class), p -> p.getData() < 0 ? Collections.<String>emptySet()
                        : Collections.singleton(p.getData() < 10 ? "low" : "high"),
                Arrays.asList(new OutputPort<Integer>("low", Integer.class),
                        new OutputPort<Integer>("high", Integer.class)));
        EndNode<Integer> low = endNode(Integer.class);
        EndNode<Integer> high = endNode(Integer.class);
        start.connect("out", router, "in");
        router.connect("low", low, "in");
        router.connect("high", high, "in");
        router.start();

        for (int value : new int[] {1, 50, -1, 2}) {
            start.sendData(value);
        }
        start.stop();

        assertEquals(Arrays.asList(1, 2), receiveAll(low));
        assertEquals(Arrays.asList(50), receiveAll(high));
    }

    @Test(timeout = 10000)
    public void containerActsAsOneNodeThroughItsWrappedNodesPorts() throws InterruptedException {
        FilterNode<Integer> positive = new FilterNode<Integer>(Integer.class, p -> p.getData() > 0);
        FilterNode<Integer> even = new FilterNode<Integer>(Integer.class, p -> p.getData() % 2 == 0);
        positive.connect(even);
        ContainerNode container = new ContainerNode();
        // Exposes the first filter's input as the container's "input" and the second filter's
        // output as its "output". A second output node under an ID already in use is refused.
        assertTrue(container.addInputNode(positive, "input"));
        assertTrue(container.addOutputNode(even, "output"));
        assertFalse(container.addOutputNode(positive, "output"));

        StartNode<Integer> start = startNode(Integer.class);
        EndNode<Integer> end = endNode(Integer.class);
        assertTrue(start.connect("out", container, "input"));
        assertTrue(container.connect("output", end, "in"));
        assertSame(positive.getInputPort(), container.getInputPort("input"));

        // Stopping the container stops only its input nodes: the first node's port refuses data,
        // while the second node's port still takes it (an odd value, which it will drop).
        container.stop();
        assertFalse(start.getOutputPort().push(new DefaultPacket<Integer>(2, Integer.class)));
        assertTrue(positive.getOutputPort().push(new DefaultPacket<Integer>(3, Integer.class)));

        container.start();
        assertTrue(positive.isRunning() && even.isRunning());
        for (int value : new int[] {-2, 4, 3, 6}) {
            start.sendData(value);
        }
        start.stop();

        // -2 fails the positive filter, and 3 fails the even filter, as does the 3 pushed earlier.
        // So only 4 and 6 arrive.
        assertEquals(Arrays.asList(4, 6), receiveAll(end));
        while (container.isRunning()) {
            Thread.sleep(10);
        }
    }
}
