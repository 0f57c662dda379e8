/*
 * Matches a patient by name, ISO date of birth and mobile, then asks the PMS to send one document
 * to an email address taken from the request. The outcome travels in a
 * GetDocumentsCallbackResponse used only as a status carrier. Each early return sets error code
 * -1, a successful send sets 0, a failed send sets -1, and no document list is returned.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.GetDocumentsCallbackResponse;
import com.evvelin.remoting.callback.SendDocumentsCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;

public class SendDocumentsCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(SendDocumentsCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return SendDocumentsCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {
        SendDocumentsCallbackRequest sendRequest = (SendDocumentsCallbackRequest) request;
        // The documents response type is reused here; only its error code carries meaning.
        GetDocumentsCallbackResponse sendResponse = new GetDocumentsCallbackResponse();

        // Direct isEmpty calls mean a null field throws NullPointerException rather than producing
        // error code -1.
        if (sendRequest.getFirstName().isEmpty() || sendRequest.getLastName().isEmpty() ||
                sendRequest.getDateOfBirth().isEmpty() || sendRequest.getMobile().isEmpty()) {
            logger.info("Results: One of first name, last name, date of birth, mobile is empty");
            // Unlike the lookup handlers, failures here set -1 explicitly instead of leaving the
            // default code.
            sendResponse.setErrorCode(-1);
            return sendResponse;
        } else {
            PMSPatient patientDetails = new PMSPatient();
            patientDetails.setFirstName(sendRequest.getFirstName());
            patientDetails.setLastName(sendRequest.getLastName());
            // An unparsable date throws DateTimeParseException out of handle rather than yielding
            // error code -1.
            patientDetails.setDateOfBirth(LocalDate.parse(sendRequest.getDateOfBirth(), DateTimeFormatter.ISO_DATE));
            patientDetails.setMobile(sendRequest.getMobile());
            PMSPatient readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);
            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                sendResponse.setErrorCode(-1);
                return sendResponse; // Patient not found
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                sendResponse.setErrorCode(-1);
                return sendResponse; // Patient not found
            } else {
                logger.info("Patient id = " + readPatientDetails.getId() + "; Doc Id = " + sendRequest.getDocumentId()
                        + "; Email = " + sendRequest.getPatientEmail());
                // The send uses the matched PMS id with the request's document type, document id
                // and email; its boolean result alone decides the error code.
                boolean res = pmsSys.sendDocument(readPatientDetails.getId(), sendRequest.getDocumentType(), sendRequest.getDocumentId(), sendRequest.getPatientEmail());
                logger.info("Sent = " + res);
                // true maps to 0 and false to -1, so a send reported as failed returns -1.
                sendResponse.setErrorCode((res) ? 0 : -1);
                // The list is set to null explicitly because this response reports status only.
                sendResponse.setDocumentList(null);
                return sendResponse;
            }
        }
    }
}
