/*
 * Books an appointment in the PMS, adds a recall note and republishes the day's free slots. The
 * code string picks the PMS appointment type, and addAppointment creates the record. The patient
 * is then read back with checkPatientRelaxed to get the PMS id used for the recall note. After
 * that, getAllBookingsForDay fills lists that are uploaded through the remoting service. Errors
 * are never thrown: every exception becomes a CreateBookingCallbackError carrying a code and a
 * message.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSPatient;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CreateBookingCallbackError;
import com.evvelin.remoting.callback.CreateBookingCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.service.RemotingService;
import com.evvelin.util.Util;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CreateBookingCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(CreateBookingCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "CreateBookingCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        CreateBookingCallbackRequest bookingRequest = (CreateBookingCallbackRequest) request;

        String practiceId = String.valueOf(bookingRequest.getPracticeId());
        String resource = bookingRequest.getBookingResourceId();
        PMSPatient patient = new PMSPatient(bookingRequest.getPatient());
        String apptDate = bookingRequest.getDate();
        String apptTime = bookingRequest.getTime();
        int duration = bookingRequest.getDuration();
        String apptCodeStr = bookingRequest.getAppointmentCodeStr();
        String apptReason = bookingRequest.getAppointmentReason();
        String pmsRecallId = bookingRequest.getPmsRecallId();

        logger.info("Params - " + apptDate + "; " + apptTime + "; " + duration + "; " + patient.getFirstName() + "; " +
                patient.getLastName() + "; " + patient.getDateOfBirth() + "; " +
                resource + "; " + apptCodeStr + "; pmsRecallId=" + pmsRecallId);

        try {

            // Map the requested appointment code to the PMS appointment type
            int actualApptCode = 1;
            if(apptCodeStr != null && apptCodeStr.equalsIgnoreCase("RC"))
            {
                actualApptCode = 25;
            } else if(apptCodeStr != null && apptCodeStr.equalsIgnoreCase("NP"))
            {
                actualApptCode = 4;
            } else if(apptCodeStr != null && apptCodeStr.equalsIgnoreCase("TA"))
            {
                actualApptCode = 29;
            }

            int recordId = pmsSys.addAppointment(practiceId, resource, patient, apptDate, apptTime, duration, actualApptCode, apptReason);
            // A record id of 0 or less is not treated as a failure here. The recall note and the
            // slot upload still run, and only the final return value reflects the result.
            if (recordId > 0) {
                logger.info("Created appointment for " + patient.getFirstName() + " " + patient.getLastName() + " on " + apptDate + "; " + apptTime + " with resource [" + resource + "]");
            }
            // Create a recall note
            PMSPatient readPatient = pmsSys.checkPatientRelaxed(patient);
            if (readPatient != null) {
                logger.info("Read patient id = " + readPatient.getId());
                // A null or empty recall id skips the note. A non-numeric one makes
                // Integer.valueOf throw; that exception reaches the generic catch with code 1 even
                // though the appointment already exists.
                if (pmsRecallId != null && pmsRecallId.length() > 0) {
                    boolean res = pmsSys.addRecallNote(Integer.valueOf(pmsRecallId), readPatient.getId(), "Appointment made via app for " + apptDate + " on " + Util.ISO_TIMESTAMP_FORMAT.format(LocalDateTime.now()), false);
                    logger.info("Add recall note result = " + res);
                }
            }

            // Upload the remaining available booking times for the day
            List<AvailableBookingTimeDTO> availBookingTimes = new ArrayList<AvailableBookingTimeDTO>();
            List<PractitionerDTO> doctorList = new ArrayList<PractitionerDTO>();
            // Both lists are filled in place. Only the available times are uploaded, and the
            // practitioner list is left unused.
            pmsSys.getAllBookingsForDay(apptDate, availBookingTimes, doctorList);

            remotingService.uploadAvailableBookingTimes(apiKey, apptDate, availBookingTimes);
            logger.info("Uploaded [" + availBookingTimes.size() + "] available slots for [" + apptDate + "]");

            // Returns the new record id as an Integer. Returns null when addAppointment gave 0 or
            // less.
            if (recordId > 0) {
                return recordId;
            } else {
                return null;
            }
        } catch (CallbackHandlerException cEx) {
            logger.error(cEx.getMessage(), cEx);
            // For error code 4 the day's slots are still fetched and uploaded. A failure of that
            // fetch or upload is only logged, so the original error is still what goes back.
            if (cEx.getErrorCode() == 4) {
                List<AvailableBookingTimeDTO> availBookingTimes = new ArrayList<AvailableBookingTimeDTO>();
                List<PractitionerDTO> doctorList = new ArrayList<PractitionerDTO>();
                try {
                    pmsSys.getAllBookingsForDay(apptDate, availBookingTimes, doctorList);
                    remotingService.uploadAvailableBookingTimes(apiKey, apptDate, availBookingTimes);
                    logger.info("Uploaded [" + availBookingTimes.size() + "] available slots for [" + apptDate + "]");
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }
            CreateBookingCallbackError callError = new CreateBookingCallbackError();
            // The exception's numeric error code is sent as a string, so 4 becomes "4".
            callError.setCode(String.valueOf(cEx.getErrorCode()));
            callError.setMessage(cEx.getMessage());
            return callError;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            CreateBookingCallbackError callError = new CreateBookingCallbackError();
            // Any other exception, such as a failed recall id conversion or a runtime error from
            // the PMS or the upload, is reported as "1".
            callError.setCode("1");
            callError.setMessage(ex.getMessage());
            return callError;
        }
    }
}
