/*
 * Fetches one stored file for a patient and copies its name, extension and content into a
 * GetFileCallbackResponse. The patient id comes from the request. When that id is 0, it comes
 * instead from a relaxed match on name, ISO date of birth and mobile. An unknown patient, id 0
 * after matching, or no file found all return the response with its file fields unset.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSFile;
import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.GetFileCallbackRequest;
import com.evvelin.remoting.callback.GetFileCallbackResponse;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.apache.log4j.Logger;

public class GetFileCallbackRequestHandler  implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(GetFileCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return GetFileCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {

        GetFileCallbackRequest gfRequest = (GetFileCallbackRequest)request;
        GetFileCallbackResponse gfResponse = new GetFileCallbackResponse();

        int patientId = gfRequest.getPatientId();

        // A request patient id of 0 switches to matching by personal details; any other value is
        // used directly without a lookup.
        if (patientId == 0) {
            //patient id not provided - will use details to lookup
            PMSPatient patientDetails = new PMSPatient();
            PMSPatient readPatientDetails;
            patientDetails.setFirstName(gfRequest.getFirstName());
            patientDetails.setLastName(gfRequest.getLastName());
            // Unlike the document handlers, this parse is not guarded, so a non-ISO date such as
            // 15/03/2001 throws DateTimeParseException out of handle.
            patientDetails.setDateOfBirth(LocalDate.parse(gfRequest.getDateOfBirth(), DateTimeFormatter.ISO_DATE));
            patientDetails.setMobile(gfRequest.getMobile());
            readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);
            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                return gfResponse;
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                return gfResponse;
            }
            // The matched id replaces the 0, so the file lookup below uses one variable on both
            // paths.
            patientId = readPatientDetails.getId();
        }

        logger.info("Get file: patientId = " + patientId + "; documentId = " + gfRequest.getDocumentId());

        PMSFile retrievedFile = pmsSys.getFile(patientId, Integer.valueOf(gfRequest.getDocumentId()));
        // A null result means no file was found; the response then goes back with name, extension
        // and content unset.
        if (retrievedFile != null) {
            gfResponse.setDocumentName(retrievedFile.getDocumentName());
            gfResponse.setDocumentExtension(retrievedFile.getDocumentExtension());
            gfResponse.setDocumentContent(retrievedFile.getDocumentContent());
        }

        return gfResponse;
    }
}
