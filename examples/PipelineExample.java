/*
 * Builds a three-node chain of a start node, a filter that passes even numbers and an end node,
 * then registers the nodes in a Workflow and starts them. It sends 1 to 6 into the start node and
 * prints what the end node yields.
 */
import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.FilterNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.StartNode;
import com.beldetia.convoy.workflow.Workflow;

/** Sends a few numbers through a filter that lets the even ones pass, and prints what arrives. */
public class PipelineExample {

    public static void main(String[] args) {
        StartNode<Integer> start = new StartNode<Integer>(new OutputPort<Integer>("out", Integer.class));
        FilterNode<Integer> evens = new FilterNode<Integer>(Integer.class, new FilterNode.Filter<Integer>() {
            public boolean isAllowed(Packet<Integer> in) {
                return in.getData() % 2 == 0;
            }
        });
        EndNode<Integer> end = new EndNode<Integer>(new InputPort<Integer>("in", Integer.class));
        start.connect("out", evens, "input");
        evens.connect(end, "in");

        Workflow workflow = new Workflow();
        workflow.add(start);
        workflow.add(evens);
        workflow.add(end);
        workflow.start();
        for (int i = 1; i <= 6; i++) {
            start.sendData(i);
        }
        // Stopping before the read loop sends the end of the stream after the six values, so the
        // loop ends after printing 2, 4 and 6.
        workflow.stop();

        // The end of the stream arrives as null.
        for (Integer value = end.recieveData(); value != null; value = end.recieveData()) {
            System.out.println("received " + value);
        }
    }
}
