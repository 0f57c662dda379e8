/*
 * Adds a note to a recall in the PMS. The request's recall id is converted with Integer.valueOf
 * and passed to addRecallNote together with the patient id, the note text and the append flag. A
 * true result is returned as 0 and a false result as -1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.AddRecallNoteCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class AddRecallNoteCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(AddRecallNoteCallbackRequestHandler.class);

    public String getHandlerId() {
        return "AddRecallNoteCallbackRequest";
    }

    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        AddRecallNoteCallbackRequest arRequest = (AddRecallNoteCallbackRequest) request;

        try {
            boolean ret = pmsSys.addRecallNote(Integer.valueOf(arRequest.getPmsRecallId()), arRequest.getPatientId(), arRequest.getNote(), arRequest.getAppendToComments());
            if (ret) {
                logger.info("Added recall note for " + arRequest.getPmsRecallId());
                return 0;
            } else {
                logger.info("Could not add recall note for " + arRequest.getPmsRecallId());
                return -1;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // A failed conversion or PMS call is logged and rethrown with code 1. The caller
            // therefore gets -1 for a refused note and an exception for a failure.
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
