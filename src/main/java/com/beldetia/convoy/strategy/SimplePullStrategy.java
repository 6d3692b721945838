/*
 * Pulls one packet from every port and files each under its port id in a new payload; with exactly
 * one port, that port's id also becomes the payload's default.
 */
package com.beldetia.convoy.strategy;

import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.PullStrategy;

import java.util.Collection;

public class SimplePullStrategy implements PullStrategy{

	@Override
	public Payload pullData(Collection<InputPort<?>> ports) {
		Payload payload = new Payload();
		for (InputPort<?> port : ports) {
			payload.push(port.getId() , port.pull());
		}
		if (ports.size() == 1) {
			payload.setDefaultPortId(ports.iterator().next().getId());
		}
		return payload;
	}

}
