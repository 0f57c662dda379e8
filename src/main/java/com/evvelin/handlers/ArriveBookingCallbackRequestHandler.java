/*
 * Marks an appointment as arrived in the PMS. The appointment is found by its id when the request
 * carries a positive one. Otherwise it is found by the patient's first name, last name, date of
 * birth and search window. A found appointment is passed to arriveAppointment, and the PMS return
 * code goes back to the caller. Any exception is logged and rethrown as a CallbackHandlerException
 * with code 1.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSAppointment;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.ArriveBookingCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.service.RemotingService;

import org.apache.log4j.Logger;

public class ArriveBookingCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(ArriveBookingCallbackRequestHandler.class);

    public String getHandlerId() {
        return "ArriveBookingCallbackRequest";
    }

    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        ArriveBookingCallbackRequest abRequest = (ArriveBookingCallbackRequest) request;

        try {
            PMSAppointment appt = null;
            int ret = 0;

            int pmsApptId = abRequest.getAppointmentId();

            // An appointment id of 0 or less means no id was given, so the name-based search is
            // used instead.
            if (pmsApptId > 0) {
                logger.info("Arriving appointment by id - " + pmsApptId);
                appt = pmsSys.getAppointment(pmsApptId);
            } else {
                logger.info("Arriving appointment by patient - " + abRequest.getFirstName() + ";" + abRequest.getLastName() + ";" + abRequest.getDateOfBirth() + ";" + abRequest.getSearchWindow());
                appt = pmsSys.findUpcomingApptByPatient(abRequest.getFirstName(), abRequest.getLastName(),
                        abRequest.getDateOfBirth(), abRequest.getSearchWindow());
            }

            // A null lookup result or an appointment id of 0 or less skips the arrive call, so 0
            // is returned.
            if (appt != null && appt.getApptId() > 0) {
                int patientId = 0;
                // Only pass a patient id when it differs from the one on the appointment
                if (abRequest.getPatientId() != null) {
                    if (appt.getInternalId() != abRequest.getPatientId())
                        patientId = abRequest.getPatientId();
                }
                // With request patient 17 and appointment patient 12, 17 is passed. With 12 and
                // 12, or with no request patient, 0 is passed.
                ret = pmsSys.arriveAppointment(appt.getApptId(), patientId);
            }
            return ret;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
    }
}
