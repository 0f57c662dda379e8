/*
 * Matches a patient by first name, last name, ISO date of birth and mobile, then returns all given
 * results for that patient as RecallDTO entries in a GetResultsCallbackResponse. Early exits
 * return the new response untouched. Error code 0 and the list are set only when
 * getAllGivenResults returns a non-null list.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.GetResultsCallbackRequest;
import com.evvelin.remoting.callback.GetResultsCallbackResponse;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.RecallDTO;
import com.evvelin.remoting.service.RemotingService;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.log4j.Logger;

public class GetResultsCallbackRequestHandler  implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(GetResultsCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return GetResultsCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {
        GetResultsCallbackRequest resultsRequest = (GetResultsCallbackRequest)request;
        GetResultsCallbackResponse resultsResponse = new GetResultsCallbackResponse();

        // String.isEmpty is called directly, so each getter must return a non-null string. A null
        // field throws NullPointerException instead of taking the empty branch.
        if (resultsRequest.getFirstName().isEmpty() || resultsRequest.getLastName().isEmpty() ||
                resultsRequest.getDateOfBirth().isEmpty() || resultsRequest.getMobile().isEmpty()) {
            logger.info("Results: One of first name, last name, date of birth, mobile is empty");
            return resultsResponse;
        } else {
            PMSPatient patientDetails = new PMSPatient();
            PMSPatient readPatientDetails;
            patientDetails.setFirstName(resultsRequest.getFirstName());
            patientDetails.setLastName(resultsRequest.getLastName());
            // Nothing catches this parse, so a date such as 15/03/2001 throws
            // DateTimeParseException out of handle.
            patientDetails.setDateOfBirth(LocalDate.parse(resultsRequest.getDateOfBirth(),DateTimeFormatter.ISO_DATE));
            patientDetails.setMobile(resultsRequest.getMobile());
            // A null result or an id of 0 from this match ends the request with the untouched
            // response.
            readPatientDetails = pmsSys.checkPatientRelaxed(patientDetails);

            if (readPatientDetails == null) {
                logger.info("Cannot get results for unknown patient");
                return resultsResponse; // Patient not found
            } else if (readPatientDetails.getId() == 0) {
                logger.info("Cannot get results for patient id of 0");
                return resultsResponse; // Patient not found
            } else {
                logger.info("Patient id = " + readPatientDetails.getId());
                // Results are fetched by the matched PMS id, not by any id taken from the request.
                List<RecallDTO> allResultsList = pmsSys.getAllGivenResults(readPatientDetails.getId());
                // A null list leaves the default error code in place. An empty list still gets
                // error code 0, so the two cases stay distinguishable.
                if (allResultsList != null) {
                    logger.info("Number of results = " + allResultsList.size());
                    resultsResponse.setResultsList(allResultsList);
                    resultsResponse.setErrorCode(0);
                }
                return resultsResponse;
            }
        }
    }
}
