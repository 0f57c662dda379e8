/*
 * Handles a booking-verification callback. It copies the request's patient fields into a
 * PMSPatient and cleans them up, then passes the patient to PMSSystem.verifyAppointment along with
 * the record id, booking resource, date, time and duration. The integer it gets back is logged and
 * returned as the handler's response. Any exception raised inside the try is logged and rethrown
 * as a CallbackHandlerException with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.VerifyBookingCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class VerifyBookingCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(VerifyBookingCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "VerifyBookingCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey)
            throws CallbackHandlerException {
        // The cast happens before the try. A request of another type throws ClassCastException,
        // and that exception is not turned into a CallbackHandlerException.
        VerifyBookingCallbackRequest verifyRequest = (VerifyBookingCallbackRequest) request;
        int recordId = verifyRequest.getRecordId();
        String resource = verifyRequest.getBookingResourceId();

        PMSPatient patient = new PMSPatient();
        // These trim calls also run before the try, so a null first name, last name or Medicare
        // field throws NullPointerException directly. The mobile number is passed on as given,
        // without trimming.
        patient.setFirstName(verifyRequest.getPatientFirstName().trim());
        patient.setLastName(verifyRequest.getPatientLastName().trim());
        // The Medicare value is trimmed and then every space is removed. For example, " 1234 56789
        // 1 " becomes "1234567891".
        String medicareNum = verifyRequest.getPatientMedicare().trim().replace(" ", "");
        patient.setMedicareNumber(medicareNum);
        patient.setMobile(verifyRequest.getPatientMobile());

        String apptDate = verifyRequest.getDate();
        String apptTime = verifyRequest.getTime();
        int duration = verifyRequest.getDuration();
        logger.info("Params - " + apptDate + "; " + apptTime + "; " + duration + "; " +
                verifyRequest.getPatientFirstName() + "; " + verifyRequest.getPatientLastName() + "; " +
                        resource + "; " + verifyRequest.getRecordId());
        try {
            int res = pmsSys.verifyAppointment(recordId, resource, patient, apptDate, apptTime, duration);
            logger.info("Return code = " + res);
            return res;
        }
        catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
