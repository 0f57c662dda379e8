// Stand-in for the booking-server client library's billable service item (com.evvelin.remoting.request.ServiceItemDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.time.LocalDate;

public class ServiceItemDTO implements Serializable {

    private int mbsItemNumber;
    private LocalDate serviceDate;

    public int getMbsItemNumber() { return mbsItemNumber; }
    public void setMbsItemNumber(int mbsItemNumber) { this.mbsItemNumber = mbsItemNumber; }
    public LocalDate getServiceDate() { return serviceDate; }
    public void setServiceDate(LocalDate serviceDate) { this.serviceDate = serviceDate; }
}
