// Stand-in for the booking-server client library's service API (com.evvelin.remoting.service.RemotingService):
// each method is one call to the booking server over the plugin's connection, waiting for the answer.
package com.evvelin.remoting.service;

import com.evvelin.remoting.client.RemotingCall;
import com.evvelin.remoting.client.RemotingClient;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.evvelin.remoting.request.ReminderDTO;
import com.evvelin.remoting.request.UserContactDTO;

import java.sql.Timestamp;
import java.util.List;

public class RemotingService {

    private final RemotingClient client;

    public RemotingService(RemotingClient client) {
        this.client = client;
    }

    private Object call(String method, Object... args) throws Exception {
        return client.send(new RemotingCall(method, args));
    }

    public void registerPractice(String apiKey) throws Exception {
        call("registerPractice", apiKey);
    }

    public void uploadPractitionersData(String apiKey, List<PractitionerDTO> practitioners) throws Exception {
        call("uploadPractitionersData", apiKey, practitioners);
    }

    public void uploadAvailableBookingTimes(String apiKey, String day, List<AvailableBookingTimeDTO> times) throws Exception {
        call("uploadAvailableBookingTimes", apiKey, day, times);
    }

    public void uploadRecalls(String apiKey, List<RecallDTO> recalls) throws Exception {
        call("uploadRecalls", apiKey, recalls);
    }

    /** Answers a GetPracticeConfigCallbackResponse. */
    public Object getPracticeConfiguration(String apiKey) throws Exception {
        return call("getPracticeConfiguration", apiKey);
    }

    public void uploadUserContactsSynced(String apiKey, List<UserContactDTO> contacts, Timestamp synced) throws Exception {
        call("uploadUserContactsSynced", apiKey, contacts, synced);
    }

    public void uploadUserContacts(String apiKey, List<UserContactDTO> contacts) throws Exception {
        call("uploadUserContacts", apiKey, contacts);
    }

    public void uploadDoctors(String apiKey, List<DoctorContactDTO> doctors) throws Exception {
        call("uploadDoctors", apiKey, doctors);
    }

    public void uploadReminders(String apiKey, List<ReminderDTO> reminders) throws Exception {
        call("uploadReminders", apiKey, reminders);
    }

    public void uploadAppointments(String apiKey, List<AppointmentDTO> appointments, Timestamp synced) throws Exception {
        call("uploadAppointments", apiKey, appointments, synced);
    }
}
