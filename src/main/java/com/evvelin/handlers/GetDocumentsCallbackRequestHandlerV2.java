/*
 * Performs the same patient-matched document lookup as GetDocumentsCallbackRequestHandler, but for
 * GetDocumentsCallbackRequestV2. It also forwards the request's configuration and string document
 * id to the six-argument getDocuments. Validation is identical: an empty field, a non-ISO date, no
 * match or patient id 0 returns the new response with error code and list left unset. Only a
 * successful lookup sets error code 0 and the fetched list, and log lines carry a V2 prefix to
 * separate them from the first handler's output.
 */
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
        GetDocumentsCallbackRequestV2 documentsRequest = (GetDocumentsCallbackRequestV2) request;
        // One response object is returned from every path, so failures and successes share the
        // response type.
        GetDocumentsCallbackResponse documentsResponse = new GetDocumentsCallbackResponse();

        // First name, last name, date of birth and mobile must all be non-empty; otherwise the
        // lookup is skipped.
        if (StringUtil.isEmpty(documentsRequest.getFirstName()) || StringUtil.isEmpty(documentsRequest.getLastName()) ||
                StringUtil.isEmpty(documentsRequest.getDateOfBirth()) || StringUtil.isEmpty(documentsRequest.getMobile())) {
            logger.info("One of first name, last name, date of birth, mobile is empty");
            return documentsResponse;
        } else {
            PMSPatient patientDetails = new PMSPatient();
            patientDetails.setFirstName(documentsRequest.getFirstName());
            patientDetails.setLastName(documentsRequest.getLastName());
            try {
                // Only ISO dates such as 2001-03-15 parse. Any other form is caught, and the empty
                // response is returned rather than an exception.
                patientDetails.setDateOfBirth(LocalDate.parse(documentsRequest.getDateOfBirth(), DateTimeFormatter.ISO_DATE));
            } catch (DateTimeParseException ex) {
                logger.info("Date of birth is not an ISO date");
                return documentsResponse;
            }
            patientDetails.setMobile(documentsRequest.getMobile());
            // The prefix tells these debug lines apart from the first handler's identical field
            // dump.
            logger.debug("GetDocumentRequestV2: " + documentsRequest.getFirstName() + "; "
                    + documentsRequest.getLastName() + "; " + documentsRequest.getDateOfBirth()
                    + "; " + documentsRequest.getMobile());
            // The matched record supplies the PMS patient id. A null result counts as an unknown
            // patient.
            PMSPatient readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);

            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                return documentsResponse;
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                return documentsResponse;
            } else {
                logger.info("GetDocumentV2: Patient id = " + readPatientDetails.getId() + "; Doc Id = " 
                        + documentsRequest.getDocumentId() + "; Doc Type = " + documentsRequest.getDocumentType() + "; Doc Id Str = " + documentsRequest.getDocumentIdStr());
                // Besides the first handler's arguments, this overload also receives the request's
                // configuration and string document id. The string id is logged alongside the
                // numeric one just above.
                List<DocumentDTO> documents = pmsSys.getDocuments(readPatientDetails.getId(), documentsRequest.getDocumentType(), 
                        documentsRequest.getDocumentId(), documentsRequest.getConfiguration(), documentsRequest.isShowEscript(), documentsRequest.getDocumentIdStr());
                logger.info("GetDocumentV2: Returning " + documents.size() + " documents");
                // Error code 0 is set only on this path, after the list has been fetched.
                documentsResponse.setErrorCode(0);
                documentsResponse.setDocumentList(documents);
                return documentsResponse;
            }
        }
    }
}
