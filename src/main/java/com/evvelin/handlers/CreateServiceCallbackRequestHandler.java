/*
 * Adds a billable service for a patient and practitioner in the PMS and returns the PMS return
 * code unchanged. This handler has no try block, so an exception from addService reaches the
 * caller unwrapped.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CreateServiceCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class CreateServiceCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CreateServiceCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "CreateServiceCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        CreateServiceCallbackRequest serviceRequest = (CreateServiceCallbackRequest) request;

        logger.info("Creating billable service");

        // -1 is returned when any of the three arguments is null. Only a complete request goes
        // through to the PMS.
        if (serviceRequest.getPatient() == null || serviceRequest.getPractitioner() == null || serviceRequest.getServiceItem() == null) {
            logger.info("Invalid arguments");
            return -1;
        }

        // retCode is passed back whatever its value. The -1 above is the only code this handler
        // sets itself.
        int retCode = pmsSys.addService(serviceRequest.getPatient(), serviceRequest.getPractitioner(), serviceRequest.getServiceItem());

        logger.info("Return code = " + retCode);

        return retCode;
    }
}
