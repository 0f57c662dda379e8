package com.evvelin.pms;

/**
 * Holds one appointment book (dbo.APPTBOOKSET). timeSlotSize is the number of slots per hour, so
 * 4 gives 15-minute appointments. Start and end times are kept as read.
 */
public class PMSApptBook {
    private int bookId;
    private int timeSlotSize;
    private String startTime;
    private String endTime;
    private String description;

    public PMSApptBook(int bookId, int timeSlotSize, String startTime, String endTime, String description) {
        this.bookId = bookId;
        this.timeSlotSize = timeSlotSize;
        this.startTime = startTime;
        this.endTime = endTime;
        this.description = description;
    }

    public int getBookId() { return bookId; }
    public String getStartTime() { return startTime; }
    public String getEndTime() { return endTime; }
    public String getDescription() { return description; }

    /** Appointment length in minutes: 60 / slots per hour. */
    public int getAppointmentDuration() {
        return 60 / timeSlotSize;
    }

    public int getAppointmentDurationInSecs() {
        return getAppointmentDuration() * 60;
    }
}
