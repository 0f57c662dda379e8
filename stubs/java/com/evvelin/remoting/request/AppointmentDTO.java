// Stand-in for the booking-server client library's appointment upload record (com.evvelin.remoting.request.AppointmentDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

public class AppointmentDTO implements Serializable {

    private long id;
    private long patientId;
    private long doctorId;
    private int recordStatus;
    private String patientMobile;
    private String patientFirstName;
    private String patientLastName;
    private String doctorMobile;
    private String doctorProviderNumber;
    private Date patientDateOfBirth;
    private Timestamp appointmentDate;
    private Timestamp createdDate;
    private int appointmentTypeId;
    private String appointmentTypeDesc;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getPatientId() { return patientId; }
    public void setPatientId(long patientId) { this.patientId = patientId; }
    public long getDoctorId() { return doctorId; }
    public void setDoctorId(long doctorId) { this.doctorId = doctorId; }
    public int getRecordStatus() { return recordStatus; }
    public void setRecordStatus(int recordStatus) { this.recordStatus = recordStatus; }
    public String getPatientMobile() { return patientMobile; }
    public void setPatientMobile(String patientMobile) { this.patientMobile = patientMobile; }
    public String getPatientFirstName() { return patientFirstName; }
    public void setPatientFirstName(String patientFirstName) { this.patientFirstName = patientFirstName; }
    public String getPatientLastName() { return patientLastName; }
    public void setPatientLastName(String patientLastName) { this.patientLastName = patientLastName; }
    public String getDoctorMobile() { return doctorMobile; }
    public void setDoctorMobile(String doctorMobile) { this.doctorMobile = doctorMobile; }
    public String getDoctorProviderNumber() { return doctorProviderNumber; }
    public void setDoctorProviderNumber(String doctorProviderNumber) { this.doctorProviderNumber = doctorProviderNumber; }
    public Date getPatientDateOfBirth() { return patientDateOfBirth; }
    public void setPatientDateOfBirth(Date patientDateOfBirth) { this.patientDateOfBirth = patientDateOfBirth; }
    public Timestamp getAppointmentDate() { return appointmentDate; }
    public void setAppointmentDate(Timestamp appointmentDate) { this.appointmentDate = appointmentDate; }
    public Timestamp getCreatedDate() { return createdDate; }
    public void setCreatedDate(Timestamp createdDate) { this.createdDate = createdDate; }
    public int getAppointmentTypeId() { return appointmentTypeId; }
    public void setAppointmentTypeId(int appointmentTypeId) { this.appointmentTypeId = appointmentTypeId; }
    public String getAppointmentTypeDesc() { return appointmentTypeDesc; }
    public void setAppointmentTypeDesc(String appointmentTypeDesc) { this.appointmentTypeDesc = appointmentTypeDesc; }
}
