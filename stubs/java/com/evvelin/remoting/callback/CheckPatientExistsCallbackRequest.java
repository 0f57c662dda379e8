// Stand-in for the booking-server client library's check-patient-exists request (com.evvelin.remoting.callback.CheckPatientExistsCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientDTO;

public class CheckPatientExistsCallbackRequest extends CallbackRequest {

    private PatientDTO patient;

    public PatientDTO getPatient() { return patient; }
    public void setPatient(PatientDTO patient) { this.patient = patient; }
}
