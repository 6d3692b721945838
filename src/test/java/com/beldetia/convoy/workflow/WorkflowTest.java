/*
 * Tests Workflow, which keeps its nodes in the order added and reads the connections off the
 * nodes' ports. It can apply a saved set of connections again, starts and stops all its nodes, and
 * saves to and loads from XML. The XML test also runs the loaded copy and checks that a file
 * calling an arbitrary method is refused.
 */
package com.beldetia.convoy.workflow;

import static com.beldetia.convoy.TestNodes.endNode;
import static com.beldetia.convoy.TestNodes.receiveAll;
import static com.beldetia.convoy.TestNodes.startNode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.beldetia.convoy.AbstractNode;
import com.beldetia.convoy.DynamicPortSupport;
import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.FilterNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Node;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.SimplePullStrategy;
import com.beldetia.convoy.StartNode;
import com.beldetia.convoy.workflow.xml.XMLUtils;

import java.beans.DefaultPersistenceDelegate;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class WorkflowTest {

    /** A caller's own node, whose ports are added after it is made. */
    public static class PassNode extends AbstractNode implements DynamicPortSupport {

        public PassNode() {
            super(new SimplePullStrategy());
        }

        @Override
        public boolean addInputPort(InputPort<?> port) {
            return super.addInputPort(port);
        }

        @Override
        public boolean addOutputPort(OutputPort<?> port) {
            return super.addOutputPort(port);
        }

        @Override
        protected Payload processNode(Payload input) {
            // Moves whatever was pulled from the default port's queue to "output", so each packet
            // leaves unchanged through the output port.
            input.reassignPort(input.getDefaultPortId(), "output");
            return input;
        }
    }

    /** Each connection as "fromIndex.fromPort>toIndex.toPort", by the nodes' places. */
    private static Set<String> describe(Workflow workflow) {
        // Positions, unlike the node objects, stay the same in a loaded copy, so a saved workflow
        // and the one read back can be compared.
        List<Node> nodes = workflow.getNodes();
        Set<String> result = new HashSet<String>();
        for (Workflow.Connection c : workflow.getConnections()) {
            result.add(nodes.indexOf(c.getFromNode()) + "." + c.getFromPortId() + ">"
                    + nodes.indexOf(c.getToNode()) + "." + c.getToPortId());
        }
        return result;
    }

    private static void awaitStopped(Workflow workflow) throws InterruptedException {
        // Polls until no node reports running; the test timeout bounds the wait.
        while (workflow.isRunning()) {
            Thread.sleep(10);
        }
    }

    @Test(timeout = 10000)
    public void workflowDescribesAppliesAndRunsItsConnections() throws InterruptedException {
        StartNode<Integer> start = startNode(Integer.class);
        FilterNode<Integer> filter = new FilterNode<Integer>(Integer.class, p -> p.getData() != 0);
        EndNode<Integer> end = endNode(Integer.class);
        Workflow workflow = new Workflow();
        assertTrue(workflow.add(start));
        // The same node cannot be added twice.
        assertFalse(workflow.add(start));
        workflow.add(filter);
        workflow.add(end);
        start.connect("out", filter, "input");
        filter.connect(end, "in");

        // Kept before the disconnects so it can be applied again below.
        Set<Workflow.Connection> connections = workflow.getConnections();
        assertEquals(new HashSet<String>(Arrays.asList("0.out>1.input", "1.output>2.in")),
                describe(workflow));
        assertEquals(Collections.singleton(filter), workflow.getConnectedNodes(start));

        start.disconnect();
        filter.disconnect();
        // With both nodes disconnected the workflow finds no connections, since it reads them from
        // the ports.
        assertTrue(workflow.getConnections().isEmpty());
        workflow.setConnections(connections);
        // setConnections wires the ports again, so the filter feeds the end node once more.
        assertEquals(Collections.<Node>singleton(end), workflow.getConnectedNodes(filter));

        workflow.start();
        assertTrue(workflow.isRunning());
        start.sendData(0);
        // The filter drops 0 and passes 8. Stopping the workflow then sends the end of the stream.
        start.sendData(8);
        workflow.stop();
        assertEquals(Arrays.asList(8), receiveAll(end));
        awaitStopped(workflow);
    }

    @Test(timeout = 10000)
    public void workflowSavedAsXmlLoadsWithTheSameNodesAndConnections() throws Exception {
        // Start and end nodes are rebuilt by calling their constructors with their outputPort and
        // inputPort properties.
        XMLUtils.setPersistenceDelegate(StartNode.class,
                new DefaultPersistenceDelegate(new String[] {"outputPort"}));
        XMLUtils.setPersistenceDelegate(EndNode.class,
                new DefaultPersistenceDelegate(new String[] {"inputPort"}));
        StartNode<Integer> start = startNode(Integer.class);
        PassNode pass = new PassNode();
        // PassNode's ports are added after it is made, so in the XML they appear as calls of these
        // add methods.
        pass.addInputPort(new InputPort<Integer>("input", Integer.class));
        pass.addOutputPort(new OutputPort<Integer>("output", Integer.class));
        EndNode<Integer> end = endNode(Integer.class);
        start.connect("out", pass, "input");
        pass.connect("output", end, "in");
        Workflow workflow = new Workflow();
        workflow.add(start);
        workflow.add(pass);
        workflow.add(end);

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        XMLUtils.writeWorkflow(workflow, xml);
        Workflow loaded = XMLUtils.readWorkflow(new ByteArrayInputStream(xml.toByteArray()));

        List<Class<?>> kinds = new ArrayList<Class<?>>();
        for (Node node : loaded.getNodes()) {
            kinds.add(node.getClass());
        }
        // The loaded nodes keep the saved order and classes.
        assertEquals(Arrays.<Class<?>>asList(StartNode.class, PassNode.class, EndNode.class), kinds);
        assertEquals(describe(workflow), describe(loaded));

        // The loaded copy is wired and runs too: a 7 sent into its start node reaches its end
        // node.
        StartNode<Integer> loadedStart = (StartNode<Integer>) loaded.getNodes().get(0);
        EndNode<Integer> loadedEnd = (EndNode<Integer>) loaded.getNodes().get(2);
        loaded.start();
        loadedStart.sendData(7);
        loaded.stop();
        assertEquals(Arrays.asList(7), receiveAll(loadedEnd));
        awaitStopped(loaded);

        // A file that calls a method no saved workflow calls is refused before anything in it runs.
        String call = "<java><object class=\"" + Workflow.class.getName() + "\"><void method=\"add\">"
                + "<object class=\"java.lang.System\" method=\"setProperty\">"
                + "<string>convoy.loaded</string><string>yes</string></object></void></object></java>";
        // Reading is expected to fail, because the file would call System.setProperty while
        // building the argument of add.
        try {
            XMLUtils.readWorkflow(new ByteArrayInputStream(call.getBytes("UTF-8")));
            fail("loaded a file that calls System.setProperty");
        } catch (IllegalArgumentException expected) {
            // The property is still unset, so the call never ran.
            assertNull(System.getProperty("convoy.loaded"));
        }
    }
}
