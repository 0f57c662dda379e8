/*
 * Cancels a booking in the PMS and returns a message for the result code. cancelAppointment also
 * fills a list whose entry this code reads as the appointment's date. On success with exactly one
 * entry, that day's free slots are fetched and uploaded to the remote end. Any exception,
 * including a non-numeric record id, is logged and rethrown as a CallbackHandlerException with
 * code 5.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.DeleteBookingCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.service.RemotingService;
import com.evvelin.util.Util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeleteBookingCallbackRequestHandler implements PluginRequestHandler {

    private final Logger logger = Logger.getLogger(DeleteBookingCallbackRequestHandler.class);

    @Override
    public String getHandlerId() {
        return "DeleteBookingCallbackRequest";
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys, RemotingService remotingService, String apiKey) throws CallbackHandlerException {

        try {
            DeleteBookingCallbackRequest deleteRequest = (DeleteBookingCallbackRequest) request;
            //get pmsbookingid
            int bookingId = Integer.parseInt(deleteRequest.getRecordId());
            logger.info("Cancelling booking [" + bookingId + "]");
            //cancel appt in PMS plugin
            List<String> cancelDate = new ArrayList<String>();
            // cancelDate is an out parameter that is read only when the result is 0.
            int ret = pmsSys.cancelAppointment(bookingId, cancelDate);
            logger.info("Cancel booking result [" + ret + "]");
            String msg = "";
            // Codes -1, -2 and -3 map to fixed messages. Any other non-zero value leaves msg
            // empty, and that empty string is logged and returned.
            switch (ret) {
                case -1:
                    msg = "The appointment you are attempting to cancel does not exist";
                    break;
                case -2:
                    msg = "An error occurred attempting to cancel the appointment";
                    break;
                case -3:
                    msg = "Your appointment has been designated as a Recall by your doctor. Medical results are pending. To cancel the appointment, please call the medical practice.";
                    break;
                case 0:
                    msg = "OK";
                    // With zero or several entries, the slot upload is skipped but "OK" is still
                    // returned.
                    if (cancelDate.size() == 1) {
                        // push the availabilities to remote end
                        // Upload all available slots for the day
                        String apptDate = cancelDate.get(0).substring(0, 10);
                        LocalDate dt = LocalDate.parse(apptDate, Util.ISO_DATE_FORMAT);
                        // Parsing and then formatting again gives the day string used for both the
                        // fetch and the upload.
                        String day = dt.format(Util.ISO_DATE_FORMAT);
                        List<AvailableBookingTimeDTO> availBookingTimes = new ArrayList<AvailableBookingTimeDTO>();
                        List<PractitionerDTO> doctorList = new ArrayList<PractitionerDTO>();
                        pmsSys.getAllBookingsForDay(day, availBookingTimes, doctorList);
                        remotingService.uploadAvailableBookingTimes(apiKey, day, availBookingTimes);
                        logger.info("Uploaded [" + availBookingTimes.size() + "] available slots for [" + day + "]");
                    }
                    break;
            }
            logger.info(msg);
            return msg;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 5);
        }
    }
}
