// Stand-in for the booking-server client library's create-patient request (com.evvelin.remoting.callback.CreatePatientCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientDTO;

public class CreatePatientCallbackRequest extends CallbackRequest {

    private PatientDTO patient;

    public PatientDTO getPatient() { return patient; }
    public void setPatient(PatientDTO patient) { this.patient = patient; }
}
