/*
 * Returns prescription details for a list of document ids. The patient's name, date of birth and
 * mobile are passed through to the PMS lookup as given. A missing or empty id list is rejected
 * with error code -1 before any lookup. Otherwise the response carries error code 0 and the
 * returned list.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.GetPrescriptionsCallbackRequest;
import com.evvelin.remoting.callback.GetPrescriptionsCallbackResponse;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import com.evvelin.remoting.service.RemotingService;

import java.util.List;

import org.apache.log4j.Logger;

public class GetPrescriptionDetailsRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(GetPrescriptionDetailsRequestHandler.class);

    @Override
    public String getHandlerId() {
        return GetPrescriptionsCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {
        GetPrescriptionsCallbackRequest resultsRequest = (GetPrescriptionsCallbackRequest) request;
        GetPrescriptionsCallbackResponse resultsResponse = new GetPrescriptionsCallbackResponse();
        // The null test comes first so the short-circuit keeps size() from running on a null list.
        if (resultsRequest.getDocumentIds() == null || resultsRequest.getDocumentIds().size() == 0) {
            logger.info("Results: Invalid request. No prescription document id specified");
            resultsResponse.setErrorCode(-1);
            return resultsResponse;
        }

        // The identifying fields, including dob, are forwarded unparsed and unchecked; no patient
        // match is performed in this handler.
        List<PrescriptionDetailsDTO> resultList = pmsSys.getPrescriptionsDetails(resultsRequest.getDocumentIds(), resultsRequest.getFirstName(), resultsRequest.getLastName(), resultsRequest.getDob(), resultsRequest.getMobile());

        // Error code 0 is set whatever the lookup returned, including an empty list.
        resultsResponse.setErrorCode(0);
        resultsResponse.setResultsList(resultList);
        return resultsResponse;
    }
}
