// Stand-in for the booking-server client library's create/update/delete-appointment request (com.evvelin.remoting.callback.CreateUpdateAppointmentCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.AppointmentExtDTO;

public class CreateUpdateAppointmentCallbackRequest extends CallbackRequest {

    private AppointmentExtDTO apptDTO;

    public AppointmentExtDTO getApptDTO() { return apptDTO; }
    public void setApptDTO(AppointmentExtDTO apptDTO) { this.apptDTO = apptDTO; }
}
