// Stand-in for the analytics SDK's start options (not to be had).
package unnamed;

public class AppLaunchListener {
}
