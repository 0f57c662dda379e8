/*
 * Creates or updates a patient from an extended registration request. A strict match updates the
 * existing record and returns the update result. Otherwise a new record is created and a booked
 * appointment from a relaxed search is moved onto it. The insurer notes are then saved and a
 * registration PDF is produced from the request's patient. A failure becomes a
 * CallbackHandlerException with code 1, and the PMS keeps any steps already done before it.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CreatePatientExtCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class CreatePatientExtCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CreatePatientExtCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "CreatePatientExtCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        CreatePatientExtCallbackRequest cpRequest = (CreatePatientExtCallbackRequest) request;
        PMSPatient patient = new PMSPatient(cpRequest.getPatient());
        try {
            int patientId = 0;
            // First check if the patient already is in place
            PMSPatient checkedPatient = pmsSys.checkPatientStrict(patient);
            // The update branch returns early. It skips the booking link, the insurer notes and
            // the PDF.
            if (checkedPatient != null && checkedPatient.getId() > 0) {
                logger.warn("Patient already exists - " + checkedPatient.getId() + "; " + checkedPatient.getFirstName() + "; " + checkedPatient.getLastName());
                patient.setId(checkedPatient.getId());
                // Returns what updatePatient returns, which need not equal the matched id.
                patientId = pmsSys.updatePatient(patient);
                logger.info("Updated patient - " + patientId);
                return patientId;
            }
            // create patient
            logger.info("Creating patient ...");
            patientId = pmsSys.createPatient(patient);
            logger.info("Created patient id = " + patientId);
            // find a booked appointment for the patient and link it to the new record
            patient.setDateOfBirth(null);
            BookingDTO outBooking = pmsSys.checkApptWithPatientRelaxed(patient);
            if (outBooking != null) {
                logger.info("Found patient booking = " + outBooking.getPmsBookingId() + "; " + outBooking.getFirstName() + "; " + outBooking.getLastName() + "; " + outBooking.getBookingReference());
                // getPmsBookingId is a string. A non-numeric value makes parseInt throw after the
                // patient has already been created.
                pmsSys.updateAppointmentPatient(Integer.parseInt(outBooking.getPmsBookingId()), patientId);
            }
            // Save the insurer details in the patient record
            pmsSys.updatePatientInsurerNotes(patientId, cpRequest.getPatient());
            logger.info("Update insurer notes for patient - " + patientId);

            // generate pdf with patient details
            pmsSys.createRegistrationPdf(cpRequest.getPatient());
            return patientId;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
