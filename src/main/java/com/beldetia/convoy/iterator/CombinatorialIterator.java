package com.beldetia.convoy.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator implementation for producing all the possible combinations of
 * values arriving from the iterators given for the specialized constructor.
 * 
 * <b>Warning.</b> Consider that the number of elements may grow beyond
 * control. First try {@link SequentialIterator} that may be sufficient for
 * most of the use cases.
 */
public class CombinatorialIterator<T> implements Iterator<List<T>> {

    /**
     * Buffers the first pass of a stream so it can be replayed once for each prefix combination.
     */
    private static class RewindableIterator<T> implements Iterator<T> {

        private Iterator<T> source;

        private final List<T> buffer = new ArrayList<T>();

        private boolean replaying = false;

        public RewindableIterator(Iterator<T> source) {
            this.source = source;
        }

        @Override
        public boolean hasNext() {
            return source.hasNext();
        }

        @Override
        public T next() {
            T result = source.next();
            // During replay, items come from the buffer and must not be buffered again.
            if (!replaying) {
                buffer.add(result);
            }
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Has no effect if nothing has been read yet.
         */
        public void reset() {
            if (!buffer.isEmpty()) {
                replaying = true;
                source = buffer.iterator();
            }
        }

    }

    private final CombinatorialIterator<T> prefixIterator;

    private final RewindableIterator<T> lastIterator;

    private List<T> current;

    /**
     * Constructor.
     * @param streams the input data streams to combine. At least one iterator must be provided.
     * @throws IllegalArgumentException
     */
    public CombinatorialIterator(final List<Iterator<T>> streams) {
        // Recursive split: the last stream is replayed, and the others are combined by a nested
        // iterator. For example, [s1, s2, s3] becomes prefix [s1, s2] plus last s3. The output
        // size is the product of the stream sizes.
        if (streams != null && !streams.isEmpty()) {
            if (streams.size() == 1) {
                lastIterator = new RewindableIterator<T>(streams.get(0));
                prefixIterator = null;
            } else {
                List<Iterator<T>> list = new ArrayList<Iterator<T>>();
                // Works on a copy so that remove() does not alter the caller's list.
                list.addAll(streams);
                lastIterator = new RewindableIterator<T>(list.remove(list.size() - 1));
                prefixIterator = new CombinatorialIterator<T>(list);
            }
        } else {
            throw new IllegalArgumentException("At least one data stream is required");
        }
    }

    @Override
    public boolean hasNext() {
        // Before the first combination every stream must have an item: one empty stream leaves
        // none.
        if (prefixIterator != null && current == null) {
            return hasLastNext() && prefixIterator.hasNext();
        }
        // More combinations exist while the last stream has items for the current prefix, or while
        // another prefix remains.
        return hasLastNext() || (prefixIterator != null && prefixIterator.hasNext());
    }

    @Override
    public List<T> next() {
        if (prefixIterator == null) {
            return nextSingle();
        } else {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // On the first call, or when the last stream is used up for this prefix, take the next
            // prefix and rewind the last stream. For example, with s1=[1, 2] and s2=[a, b]: [1,
            // a], [1, b], then [2, a], [2, b].
            if (current == null || !hasLastNext()) {
                current = prefixIterator.next();
                lastIterator.reset();
            } else {
                // Same prefix: replace only the last element.
                current.remove(current.size() - 1);
            }
            current.add(lastIterator.next());
            // Returns a copy so that callers cannot change the list reused across calls.
            return new ArrayList<T>(current);
        }
    }

    private List<T> nextSingle() {
        if (hasLastNext()) {
            List<T> list = new ArrayList<T>();
            list.add(lastIterator.next());
            return list;
        }
        throw new NoSuchElementException();
    }

    private boolean hasLastNext() {
        return lastIterator.hasNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

}
