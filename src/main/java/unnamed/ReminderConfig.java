/*
 * Immutable holder for the reminder settings. It does no parsing or checks and returns each value
 * as it was given.
 */
package unnamed;

import java.util.ArrayList;

/**
 * The promo config (defaultconfiguration.php): whether the reminders are on, how many a day, and
 * the hours of the day they may go out at.
 */
public class ReminderConfig {
    private final boolean enabled;
    private final int totalPerDay;
    private final ArrayList<String> times;

    public ReminderConfig(boolean enabled, int totalPerDay, ArrayList<String> times) {
        this.enabled = enabled;
        this.totalPerDay = totalPerDay;
        // The list is stored as passed and getTimes returns that same object, so a change on
        // either side is seen by both.
        this.times = times;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTotalPerDay() {
        return totalPerDay;
    }

    public ArrayList<String> getTimes() {
        return times;
    }
}
