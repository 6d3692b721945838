/*
 * Groups consecutive packets from one port into a block when they share the same value of a
 * property, and returns either that block or a single packet that lacks the property. Each call
 * pulls until a packet breaks the run, then keeps that packet in pending so the next call starts
 * from it rather than from the port, so one instance holds state across calls.
 */
package com.beldetia.convoy.strategy;

import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.PullStrategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BlockPullStrategy implements PullStrategy{

	private final String propertyKey;
	private final String portId;
	private Packet<?> pending;
	
	public BlockPullStrategy(String propertyKey, String portId) {
		this.propertyKey = propertyKey;
		this.portId = portId;
	}
	
	@Override
	public Payload pullData(Collection<InputPort<?>> ports) {
		InputPort<?> port = findPort(ports);
		Payload payload = new Payload(portId);
		Packet<?> packet = pending != null ? pending : port.pull();
		if (packet.getPropertyKeys().contains(propertyKey)) {
			payload.push(pullBlock(port, packet));
		} else {
			pending = null;
			payload.push(packet);
		}
		return payload;
	}

	private List<Packet<?>> pullBlock(InputPort<?> port, Packet<?> packet) {
		List<Packet<?>> packets = new ArrayList<Packet<?>>();
		Packet<?> p = packet;
		Object reference = p.getProperty(propertyKey);
		while (matchesProperty(reference, p)) {
			packets.add(p);
			p = port.pull();
		}
		//remembering last, as it didn't match
		pending = p;
		return packets;
	}

	private boolean matchesProperty(Object reference, Packet<?> p) {
		// A null reference matches only packets that carry the key with a null value; a non-null
		// reference matches by equals, so reference A takes A, A and stops at B.
		return p.getPropertyKeys().contains(propertyKey) && reference == null && p.getProperty(propertyKey) == null
				|| (reference != null && reference.equals(p.getProperty(propertyKey)));
	}

	private InputPort<?> findPort(Collection<InputPort<?>> ports) {
		for (InputPort<?> port : ports) {
			if ((portId == null && port.getId() == null ) || (portId != null && portId.equals(port.getId()))) {
				return port;
			}
		}
		return null;
	}

}
