// Stand-in for the booking-server client library's check-appointment-with-patient request (com.evvelin.remoting.callback.CheckApptWithPatientCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientDTO;

public class CheckApptWithPatientCallbackRequest extends CallbackRequest {

    private PatientDTO patient;

    public PatientDTO getPatient() { return patient; }
    public void setPatient(PatientDTO patient) { this.patient = patient; }
}
