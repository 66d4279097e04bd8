/*
 * Static helpers for random ints and random permutations of an int range, all drawing from one
 * shared Random.
 */
package unnamed;

import java.util.List;
import java.util.Random;

/**
 * Utility class which provides
 * some random values
 * 
 */
public class RandomUtils {
    
    private static final Random random = new Random();
    
    /**
     * @return a non-negative random int below a
     * bound derived from the current time
     */
    public static int nextRandom() {
        // The bound is |nanoTime mod MAX_VALUE| + 1, which lies between 1 and Integer.MAX_VALUE,
        // so it never overflows and is always positive.
        return random.nextInt((int)Math.abs(System.nanoTime() % Integer.MAX_VALUE) + 1); 
    }
    
    public static int nextInt(final int max) {
        // The remainder keeps the result in 0 to max-1; zero or a negative max gives 0.
        return (max > 0) ? (nextRandom() % max) : 0; 
    }
    
    /**
     * Each slot takes a randomly chosen remaining value and removes it, e.g. start 3, end 6 yields
     * a permutation of 3, 4, 5; end <= start gives an empty array.
     */
    public static int[] shuffledRange(final int start, final int end) {
        if (end <= start) {
            return new int[0];
        }
        final List<Integer> range = ListUtils.newList();
        for (int n = start ; n < end ; n++) {
            range.add(n);
        }

        final int[] target = new int[range.size()];
        for (int i=0 ; i<target.length ; i++ ) {
            final int index = nextInt(range.size());
            target[i] = range.get(index);
            range.remove(index);
        }
        return target;
    }
    
    public static int[] shuffledIndices(final int count) {
        return shuffledRange(0, count);
    }
    
}
