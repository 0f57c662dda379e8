/*
 * Keeps a connection to the booking server alive and answers its callbacks using the practice
 * management system. The constructor stores the settings, builds the list of request handlers and
 * starts a monitor thread. Until terminate is called, that thread checks the connection at a
 * random interval, rebuilds and registers the client when it is missing or down, and then uploads
 * practitioners, available slots, recalls, patients, doctor contacts and appointments. Server
 * requests arrive through handle, which picks the handler whose id matches the request id. The
 * remotingClient field is the shared connection state: the disconnected listener clears it, and
 * the next monitor pass replaces it together with remotingService.
 */
package com.evvelin;

import com.evvelin.handlers.AddRecallNoteCallbackRequestHandler;
import com.evvelin.handlers.ArriveBookingCallbackRequestHandler;
import com.evvelin.handlers.CheckApptWithPatientCallbackRequestHandler;
import com.evvelin.handlers.CheckPatientExistsCallbackRequestHandler;
import com.evvelin.handlers.CreateBookingCallbackRequestHandler;
import com.evvelin.handlers.CreatePatientCallbackRequestHandler;
import com.evvelin.handlers.CreatePatientExtCallbackRequestHandler;
import com.evvelin.handlers.CreateServiceCallbackRequestHandler;
import com.evvelin.handlers.CreateUpdateAppointmentCallbackRequestHandler;
import com.evvelin.handlers.DeleteBookingCallbackRequestHandler;
import com.evvelin.handlers.EchoCallbackRequestHandler;
import com.evvelin.handlers.FindPractitionerCallbackRequestHandler;
import com.evvelin.handlers.GetDocumentsCallbackRequestHandler;
import com.evvelin.handlers.GetDocumentsCallbackRequestHandlerV2;
import com.evvelin.handlers.GetFileCallbackRequestHandler;
import com.evvelin.handlers.GetPrescriptionDetailsRequestHandler;
import com.evvelin.handlers.GetResultsCallbackRequestHandler;
import com.evvelin.handlers.PluginRequestHandler;
import com.evvelin.handlers.SendDocumentsCallbackRequestHandler;
import com.evvelin.handlers.UpdateRecallCallbackRequestHandler;
import com.evvelin.handlers.UpdateRemindersCallbackRequestHandler;
import com.evvelin.handlers.VerifyBookingCallbackRequestHandler;
import com.evvelin.handlers.WaitingQueueCallbackRequestHandler;
import com.evvelin.pms.PMSSystem;
import com.evvelin.remoting.callback.CallbackRequest;
import com.evvelin.remoting.callback.GetPracticeConfigCallbackResponse;
import com.evvelin.remoting.client.CallbackHandler;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.client.RemotingClient;
import com.evvelin.remoting.client.RemotingClientConnectionListener;
import com.evvelin.remoting.client.RemotingClientFactory;
import com.evvelin.remoting.request.AppointmentDTO;
import com.evvelin.remoting.request.AvailableBookingTimeDTO;
import com.evvelin.remoting.request.DoctorContactDTO;
import com.evvelin.remoting.request.PractitionerDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.evvelin.remoting.request.ReminderDTO;
import com.evvelin.remoting.request.UserContactDTO;
import com.evvelin.remoting.service.RemotingService;
import com.evvelin.remoting.service.RemotingServiceFactory;
import com.evvelin.util.Util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.log4j.Logger;

/**
 * Passed to the remoting client factory as both the connection listener and the callback handler,
 * so connection events and server requests both come back to this instance.
 */
public class ClientConnectionService implements RemotingClientConnectionListener, CallbackHandler
{
    private static final Logger logger = Logger.getLogger(ClientConnectionService.class);
    private static final int SLEEP_PERIOD = 5000;

    private RemotingClient remotingClient;
    private RemotingService remotingService;
    /**
     * Counts consecutive failed monitor passes, including failed uploads after a connect; reset to
     * 0 after each successful connect and used only to thin out error logging.
     */
    private int mBookingServerReconnectionFailedAttempts = 0;
    /**
     * Volatile so the monitor thread sees the write made by terminate; the loop ends only after
     * its current sleep finishes.
     */
    private volatile boolean mMonitorBookingServer = true;
    private PMSSystem pmsSys;
    private Thread bookingSvcMonitor;
    /**
     * handle scans this list in order and uses the first handler whose id matches the request id,
     * ignoring case, so order decides which handler wins if two ids match.
     */
    private ArrayList<PluginRequestHandler> requestHandlers;

    private String bookingServerHost;
    private String bookingServerPort;
    private String apiKey;
    private int uploadDays;
    private boolean enableRecalls;
    private boolean enableReminders;
    private boolean remindersSendOnStartup;
    private String reminderSchedule;
    /**
     * Together with patientsUploaded, limits the startup reminder send and the full patient upload
     * to once per instance, even across many reconnects.
     */
    private boolean remindersSent;
    private boolean registrationSuccess;
    private boolean enablePatientUpload;
    private boolean runPatientFullUpload;
    private boolean patientsUploaded;
    private boolean enableDoctorUpload;
    private boolean enableAppointmentUpload;
    private Properties properties;
    

    public ClientConnectionService(PMSSystem pSys, String host, String port, String key, int numDays, boolean enableRecalls, boolean enableReminders, boolean sendOnStartup, String reminderSchedule, boolean enablePatientUpload, boolean runPatientFullUpload, boolean enableDoctorUpload, boolean enableAppointmentUpload, Properties properties)
    {
        bookingServerHost = host;
        bookingServerPort = port;
        apiKey = key;
        pmsSys = pSys;
        uploadDays = numDays;
        this.enableRecalls = enableRecalls;
        this.enableReminders = enableReminders;
        remindersSendOnStartup = sendOnStartup;
        this.reminderSchedule = reminderSchedule;
        remindersSent = false;
        registrationSuccess = true;
        patientsUploaded=false;
        this.enablePatientUpload = enablePatientUpload;
        this.runPatientFullUpload = runPatientFullUpload;
        this.enableDoctorUpload = enableDoctorUpload;
        this.enableAppointmentUpload = enableAppointmentUpload;
        this.properties = properties;

        requestHandlers = new ArrayList<PluginRequestHandler>();

        //create a list of request handlers using a PluginRequestHandler interface
        requestHandlers.add(new AddRecallNoteCallbackRequestHandler());
        requestHandlers.add(new ArriveBookingCallbackRequestHandler());
        requestHandlers.add(new CheckPatientExistsCallbackRequestHandler());
        requestHandlers.add(new CreateBookingCallbackRequestHandler());
        requestHandlers.add(new CreatePatientCallbackRequestHandler());
        requestHandlers.add(new CreateServiceCallbackRequestHandler());
        requestHandlers.add(new DeleteBookingCallbackRequestHandler());
        requestHandlers.add(new EchoCallbackRequestHandler());
        requestHandlers.add(new FindPractitionerCallbackRequestHandler());
        requestHandlers.add(new GetDocumentsCallbackRequestHandler());
        requestHandlers.add(new GetDocumentsCallbackRequestHandlerV2());
        requestHandlers.add(new GetFileCallbackRequestHandler());
        requestHandlers.add(new GetResultsCallbackRequestHandler());
        requestHandlers.add(new UpdateRecallCallbackRequestHandler());
        requestHandlers.add(new UpdateRemindersCallbackRequestHandler());
        requestHandlers.add(new VerifyBookingCallbackRequestHandler());
        requestHandlers.add(new WaitingQueueCallbackRequestHandler());

        requestHandlers.add(new SendDocumentsCallbackRequestHandler());

        requestHandlers.add(new GetPrescriptionDetailsRequestHandler());

        requestHandlers.add(new CheckApptWithPatientCallbackRequestHandler());
        requestHandlers.add(new CreatePatientExtCallbackRequestHandler());
        requestHandlers.add(new CreateUpdateAppointmentCallbackRequestHandler());


        // The sleep period is chosen once when the thread starts, so every pass uses the same
        // interval. The first connection check runs at once, before any sleep.
        bookingSvcMonitor = new Thread()
        {
            public void run()
            {
                logger.info("setting up sleep period");
                long sleepPeriod = getSleepPeriodBookingServerMonitor();
                logger.info("sleep period for checking is " + sleepPeriod);
                while(mMonitorBookingServer)
                {
                    monitorBookingServerConnection();
                    try
                    {
                        // An interrupt is caught and logged and the loop goes on; only
                        // mMonitorBookingServer turning false stops the thread.
                        sleep(sleepPeriod);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                        logger.error(e);
                    }
                }
                logger.info("BookingServer monitor thread stopped.");
            }
        };
        // Started last so the thread sees every field and the full handler list set above;
        // connecting begins before the constructor returns.
        bookingSvcMonitor.start();
    }

    /**
     * Picks a random monitor sleep period between the configured minimum and maximum seconds.
     * @return the sleep period in milliseconds
     */
    private long getSleepPeriodBookingServerMonitor() {
        int minSleepTime = 5;
        int maxSleepTime = 15;
        // Without properties the defaults of 5 and 15 seconds apply. A non-numeric value throws
        // NumberFormatException, which is not caught in run, so the monitor thread ends before its
        // loop.
        if (properties!=null) {
        String strMinSleepTime = properties.getProperty("booking.server.monitor.min.sec.sleeptime", "5");
        String strMaxSleepTime = properties.getProperty("booking.server.monitor.max.sec.sleeptime", "15");

            minSleepTime = Integer.parseInt(strMinSleepTime);
            maxSleepTime = Integer.parseInt(strMaxSleepTime);
        }

        // The upper bound is exclusive, hence the + 1: with 5 and 15 there are 11 possible values,
        // so a draw of 7 gives 7000 ms. If min is greater than max, nextInt throws
        // IllegalArgumentException.
        int randomNum = ThreadLocalRandom.current().nextInt(minSleepTime, maxSleepTime + 1);

        return randomNum*1000;
    }

    private void setupRemotingService() throws Exception
    {
        // The old client is dropped first so only one client is connected at a time; a failure
        // here is ignored because the old link may already be gone.
        if(remotingClient != null)
        {
            try
            {
                remotingClient.disconnect();
            }
            catch(Exception e)
            {
                //Failed disconnecting old server. Probably was already disconnect
            }
        }

        // Ping timeout and period are in seconds and default to 10 and 12 when the properties are
        // missing or lack the keys.
        int pingTimeout = 10;
        int pingPeriod = 12;
        if (properties!=null) {
            String strPingTimeout = properties.getProperty("booking.server.ping.sec.timeout", "10");
            String strPingPeriod = properties.getProperty("booking.server.ping.sec.period", "12");

            pingTimeout = Integer.parseInt(strPingTimeout);
            pingPeriod = Integer.parseInt(strPingPeriod);
        }
        // Integer.valueOf throws on a non-numeric port; the monitor counts that as a failed
        // attempt and tries again on its next pass.
        remotingClient = RemotingClientFactory.createRemotingClient(bookingServerHost, Integer.valueOf(bookingServerPort), this, this, pingTimeout, pingPeriod);
        remotingService = new RemotingService(remotingClient);
        logger.info("Remote server at " + bookingServerHost + ":" + bookingServerPort);
        logger.info("Created remoting service");
        // Makes the new service the default instance for callers that fetch it through
        // RemotingServiceFactory.
        RemotingServiceFactory.setDefaultInstance(remotingService);

        // Register this client. When that fails the new client is dropped, so the next pass
        // connects and registers again.
        try {
            remotingService.registerPractice(apiKey);
        } catch (Exception e) {
            remotingClient.disconnect();
            throw e;
        }
        logger.info("Registered practice");
    }

    private void monitorBookingServerConnection()
    {
        try
        {
            // A pass with a connected client does nothing, so uploads in this method happen only
            // right after a reconnect.
            if(remotingClient == null || !remotingClient.isConnected())
            {
                setupRemotingService();
                // Checked again because setup can return without an exception while the client is
                // still not connected.
                if(remotingClient != null && remotingClient.isConnected())
                {
                    logger.info("Connected successfully to BookingServer");
                    mBookingServerReconnectionFailedAttempts = 0;
                    // Every successful reconnect triggers a full update, with both practitioner
                    // lists included.
                    sendPeriodicUpdates(true,true);

                    if(enableReminders && remindersSendOnStartup && !remindersSent)
                    {
                        sendReminders();
                        remindersSent = true;
                    }
                    //Check for full patient upload
                    if (enablePatientUpload && runPatientFullUpload && !patientsUploaded) {
                        logger.info("Performing full patient (hashed) upload");
                        sendPatientContacts();
                        patientsUploaded=true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception lands here, including one from the uploads after a connect. The client
            // then stays connected, so the next pass skips setup and those uploads wait until the
            // next reconnect.
            this.mBookingServerReconnectionFailedAttempts ++;
            
            //Use modulus test to stop logging every reconnection attempt
            if(mBookingServerReconnectionFailedAttempts % 10 == 0)
            {
                // Logs on the 10th, 20th and later failures; with a 5 to 15 second sleep, ten
                // failures span about 50 to 150 seconds.
                logger.error("Failed to connect to BookingServer. " + mBookingServerReconnectionFailedAttempts + " failed attempts!");
                logger.error(e.toString());
            }
        }
    }

    /**
     * Only stops the monitor loop; it does not close the client, which disconnect does.
     */
    public void terminate()
    {
        mMonitorBookingServer = false;
        logger.info("Terminate connection service");
    }

    public boolean getRegistrationSuccess()
    {
        return registrationSuccess;
    }

    public void disconnect()
    {
        if (remotingClient != null) remotingClient.disconnect();
    }

    @Override
    public void connected()
    {
        logger.info("Connection to booking server established");
    }

    @Override
    public void disconnected()
    {
        logger.info("Lost connection to BookingServer");

        if(remotingClient != null)
        {
            try
            {
                remotingClient.disconnect();
                remotingClient = null;
            }
            catch(Exception e)
            {
                //Failed disconnecting old server. Probably was already disconnect
            }
        }
    }

    @Override
    public Object handle( Object request )
    throws CallbackHandlerException 
    {
        // While disconnected every callback is refused with null, the same result as an
        // unrecognised request. The client is read once, as a lost connection clears the field.
        RemotingClient client = remotingClient;
        if(client == null)
        {
            logger.warn("Not handling request as plugin is not connected to booking server.");
            return null;
        }
        
        if(!client.isConnected())
        {
            logger.warn("Not handling request as plugin is not connected to booking server.");
            return null;
        }
        
        // Anything that is not a CallbackRequest falls through to the null result below.
        if(request instanceof CallbackRequest)
        {
            CallbackRequest serverRequest = (CallbackRequest)request;
            String requestId = serverRequest.getCallbackRequestId();

            if (!requestId.equalsIgnoreCase("EchoCallbackRequest")) {
                logger.info("Handling --> " + requestId);
            }

            // The matching handler gets the PMS, the current remoting service and the API key, and
            // its return value goes straight back to the server.
            for(PluginRequestHandler handler : requestHandlers)
            {
                if(requestId.equalsIgnoreCase(handler.getHandlerId()))
                {
                    return handler.handle(serverRequest, pmsSys, remotingService, apiKey);
                }
            }
        }

        logger.warn("Unrecognised request: " + request.toString());
        // for unhandled request we just return null.
        return null;
    }

    /**
     * The monitor calls this with both flags true. sendDoctors controls the practitioner list
     * upload; sendDoctorContacts also needs enableDoctorUpload to send staff contacts.
     */
    public void sendPeriodicUpdates(boolean sendDoctors, boolean sendDoctorContacts)
    throws Exception
    {
        // Read once into a local because the disconnected listener may set the field to null.
        RemotingClient client = remotingClient;
        if(client == null)
        {
            logger.warn("Not handling request as plugin is not connected to booking server.");
            return;
        }

        if(!client.isConnected())
        {
            logger.warn("Not sending periodic updates as plugin is not connected to booking server.");
            return;
        }

        if(sendDoctors)
        {
            List<PractitionerDTO> doctorList = pmsSys.getPractitioners();
            remotingService.uploadPractitionersData(apiKey, doctorList);
            logger.info("Uploaded general practitioners data");
        }

        // Uploads one day at a time starting today: with uploadDays 3 it sends today, tomorrow and
        // the day after; 0 or less sends none.
        LocalDate dt = LocalDate.now();
        String day = dt.format(Util.ISO_DATE_FORMAT);
        int count = 1;
        while(count <= uploadDays)
        {
            // Fresh lists each day, which getAllBookingsForDay fills in as output arguments.
            List<AvailableBookingTimeDTO> availBookingTimes = new ArrayList<AvailableBookingTimeDTO>();
            List<PractitionerDTO> doctorList = new ArrayList<PractitionerDTO>();

            pmsSys.getAllBookingsForDay(day, availBookingTimes, doctorList);
            // Sent even when the list is empty, so every day in the range is uploaded.
            remotingService.uploadAvailableBookingTimes(apiKey, day, availBookingTimes);

            if(availBookingTimes.size() > 0)
            {
                logger.debug("Uploaded [" + availBookingTimes.size() + "] available slots for [" + day + "]");
            }
            else
            {
                logger.debug("No available slots for [" + day + "]");
            }

            ++count;
            dt = dt.plusDays(1);
            day = dt.format(Util.ISO_DATE_FORMAT);
        }

        logger.info("Sent updated schedule to booking server");

        if(enableRecalls)
        {
            List<RecallDTO> recalls = pmsSys.getRecalls();

            // Recalls are uploaded only when the PMS returns a non-empty list; null and empty are
            // handled the same way.
            if(recalls != null && recalls.size() > 0)
            {
                for(RecallDTO recall : recalls)
                {
                    logger.info(recall.toString());
                }

                remotingService.uploadRecalls(apiKey, recalls);
                logger.info("Sent updated recalls data to booking server");
            }
            else
            {
                logger.info("No recall data to send to booking server");
            }
        }


        // Shared by the patient and appointment sections, so each call fetches the practice
        // configuration at most once.
        GetPracticeConfigCallbackResponse configResponse = null;

        if (enablePatientUpload) {
            //start - ***** UPLOAD PATIENT DATA ********

            configResponse = (GetPracticeConfigCallbackResponse)remotingService.getPracticeConfiguration(apiKey);

            // Used only to format timestamps for the log.
            SimpleDateFormat simpleDtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LocalDateTime currentTime = LocalDateTime.now();
            // Without a last-synced time the window covers the last 5 minutes; with one it starts
            // 30 seconds earlier for overlap, so a sync at 10:00:00 queries from 09:59:30.
            LocalDateTime addedTime = currentTime.minusMinutes(5);
            Timestamp lastSynchedDate = configResponse.getPracticeConfig().getUserContactLastSynced();

            logger.info("PatientUpload. Practice name:" + configResponse.getPracticeConfig().getName());

            if (lastSynchedDate!=null) {
                addedTime = lastSynchedDate.toLocalDateTime().minusSeconds(30);
                logger.info("PatientUpload. Last synched date:" + simpleDtFormat.format(lastSynchedDate));
            }

            List<UserContactDTO> patientList = pmsSys.getNewlyAddedPatients(addedTime, null);

            if(patientList.size() > 0)
            {
                // The new sync time is the moment taken before the query, so patients added during
                // the query fall into the next window. When nothing is sent the sync time stays
                // put and the next window starts from the same point.
                remotingService.uploadUserContactsSynced(apiKey, patientList, Timestamp.valueOf(currentTime));
                logger.info("Sent " + patientList.size() + " patient contacts to booking server. New Synched date:" + simpleDtFormat.format(Timestamp.valueOf(currentTime)));
            }
            else
            {
                logger.info("No patient contacts to send to booking server");
            }

            //end - ***** UPLOAD PATIENT DATA ********
        }

        if (enableDoctorUpload && sendDoctorContacts) {

            //start - ***** UPLOAD DOCTOR CONTACTS (aka STAFF) ********
            List<DoctorContactDTO> practitionerList =  pmsSys.getPractitionerContacts();
            if(practitionerList.size() > 0)
            {
                remotingService.uploadDoctors(apiKey, practitionerList);
                logger.info("Sent " + practitionerList.size() + " doctor contacts to booking server");
            }
            else
            {
                logger.info("No doctor contacts to send to booking server");
            }

            //end - ***** UPLOAD DOCTOR CONTACTS (aka STAFF) ********
        }

        // Reuses the configuration fetched for patients, fetching it here only when patient upload
        // is off.
        if (enableAppointmentUpload) {

            //start - ***** UPLOAD APPOINTMENT DATA ********
            if (configResponse==null)
                configResponse = (GetPracticeConfigCallbackResponse) remotingService.getPracticeConfiguration(apiKey);

            sendAppointments(configResponse);
            //end - ***** UPLOAD APPOINTMENT DATA ********
        }
    }

    /**
     * Uploads the PMS reminder list as a whole; the monitor calls it once after the first connect
     * when both reminder settings are on.
     */
    public void sendReminders()
    throws Exception
    {
        List<ReminderDTO> reminders = pmsSys.getReminders();
        logger.info("Sending " + reminders.size() + " reminders to booking server");
        remotingService.uploadReminders(apiKey, reminders);
        logger.info("Sent " + reminders.size() + " reminders to booking server");
    }

    /**
     * Passes null where the periodic path passes a window start, and uploads through
     * uploadUserContacts, which takes no sync time.
     */
    public void sendPatientContacts()
    throws Exception
    {
        List<UserContactDTO> patients = pmsSys.getNewlyAddedPatients(null, null);
        logger.info("Compiled full list of patients: " + patients.size());
        remotingService.uploadUserContacts(apiKey, patients);
        logger.info("Sent " + patients.size() + " patients to booking server");
    }

    /**
     * Uses the same window as the patient upload: a last sync of 14:00:00 on a call at 14:10
     * queries from 13:59:30 and records 14:10 as the new sync time. The response and its practice
     * config must be non-null.
     */
    public void sendAppointments(GetPracticeConfigCallbackResponse practiceConfig)
    throws Exception
    {
        SimpleDateFormat simpleDtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        LocalDateTime currentTime = LocalDateTime.now();
        LocalDateTime addedTime = currentTime.minusMinutes(5);
        Timestamp lastSynchedDate = practiceConfig.getPracticeConfig().getAppointmentLastSynced();

        logger.info("AppointmentUpload. Practice name:" + practiceConfig.getPracticeConfig().getName());

        if (lastSynchedDate!=null) {
            addedTime = lastSynchedDate.toLocalDateTime().minusSeconds(30);
            logger.info("AppointmentUpload. Last synched date:" + simpleDtFormat.format(lastSynchedDate));
        }

        List<AppointmentDTO> appointmentList = pmsSys.getBookedAppointments(addedTime);

        // Unlike the patient upload, this is sent even when the list is empty, so the server's
        // appointment sync time moves forward on every call.
        remotingService.uploadAppointments(apiKey, appointmentList, Timestamp.valueOf(currentTime));
        if (appointmentList.size()>0) {
            logger.info("Sent " + appointmentList.size() + " appointments to booking server. New Synched date:" + simpleDtFormat.format(Timestamp.valueOf(currentTime)));
        }
        else
            logger.info("No appointments to send to booking server");
    }
}
