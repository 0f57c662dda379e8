// Stand-in for the booking-server client library's free slot record (com.evvelin.remoting.request.AvailableBookingTimeDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.util.Objects;

public class AvailableBookingTimeDTO implements Serializable {

    private String resourceId;
    private String date;
    private String startTime;
    private String endTime;

    public String getResourceId() { return resourceId; }
    public void setResourceId(String resourceId) { this.resourceId = resourceId; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AvailableBookingTimeDTO)) return false;
        AvailableBookingTimeDTO other = (AvailableBookingTimeDTO) o;
        return Objects.equals(resourceId, other.resourceId) && Objects.equals(date, other.date)
                && Objects.equals(startTime, other.startTime) && Objects.equals(endTime, other.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(resourceId, date, startTime, endTime);
    }
}
