/*
 * Looks up a booked appointment for the patient in a callback request. The patient is logged with
 * the date of birth in ISO form, or empty when absent. It is then wrapped in a PMSPatient and
 * handed to checkApptWithPatientRelaxed. A found booking is returned as it is. When nothing
 * matches, an empty BookingDTO is returned instead of null. Any exception is logged and rethrown
 * as a CallbackHandlerException with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CheckApptWithPatientCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.BookingDTO;
import com.evvelin.remoting.service.RemotingService;
import com.evvelin.util.Util;

import org.apache.log4j.Logger;

public class CheckApptWithPatientCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CheckApptWithPatientCallbackRequestHandler.class);

    public String getHandlerId() {
        return "CheckApptWithPatientCallbackRequest";
    }

    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        try {
            CheckApptWithPatientCallbackRequest checkRequest = (CheckApptWithPatientCallbackRequest) request;

            // The log line reads the patient inside the try block. A request without a patient
            // therefore fails here and is reported with code 1.
            logger.info("Checking appt w/patient - " + checkRequest.getPatient().getFirstName() + "; " + checkRequest.getPatient().getLastName() + "; " + checkRequest.getPatient().getMobile() + "; " + (checkRequest.getPatient().getDateOfBirth() != null ? checkRequest.getPatient().getDateOfBirth().format(Util.ISO_DATE_FORMAT) : ""));

            //Call the Evvelin PMS plugin to check for an appointment with the patient.
            PMSPatient convPatient = new PMSPatient(checkRequest.getPatient());
            BookingDTO outBooking = pmsSys.checkApptWithPatientRelaxed(convPatient);
            if (outBooking != null) {
                logger.info("Found patient = " + outBooking.getId() + "; " + outBooking.getFirstName() + "; " + outBooking.getLastName() + "; " + outBooking.getBookingReference());
            } else {
                logger.info("Patient does not have appointment or exist");
            }
            // The reply is never null. "No appointment" is an empty BookingDTO with only its
            // default field values.
            return outBooking != null ? outBooking : new BookingDTO();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
