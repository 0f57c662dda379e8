/*
 * Looks up practitioners in the PMS using the first name, last name, provider number and
 * prescriber number from a FindPractitionerCallbackRequest, and returns the resulting
 * PractitionerDTO list as the response. No exception is caught here, so a failed cast or lookup
 * reaches the caller unwrapped.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.FindPractitionerCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.service.RemotingService;

import java.util.List;

import org.apache.log4j.Logger;

public class FindPractitionerCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(FindPractitionerCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return FindPractitionerCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request,PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {

        FindPractitionerCallbackRequest findRequest = (FindPractitionerCallbackRequest) request;
        List<PractitionerDTO> doctors = pmsSys.findPractitioner(findRequest.getFirstName(), findRequest.getLastName(), findRequest.getProviderNumber(), findRequest.getPrescriberNumber());
        // The logged count is the size of the returned list, so an empty match logs [0].
        logger.info("Found [" + doctors.size() + "] practitioners");
        return doctors;
    }
}
