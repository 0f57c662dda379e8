/*
 * Applies a recall action to a PMS recall record for a patient. It returns 1 once the update call
 * completes, or 0 when no action was supplied. The boolean from updateRecallStatus is only logged,
 * so 1 means the call ran, not that it succeeded. Any exception is logged and rethrown as
 * CallbackHandlerException with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.UpdateRecallCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class UpdateRecallCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(UpdateRecallCallbackRequestHandler.class);
    @Override
    public String getHandlerId() {
        return UpdateRecallCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {
        UpdateRecallCallbackRequest recallRequest = (UpdateRecallCallbackRequest)request;
        String pmsRecallId = recallRequest.getPmsRecallId();
        String recallAction = recallRequest.getRecallAction();
        int patientId = recallRequest.getPatientId();
        logger.info("Params - " + pmsRecallId + "; " + patientId + "; " + recallAction);
        try {
            // A null or empty action skips the update and returns 0 without error.
            if (recallAction != null && recallAction.length() > 0) {
                // The recall id arrives as a string and is parsed here, e.g. "42" becomes 42. A
                // non-numeric or null id throws NumberFormatException, which is wrapped below.
                boolean result = pmsSys.updateRecallStatus(Integer.valueOf(pmsRecallId), recallAction, patientId);
                logger.info("Update recall status - " + result);
            } else {
                return 0;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
        return 1;
    }
}
