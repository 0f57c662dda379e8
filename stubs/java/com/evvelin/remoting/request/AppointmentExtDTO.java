// Stand-in for the booking-server client library's appointment create/update/delete record (com.evvelin.remoting.request.AppointmentExtDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;

public class AppointmentExtDTO implements Serializable {

    private long id;
    private String operation;
    private String date;
    private String time;
    private int durationInMins;
    private String appointmentType;
    private String appointmentCode;
    private String createdByUserId;
    private String updatedByUserId;
    private long patientId;
    private String practitionerId;
    private Boolean urgent;
    private String reason;
    private String comment;
    private int recordStatus;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getOperation() { return operation; }
    public void setOperation(String operation) { this.operation = operation; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public int getDurationInMins() { return durationInMins; }
    public void setDurationInMins(int durationInMins) { this.durationInMins = durationInMins; }
    public String getAppointmentType() { return appointmentType; }
    public void setAppointmentType(String appointmentType) { this.appointmentType = appointmentType; }
    public String getAppointmentCode() { return appointmentCode; }
    public void setAppointmentCode(String appointmentCode) { this.appointmentCode = appointmentCode; }
    public String getCreatedByUserId() { return createdByUserId; }
    public void setCreatedByUserId(String createdByUserId) { this.createdByUserId = createdByUserId; }
    public String getUpdatedByUserId() { return updatedByUserId; }
    public void setUpdatedByUserId(String updatedByUserId) { this.updatedByUserId = updatedByUserId; }
    public long getPatientId() { return patientId; }
    public void setPatientId(long patientId) { this.patientId = patientId; }
    public String getPractitionerId() { return practitionerId; }
    public void setPractitionerId(String practitionerId) { this.practitionerId = practitionerId; }
    public Boolean isUrgent() { return urgent; }
    public void setUrgent(Boolean urgent) { this.urgent = urgent; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public int getRecordStatus() { return recordStatus; }
    public void setRecordStatus(int recordStatus) { this.recordStatus = recordStatus; }
}
