// Stand-in for the booking-server client library's update-reminders request (com.evvelin.remoting.callback.UpdateRemindersCallbackRequest).
package com.evvelin.remoting.callback;

import com.evvelin.remoting.request.ReminderDTO;
import java.util.List;

public class UpdateRemindersCallbackRequest extends CallbackRequest {

    private List<ReminderDTO> reminders;

    public List<ReminderDTO> getReminders() { return reminders; }
    public void setReminders(List<ReminderDTO> reminders) { this.reminders = reminders; }
}
