package com.beldetia.convoy;

import java.util.Collection;

/**
 * A class implementing PullStrategy can specify how to pull {@link Packet}s from
 * several {@link InputPort}s.
 */
public interface PullStrategy {

	/**
	 * Pulls data from the given ports. 
	 */
	Payload pullData(Collection<InputPort<?>> ports);

}
