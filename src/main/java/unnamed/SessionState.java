package unnamed;

/**
 * Session state class
 * 
 */
public class SessionState {
	/** Login status */
	public boolean loggedIn;
	/** Filter mode, 0=All, 1=Images, 2=anything else */
	public int filterMode;
	/** Id of the folder last shown */
	public int folderId;
}
