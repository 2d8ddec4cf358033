package com.jalvelio.backupset;

/**
 * To simulate the property of
 * <em>being included by multiple backup sets</em>
 * in an efficient manner, we use a bit field to allow "and"ing and "or"ing backup set properties.
 * <p/>
 * This class is immutable.
 * <p/>
 * This class is a <em>thin adapter</em> for <em>boxing</em> an int value.
 */
public class BackupSetBitSet
{
    /**
     * The bits of the backup sets represented by this instance, one bit per backup set id.
     */
    private final int set;

    /**
     * Only reachable through the factories, so every instance comes from either raw bits or a
     * single id.
     */
    private BackupSetBitSet(final int set)
    {
        this.set = set;
    }

    // Factory methods

    /**
     * Constructs a bit set using a value obtained by calling {@link #toBits()}
     */
    public static BackupSetBitSet fromBits(final int set)
    {
        return new BackupSetBitSet(set);
    }

    public static BackupSetBitSet fromID(final int id)
    {
        // Make sure the id maps to a bit of an int
        if(id < 0)
            throw new IllegalArgumentException("The id may not be negative");
        // Ids 0 to 31 map to the 32 bits of an int; shifting by 32 or more would wrap in Java, so
        // such ids are rejected.
        if(id > 31)
            throw new IllegalArgumentException("The id's value may not exceed 32 bits");

        // Shift 1 left by 'id' bits
        final int set = 0x0000_0000_0000_0000 | (1 << id);
        return new BackupSetBitSet(set);
    }

    // Queries

    public BackupSetBitSet or(final BackupSetBitSet backupSetBitSet)
    {
       // Union of both sets; for example ids 0 and 3 give bits 0b1001, which is 9.
       return new BackupSetBitSet(set | backupSetBitSet.set);
    }

    /**
     * Queries if one set of bits, in this case a single backup set's bit (which may be a set of multiple bits)
     * is already a part of (the set represented by) this backup set bits or not.
     * An empty set is never included.
     */
    public boolean includes(final BackupSetBitSet backupSetBitSet)
    {
        // Keeps only the bits both sets share; every bit of the argument must survive for the set
        // to count as included.
        final int compare = set & backupSetBitSet.set;
        // The non-zero check makes an argument of 0 never included, even though all of its bits
        // trivially match.
        return compare != 0 && compare == backupSetBitSet.set;
    }

    public int toBits()
    {
        return set;
    }

    // Boilerplate

    @Override
    public boolean equals(final Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;

        final BackupSetBitSet that = (BackupSetBitSet) o;

        if(set != that.set)
            return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // The bits themselves serve as the hash, which keeps it consistent with equals comparing
        // only the bits.
        return set;
    }
}
