/*
 * Lets a list item choose its row layout: ListBinder uses the returned number as an index into its
 * layoutIds.
 */
package unnamed;

public interface ViewTyped {
    public int getViewType();
}
