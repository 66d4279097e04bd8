/*
 * Two calls meant to bracket use of a component: open first, then close.
 */
package unnamed;

/**
 * A store or helper that an activity opens while it is resumed and closes when it pauses.
 */
public interface ActionComponent {
    void open();

    void close();
}
