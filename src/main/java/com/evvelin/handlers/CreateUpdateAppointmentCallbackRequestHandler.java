/*
 * Creates, updates or deletes an appointment in the PMS according to the DTO's operation string.
 * CREATE returns the DTO with the new id set. UPDATE and DELETE return the DTO only when the PMS
 * returns the DTO's own id, and DELETE also sets record status 2. Unknown operations, mismatched
 * ids and every exception give null, so failures show only in the log.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CreateUpdateAppointmentCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.AppointmentExtDTO;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class CreateUpdateAppointmentCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CreateUpdateAppointmentCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "CreateUpdateAppointmentCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        CreateUpdateAppointmentCallbackRequest apptRequest = (CreateUpdateAppointmentCallbackRequest) request;
        AppointmentExtDTO apptExtDto = apptRequest.getApptDTO();

        try {
            //Call PMS plugin for the requested operation
            logger.info("Operation = " + apptExtDto.getOperation());

            // Case labels match exactly, so "create" in lower case falls to the default and
            // returns null. A null operation throws NullPointerException here, and the catch below
            // returns null.
            switch (apptExtDto.getOperation()) {
                case "CREATE":
                    int recordId = pmsSys.addAppointmentEx(apptExtDto);
                    // When addAppointmentEx returns 0 or less, the DTO is returned with its id
                    // unchanged and no follow-up update.
                    if (recordId > 0) {
                        apptExtDto.setId(recordId);
                        // update the new record once without reason and comment, then restore them on the DTO
                        String oldReason = apptExtDto.getReason();
                        String oldComment = apptExtDto.getComment();
                        apptExtDto.setReason(null);
                        apptExtDto.setComment(null);
                        pmsSys.updateAppointment(apptExtDto);
                        apptExtDto.setReason(oldReason);
                        apptExtDto.setComment(oldComment);
                    }
                    return apptExtDto;
                case "UPDATE":
                    recordId = pmsSys.updateAppointment(apptExtDto);
                    // With DTO id 120 and a PMS result of 120, the DTO is returned. Any other
                    // result, such as -1, returns null.
                    if (recordId == apptExtDto.getId())
                        return apptExtDto;
                    else
                        return null;
                case "DELETE":
                    recordId = pmsSys.deleteAppointment(apptExtDto);
                    if (recordId == apptExtDto.getId()) {
                        apptExtDto.setRecordStatus(2);
                        return apptExtDto;
                    } else {
                        return null;
                    }
                default:
                    return null;
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return null;
        }
    }
}
