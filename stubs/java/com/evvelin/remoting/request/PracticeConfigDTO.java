// Stand-in for the booking-server client library's practice configuration (a null sync time means never synced) (com.evvelin.remoting.request.PracticeConfigDTO).
package com.evvelin.remoting.request;

import java.io.Serializable;
import java.sql.Timestamp;

public class PracticeConfigDTO implements Serializable {

    private String name;
    private Timestamp userContactLastSynced;
    private Timestamp appointmentLastSynced;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Timestamp getUserContactLastSynced() { return userContactLastSynced; }
    public void setUserContactLastSynced(Timestamp userContactLastSynced) { this.userContactLastSynced = userContactLastSynced; }
    public Timestamp getAppointmentLastSynced() { return appointmentLastSynced; }
    public void setAppointmentLastSynced(Timestamp appointmentLastSynced) { this.appointmentLastSynced = appointmentLastSynced; }
}
