package com.beldetia.convoy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A {@link Node} that filters all duplicates arriving at its input port.
 * 
 * @param <T> The type of the data contained in the packets.
 */
public class DuplicateFilterNode<T> extends FilterNode<T> {

    /**
     * A string constant that can be used as a property of the incoming packet. The presence of this
     * property will cause the cache to be reset upon processing of this packet.
     * 
     * Since this property key is static, the value
     * <code>DuplicateFilterNode.class.getName() + "_clearCache"</code> will be used here, to
     * ensure uniqueness among the property names.
     */
    public static final String CLEAR_CACHE_PROPERTY = DuplicateFilterNode.class.getName()
            + "_clearCache";

    /**
     * An interface for a cache of objects.
     * 
     * @param <T> The type of objects contained.
     */
    protected interface Cache<T> {

        /**
         * Caches the given object if it's not yet in the cache, otherwise does nothing. The method
         * returns true only if the given element has not been cached before.
         * 
         * @param element The element to cache if it's not cached yet.
         * @return True if the given object is not in the cache yet and has just been cached,
         *         otherwise false.
         */
        boolean checkAndCache(T element);

        /**
         * Erases all objects from the cache.
         */
        void clearCache();
    }

    /**
     * A basic {@link Cache} implementation.
     * 
     * @param <T> The type of objects contained in the cache.
     */
    private static class CacheImpl<T> implements Cache<T> {
        /**
         * Duplicates are decided by the data's equals and hashCode. Null data is also kept only
         * once.
         */
        private final Set<T> items;

        /**
         * Creates a new instance.
         */
        public CacheImpl() {
            this.items = new HashSet<T>();
        }

        @Override
        public synchronized boolean checkAndCache(T element) {
            // Set.add returns true only for a new element, which is exactly the "allowed" answer.
            // It is synchronized with clearCache so a clear from another thread does not
            // interleave with a check.
            return this.items.add(element);
        }

        @Override
        public synchronized void clearCache() {
            this.items.clear();
        }

    }

    /**
     * The actual filter used by the underlying {@link FilterNode}.
     * 
     * @param <T> The type of the data contained in the packets processed by this filter.
     */
    private static class DuplicateFilter<T> implements Filter<T> {

        /** The cache that is used to filter the data. */
        private final Cache<T> cache;

        /**
         * Creates a new instance that employs the given cache.
         * 
         * @param cache The cache that should be used for filtering.
         */
        public DuplicateFilter(Cache<T> cache) {
            this.cache = cache;
        }

        @Override
        public boolean isAllowed(Packet<T> in) {
            // Only the data is compared, so packets with equal data but different properties count
            // as duplicates.
            return this.cache.checkAndCache(in.getData());
        }

    }

    /** The cache holding the objects that have been filtered by this node. */
    private final Cache<T> cache;

    /**
     * Creates the {@link Node} with the provided data type.
     * 
     * @param dataType The type of the data that is registered by this node.
     */
    public DuplicateFilterNode(Class<T> dataType) {
        // Uses the port IDs "input" and "output" and a fresh cache for each node.
        this(new InputPort<T>("input", dataType), new OutputPort<T>("output", dataType),
                new SimplePullStrategy(), new CacheImpl<T>());

    }

    /**
     * Creates the {@link Node} instance with the given parameters.
     * 
     * @param input The input port of the node.
     * @param output The output port of the node.
     * @param pullStrategy see {@link AbstractNode}
     * @param cache The {@link Cache} to user for filtering.
     */
    public DuplicateFilterNode(InputPort<T> input, OutputPort<T> output, PullStrategy pullStrategy,
            Cache<T> cache) {
        super(input, output, new DuplicateFilter<T>(cache), pullStrategy);
        // The filter and the node share this cache, so clearCache empties the set the filter
        // consults.
        this.cache = cache;
    }

    /**
     * {@inheritDoc}
     * 
     * If the incoming packet contains the property defined by
     * {@link DuplicateFilterNode#CLEAR_CACHE_PROPERTY}, then the cache is cleared right after the
     * packet has been filtered.
     */
    @Override
    protected Payload processNode(Payload input) {
        Payload output = new Payload(getOutputPort().getId());
        Collection<Packet<T>> packetsToDeliver = (Collection) input.drain();
        for (Packet<T> packet : packetsToDeliver) {
            // The EndPacket always passes and never touches the cache.
            if (EndPacket.getInstance().equals(packet) || this.filter.isAllowed(packet)) {
                output.push(packet);
            }

            // The cache is cleared after the marked packet has been checked and cached. For
            // example, X, X (marked), X lets the first X through, drops the second and then
            // clears, so the third X passes.
            if (packet.getPropertyKeys().contains(CLEAR_CACHE_PROPERTY)) {
                clearCache();
            }
        }
        return output;
    }

    /**
     * Erases all packets from the cache.
     */
    public void clearCache() {
        this.cache.clearCache();
    }
}
