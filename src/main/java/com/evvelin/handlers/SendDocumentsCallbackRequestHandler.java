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
        SendDocumentsCallbackRequest resultsRequest = (SendDocumentsCallbackRequest) request;
        GetDocumentsCallbackResponse resultsResponse = new GetDocumentsCallbackResponse();

        if (resultsRequest.getFirstName().isEmpty() || resultsRequest.getLastName().isEmpty() ||
                resultsRequest.getDateOfBirth().isEmpty() || resultsRequest.getMobile().isEmpty()) {
            logger.info("Results: One of first name, last name, date of birth, mobile is empty");
            resultsResponse.setErrorCode(-1);
            return resultsResponse;
        } else {
            PMSPatient patientDetails = new PMSPatient();
            patientDetails.setFirstName(resultsRequest.getFirstName());
            patientDetails.setLastName(resultsRequest.getLastName());
            patientDetails.setDateOfBirth(LocalDate.parse(resultsRequest.getDateOfBirth(), DateTimeFormatter.ISO_DATE));
            patientDetails.setMobile(resultsRequest.getMobile());
            PMSPatient readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);
            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                resultsResponse.setErrorCode(-1);
                return resultsResponse; // Patient not found
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                resultsResponse.setErrorCode(-1);
                return resultsResponse; // Patient not found
            } else {
                logger.info("Patient id = " + readPatientDetails.getId() + "; Doc Id = " + resultsRequest.getDocumentId()
                        + "; Email = " + resultsRequest.getPatientEmail());
                boolean res;
                res = pmsSys.sendDocument(readPatientDetails.getId(), resultsRequest.getDocumentType(), resultsRequest.getDocumentId(), resultsRequest.getPatientEmail());
                logger.info("Sent = " + res);
                resultsResponse.setErrorCode((res) ? 0 : -1);
                resultsResponse.setDocumentList(null);
                return resultsResponse;
            }
        }
    }
}
