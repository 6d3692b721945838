package com.beldetia.convoy.iterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Iterator implementation for combining data streams to a single data stream.<br />
 * Compared to {@link CombinatorialIterator} it provides faster processing, and
 * predictable output size behavior.
 * 
 * The algorithm works as follows:
 * 
 *   a) returns the next element from all iterator that are not exhausted yet
 *   b) uses the last element of exhausted iterators to keep filling the lists 
 * 
 * Example:<br />
 * Input streams: s1 = [1, 2] and s2 = [a, b, c]<br />
 * Combinatorial iterator returns [[1, a], [1, b], [1, c], [2, a], [2, b], [2, c]]<br />
 * Sequential interator returns [[1, a], [2, b], [2, c]].
 */
public class SequentialIterator<T> implements Iterator<List<T>> {

    private static final String DATA_STREAM_REQUIRED = "At least one data stream is required";

    private final List<Iterator<T>> streams;

    /**
     * Holds the final value of each stream once it is exhausted, to be repeated in later lists.
     */
    private final Map<Iterator<T>, T> lastValues = new HashMap<Iterator<T>, T>();

    /**
     * Constructor.
     * @param streams the input data streams to combine.
     * At least one iterator must be provided.
     * @throws IllegalArgumentException
     */
    public SequentialIterator(final List<Iterator<T>> streams) {
        if (streams == null || streams.isEmpty()) {
            throw new IllegalArgumentException(DATA_STREAM_REQUIRED);
        }
        // Copies the list so that later changes to the caller's list do not affect iteration.
        this.streams = new ArrayList<Iterator<T>>(streams);
    }

    /**
     * Constructor.
     * @param streams the input data streams to combine.
     * At least one iterator must be provided.
     * @throws IllegalArgumentException
     */
    public SequentialIterator(final Iterator<T>... streams) {
        if (streams == null || streams.length == 0) {
            throw new IllegalArgumentException(DATA_STREAM_REQUIRED);
        }
        this.streams = new ArrayList<Iterator<T>>();
        for (final Iterator<T> iterator : streams) {
            this.streams.add(iterator);
        }
    }

    @Override
    public boolean hasNext() {
        for (final Iterator<T> itr : streams) {
            // Output continues until every stream is exhausted, so its length equals the longest
            // stream. In the class example this is 3.
            if (itr.hasNext()) return true;
        }
        return false;
    }

    @Override
    public List<T> next() {
        if (!hasNext()) throw new NoSuchElementException();

        List<T> list = new ArrayList<T>();

        for (final Iterator<T> itr : streams) {
            if (itr.hasNext()) {
                T value = itr.next();
                list.add(value);
                // This value is the stream's last, so it is kept for filling.
                if (!itr.hasNext()) {
                    lastValues.put(itr, value);
                }
            } else {
                // The stream is exhausted; its last value is repeated. A stream that was empty
                // from the start yields null here, because the map has no entry for it.
                list.add(lastValues.get(itr));
            }
        }

        return list;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
