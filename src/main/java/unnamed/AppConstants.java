/*
 * Holds process-wide mutable statics that stay null or false until some screen sets them, plus
 * fixed item-type codes. The codes must stay distinct, because they tell folders, images, videos
 * and notes apart.
 */
package unnamed;

/**
 * Paths, item types and flags shared by the calculator lock and the calculator vault screens.
 */
public class AppConstants {

	/** Root of the vault: files/locker1762, set by the calculator lock. */
	public static String lockerPath;
	/** The vault folder now shown. */
	public static String currentPath;
	/** Default folder that restored files go to: external storage / app name. */
	public static String restorePath;
	/** Whether the billing service exists on this device. */
	public static boolean isBillingEnabled;

	public static final int folderType = 0;
	public static final int imageType = 1;
	public static final int videoType = 2;
	public static final int noteType = 3;
}
