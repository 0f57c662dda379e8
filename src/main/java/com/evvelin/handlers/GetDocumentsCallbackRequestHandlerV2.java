package com.evvelin.handlers;

import com.evvelin.core.util.StringUtil;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.GetDocumentsCallbackRequestV2;
import com.evvelin.remoting.callback.GetDocumentsCallbackResponse;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.DocumentDTO;
import com.evvelin.remoting.service.RemotingService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.apache.log4j.Logger;

public class GetDocumentsCallbackRequestHandlerV2 implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(GetDocumentsCallbackRequestHandlerV2.class);

    @Override
    public String getHandlerId() {
        return GetDocumentsCallbackRequestV2.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        GetDocumentsCallbackRequestV2 resultsRequest = (GetDocumentsCallbackRequestV2) request;
        GetDocumentsCallbackResponse resultsResponse = new GetDocumentsCallbackResponse();

        if (StringUtil.isEmpty(resultsRequest.getFirstName()) || StringUtil.isEmpty(resultsRequest.getLastName()) ||
                StringUtil.isEmpty(resultsRequest.getDateOfBirth()) || StringUtil.isEmpty(resultsRequest.getMobile())) {
            logger.info("One of first name, last name, date of birth, mobile is empty");
            return resultsResponse;
        } else {
            PMSPatient patientDetails = new PMSPatient();
            patientDetails.setFirstName(resultsRequest.getFirstName());
            patientDetails.setLastName(resultsRequest.getLastName());
            try {
                patientDetails.setDateOfBirth(LocalDate.parse(resultsRequest.getDateOfBirth(), DateTimeFormatter.ISO_DATE));
            } catch (DateTimeParseException ex) {
                logger.info("Date of birth is not an ISO date");
                return resultsResponse;
            }
            patientDetails.setMobile(resultsRequest.getMobile());
            logger.debug("GetDocumentRequestV2: " + resultsRequest.getFirstName() + "; "
                    + resultsRequest.getLastName() + "; " + resultsRequest.getDateOfBirth()
                    + "; " + resultsRequest.getMobile());
            PMSPatient readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);

            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                return resultsResponse;
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                return resultsResponse;
            } else {
                logger.info("GetDocumentV2: Patient id = " + readPatientDetails.getId() + "; Doc Id = " 
                        + resultsRequest.getDocumentId() + "; Doc Type = " + resultsRequest.getDocumentType() + "; Doc Id Str = " + resultsRequest.getDocumentIdStr());
                List<DocumentDTO> documents;
                documents = pmsSys.getDocuments(readPatientDetails.getId(), resultsRequest.getDocumentType(), 
                        resultsRequest.getDocumentId(), resultsRequest.getConfiguration(), resultsRequest.isShowEscript(), resultsRequest.getDocumentIdStr());
                logger.info("GetDocumentV2: Returning " + documents.size() + " documents");
                resultsResponse.setErrorCode(0);
                resultsResponse.setDocumentList(documents);
                return resultsResponse;
            }
        }
    }
}
