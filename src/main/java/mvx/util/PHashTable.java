package mvx.util;

import java.util.Dictionary;
import java.util.Enumeration;

import mvx.runtime.FNDMessage;

/**
 *
 * Repository for key/value pairs.<br>
 * This class repository class is very similar to java.util.Hashtable but
 * it utilises partitions and faster hashing schemes.
 *
 */
public final class PHashTable extends Dictionary {
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/7 $";
    /**
     * The maximum capacity, used if a higher value is specified
     * in the constructor.
     */
    public static final int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * The load factor used when none specified in constructor.
     */
    public static final float DEFAULT_LOAD_FACTOR = 0.75f;
    /**
     * The default initial capacity.
     */
    public static final int DEFAULT_INITIAL_CAPACITY = 7;

    /**
     * On rehash, a partition's capacity is multiplied by this factor before being passed to
     * PrimeFinder.getPrime.
     */
    public static final float GROWTHFACTOR = 2.0f;

    /**
     * Default hashing calculator
     */
    public static final class DefaultHashCalc implements IHashCalc {
        /**
         * Returns index for hash code h.
         */
        public int indexFor(int hash, int length, Object value) {
            // Parsed as (hash - (hash << 7)) & (length - 1), i.e. -127 * hash masked by length -
            // 1, so for a positive length the result lies in 0..length-1. Example: hash 1 with
            // length 8 gives -127 & 7 = 1.
            return hash - (hash << 7) & (length - 1);
        }

        /**
         * Calculate hash.
         *
         * @param value Object value.
         * @return int value.
         */
        public int getHash(Object value) {
            return value.hashCode();
        }

    }

    /**
     * The total number of mappings in the hash table.
     */
    private volatile int i_totalSize = 0;

    /**
     * The number of paritions.
     */
    private byte i_noPartitions;

    /**
     * The load factor for the hash table.
     */
    private float i_loadFactor;

    /**
     * The initial capacity of each partition table.
     */
    private int i_initialCapacity;

    /**
     * The array containing the partition objects.
     */
    private Partition[] i_partitions;

    /**
     * The method which calculates the hash for the table.
     */
    private IHashCalc i_tableHashCalculator;

    /**
     * The method which calculates the hash for the partitions.
     */
    private IHashCalc i_partitionHashCalculator;




    /**
     * indexFor must return a value in 0..partitionSize-1. It is called once with the partition
     * count to pick a partition and once with the partition capacity to pick a bucket. getHash
     * must stay stable while a key is stored and agree with the equality the lookup uses, or the
     * entry can no longer be reached.
     */
    public static interface IHashCalc {

        /**
         * Returns index for hash code h.
         *
         * @param hash hash value.
         * @param partitionSize partition size.
         * @param key key.
         * @return int index value.
         */
        public int indexFor(int hash, int partitionSize, Object key);


        /**
         * Calculate hash.
         *
         * @param key Object value.
         * @return int value.
         */
        public int getHash(Object key);
    }

    /**
     * Chain node. hash holds the table calculator's hash of the key, so rehash can place entries
     * without calling getHash again.
     */
    private static final class Entry {
        /**
         * The key hash value.
         */
        int hash;

        /**
         * The key.
         */
        Object key;


        /**
         * The value.
         */
        Object value;
        /**
         * The next entry in the bucket list.
         */
        Entry next;


        public Entry(int theHash, Object theKey, Object theValue) {
            hash = theHash;
            key = theKey;
            value = theValue;
        }
    }

    /**
     * Comparator for key and value.
     */
    public static interface IComparator {

        /**
         * Comparator method.
         *
         * @param objKey Key object.
         * @param objValue Value object.
         * @param compareObject Object to compare with (optional)
         * @return boolean True if EQUAL.
         */
        public boolean equals(Object objKey, Object objValue,
                              Object[] compareObject);
    }

    /**
     * Per-partition state. After construction, every field and the table contents are read and
     * written only while holding this partition's monitor.
     */
    private static final class Partition {
        /**
         * The table ( LIFO of key/value pairs ).
         */
        Entry[] table;

        /**
         * The number of buckets used in the table.
         */
        int noOccupiedBuckets;

        /**
         * The number of collisions.
         */
        int noCollisions;


        /**
         * The table capacity.
         */
        int capacity;

        /**
         * The size threshold.
         */
        int threshold;

        /**
         * The number of keys.
         */
        int size;


        /**
         * The number of times this table has been structurally modified.
         */
        int modCount;
    }


    /**
     * Constructs a new, empty PHashTable with the specified number of
     * partitions, initial capacity and load factor.
     *
     * @param partitions the number of partitions to start with.
     * @param initialCapacity the initial capacity.
     * @param loadFactor the load factor.
     * @param objPartKeyCalc The partition hashing calculation object.
     * @param objTabKeyCalc The table hashing calculation object.
     * @throws IllegalArgumentException if the initial capacity is not
     * positive, the load factor is nonpositive or the number of partitions
     * is outside the byte range.
     */
    public PHashTable(int partitions, int initialCapacity, float loadFactor,
                      PHashTable.IHashCalc objPartKeyCalc,
                      PHashTable.IHashCalc objTabKeyCalc) {
        if (initialCapacity < 0)
            throw new IllegalArgumentException(
                FNDMessage.FND0001(initialCapacity));
        if (initialCapacity > MAXIMUM_CAPACITY)
            initialCapacity = MAXIMUM_CAPACITY;
        if (loadFactor <= 0 || Float.isNaN(loadFactor))
            throw new IllegalArgumentException(
                FNDMessage.FND0002(loadFactor));
        // Only a zero capacity can reach this check, since negative values and bad load factors
        // were rejected above. It throws without a message.
        if (initialCapacity <= 0 || loadFactor <= 0.0) {
            throw new IllegalArgumentException();
        }

        i_loadFactor = loadFactor;
        // A null calculator falls back to DefaultHashCalc. The table and partition calculators are
        // independent of each other.
        if (objPartKeyCalc != null)
            i_partitionHashCalculator = objPartKeyCalc;
        else
            i_partitionHashCalculator = new DefaultHashCalc();

        if (objTabKeyCalc != null)
            i_tableHashCalculator = objTabKeyCalc;
        else
            i_tableHashCalculator = new DefaultHashCalc();

        // The count is stored in a byte, so values outside -128..127 are rejected. At least one
        // partition is needed for any key to find a slot, and a negative count throws
        // NegativeArraySizeException at the allocation below.
        if (partitions > Byte.MAX_VALUE || partitions <Byte.MIN_VALUE )
            throw new IllegalArgumentException(
                FNDMessage.FND0003(Integer.toString(partitions),Byte.toString((byte)Byte.MIN_VALUE),Byte.toString((byte)Byte.MAX_VALUE)));
        i_noPartitions = (byte)partitions;
        // Every partition starts with this same capacity, taken after the clamp to
        // MAXIMUM_CAPACITY.
        i_initialCapacity = PrimeFinder.getPrime(initialCapacity);
        i_partitions = new Partition[partitions];
        // The array is filled from the last index down, and each partition gets its own table.
        while ( partitions-- >0) {
            Partition curPartition = new Partition();
            curPartition.table = new Entry[i_initialCapacity];
            curPartition. capacity=i_initialCapacity;
            // The product is truncated: a capacity of 7 with load factor 0.75 gives a threshold of
            // 5.
            curPartition.threshold =(int)(i_initialCapacity*i_loadFactor);
             i_partitions[partitions]=curPartition;

        }
    }

    /**
     * Constructs a new, empty PHashTable with the specified number of
     * partitions, initial capacity and load factor.
     *
     * @param partitions the number of partitions to start with.
     * @param initialCapacity the initial capacity of each partition.
     * @param loadFactor the load factor.
     * @throws IllegalArgumentException if the initial capacity is not
     * positive or the load factor is nonpositive.
     */
    public PHashTable(int partitions, int initialCapacity, float loadFactor) {
        this(partitions, initialCapacity, loadFactor, null, null);
    }

    /**
     * Constructs a new, empty PHashTable with the specified number of
     * partitions, initial capacity and default load factor (0.75).
     *
     * @param partitions the number of partitions to start with.
     * @param initialCapacity the initial capacity of each partition.
     */
    public PHashTable(int partitions, int initialCapacity) {
        this(partitions, initialCapacity, DEFAULT_LOAD_FACTOR, null, null);
    }

    /**
     * Constructs a new, empty PHashTable with the specified number of
     * partitions, initial capacity (DEFAULT_INITIAL_CAPACITY) and default
     * load factor (0.75).
     *
     * @param partitions the number of partitions to start with.

     */
    public PHashTable(int partitions) {
        this(partitions, DEFAULT_INITIAL_CAPACITY, DEFAULT_LOAD_FACTOR, null, null);
    }


    /**
     * <b>WARNING</b> - no check carried out to see if the key exists already.
     * The new entry is always added in front of the bucket list, so an
     * existing entry with the same key is shadowed but not removed.
     *
     * @param key key.
     * @param value - value.
     * @return always null.
     */
    public Object put(Object key, Object value) {

        // With the default calculators, a null key throws NullPointerException here, before any
        // lock is taken. hByte is stored in the entry, while hPartition only picks the partition.
        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        // Choosing the partition needs no lock, since i_partitions and i_noPartitions are set once
        // in the constructor and never reassigned.
        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        // The entry is allocated before locking, so the locked section covers only the linking.
        PHashTable.Entry e1 = new PHashTable.Entry(hByte,
            key, value);
        // The bucket index is computed only after taking the partition lock, because rehash
        // replaces both table and capacity. An index taken from a stale capacity could fall
        // outside the new array or point at the wrong chain.
        synchronized (curPartition) {
            /* find the position in the bucket*/
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            PHashTable.Entry e2 =
                curPartition.table[indexBucket];
            // The entry is prepended without scanning the chain, so an equal key stays stored and
            // size counts both. Lookups find the newest one.
            e1.next = e2;
            curPartition.table[indexBucket] = e1;
            curPartition.size++;

            /* check is there the first value in the bucket: is yes, check for rehash*/
            if (e2 == null) {
                curPartition.noOccupiedBuckets++;
            }

            /* the bucket already held an entry: count the collision */
            else curPartition.noCollisions++;

            // The threshold is checked after the insert, so the partition grows once its size
            // reaches capacity times load factor. A threshold of 0 makes the first insert rehash.
            if (curPartition.size >=
                    curPartition.threshold)
                rehash(curPartition);

        }
        // The total is updated after the partition lock is released, so size() can briefly trail
        // the partitions. The table monitor guards every write to i_totalSize.
        synchronized (this) { i_totalSize++; }

        return null;
    }

    /**
     * Method which replaces or inserts new record with the given key.
     *
     * @param key key.
     * @param value - value.
     * @return the original value (null if a new one inserted).
     */
    public Object replace(Object key, Object value) {

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        Object valueReturn=null;

        synchronized (curPartition) {
            /* find the position in the bucket*/
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            PHashTable.Entry curr =
                curPartition.table[indexBucket];
            while ( curr!=null ) {
                if (curr.hash == hByte && key.equals(curr.key)) {
                    valueReturn=curr.value;
                    curr.value=value;
                    break;
                }
                curr = curr.next;
            }
            if (valueReturn == null) {

                    PHashTable.Entry e1 = new PHashTable.Entry(hByte,
                        key, value);
                    curr =
                            curPartition.table[indexBucket];
                    if ( curr != null ) {
                        e1.next = curr;
                        curPartition.noCollisions++;
                    } else {
                        curPartition.noOccupiedBuckets++;
                    }
                    curPartition.table[indexBucket] = e1;
                     // The table monitor is taken here while the partition monitor is held. Keep
                     // the order partition first, then table, and never take a partition lock
                     // while holding this.
                     synchronized (this) { i_totalSize++; }
                    curPartition.size++;

                    if (curPartition.size >=
                        curPartition.threshold)
                        rehash(curPartition);
            }
        }

        return valueReturn;

    }

    /**
     * Method which replaces or inserts new record, matching entries with
     * the given comparator.
     *
     * @param key Key object.
     * @param value Value object.
     * @param objToCompare Object to compare with.
     * @param comp Comparator.
     * @return the original value (null if a new one inserted).
     */
    public Object replace(Object key, Object value,
                          PHashTable.IComparator comp,
                          Object[] objToCompare) {

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        Object valueReturn=null;

        synchronized (curPartition) {
            /* find the position in the bucket*/
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            PHashTable.Entry curr =
                curPartition.table[indexBucket];
            while (curr != null) {
                // The comparator sees the stored key and value plus objToCompare. The key argument
                // only selects the partition and bucket, so the entries it should match must have
                // been stored under a key with the same hashes.
                if (curr.hash == hByte &&
                        comp.equals(curr.key, curr.value, objToCompare)) {
                    valueReturn = curr.value;
                    curr.value = value;
                    break;
                }
                curr = curr.next;
            }
            if (valueReturn == null) {
                PHashTable.Entry e1 = new PHashTable.Entry(hByte, key, value);
                curr = curPartition.table[indexBucket];
                if (curr != null) {
                    e1.next = curr;
                    curPartition.noCollisions++;
                } else {
                    curPartition.noOccupiedBuckets++;
                }
                curPartition.table[indexBucket] = e1;
                synchronized (this) { i_totalSize++; }
                curPartition.size++;

                if (curPartition.size >= curPartition.threshold)
                    rehash(curPartition);
            }
        }
        return valueReturn;
    }


    /**
     * Rehashes the contents of the partition table into a new table with a
     * larger capacity.  This method is called automatically when the
     * partition reaches its threshold.
     */
    private void rehash(Partition objPartition) {

        // This is called only from inserting methods while the partition's monitor is held. All
        // fields of objPartition are replaced together under that lock, and entries are relinked,
        // not copied.
        int newNoBuckets = 0;
        int newNoCollisions = 0;

        Entry[] oldTable = objPartition.table;
        // The requested size is the capacity times GROWTHFACTOR, truncated; a capacity of 7 asks
        // for 14.
        int newCapacity = PrimeFinder.getPrime(
            (int)(objPartition.capacity * GROWTHFACTOR));

        Entry[] newTable = new Entry[newCapacity];

        /* move the existing entries into the new table */
        int i = objPartition.capacity;
        // Old buckets are walked from the top index down and each entry is pushed onto the front
        // of its new chain, so entries that stay together come out in reverse order.
        while (i-- > 0) {
            Entry old = oldTable[i];
            while (old != null) {
                Entry current = old;
                // The successor must be saved before current.next is overwritten, or the rest of
                // the old chain is lost.
                old = old.next;

                /* calculate the new placement (with possible collisions) */
                int newHashindex = i_tableHashCalculator.indexFor(current.hash,
                    newCapacity, current.key);
                /*add to the new table*/
                current.next = newTable[newHashindex];

                // An entry landing in an empty slot starts a bucket, and one landing on an
                // existing chain counts as a collision, the same rule put uses.
                if (current.next == null)
                    newNoBuckets++;
                else
                    newNoCollisions++;

                newTable[newHashindex] = current;
            }
        }
        objPartition.table = newTable;
        objPartition.noOccupiedBuckets = newNoBuckets;
        objPartition.noCollisions = newNoCollisions;
        objPartition.capacity = newCapacity;
        objPartition.threshold = (int)(newCapacity * i_loadFactor);
        objPartition.modCount++;
    }


    /**
     * Retrieves value for key.
     *
     * @param key key as byte array.
     * @return The value or null if not found.
     */
    public final Object get(byte[] key) {
        // Byte array keys need calculators that hash the contents. DefaultHashCalc uses the
        // array's identity hashCode, so an equal array built separately lands in another partition
        // or bucket and is not found.
        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        PHashTable.Entry e2 = null;
        Object result = null;

        synchronized (curPartition) {
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            e2 = curPartition.table[indexBucket];

            while (e2 != null) {
                // The cast assumes every key sharing this bucket and hash is a byte[]; any other
                // key type there throws ClassCastException.
                if (e2.hash == hByte &&
                    compareByteArray((byte[]) e2.key, key)) {
                    result = e2.value;
                    break;
                }
                e2 = e2.next;
            }
        }
        return result;
    }

    /**
     * Method which compares two byte arrays.
     *
     * @param a array a.
     * @param b array b.
     * @return TRUE if equal.
     */
    private static final boolean compareByteArray(byte[] a, byte[] b) {
        // A null argument throws NullPointerException, and arrays of different length never match.
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }


    /**
     * Returns the value to which the specified key is mapped in this table.
     *
     * @param key key value.
     * @return the value to which the key is mapped in this hashtable;
     * <code>null</code> if the key is not mapped to any value in
     * this hashtable.
     */
    public Object get(Object key) {
        // A byte[] passed through an Object-typed reference reaches this overload, which compares
        // keys with equals, i.e. by array identity.
        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        PHashTable.Entry e2 = null;
        Object result = null;

        synchronized (curPartition) {
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            e2 = curPartition.table[indexBucket];

            while (e2 != null) {
                // Comparing the stored hash first skips equals for entries that only share a
                // bucket.
                if (e2.hash == hByte && key.equals(e2.key)) {
                    result = e2.value;
                    break;
                }
                e2 = e2.next;
            }
        }
        return result;
    }


    /**
     * Method which retrieves a value, matching entries with the given
     * comparator.
     *
     * @param key key.
     * @param comp Comparator to use.
     * @param objToCompare Object to compare with.
     * @return The value.
     */
    public Object get(Object key, PHashTable.IComparator comp,
                      Object[] objToCompare) {
        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];

        PHashTable.Entry e2 = null;
        Object result = null;

        synchronized (curPartition) {
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity,key);
            e2 = curPartition.table[indexBucket];

            while (e2 != null) {
                if (e2.hash == hByte &&
                    comp.equals(e2.key, e2.value, objToCompare)) {
                    result = e2.value;
                    break;
                }
                e2 = e2.next;
            }
        }
        return result;
    }


    /**
     * Returns the number of keys in this hashtable.
     *
     * @return the number of keys in this hashtable.
     */
    public int size() {
        // i_totalSize is volatile, so this reads the latest count without locking. It counts every
        // put, including duplicates.
        return i_totalSize;
    }


    /**
     * Tests if this hashtable maps no keys to values.
     *
     * @return <code>true</code> if this hashtable maps no keys to values;
     * <code>false</code> otherwise.
     */

    public boolean isEmpty() {
        return i_totalSize == 0;
    }


    /**
     * Method which removes record with the given key.
     *
     * @param key Key value.
     * @return the old value if any (null if a non existing).
     */
    public Object remove(Object key) {
        Object result = null;
        PHashTable.Entry e1 = null;

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];
        synchronized (curPartition) {

            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);

            PHashTable.Entry e2 =
                curPartition.table[indexBucket];

            while (e2 != null) {
                if (e2.hash == hByte && key.equals(e2.key)) {
                    result = e2.value;
                    // Only unlinking the head can empty a bucket, so noOccupiedBuckets drops only
                    // when the head had no successor. noCollisions is left unchanged here and is
                    // recomputed on the next rehash.
                    if (e1 == null) {
                        curPartition.table[indexBucket] = e2.next;
                        if (e2.next == null)
                            curPartition.noOccupiedBuckets--;
                    } else
                        e1.next = e2.next;
                    // With duplicates from put, the first match in the chain (the newest) is
                    // removed, and the older entry becomes visible again.
                    curPartition.size--;
                    break;
                }
                e1 = e2;
                e2 = e2.next;
            }
        }
        if (result != null) synchronized (this) { i_totalSize--; }
        return result;
    }

    /**
     * Method which removes record with byte key.
     *
     * @param key Key value.
     * @return the old value if any (null if a non existing).
     */
    public Object remove(byte[] key) {
        Object result = null;
        PHashTable.Entry e1 = null;

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];
        synchronized (curPartition) {

            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity,key);

            PHashTable.Entry e2 =
                curPartition.table[indexBucket];

            while (e2 != null) {
                if (e2.hash == hByte &&
                        compareByteArray((byte[])e2.key, key)) {
                    result = e2.value;
                    if (e1 == null) {
                        curPartition.table[indexBucket] = e2.next;
                        if (e2.next == null)
                            curPartition.noOccupiedBuckets--;
                    } else
                        e1.next = e2.next;
                    curPartition.size--;
                    break;
                }
                e1 = e2;
                e2 = e2.next;
            }
        }
        if (result != null) synchronized (this) { i_totalSize--; }
        return result;
    }


    /**
     * Method which removes a record, matching entries with the given
     * comparator.
     *
     * @param key key value
     * @param comp Comparator to use
     * @param objToCompare - object to use in the comparison (optional)
     * @return the old value if any (null if a non existing).
     */
    public Object remove(Object key, PHashTable.IComparator comp,
                         Object[] objToCompare) {
        Object result = null;
        PHashTable.Entry e1 = null;

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];
        synchronized (curPartition) {

            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity,key);

            PHashTable.Entry e2 =
                curPartition.table[indexBucket];

            while (e2 != null) {
                if (e2.hash == hByte &&
                        comp.equals(e2.key, e2.value, objToCompare)) {
                    result = e2.value;
                    if (e1 == null) {
                        curPartition.table[indexBucket] = e2.next;
                        if (e2.next == null)
                            curPartition.noOccupiedBuckets--;
                    } else
                        e1.next = e2.next;
                    curPartition.size--;
                    break;
                }
                e1 = e2;
                e2 = e2.next;
            }
        }
        if (result != null) synchronized (this) { i_totalSize--; }
        return result;
    }


    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param key possible key.
     * @return <code>true</code> if the specified object is a key in this
     * hashtable; <code>false</code> otherwise.
     * @see Object#equals(Object)
     */

    public boolean containsKey(Object key) {

        int hByte = i_tableHashCalculator.getHash(key);
        int hPartition = i_partitionHashCalculator.getHash(key);
        int indexBucket = i_partitionHashCalculator.indexFor(hPartition,
            i_noPartitions, key);

        PHashTable.Partition curPartition =
            i_partitions[indexBucket];
        boolean result = false;

        synchronized (curPartition) {
            indexBucket =
                i_tableHashCalculator.indexFor(hByte,
                    curPartition.capacity, key);
            PHashTable.Entry e2 =
                curPartition.table[indexBucket];

            while (e2 != null) {
                if (e2.hash == hByte && key.equals(e2.key)) {
                    result = true;
                    break;
                }
                e2 = e2.next;
            }
        }
        return result;
    }

    /**
     * Not implemented.
     *
     * @return null.
     */
    public Enumeration elements() {
        return null;
    }

    /**
     * Not implemented.
     *
     * @return null.
     */
    public Enumeration keys() {
        return null;
    }
}
