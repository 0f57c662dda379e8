/*
 * Runs a Windows service loop through winrun4j's AbstractService: serviceMain loads a properties
 * file named by the "props" system property and turns its entries into settings, then loops until
 * the service is told to stop. Each pass retries whatever connection is still missing, first the
 * PMS database system built by PMSSystemFactory and then the ClientConnectionService that shares
 * that system. It then sleeps ten seconds, fires the daily reminder run when its time has been
 * crossed, and sends periodic updates once per update period. On the way out the client service is
 * terminated and disconnected and the PMS system is disconnected.
 */
package com.evvelin;

import com.evvelin.pms.PMSSystem;
import com.evvelin.pms.PMSSystemFactory;
import com.evvelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalTime;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

/**
 * Windows long-running service for PMS plugin
 *
 */
public class PMSPluginService extends AbstractService {
	
	private static final Logger logger = Logger.getLogger(PMSPluginService.class);
	
	private static final String PROP_BOOKING_SERVER_HOST = "booking.server.host";
	private static final String PROP_BOOKING_SERVER_PORT = "booking.server.port";
	private static final String PROP_PMS_VENDOR = "pms.vendor";
	private static final String PROP_UPDATE_PERIOD = "update.period";
	private static final String PROP_UPLOAD_DAYS = "upload.days";
	private static final String PROP_ENABLE_RECALLS = "enable.recalls";
	private static final String PROP_ENABLE_REMINDERS = "enable.reminders";
	private static final String PROP_REMINDERS_ON_STARTUP = "reminders.sendOnStartup";
	private static final String PROP_REMINDERS_SCHEDULE = "reminders.schedule";
	private static final String PROP_ENABLE_PATIENT_UPLOAD = "enable.patientUpload";
	private static final String PROP_PATIENT_UPLOAD_ON_STARTUP = "patient.uploadOnStartup";
	private static final String PROP_ENABLE_DOCTOR_UPLOAD = "enable.doctorUpload";
	private static final String PROP_ENABLE_APPOINTMENT_UPLOAD = "enable.appointmentUpload";
	private static final String PROP_SSL_TRUSTSTORE_LOCATION = "ssl.truststore.location";
	private static final String PROP_SSL_TRUSTSTORE_PASSWORD = "ssl.truststore.password";
	private static final String PROP_APIKEY = "apikey";
	private static final String SYSTEM_PROP = "props";
	
	private static final long PERIOD_10SECS = 10000;
	private static final long PERIOD_30SECS = 30000;
	private static final long PERIOD_ONE_MINUTE_MS = 60 * 1000;
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms; the L suffix makes the product a long.
     */
    private static final long PERIOD_12_HOURS_MS = 12 * 60 * 60 * 1000L;
    private static final long PERIOD_1_HOURS_MS = 60 * 60 * 1000L;

	public int serviceMain(String[] args) throws ServiceException
	{
		
		// Declared outside the try so the finally block can release whatever was created,
		// including after an early return.
		PMSSystem pmsSys = null;
		ClientConnectionService clientService = null;
		LocalTime reminderScheduleTime = null;
		
		try {
	        
			String propsFile = System.getProperty(SYSTEM_PROP);
			if (propsFile == null) {
				logger.error("Properties file not specified. Exiting.");
				return 1;
			}
			logger.info("Properties file = " + propsFile);
			 
			// A bare file name with no path separator is rejected here with exit code 1, before
			// any attempt to open it.
			int idx = propsFile.lastIndexOf(File.separator);
			if (idx < 0) {
				logger.error("Path to properties file not valid [" + propsFile + "]");
				return 1;
			}
			
	    	Properties props = new Properties();
	    	try (FileInputStream propsStream = new FileInputStream(propsFile)) {
	    		props.load(propsStream);
	    	}

	    	String bookingServerHost = props.getProperty(PROP_BOOKING_SERVER_HOST);
	    	String bookingServerPort = props.getProperty(PROP_BOOKING_SERVER_PORT);
	    	// For example, update.period=60 gives 60000 ms; a missing or non-numeric value throws
	    	// here and ends serviceMain through the outer catch.
	    	long updatePeriod = Long.valueOf(props.getProperty(PROP_UPDATE_PERIOD)) * 1000;	// Value in property is in seconds, so convert to milliseconds
	    	String apiKey = props.getProperty(PROP_APIKEY);
	    	if (apiKey == null) {
	    		logger.error("An API key is not available. Please contact support for an API key.");
	    		return 1;
	    	}
	    	String sslTrustStoreLocation = props.getProperty(PROP_SSL_TRUSTSTORE_LOCATION);
	    	String sslTrustStorePassword = props.getProperty(PROP_SSL_TRUSTSTORE_PASSWORD);
	    	if (sslTrustStoreLocation != null) {
	    		logger.info("Configure BookingServer connection to use SSL sockets");
	    		// Configure our system properties to use SSL sockets, with our trusted CA certificate
	    		System.setProperty("javax.net.ssl.trustStore", sslTrustStoreLocation);
	    		System.setProperty("javax.net.ssl.trustStorePassword", sslTrustStorePassword);
	    	}
	    	// A missing upload.days throws in Integer.valueOf, which ends startup the same way as
	    	// a bad update period.
	    	int numDays = Integer.valueOf(props.getProperty(PROP_UPLOAD_DAYS));
	    	logger.info("Upload [" + numDays + "] availability days");
	    	
	    	boolean enableRecalls = false;
	    	// String.valueOf turns an absent property into the text "null", which is not "true",
	    	// so a missing flag leaves the feature off.
	    	String propVal = String.valueOf(props.getProperty(PROP_ENABLE_RECALLS));
	    	if (propVal != null) {
	    		enableRecalls = propVal.trim().equalsIgnoreCase("true");
	    	}
	    	logger.info("Enable recalls = " + enableRecalls);

	    	boolean enableReminders = false;
	    	boolean sendRemindersOnStartup = false;
	    	String reminderSchedule = null;
	    	propVal = String.valueOf(props.getProperty(PROP_ENABLE_REMINDERS));
	    	if (propVal != null) {
	    		enableReminders = propVal.trim().equalsIgnoreCase("true");
	    	}
	    	logger.info("Enable reminders = " + enableReminders);
	    	if (enableReminders) {
	    		propVal = String.valueOf(props.getProperty(PROP_REMINDERS_ON_STARTUP));
	    		if (propVal != null) {
	    			sendRemindersOnStartup = propVal.trim().equalsIgnoreCase("true");
	    		}
	    		propVal = String.valueOf(props.getProperty(PROP_REMINDERS_SCHEDULE));
	    		if (propVal != null) {
	    			reminderSchedule = propVal;
	    		}
	    		logger.info("Reminders sendOnStartup = " + sendRemindersOnStartup);
	    		logger.info("Reminders schedule = " + reminderSchedule);
	    		// Runs only when reminders are enabled; text that Util.ISO_TIME_FORMAT cannot
	    		// parse throws and ends serviceMain through the outer catch.
	    		reminderScheduleTime = LocalTime.parse(reminderSchedule, Util.ISO_TIME_FORMAT);
	    	}
	    	
	    	boolean enablePatientUpload = false;
	    	boolean runPatientFullUpload = false;
	    	propVal = String.valueOf(props.getProperty(PROP_ENABLE_PATIENT_UPLOAD));
	    	if (propVal != null) {
	    		enablePatientUpload = propVal.trim().equalsIgnoreCase("true");
	    	}
	    	logger.info("Enable patient upload = " + enablePatientUpload);
	    	if (enablePatientUpload) {
	    		propVal = String.valueOf(props.getProperty(PROP_PATIENT_UPLOAD_ON_STARTUP));
	    		if (propVal != null) {
	    			runPatientFullUpload = propVal.trim().equalsIgnoreCase("true");
	    			logger.info("Run patient upload = " + runPatientFullUpload);
	    		}
	    	}
	    	
	    	boolean enableDoctorUpload = false;
	    	propVal = String.valueOf(props.getProperty(PROP_ENABLE_DOCTOR_UPLOAD));
	    	if (propVal != null) {
	    		enableDoctorUpload = propVal.trim().equalsIgnoreCase("true");
	    	}
	    	
	    	boolean enableAppointmentUpload = false;
	    	propVal = String.valueOf(props.getProperty(PROP_ENABLE_APPOINTMENT_UPLOAD));
	    	if (propVal != null) {
	    		enableAppointmentUpload = propVal.trim().equalsIgnoreCase("true");
	    	}
	    	logger.info("Enable appointment upload = " + enableAppointmentUpload);
	    	
	    	boolean connectedToDB = false;
	    	boolean connectedToBookingServer = false;
	        // startTime drives the update period, while the two orig times count 12 hours for
	        // doctors and 1 hour for doctor contacts from service start, so neither is sent on the
	        // first update.
	        long startTime = System.currentTimeMillis();
	        long origStartTime = startTime;
	        long origDoctorContactStartTime = startTime;
	        LocalTime lastCheckTime = LocalTime.now();
	        
			// shutdown is the flag inherited from AbstractService; it is checked only once per
			// pass, so a stop request can wait out the current sleep and updates.
			while (!shutdown) {
				try {
					// connectedToDB becomes true only after connect succeeds, so a failure leaves
					// it false and the next pass, ten seconds later, builds a fresh system.
					if (!connectedToDB) {
						// A system left by a failed attempt releases its database pool first
						if (pmsSys != null) pmsSys.disconnect();
						// Create instance of required PMS vendor from PMSSystemFactory
						pmsSys = PMSSystemFactory.getPMSSystem(props.getProperty(PROP_PMS_VENDOR));
			    		pmsSys.setAPIKey(apiKey);
						pmsSys.connect(props);
						logger.info("Connected to database");
						connectedToDB = true;
					}
					
					// The client service is built only after the database step has succeeded in
					// this or an earlier pass, because an exception there skips this block.
					if (!connectedToBookingServer) {
						clientService = new ClientConnectionService(pmsSys, bookingServerHost, bookingServerPort, apiKey,
								numDays, enableRecalls, enableReminders, sendRemindersOnStartup, reminderSchedule,
								enablePatientUpload, runPatientFullUpload, 
								enableDoctorUpload, enableAppointmentUpload, props);
						connectedToBookingServer = true;
					}
				} catch (Exception e) {
					logger.error("Error establishing connections", e);
				}
				
				// wait before the next round of processing
				try {
					Thread.sleep(PERIOD_10SECS);
				} catch (InterruptedException e) {
				}
				
				LocalTime currLocalTime = LocalTime.now();
				// Run reminders when the scheduled time falls since the previous check, however long
				// the pass took
				boolean reminderDue = reminderScheduleTime != null &&
						lastCheckTime.isBefore(reminderScheduleTime) && 
						!reminderScheduleTime.isAfter(currLocalTime);
				lastCheckTime = currLocalTime;
				if (reminderDue) 
				{
					logger.info("Running daily reminders processing");
					try {
						clientService.sendReminders();
					} catch (Exception reminderEx) {
						logger.error(reminderEx.getMessage(), reminderEx);
					}
				}
				
				long currentTime = System.currentTimeMillis();
				// With a 60000 ms period and 10 s sleeps, updates run about every sixth pass.
				if (currentTime >= startTime + updatePeriod) {
					try {
						boolean isSendDoctors = false;
						boolean isSendDoctorContacts = false;
						
						// Send doctors every 12 hours
						if (currentTime >= origStartTime + PERIOD_12_HOURS_MS) {
							isSendDoctors = true;
							origStartTime = currentTime;
						}
						
						if (currentTime >= origDoctorContactStartTime + PERIOD_1_HOURS_MS) {
							isSendDoctorContacts = true;
							origDoctorContactStartTime = currentTime;
						}
						// The two flags tell the client service whether this update should also
						// include doctors and doctor contacts.
						clientService.sendPeriodicUpdates(isSendDoctors, isSendDoctorContacts);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
						
						// Check if the client connection has been lost
						if (e.getMessage() != null && e.getMessage().indexOf("Client has no callback connection") >= 0) {
							clientService.disconnected();
						}
					}
					// Reset whether the update succeeded or failed, so a failed update waits a
					// full period before the next attempt.
					startTime = currentTime;
				}
			}
			
			// The loop has stopped because the shutdown flag was set
			if (clientService != null) clientService.terminate();
			
		} catch (FileNotFoundException e) {
			// Setup errors caught here still end with the return of 0 below; only the explicit
			// checks above return 1.
			logger.error(e.getMessage(), e);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		} finally {
			// The finally block also runs for the early returns, when both references are still
			// null.
			if (clientService != null) clientService.disconnect();
			logger.info("Disconnected from booking server");
			if (pmsSys != null) pmsSys.disconnect();
		}
				
		logger.info("Exiting");
		
		return 0;	// Exit code for service
	}
}
