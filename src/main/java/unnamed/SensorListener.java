/*
 * One abstract callback; implementers extend it as a class rather than implement an interface.
 */
package unnamed;

/**
 * Told by SensorHelper when the phone is turned face down.
 */
public abstract class SensorListener {
    public abstract void onFaceDown();
}
