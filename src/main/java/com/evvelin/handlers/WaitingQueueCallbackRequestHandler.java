/*
 * Answers a waiting-queue callback by asking the PMS how many appointments are ahead for a
 * practitioner on a given date. It logs that count and returns it. Any failure inside the try is
 * logged and rethrown as a CallbackHandlerException with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.WaitingQueueCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class WaitingQueueCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(WaitingQueueCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "WaitingQueueCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey)
            throws CallbackHandlerException {
        WaitingQueueCallbackRequest wqRequest = (WaitingQueueCallbackRequest) request;

        try {
            // The practitioner id is turned into text and parsed back because findNumApptsAhead
            // takes an int. A value that does not parse throws NumberFormatException, which the
            // catch below turns into a CallbackHandlerException.
            int numAppts = pmsSys.findNumApptsAhead(wqRequest.getApptDate(), Integer.parseInt(String.valueOf(wqRequest.getPractitionerId())));
            logger.info("Waiting queue for " + wqRequest.getPractitionerId() + " on " + wqRequest.getApptDate() + " is " +
                    numAppts + " patients");
            return numAppts;
        }
        catch(Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
