// Stand-in for the booking-server client library's booking record (com.evvelin.remoting.request.BookingDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class BookingDTO implements Serializable {

    private long id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String mobile;
    private String medicareNumber;
    private LocalDate dateOfBirth;
    private String startDate;
    private String startTime;
    private String bookingReference;
    private String pmsBookingId;
    private LocalDateTime createdTimestamp;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }
    public String getMiddleName() { return middleName; }
    public void setMiddleName(String middleName) { this.middleName = middleName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getMedicareNumber() { return medicareNumber; }
    public void setMedicareNumber(String medicareNumber) { this.medicareNumber = medicareNumber; }
    public LocalDate getDateOfBirth() { return dateOfBirth; }
    public void setDateOfBirth(LocalDate dateOfBirth) { this.dateOfBirth = dateOfBirth; }
    public String getStartDate() { return startDate; }
    public void setStartDate(String startDate) { this.startDate = startDate; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getBookingReference() { return bookingReference; }
    public void setBookingReference(String bookingReference) { this.bookingReference = bookingReference; }
    public String getPmsBookingId() { return pmsBookingId; }
    public void setPmsBookingId(String pmsBookingId) { this.pmsBookingId = pmsBookingId; }
    public LocalDateTime getCreatedTimestamp() { return createdTimestamp; }
    public void setCreatedTimestamp(LocalDateTime createdTimestamp) { this.createdTimestamp = createdTimestamp; }
}
