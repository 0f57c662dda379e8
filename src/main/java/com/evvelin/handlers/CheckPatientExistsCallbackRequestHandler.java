/*
 * Checks whether the patient in a callback request exists in the PMS. The patient is logged with
 * the date of birth in ISO form, or empty when absent. It is then wrapped in a PMSPatient and
 * matched with checkPatientRelaxed. A match is converted to a PatientDTO for the reply. No match
 * gives an empty PatientDTO rather than null. Any exception is logged and rethrown as a
 * CallbackHandlerException with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CheckPatientExistsCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.PatientDTO;
import com.evvelin.remoting.service.RemotingService;
import com.evvelin.util.Util;

import org.apache.log4j.Logger;

public class CheckPatientExistsCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CheckPatientExistsCallbackRequestHandler.class);

    public String getHandlerId() {
        return "CheckPatientExistsCallbackRequest";
    }

    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        try {
            CheckPatientExistsCallbackRequest checkRequest = (CheckPatientExistsCallbackRequest) request;

            // The patient is read inside the try block, so a request with no patient is reported
            // as code 1.
            logger.info("Checking patient - " + checkRequest.getPatient().getFirstName() + "; " + checkRequest.getPatient().getLastName() + "; " + checkRequest.getPatient().getMobile() + "; " + (checkRequest.getPatient().getDateOfBirth() != null ? checkRequest.getPatient().getDateOfBirth().format(Util.ISO_DATE_FORMAT) : ""));

            //Call the Evvelin PMS plugin to check the patient existence.
            PMSPatient convPatient = new PMSPatient(checkRequest.getPatient());
            PMSPatient outPatient = pmsSys.checkPatientRelaxed(convPatient);
            if (outPatient != null) {
                logger.info("Found patient = " + outPatient.getId() + "; " + outPatient.getFirstName() + "; " + outPatient.getLastName());
            } else {
                logger.info("Patient does not exist");
            }
            // Only the converted DTO leaves this method; the PMSPatient itself is not returned.
            return outPatient != null ? outPatient.toPatientDTO() : new PatientDTO();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
