/*
 * Static helper that returns a new, empty, mutable ArrayList of the caller's element type.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    private ListUtils() {
    }

    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}
