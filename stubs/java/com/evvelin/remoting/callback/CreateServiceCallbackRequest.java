// Stand-in for the booking-server client library's create-billable-service request (com.evvelin.remoting.callback.CreateServiceCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.PatientDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.ServiceItemDTO;

public class CreateServiceCallbackRequest extends CallbackRequest {

    private PatientDTO patient;
    private PractitionerDTO practitioner;
    private ServiceItemDTO serviceItem;

    public PatientDTO getPatient() { return patient; }
    public void setPatient(PatientDTO patient) { this.patient = patient; }
    public PractitionerDTO getPractitioner() { return practitioner; }
    public void setPractitioner(PractitionerDTO practitioner) { this.practitioner = practitioner; }
    public ServiceItemDTO getServiceItem() { return serviceItem; }
    public void setServiceItem(ServiceItemDTO serviceItem) { this.serviceItem = serviceItem; }
}
