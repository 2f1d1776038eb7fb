package com.raltelin.oplus;

/**
 * Represents a range of indexes.
 *
 */
public class IndexRange {

    /**
     * A range of indexes.
     * @param start Starting index (inclusive).
     * @param count Number of indexes.
     */
    public IndexRange(int start, int count) {
        // Nothing is checked: a negative count or an overflowing end is accepted as given.
        this.start = start;
        this.count = count;
    }
    
    /**
     * A range that starts at 0 and has no indexes.
     */
    public IndexRange() {
        this(0, 0);
    }
    
    private int start;
    /**
     * The range indexes count.
     */
    public int getCount() {
        return this.count;
    }
    
    private int count;
    /**
     * The range starting index.
     */
    public int getStart() {
        return this.start;
    }

    /**
     * Ending index (inclusive).
     */
    public int getEnd() {
        // For an empty range the end is start - 1; for start 0, count 0 it is -1.
        return this.getStart() + this.getCount() - 1;
    }
    
    /**
     * Returns true if the index range contains the specified index.
     * @param index The index to check.
     */
    public boolean contains(int index) {
        // An empty range contains nothing because the end falls below the start.
        return (index >= this.getStart() && index <= this.getEnd());
    }
}
