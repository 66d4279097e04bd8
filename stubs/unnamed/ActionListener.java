// Stand-in for the push SDK's listener type (not to be had).
package unnamed;

public interface ActionListener {
    void onEvent(ActionEvent event);
}
