/*
 * Records each reminder in the request as sent by calling addSentReminder once per ReminderDTO,
 * logging success or a warning for each. A false return neither stops the loop nor changes the
 * outcome. Only an exception aborts the remaining reminders, and it is rethrown as
 * CallbackHandlerException with code 1. On normal completion the handler returns null.
 */
package com.evvelin.handlers;

import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.UpdateRemindersCallbackRequest;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.ReminderDTO;
import com.evvelin.remoting.service.RemotingService;

import java.util.List;

import org.apache.log4j.Logger;

public class UpdateRemindersCallbackRequestHandler implements PluginRequestHandler {
    private final Logger logger = Logger.getLogger(UpdateRemindersCallbackRequestHandler.class);
    @Override
    public String getHandlerId() {
        return UpdateRemindersCallbackRequest.class.getSimpleName();
    }

    @Override
    public Object handle(Object request, PMSSystem pmsSys,RemotingService remotingService,String apiKey) throws CallbackHandlerException {
    	UpdateRemindersCallbackRequest urRequest =(UpdateRemindersCallbackRequest)request;
        try {
            // The size check is inside the try, so a null reminder list throws
            // NullPointerException and is wrapped like any other failure.
            if (urRequest.getReminders().size() > 0) {
                List<ReminderDTO> remindersToUpdate = urRequest.getReminders();
                for (ReminderDTO reminderDTO : remindersToUpdate) {
                    // Reminders handled before one that throws stay recorded, since nothing here
                    // undoes earlier calls.
                    boolean ret = pmsSys.addSentReminder(reminderDTO);
                    if (ret) {
                        logger.info("Added sent reminder for [" + reminderDTO.getPmsReminderId() + "]");
                    } else {
                        logger.warn("Add sent reminder failed for [" + reminderDTO.getPmsReminderId() + "]");
                    }
                }
            }
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            throw new CallbackHandlerException(ex.getMessage(), 1);
        }
        // Null is returned on success, including when the reminder list was empty.
        return null;
    }
}
