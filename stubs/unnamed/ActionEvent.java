// Stand-in for the push SDK's opened-notification event (not to be had).
package unnamed;

public class ActionEvent {
    public Payload payload = new Payload();
    public int notificationId;

    public static class Payload {
        public Object link;
    }
}
