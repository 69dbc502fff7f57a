package valvirel.core.tainting.hashcode;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintingOptions;
import valvirel.core.utils.UnsafeUtils;

// Cache of list of references to TaintData objects that taint things.
//
// Collisions are handled by storing TaintData for each tainted object
// in a linked list at each hash bucket.
//
// The cache does not need to grow; an eviction queue records the order
// in which items came in, and once it is full the oldest are discarded.
//
public final class ObjectHeaderTraceCache
{
    private static boolean useTraceCollector;
    private static boolean useWeakReferences;
    private static boolean useAtomicTracing;


    /**
     * Above this cache size a dedicated trace collector thread is started
     * and weak references are always used.
     */
    private static final int MAX_CACHE_SIZE_WITH_NO_COLLECTOR = 128*1024;
    private static TraceCollector traceCollector;



    /**
     * Maximum number of taintData trackings to store in the cache.  Should
     * be a power of 2 since the hash function will be a clean shift if it is.
     *
     * Old items are discarded when we hit the maximum, so the cache does
     * not need to grow but only hold the most recent data-flow history.
     */
    private static final int MAX_CACHE_SIZE = (1024*1024);

    /**
     * Minimum number of taintData trackings to store in the cache.
     */
    private static final int MIN_CACHE_SIZE = (32*1024);

    /**
     * Largest non-negative identity hash code value.
     */
    private static final long MAX_31BIT_VALUE = (Integer.MAX_VALUE);
    private static final long MAX_HASH_VALUE =  MAX_31BIT_VALUE;


    /**
     * Queue of items for eviction (in other words, FIFO queue, whose order
     * mimics order of addition of new entries to the cache).  Each new
     * TaintData addition into the cache increments the index mod the size
     * of this queue, and stores the new TaintData in this queue at that
     * index.
     *
     * This queue is needed to easily be able to identify which item in the
     * cache is the next one to evict.
     */
    private static final AtomicInteger NEXT_EVICTION_INDEX = new AtomicInteger();
    private static TraceInfo[] evictQueue;
    private static int evictQueueSize;
    private static int indexShift;
    private static TraceInfo[] traceCache;
    private static int traceCacheCapacity;
    private static int traceCacheSize;

    private static int traceArrayBaseOffset;
    private static int traceArrayIndexScale;


    /**
     * Every other method reads the arrays and flags set here, so this must run before any tainting
     * call. The flags must not change once traces exist, because readers cast taintedObject
     * according to useWeakReferences.
     */
    public static void initialize(TaintingOptions options)
    {
        useAtomicTracing = options.useAtomicTracing();

        // Clamp the requested number of flows between the minimum and
        // maximum cache size.
        int maxFlows = options.maxTaintDataFlows();
        // A negative or small request is raised to 32k, and anything above 1M is cut to 1M.
        int size = Math.max(MIN_CACHE_SIZE, Math.min(maxFlows, MAX_CACHE_SIZE));

        // Highest one bit value since cache size is constrained to a power of 2.
        int filteredSize = Integer.highestOneBit(size);
        // This rounds down, not up: for example, a request of 100000 flows gives 65536.
        traceCacheSize = filteredSize;


        // If requested, or if the cache size is too large, start a dedicated
        // trace collector thread.
        useTraceCollector = options.useTraceCollector();
        // Above 128k this means 256k, 512k or 1M. At these sizes the collector starts even when it
        // was not requested.
        if (useTraceCollector  ||  (filteredSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR))
        {
            // Climb to root threadgroup, using that as parent for the trace
            // collector thread.
            ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();
            while (rootThreadGroup.getParent() != null) {
                rootThreadGroup = rootThreadGroup.getParent();
            }

            // Create trace collector to reap garbage collected entries
            // asynchronous to normal tainting operations.
            traceCollector = new TraceCollector(options);

            // The thread is created in the root group rather than the caller's. It is a daemon, so
            // it never keeps the JVM alive; its loop never exits.
            Thread thread = new Thread(rootThreadGroup, traceCollector);
            thread.setDaemon(true);
            thread.start();
        }

        // Only report a trace collector if one was actually created.
        useTraceCollector = (traceCollector != null);

        useWeakReferences = options.useWeakTracing();
        // The collector relies on weak references to detect collected objects, so they are forced
        // on whenever it runs or the cache is large.
        if (useTraceCollector  ||  (filteredSize > MAX_CACHE_SIZE_WITH_NO_COLLECTOR)) {
            useWeakReferences = true;
        }


        evictQueue = new TraceInfo[filteredSize];
        evictQueueSize = evictQueue.length;

        // Size the trace cache relative to the evict queue so that buckets
        // stay short.
        int trySize = filteredSize;
        // filteredSize is a power of 2 from 32k to 1M, so these branches cover every case. From
        // 32k to 256k the capacity is 4x (128k to 1M), 512k gives 2x (1M), and 1M gives 1x. The
        // capacity therefore never exceeds 1M.
        if (filteredSize <= 256*1024)
        {
            // Force trace cache size to be 4x evict queue size if
            // the evictQueue size is 256k or less.
            trySize = filteredSize * 4;
        }
        else if (filteredSize == 512*1024)
        {
            // Force trace cache size to be 2x evict queue size if
            // the evictQueue size is 512k
            trySize = filteredSize * 2;
        }
        else if (filteredSize >= 1024*1024)
        {
            // Otherwise, don't bother with another size
            trySize = filteredSize;
        }

        traceCacheCapacity = trySize;
        traceCache = new TraceInfo[traceCacheCapacity];

        // Divide the hash range by the trace cache capacity; since the
        // capacity is a power of 2, the bucket index is a right shift.
        int maxHash = (int)(MAX_HASH_VALUE / traceCacheCapacity);
        // indexShift is the bit width of the largest hash per bucket. For example, a 32k request
        // gives capacity 131072 (2^17), so maxHash = 2147483647 / 131072 = 16383, which is 14
        // bits. Then 2147483647 >>> 14 = 131071, the last bucket. At capacity 2^20, maxHash is
        // 2047 and the shift is 11.
        indexShift = 32 - Integer.numberOfLeadingZeros(maxHash);



        // These values form raw element addresses, base + index * scale, for the compare-and-swap
        // calls on traceCache and evictQueue.
        traceArrayBaseOffset = UnsafeUtils.arrayBaseOffset(TraceInfo[].class);
        traceArrayIndexScale = UnsafeUtils.arrayIndexScale(TraceInfo[].class);



        if (options.logTraceCollector())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Oceanic").append(" debug: Object header trace cache initialized:");
            sb.append("\n    user taint data flows: " + maxFlows);
            sb.append("\n    max taint data flows: " + filteredSize);
            sb.append("\n    trace cache capacity: " + traceCacheCapacity);
            sb.append("\n    trace cache size: " + traceCacheSize);
            sb.append("\n    evict queue size: " + evictQueueSize);
            sb.append("\n    using atomic tracing: " + useAtomicTracing);
            sb.append("\n    using weak tracing: " + useWeakReferences);
            sb.append("\n    using trace collector: " + useTraceCollector);
            sb.append("\n    run trace collector after system collector: " + options.runTraceCollectorAfterSystemCollector());
            sb.append("\n    run trace compaction: " + options.runTraceCompaction());
            sb.append("\n    trace collector interval: " + options.traceCollectorInterval());
            sb.append("\n    trace collector yield: " + options.traceCollectorYield());
            sb.append("\n    trace collector yield interval: " + options.traceCollectorYieldInterval());

            System.out.println(sb);
        }
    }




    /**
     * Trace collector is a thread that handles taint cleanup, clearing
     * traces whose tainted objects have been garbage collected.
     */
    static final class TraceCollector implements Runnable
    {
        volatile boolean requestedToGC;
        volatile boolean waitingToGC;
        volatile boolean runningFullGC;
        /**
         * Incremented by tainting threads and reset by the collector before each wait.
         */
        final AtomicInteger rollOverCount = new AtomicInteger();


        /**
         * Number of full GC cycles of the cache run so far.
         */
        private long gcCount;


        /**
         * Build histogram of list sizes by # entries in the list itself - used
         * to help caculate a decent table size and help spot hash clustering
         * issues.
         */
        private int[] listSizeCount = new int[8];


        /**
         * Used to detect whether a system collection has happened - at which
         * time we can run our own collector with what few remaining objects
         * may still be present for cleanup in the cache.
         */
        private GarbageCollectorMXBean[] systemCollectors;


        private final TaintingOptions taintingOptions;
        private final boolean runTraceCompaction;
        private final boolean runTraceCollectorAfterSystemCollector;
        private final int traceCollectorInterval;
        private final int traceCollectorYield;
        private final int traceCollectorIntervalYield;


        TraceCollector(TaintingOptions options)
        {
            super();

            taintingOptions = options;
            runTraceCompaction = options.runTraceCompaction();
            runTraceCollectorAfterSystemCollector = options.runTraceCollectorAfterSystemCollector();
            traceCollectorInterval = options.traceCollectorInterval();
            traceCollectorYield = options.traceCollectorYield();
            traceCollectorIntervalYield = options.traceCollectorYieldInterval();

            if (runTraceCollectorAfterSystemCollector)
            {
                // Get all garbage collector mbeans
                List<GarbageCollectorMXBean> list = ManagementFactory.getGarbageCollectorMXBeans();
                systemCollectors = new GarbageCollectorMXBean[list.size()];

                int i = 0;
                for (Iterator<GarbageCollectorMXBean> iter = list.iterator(); iter.hasNext(); i++) {
                    systemCollectors[i] = iter.next();
                }
            }
        }

        private int getSystemCollectionCount() {
            int count = 0;
            if (runTraceCollectorAfterSystemCollector)
            {
                for (GarbageCollectorMXBean info : systemCollectors) {
                    // getCollectionCount returns a long, and -1 for a collector with no defined
                    // count. Such a bean adds a constant to the sum, so comparing sums still
                    // detects progress in the others.
                    count += info.getCollectionCount();
                }
            }
            return count;
        }


        @Override
        public final void run()
        {
            while (true)
            {
                if (!waitForGC()) {
                    runFullGC();
                }
            }
        }

        private final boolean waitForGC()
        {
            int lastEvictIndex = NEXT_EVICTION_INDEX.get();
            int lastCollectionCount = getSystemCollectionCount();

            // Counts queue wraps during this wait only.
            rollOverCount.set(0);

            boolean localGC;
            synchronized (this)
            {
                if (requestedToGC == false)
                {
                    waitingToGC = true;
                    try {
                        // The interval is in milliseconds. An interval of 0 waits until notified
                        // rather than timing out.
                        wait(traceCollectorInterval);
                    }
                    catch (Throwable t) {
                        // Ignored; the collector just carries on.
                    }
                    waitingToGC = false;
                }

                localGC = requestedToGC;
                requestedToGC = false;
            }

            // The first test applies only to a timed-out wait. rollOverCount is only bumped when
            // weak references are on, which is always the case when a collector exists. Two wraps,
            // or one wrap that reached lastEvictIndex again, mean every queue slot was reused
            // during the wait. Eviction has then already cleared every trace that was present
            // before it.
            if (localGC == false)
            {
                int changeCount;
                changeCount = rollOverCount.get();
                if ((changeCount > 0)  &&
                    (
                        (runTraceCompaction == false)  &&
                        (
                             (changeCount >= 2)  ||
                             (NEXT_EVICTION_INDEX.get() >= lastEvictIndex)
                        )
                    )
                )
                {
                    // The eviction queue rolled over during the wait
                    // (at least twice, or once and back past the last
                    // eviction index); skip the full GC this cycle.
                    return true;
                }
                else if (runTraceCollectorAfterSystemCollector  &&
                         (getSystemCollectionCount() == lastCollectionCount))
                {
                    // If we are supposed to run trace collector after
                    // the system collector, then do so only if that
                    // system collector has run since the last check,
                    // else we will unnecessarily run multiple times.
                    return true;
                }
            }

            return false;
        }

        /**
         * Run a garbage collection sweep of the entire list cache, fully
         * cleansing it of traces associated with tainted objects that
         * were already garbage collected since the last pass.
         */
        private void runFullGC()
        {
            int scanCount = 0;
            int scanCountAtLastYield = 0;
            int clearCount = 0;
            int listCount = 0;
            int listAtLastYield = 0;
            int yieldCount = 0;
            long yieldTime = 0;
            Arrays.fill(listSizeCount, 0, listSizeCount.length, 0);

            long gcStartTime = System.currentTimeMillis();

            // While this is set, tainting threads skip their micro sweeps, so only this thread
            // rewires next and prev links.
            runningFullGC = true;


            for (int i = 0; i < traceCache.length; i++)
            {
                TraceInfo list = traceCache[i];

                int listSize = 0;
                if (list != null)
                {
                    listCount++;

                    TraceInfo newHead = null;
                    TraceInfo newTail = null;

                    TraceInfo t = list;
                    do
                    {
                        listSize++;
                        scanCount++;

                        clearCount += t.gc();


                        if (runTraceCompaction)
                        {
                            // If we are supposed to compact the list as we run
                            // the collector on it, then don't include tainted
                            // items which are no longer referenced in a rebuild
                            // of the list.
                            if (t.taintedObject != null)
                            {
                                // Still live: rebuild the list in parallel as
                                // we scan it, linking only live items.
                                if (newHead == null) {
                                    newHead = t;
                                }
                                else
                                {
                                    if (newTail.next != t) {
                                        newTail.next = t;
                                        t.prev = newTail;
                                    }
                                }

                                newTail = t;
                            }
                            else
                            {
                                // Clear the current eviction queue entry to
                                // null if it still refers to this trace.
                                UnsafeUtils.compareAndSwapObject(evictQueue, (long) traceArrayBaseOffset + t.evictIndex*traceArrayIndexScale, t, null);
                            }
                        }



                        // Move to next item in the list.
                        t = t.next;
                    }
                    while (t != null);







                    if (runTraceCompaction)
                    {
                        // Attempt to replace the head of the list with the head
                        // of the compacted list.  If another thread changed the
                        // head meanwhile the swap fails, which is harmless;
                        // a future full GC pass can compact it.
                        if (newHead != list)
                        {
                            // The new head's prev still names a removed node; it is cleared
                            // once the head is swapped, so an eviction of it clears the bucket.
                            if (UnsafeUtils.compareAndSwapObject(
                                traceCache,
                                (long) traceArrayBaseOffset + i*traceArrayIndexScale,
                                list,
                                newHead)  &&  (newHead != null))
                            {
                                newHead.prev = null;
                            }
                        }

                        // Terminate the compacted list at its tail.
                        if ((newTail != null)  &&  (newTail.next != null)) {
                            newTail.next = null;
                        }
                    }
                }

                // Slot 0 counts empty buckets. A list as long as the histogram grows it to twice
                // that size.
                if (listSize >= listSizeCount.length) {
                    listSizeCount = Arrays.copyOf(listSizeCount, listSize * 2);
                }
                listSizeCount[listSize]++;



                // Counts both buckets visited and traces scanned since the last pause. With
                // traceCollectorYield at 1000, for example, 600 buckets holding 400 traces trigger
                // a pause.
                int changeListCount = (i - listAtLastYield) + (scanCount - scanCountAtLastYield);
                if (changeListCount >= traceCollectorYield)
                {
                    yieldCount++;

                    listAtLastYield = i;
                    scanCountAtLastYield = scanCount;

                    long yieldStartTime = System.nanoTime();
                    try
                    {
                        if (traceCollectorIntervalYield == 0)
                        {
                            Thread.yield();
                        }
                        else
                        {
                            // The yield interval is in milliseconds, and 0 means only
                            // Thread.yield().
                            Thread.sleep(traceCollectorIntervalYield);
                        }
                    }
                    catch (InterruptedException ignored)
                    {
                        // Not a big deal if this gets skipped.
                    }

                    yieldTime += (System.nanoTime() - yieldStartTime);
                }
            }

            runningFullGC = false;
            gcCount++;

            long runTime = System.currentTimeMillis() - gcStartTime;

            if (taintingOptions.logTraceCollector()) {
                logFullGC(listCount, scanCount, clearCount, yieldCount, yieldTime, runTime, listSizeCount);
            }
        }

        private void logFullGC(int listCount, int scanCount, int clearCount, int yieldCount, long yieldTime, long runTime, int[] listSizeCount)
        {
            // Nanoseconds to milliseconds, to 2 decimals of precision only
            String yieldTime2Decimals = String.format("%.2f", yieldTime / 1_000_000f);
            StringBuilder sb = new StringBuilder(512);

            sb.append("Oceanic");
            sb.append(" debug (LogTraceCollector): ");

            sb.append("full GC cycle ").append(gcCount).append(" for trace cache");
            sb.append(" completed in ").append(runTime).append("ms");
            sb.append(" over ").append(listCount).append(" lists; ");
            sb.append(scanCount).append(" traces scanned, ");
            sb.append(clearCount).append(" traces ");
            sb.append(runTraceCompaction ? "compacted, " : "cleared, ");
            sb.append(yieldCount).append(" voluntary yields");
            sb.append(" totaling ").append(yieldTime2Decimals).append("ms.");
            sb.append("  Lists histogram:");

            float percent;

            sb.append("\n    null lists: ").append(listSizeCount[0]);
            percent = ((float)listSizeCount[0] / traceCacheCapacity) * 100;
            sb.append(" (").append(String.format("%.0f", percent)).append("%)");

            for (int i=1; i < listSizeCount.length; i++)
            {
                int value = listSizeCount[i];
                if (value != 0)
                {
                    sb.append("\n    list size ").append(i).append(": ");
                    sb.append(value);
                    percent = ((float)value / traceCacheCapacity) * 100;
                    sb.append(" (").append(String.format("%.0f", percent)).append("%)");
                }
            }

            System.out.println(sb.toString());
        }
    }


    private static void runMicroGC(TraceInfo t, boolean forward)
    {
        // Walk list of nodes to clear any garbage collected
        // trace entries in one direction or the other, when
        // a full GC is not in progress.
        //
        // If a full GC is running, skip this, as the next (or
        // prev) pointers may be in the process of being modified
        // by the full GC.
        //
        if ((traceCollector == null) || (traceCollector.runningFullGC == false))
        {
            // Assumes t is non-null. The walk forward covers the rest of the list, and the walk
            // backward runs to the head.
            do
            {
                t.gc();
                t = (forward ? t.next : t.prev);
            }
            while (t != null);
        }
    }


    private static void notifyTraceCollectorOfRollOver()
    {
        // Notify trace collector thread that we have
        // gone around through the taint trace cache
        // eviction queue.
        if (traceCollector != null) {
            traceCollector.rollOverCount.getAndIncrement();
            // With an interval of 0 the collector waits for this notification.
            if (traceCollector.traceCollectorInterval == 0) {
                synchronized (traceCollector) {
                    traceCollector.notify();
                }
            }
        }
    }


    /**
     * A node in a bucket's doubly linked list, with the newest trace at the head. cacheIndex is
     * the bucket the node was hashed to, and evictIndex is its slot in evictQueue.
     */
    static final class TraceInfo
    {
        Object taintedObject;
        volatile TraceInfo prev;
        volatile TraceInfo next;
        TaintData[] taintData;
        final int cacheIndex;

        // Slot of this trace in the evictQueue[] cyclic queue.
        int evictIndex;

        // Snapshot used to detect and remove changed taint data
        Object snapshot;

        /**
         * With weak tracing, taintedObject holds a WeakReference instead of the object. It must
         * then only be read through getTaintedObject() or gc().
         */
        TraceInfo(Object obj, TaintData[] data, int index, Object snapshot)
        {
            if (useWeakReferences) {
                obj = new WeakReference<Object>(obj);
            }

            taintedObject = obj;
            taintData = data;
            cacheIndex = index;
            this.snapshot = snapshot;
        }

        /**
         * Clears the whole trace once its referent is collected. A lookup therefore also frees the
         * data of dead traces it passes over.
         */
        final Object getTaintedObject()
        {
            Object t = taintedObject;

            if (useWeakReferences  &&  (t != null))
            {
                //noinspection unchecked
                t = ((WeakReference<Object>)t).get();
                if (t == null) {
                    clear();
                }
            }

            return t;
        }

        final void clear()
        {
            taintedObject = null;
            taintData = null;
            snapshot = null;
        }

        final void clearTaintData()
        {
            taintData = null;
            snapshot = null;
        }

        /**
         * Returns 1 if the tainted object was collected and this trace was
         * cleared now, 0 otherwise.
         */
        final int gc()
        {
            // Without weak references the field holds the object strongly, so this never reports a
            // collection.
            if (useWeakReferences)
            {
                Object value = taintedObject;

                if (value != null)
                {
                    //noinspection unchecked
                    value = ((WeakReference<Object>)value).get();
                    if (value == null) {
                        clear();
                        return 1;
                    }
                }
            }

            return 0;
        }
    }



    public static boolean isTainted(Object o)
    {
        return ObjectHeaderHashcodeAccess.hasIdentityHashcode(o)  &&
               (getTaintDataImpl(o) != null);
    }



    /**
     * Get taint data for a java object.
     *
     * @param o The object in question which may be tainted.
     *
     * @return A reference to the array of TaintData stored for the object.
     *         Returns null if this object is not tainted.
     */
    public static TaintData[] getTaintData(Object o)
    {
        // Overloads are picked by static type, so a byte[] or char[] passed here as Object takes
        // this path. This path returns the stored data without the snapshot comparison.
        TaintData[] result = null;

        if (ObjectHeaderHashcodeAccess.hasIdentityHashcode(o)) {
            result = getTaintDataImpl(o);
        }

        return result;
    }



    private static TaintData[] getTaintDataImpl(Object o)
    {
        TaintData[] result = null;

        TraceInfo t = getTaintTracingImpl(o);
        if (t != null) {
            result = t.taintData;
        }

        return result;
    }


    /**
     * Atomically advances the eviction index, wrapping around to zero at the
     * end of the evict queue, and notifies the trace collector on roll over.
     *
     * @return The eviction index before it was advanced.
     */
    private static int nextEvictIndex()
    {
        // Get a "next" index.  If we go past the max value of the evict queue,
        // just wrap around to zero.
        //
        // The index value we use returns before it is changed.
        int index;
        int newIndex;
        do
        {
            // Try to atomically update eviction index, retrying on failure.
            index = NEXT_EVICTION_INDEX.get();
            newIndex = index + 1;
            // Wraps the index at the queue length. For example, with a 32k queue, index 32767
            // advances to 0.
            if (newIndex >= evictQueueSize) {
                newIndex = 0;
            }
        }
        while (NEXT_EVICTION_INDEX.weakCompareAndSet(index, newIndex) == false);


        // A return to 0 counts as one full turn of the queue. Only the collector reads this count,
        // and a collector always implies weak references.
        if (useWeakReferences  &&  (newIndex == 0))
        {
            // We went full-cycle through the eviction queue, so old
            // tainted objects start getting dropped.  Notify the trace
            // collector.
            notifyTraceCollectorOfRollOver();
        }


        return index;
    }



    /**
     * Clear TaintData for the trace corresponding to the given object.
     *
     * @param o Java object (of any type) whose TaintData should be cleared.
     */
    static void clearTaintData(Object o)
    {
        if (ObjectHeaderHashcodeAccess.hasIdentityHashcode(o))
        {
            TraceInfo t = getTaintTracingImpl(o);
            if (t != null) {
                // The trace stays linked and keeps its queue slot until it is evicted. Only its
                // data and snapshot are dropped.
                t.clearTaintData();
            }
        }
    }


    /**
     * Assign TaintData for an object.
     *
     * @param o Java object (of any type) to associate a reference to TaintData
     *          for possible future retrieval with getTaintData(.)
     *
     * @param data Array of TaintData to store, or null to clear.
     */
    public static void setTaintData(Object o, TaintData[] data)
    {
        if (o != null)
        {
            if (data != null) {
                addTaintData(o, data, null);
            }
            else {
                // If the TaintData being added is null, that really means the
                // Taint information should be cleared.  To avoid consuming
                // additional space in the Taint cache, just clear the
                // information that may happen to exist against this object.
                clearTaintData(o);
            }
        }
    }


    private static int computeHashIndex(Object o)
    {
        // Bucket index is the high bits of the identity hash code.

        int hash = System.identityHashCode(o);

        // Indexing takes the top bits of the identity hash, so the result stays below
        // traceCacheCapacity only when the hash lies in 0..MAX_HASH_VALUE. A hash with bit 31 set
        // would shift to an index past the end of traceCache.
        int index = hash >>> indexShift; // unsigned right-shift

        return index;
    }


    static TraceInfo getTraceInfo(Object o)
    {
        return (ObjectHeaderHashcodeAccess.hasIdentityHashcode(o) ? getTaintTracingImpl(o) : null);
    }


    private static TraceInfo getTaintTracingImpl(Object o)
    {
        int index = computeHashIndex(o);

        TraceInfo t = traceCache[index];
        while (t != null)
        {
            if (t.getTaintedObject() == o) {
                break;
            }

            t = t.next;
        }

        return t;
    }



    private static void addTaintData(Object o, TaintData[] data, Object snapshot)
    {
        int index = computeHashIndex(o);

        TraceInfo newTrace = new TraceInfo(o, data, index, snapshot);

        TraceInfo oldTrace = traceCache[index];
        while (true)
        {
            // Insert new node at top of list.
            newTrace.next = oldTrace;

            if (useAtomicTracing == false)
            {
                traceCache[index] = newTrace;
                break;
            }
            else
            {
                // The element address is base + index * scale. The product is computed in int,
                // which holds because capacity never exceeds 1M: 1M * 8 is about 8M.
                if (UnsafeUtils.compareAndSwapObject(traceCache, (long) traceArrayBaseOffset + index*traceArrayIndexScale, oldTrace, newTrace)) {
                    break;
                }
                else
                {
                    // CAS failed.  Get the new "oldTrace" and just iterate back.
                    oldTrace = traceCache[index];
                }
            }
        }


        // The new head is already visible to other threads before this back link is set. Until
        // then, oldTrace.prev still refers to the node that preceded it.
        if (oldTrace != null)
        {
            // We added a new node to head of list, so link the old head
            // back to it.
            oldTrace.prev = newTrace;

            if (useWeakReferences) {
                // Sweeps every older node in this bucket for collected referents on each insert.
                runMicroGC(oldTrace, true);
            }
        }


        // Get next queue index to use and replace, storing
        // old one in temp so we can clear out prev node link's
        // next field if needed.
        int queueIndex = nextEvictIndex();
        // Every add takes the next slot in FIFO order, so the trace held in that slot is the
        // oldest one still queued. That trace is unlinked from its bucket even if its object is
        // still live, which is how the cache stays at a fixed size.
        TraceInfo evicted = evictQueue[queueIndex];
        evictQueue[queueIndex] = newTrace;
        newTrace.evictIndex = queueIndex;

        if (evicted != null)
        {
            // Getting here implies we are evicting a node that may
            // still exist in the table somewhere.
            //
            // Since new nodes are prepended, everything after the
            // evicted node is older; cutting the list at its "prev"
            // node removes the evicted node and the rest of the tail.
            TraceInfo newTail = evicted.prev;
            if (newTail != null)
            {
                newTail.next = null;

                if (useWeakReferences) {
                    // After the cut, sweeps from the new tail back to the head.
                    runMicroGC(newTail, false);
                }
            }
            else
            {
                // Else the evicted node is the head of its list, so clear
                // the bucket if it still refers to it.
                int refIndex = evicted.cacheIndex;
                if (useAtomicTracing)
                {
                    UnsafeUtils.compareAndSwapObject(traceCache, (long) traceArrayBaseOffset + refIndex*traceArrayIndexScale, evicted, null);
                }
                else
                {
                    traceCache[refIndex] = null;
                }
            }


            // With a trace collector running, also clear the evicted entry
            // if the collector hasn't already cleared it.
            if (useTraceCollector  &&  (evicted.taintedObject != null))
            {
                // Dropping the referent and data makes an evicted trace inert, even if another
                // thread still reaches it through a stale link.
                evicted.clear();
            }
        }
    }




    /// taintData Traces - but now for byte arrays

    public static void setTaintData(byte[] array, TaintData[] data)
    {
        if (array != null)
        {
            if (data != null) {
                setTaintDataImpl(array, data, null);
            }
            else
            {
                // Null TaintData means the array's taint information
                // should be cleared.
                clearTaintData(array);
            }
        }
    }


    public static void updateTaintData(byte[] bytes,
                                       int dataIndex,
                                       TaintData[] data,
                                       int srcIndex,
                                       int length)
    {
        TraceInfo t = getTraceInfo(bytes);
        TaintData[] td;

        if ((t == null) || (t.taintData == null))
        {
            if (data != null)
            {
                // The new taint array always matches the array's length. dataIndex + length must
                // not exceed it, and srcIndex + length must not exceed data.length, or the copy
                // throws.
                td = new TaintData[bytes.length];
                System.arraycopy(data, srcIndex, td, dataIndex, length);
                addTaintData(bytes, td, bytes.clone());
            }
        }
        else
        {
            // Had an existing taint trace.
            td = t.taintData;

            if (data != null) {
                System.arraycopy(data, srcIndex, td, dataIndex, length);
            }
            else {
                Arrays.fill(td, dataIndex, dataIndex + length, null);
            }


            byte[] snapshot = (byte[]) t.snapshot;
            if (snapshot == null)
            {
                // No snapshot yet, so take one of the whole array.
                t.snapshot = bytes.clone();
            }
            else
            {
                // Update the snapshot for the changed range
                System.arraycopy(bytes, dataIndex, snapshot, dataIndex, length);
            }

            // This prepends a second trace for the same array rather than updating the old one.
            // Lookups stop at the first match, so the new head shadows the older trace, and both
            // share the td and snapshot arrays. Each update also uses up one eviction queue slot.
            addTaintData(bytes, td, t.snapshot);
        }
    }


    private static void setTaintDataImpl(byte[] array, TaintData[] data, byte[] snapshot)
    {
        if (snapshot == null)
        {
            // With no snapshot provided, check the trace cache to see if this
            // array has a snapshot, and if so, use that.
            TraceInfo t = getTraceInfo(array);
            if ((t == null) || (t.snapshot == null))
            {
                // No existing snapshot, so clone the whole array.
                snapshot = array.clone();
            }
            else
            {
                // Reuse the existing snapshot, refreshed from the array
                snapshot = (byte[]) t.snapshot;
                // Refreshing the whole snapshot resets change detection, because all of data
                // replaces the old taint.
                System.arraycopy(array, 0, snapshot, 0, array.length);
            }
        }

        addTaintData(array, data, snapshot);
    }


    public static TaintData[] getTaintData(byte[] array)
    {
        TaintData[] result = null;

        if (ObjectHeaderHashcodeAccess.hasIdentityHashcode(array)) {
            result = getTaintDataImpl(array);
        }

        return result;
    }


    private static TaintData[] getTaintDataImpl(byte[] array)
    {
        // Drop the taintData for any array indices whose value has changed
        // since the snapshot was taken.
        TaintData[] result = null;

        TraceInfo t = getTaintTracingImpl(array);
        if (t != null)
        {
            byte[] snapshot = (byte[]) t.snapshot;
            if (snapshot != null)
            {
                TaintData[] taintData = t.taintData;
                if (taintData != null)
                {
                    // The loop indexes the array and snapshot by taintData positions, so taintData
                    // must be no longer than either of them. Entries are nulled in the shared
                    // stored array, so the change persists, and the caller receives that same
                    // array.
                    for (int i = 0; i < taintData.length; i++)
                    {
                        // Clear any non-null taintData whose value changed.
                        if ((taintData[i] != null)  &&  (array[i] != snapshot[i])) {
                            taintData[i] = null;
                        }
                    }
                    result = taintData;
                }
            }
        }

        return result;
    }




    /// TaintData traces - char arrays

    public static void setTaintData(char[] array, TaintData[] data)
    {
        if (array != null)
        {
            if (data != null) {
                setTaintDataImpl(array, data, null);
            }
            else
            {
                // Null TaintData means the array's taint information
                // should be cleared.
                clearTaintData(array);
            }
        }
    }


    public static void updateTaintData(char[] chars,
                                       int dataIndex,
                                       TaintData[] data,
                                       int srcIndex,
                                       int length)
    {
        TraceInfo t = getTraceInfo(chars);
        TaintData[] td;

        if ((t == null) || (t.taintData == null))
        {
            if (data != null)
            {
                // The new taint array always matches the array's length. dataIndex + length must
                // not exceed it, and srcIndex + length must not exceed data.length, or the copy
                // throws.
                td = new TaintData[chars.length];
                System.arraycopy(data, srcIndex, td, dataIndex, length);
                addTaintData(chars, td, chars.clone());
            }
        }
        else
        {
            // Had an existing taint trace.
            td = t.taintData;

            if (data != null) {
                System.arraycopy(data, srcIndex, td, dataIndex, length);
            }
            else {
                Arrays.fill(td, dataIndex, dataIndex + length, null);
            }


            char[] snapshot = (char[]) t.snapshot;
            if (snapshot == null)
            {
                // No snapshot yet, so take one of the whole array.
                t.snapshot = chars.clone();
            }
            else
            {
                // Update the snapshot for the changed range
                System.arraycopy(chars, dataIndex, snapshot, dataIndex, length);
            }

            // This prepends a second trace that shares td and the snapshot with the old one. The
            // new head shadows the old trace on lookup.
            addTaintData(chars, td, t.snapshot);
        }
    }


    private static void setTaintDataImpl(char[] array, TaintData[] data, char[] snapshot)
    {
        if (snapshot == null)
        {
            // With no snapshot provided, check the trace cache to see if this
            // array has a snapshot, and if so, use that.
            TraceInfo t = getTraceInfo(array);
            if ((t == null) || (t.snapshot == null))
            {
                // No existing snapshot, so clone the whole array.
                snapshot = array.clone();
            }
            else
            {
                // Reuse the existing snapshot, refreshed from the array
                snapshot = (char[]) t.snapshot;
                System.arraycopy(array, 0, snapshot, 0, array.length);
            }
        }

        addTaintData(array, data, snapshot);
    }


    public static TaintData[] getTaintData(char[] array)
    {
        TaintData[] result = null;

        if (ObjectHeaderHashcodeAccess.hasIdentityHashcode(array)) {
            result = getTaintDataImpl(array);
        }

        return result;
    }


    private static TaintData[] getTaintDataImpl(char[] array)
    {
        // Drop the taintData for any array indices whose value has changed
        // since the snapshot was taken.
        TaintData[] result = null;

        TraceInfo t = getTaintTracingImpl(array);
        if (t != null)
        {
            char[] snapshot = (char[]) t.snapshot;
            if (snapshot != null)
            {
                TaintData[] taintData = t.taintData;
                if (taintData != null)
                {
                    // taintData must be no longer than the array and its snapshot. Nulled entries
                    // persist in the shared stored array.
                    for (int i = 0; i < taintData.length; i++)
                    {
                        // Clear any non-null taintData whose value changed.
                        if ((taintData[i] != null)  &&  (array[i] != snapshot[i])) {
                            taintData[i] = null;
                        }
                    }

                    result = taintData;
                }
            }
        }

        return result;
    }
}
