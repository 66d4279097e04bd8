package unnamed;

/**
 * Clock-face conversions. 360 degrees is 12 hours or 60 minutes or seconds, so an hour is 30
 * degrees and a minute or second is 6.
 */
public class Angles {

	/**
	 * Convert the passed in degrees to hours
	 *
	 * @param degrees the angle to be converted
	 * @return the hour equivalent, e.g. 30 degrees equals 1 hour.
	 */
	public static final float degreesToHours(float degrees) {
		// e.g. 90 degrees gives 3 hours.
		return degrees / 30f;
	}
	/**
	 * Convert the passed in hours to degrees
	 * @param hours 
	 * @return the angle equivalent of hours
	 */
	public static final float hoursToDegrees(float hours) {
		return hoursMinutesToDegrees(hours, 0);
	}

    /**
     * Convert a hour and minutes angle to degrees
     * @param hours
     * @param minutes
     * @return the angle equivalent of hours and minutes
     */
    public static final float hoursMinutesToDegrees(float hours, float minutes) {
        // 5 * 6 is 30 degrees per hour; e.g. 2 h 30 min gives (0.5 + 2) * 30 = 75.
        return ((minutes / 60f) + hours) * 5 * 6;
    }
	/**
	 * Convert a given angle in degrees to minutes
	 * @param degrees
	 * @return the equivalent minute angle
	 */
	public static final float degreesToMinutes(float degrees) {
		// e.g. 90 degrees gives 15 minutes.
		return degrees / 6f;
	}
	/**
	 * Convert a minute angle to degrees
	 * @param minutes
	 * @return the angle equivalent of the minutes
	 */
	public static final float minutesToDegrees(float minutes) {
		return minutesSecondsToDegrees(minutes, 0);
	}
	/**
	 * Given a minutes and seconds angles, return the total degrees that total to
	 * @param minutes
	 * @param seconds
	 * @return the total angle in degrees
	 */
	public static final float minutesSecondsToDegrees(float minutes, float seconds) {
		// e.g. 10 min 30 s gives 10.5 * 6 = 63 degrees.
		return ((seconds / 60f) + minutes) * 6f;
	}
	/**
	 * Convert a given second angle to degrees
	 * @param seconds
	 * @return the angle equivalent of the passed in seconds
	 */
	public static final float secondsToDegrees(float seconds) {
		// e.g. 15 s gives 90 degrees.
		return seconds * 6f;
	}

	/**
	 * Angles for each hour!
	 */
	public static final float[] hourAngles = {0f,
		30f, 60f, 90f,
		120f, 150f, 180f,
		210f, 240f, 270f,
		300f, 330f
	};
	
}
