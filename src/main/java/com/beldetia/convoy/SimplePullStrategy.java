package com.beldetia.convoy;

import java.util.Collection;

/**
 * Simple {@link PullStrategy} for pulling data from each {@link InputPort}
 * into a {@link Payload}. For each port it puts the pulled data to the queue
 * specified with the port ID.
 */
public class SimplePullStrategy implements PullStrategy {

    @Override
    public Payload pullData(final Collection<InputPort<?>> ports) {
        Payload payload = new Payload();
        
        for (final InputPort<?> port : ports) {
        	// Each port's pulled data goes into the queue keyed by that port's id.
        	payload.push(port.getId(), port.pull());
        }
        
        // With exactly one port, pop() without an id reads that port. With several ports, the
        // default stays "default".
        if (ports.size() == 1) {
        	payload.setDefaultPortId(ports.iterator().next().getId());
        }
        
        return payload;
    }

}
