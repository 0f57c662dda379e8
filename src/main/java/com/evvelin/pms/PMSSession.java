/*
 * Describes a practitioner session: day of week, start and end times, slot length, availability,
 * and the cycle's week count, start date and week number. setCycleDate is the only accessor that
 * alters its input.
 */
package com.evvelin.pms;

public class PMSSession {
    private int dayofweek;
    private int starttime;
    private int endtime;
    private int length;
    private int weeks;
    private String cycleDate;
    private int cycleWeek;
    private boolean avail;
    public PMSSession() {}
    /**
     * This constructor does not set weeks, cycleDate or cycleWeek, so they keep their defaults of
     * 0, null and 0.
     */
    public PMSSession(int day, int start, int end, int len, boolean avail) {
        this.dayofweek = day;
        this.starttime = start;
        this.endtime = end;
        this.length = len;
        this.avail = avail;
    }
    public int getDayOfWeek() { return this.dayofweek; }
    public void setDayOfWeek(int val) { this.dayofweek = val; }
    public int getStartTime() { return this.starttime; }
    public void setStartTime(int val) { this.starttime = val; }
    public int getEndTime() { return this.endtime; }
    public void setEndTime(int val) { this.endtime = val; }
    public int getLength() { return this.length; }
    public void setLength(int val) { this.length = val; }
    public int getWeeks() { return this.weeks; }
    public void setWeeks(int week) { this.weeks = week; }
    public String getCycleDate() { return cycleDate; }
    public void setCycleDate(String cycleDate) {
        // A null argument leaves the previous cycle date in place instead of clearing it.
        // Otherwise the first ten characters are kept, and a shorter string throws
        // StringIndexOutOfBoundsException.
        if (cycleDate != null)
            this.cycleDate = cycleDate.substring(0, 10);
    }
    public int getCycleWeek() { return cycleWeek; }
    public void setCycleWeek(int cycleWeek) { this.cycleWeek = cycleWeek; }

    public boolean isAvail() {
        return avail;
    }

    public void setAvail(boolean avail) {
        this.avail = avail;
    }
}
