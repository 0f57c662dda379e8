/*
 * Creates a patient in the PMS unless checkPatientRelaxed already finds one. A match with a
 * positive id returns that id without creating anything. Otherwise createPatient runs and its id
 * is returned. Any exception inside the try is logged and rethrown as a CallbackHandlerException
 * with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CreatePatientCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class CreatePatientCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CreatePatientCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "CreatePatientCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        CreatePatientCallbackRequest cpRequest = (CreatePatientCallbackRequest) request;
        // The PMSPatient is built before the try block. A failure while converting the request's
        // patient therefore escapes without being wrapped.
        PMSPatient patient = new PMSPatient(cpRequest.getPatient());
        try {
            // First check if the patient already is in place
            PMSPatient checkedPatient = pmsSys.checkPatientRelaxed(patient);
            // A match whose id is 0 or less counts as not found, so a new record is created.
            if (checkedPatient != null && checkedPatient.getId() > 0) {
                logger.warn("Patient already exists - " + checkedPatient.getId() + "; " + checkedPatient.getFirstName() + "; " + checkedPatient.getLastName());
                return checkedPatient.getId();
            } else {
                logger.info("Before createPatient");
                int createdPatientId = pmsSys.createPatient(patient);
                logger.info("Created patient id = " + createdPatientId);

                return createdPatientId;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
