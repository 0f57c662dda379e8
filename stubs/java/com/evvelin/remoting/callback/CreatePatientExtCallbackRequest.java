// Stand-in for the booking-server client library's create-patient (extended details) request (com.evvelin.remoting.callback.CreatePatientExtCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientExtDTO;

public class CreatePatientExtCallbackRequest extends CallbackRequest {

    private PatientExtDTO patient;

    public PatientExtDTO getPatient() { return patient; }
    public void setPatient(PatientExtDTO patient) { this.patient = patient; }
}
