-- Stands in for the MedicalDirector practice database (SQL Server, schema dbo): the tables and
-- columns the plugin reads and writes and what a fresh practice database holds. Run by
-- standin.sqlserver.StandInDriver with schema dbo current.

-- practice options, read by section and option name
CREATE TABLE cm_option (
    section_name VARCHAR(50) NOT NULL,
    option_name VARCHAR(50) NOT NULL,
    option_value VARCHAR(255)
);

-- users; the 'Administrator' row gives the id that stamps written records
CREATE TABLE cm_resource (
    resource_id INT NOT NULL PRIMARY KEY,
    name VARCHAR(100),
    RESOURCE_TYPE VARCHAR(50),
    practice_location_id INT,
    stamp_action_code VARCHAR(1)
);

CREATE TABLE cm_practitioner (
    practitioner_id INT NOT NULL PRIMARY KEY,
    resource_id INT NOT NULL,
    provider_no VARCHAR(20),
    prescriber_no VARCHAR(20),
    state_registration_no VARCHAR(30),
    phone VARCHAR(30),
    email VARCHAR(100),
    stamp_action_code VARCHAR(1),
    stamp_created_datetime DATETIME,
    stamp_datetime DATETIME
);

-- appointment books; TimeSlotSize is slots per hour
CREATE TABLE APPTBOOKSET (
    ApptBookID INT NOT NULL PRIMARY KEY,
    TimeSlotSize INT NOT NULL,
    StartTime TIME,
    EndTime TIME,
    Description VARCHAR(50),
    Deleted VARCHAR(1) NOT NULL
);

-- practitioners of an appointment book, by name
CREATE TABLE PRAC (
    PractitionerID INT NOT NULL,
    ApptBookID INT NOT NULL,
    Name VARCHAR(100),
    Deleted VARCHAR(1) NOT NULL
);

-- weekly sessions, DayOfWk 1 = Sunday .. 7 = Saturday
CREATE TABLE SESSION (
    PractitionerID INT NOT NULL,
    ApptBookID INT NOT NULL,
    DayOfWk INT NOT NULL,
    "1Start" TIME, "1End" TIME,
    "2Start" TIME, "2End" TIME,
    "3Start" TIME, "3End" TIME,
    "4Start" TIME, "4End" TIME,
    "5Start" TIME, "5End" TIME,
    "6Start" TIME, "6End" TIME
);

-- sessions for one date; a row with all times null marks the practitioner away
CREATE TABLE TEMP_SESS (
    PractitionerID INT NOT NULL,
    ApptBookID INT NOT NULL,
    Date DATETIME NOT NULL,
    "1Start" TIME, "1End" TIME,
    "2Start" TIME, "2End" TIME,
    "3Start" TIME, "3End" TIME,
    "4Start" TIME, "4End" TIME,
    "5Start" TIME, "5End" TIME,
    "6Start" TIME, "6End" TIME
);

CREATE TABLE APPT (
    ApptID INT IDENTITY PRIMARY KEY,
    ApptBookID INT NOT NULL,
    PractitionerID INT NOT NULL,
    PatientID INT,
    Ur_No VARCHAR(20),
    Type INT,
    Descrip VARCHAR(255),
    "When" DATETIME NOT NULL,
    Flag INT,
    "User" INT,
    Arrived BIT,
    DTS DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- one appointment per slot: a second insert fails with a duplicate key
CREATE UNIQUE INDEX APPT_SLOT ON APPT (ApptBookID, PractitionerID, "When");

-- cancelled appointments, copied from APPT before the delete
CREATE TABLE HISTORY (
    HistoryID INT IDENTITY PRIMARY KEY,
    ApptID INT NOT NULL,
    ApptBookID INT,
    PractitionerID INT,
    PatientID INT,
    Ur_No VARCHAR(20),
    Type INT,
    Descrip VARCHAR(255),
    "When" DATETIME,
    Flag INT,
    "User" INT,
    DTS DATETIME,
    DeleteDate DATETIME
);

CREATE TABLE cm_patient (
    patient_id INT IDENTITY PRIMARY KEY,
    title VARCHAR(20),
    first_name VARCHAR(50),
    middle_name VARCHAR(50),
    surname VARCHAR(50),
    known_as VARCHAR(50),
    street_line_1 VARCHAR(100),
    street_line_2 VARCHAR(100),
    street_line_3 VARCHAR(100),
    city VARCHAR(50),
    postcode VARCHAR(10),
    dob DATE,
    gender_code VARCHAR(1),
    phone_home VARCHAR(30),
    phone_work VARCHAR(30),
    phone_mobile VARCHAR(30),
    medicare_no VARCHAR(20),
    medicare_index VARCHAR(2),
    medicare_expiry_date DATETIME,
    pension_code VARCHAR(10),
    pension_no VARCHAR(20),
    pension_expiry_date DATETIME,
    dva_no VARCHAR(20),
    insurance_company_name VARCHAR(100),
    insurance_no VARCHAR(50),
    receive_sms INT,
    status_code VARCHAR(1) NOT NULL DEFAULT 'A',
    stamp_user_id INT,
    stamp_created_user_id INT,
    STAMP_CREATED_DATETIME DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    STAMP_DATETIME DATETIME
);

CREATE TABLE cm_next_of_kin (
    next_of_kin_id INT IDENTITY PRIMARY KEY,
    patient_id INT NOT NULL,
    relation_id INT NOT NULL,
    relationship VARCHAR(50),
    stamp_user_id INT
);

CREATE TABLE cm_emergency_contact (
    id INT IDENTITY PRIMARY KEY,
    patient_id INT NOT NULL,
    emergency_contact_patient_id INT NOT NULL,
    relationship VARCHAR(50),
    stamp_user_id INT
);

CREATE TABLE cm_patient_email (
    patient_id INT NOT NULL,
    email_type VARCHAR(20),
    email_address VARCHAR(255),
    stamp_user_id INT
);

CREATE TABLE cm_patient_ethnicity (
    patient_id INT NOT NULL,
    ethnicity_id INT,
    stamp_user_id INT,
    stamp_created_user_id INT
);

-- pathology results; PATIENT_NAME is "surname, first name"
CREATE TABLE MD_PATHOLOGY (
    PATHOLOGY_ID INT NOT NULL PRIMARY KEY,
    PATIENT_ID INT NOT NULL,
    DMS_ITEM_ID INT,
    TEST_NAME VARCHAR(255),
    PATIENT_NAME VARCHAR(100),
    DOB DATETIME,
    ADDRESS VARCHAR(255),
    SUBURB VARCHAR(50),
    POSTCODE VARCHAR(10),
    MEDICARE_NO VARCHAR(20),
    REQUEST_NO VARCHAR(30),
    REQUEST_BY VARCHAR(100),
    REQUEST_DATE DATETIME,
    REPORT_DATE DATETIME,
    IMPORT_DATE DATETIME,
    REPORT_HEAD VARCHAR,
    REPORT_TEXT VARCHAR,
    CHECKED_DATE DATETIME,
    CHECKED_BY_ID INT,
    FINISHED_CODE VARCHAR(1),
    NOTATION_CODE VARCHAR(1),
    NOTIFIED VARCHAR(1),
    STAMP_USER_ID INT,
    STAMP_ACTION_CODE VARCHAR(1),
    STAMP_CREATED_DATETIME DATETIME
);

-- stored documents (certificates, referrals); DMS_ITEM holds their GUIDs
CREATE TABLE DMS_ITEM (
    ITEM_ID INT NOT NULL PRIMARY KEY,
    MD_GUID VARCHAR(40)
);

CREATE TABLE MD_DOCUMENT (
    DOCUMENT_ID INT NOT NULL PRIMARY KEY,
    resource_id INT,
    patient_id INT NOT NULL,
    DMS_ITEM_ID INT,
    DOCUMENT_FROM VARCHAR(100),
    DOCUMENT_TYPE VARCHAR(50),
    SUBJECT VARCHAR(255),
    DESCRIPTION VARCHAR(255),
    DOCUMENT_DATETIME DATETIME,
    STAMP_ACTION_CODE VARCHAR(1),
    STAMP_CREATED_DATE DATETIME,
    STAMP_DATETIME DATETIME
);

-- pathology (REQUEST_TYPE 1) and imaging (3) requests
CREATE TABLE MD_REQUEST (
    REQUEST_ID INT NOT NULL PRIMARY KEY,
    PATIENT_ID INT NOT NULL,
    RESOURCE_ID INT,
    REQUEST_TYPE INT NOT NULL,
    REQUEST_DATE DATETIME,
    TESTS VARCHAR(255),
    REASON VARCHAR(255),
    STAMP_ACTION_CODE VARCHAR(1),
    STAMP_CREATED_DATETIME DATETIME,
    STAMP_DATETIME DATETIME
);

CREATE TABLE MD_PRESCRIPTION (
    PRESCRIPTION_ID INT NOT NULL PRIMARY KEY,
    PATIENT_ID INT NOT NULL,
    RESOURCE_ID INT,
    SCRIPT_DATE DATETIME,
    SCRIPT_TYPE INT,
    SCRIPT_CODE VARCHAR(1),
    SCRIPT_NO VARCHAR(30),
    ITEM VARCHAR(255),
    STRENGTH VARCHAR(50),
    DOSE VARCHAR(100),
    QUANTITY VARCHAR(20),
    REPEATS INT,
    GENERIC_SUBSTITUTION BIT,
    AUTHORITY_NO VARCHAR(30),
    APPROVAL_NO VARCHAR(30),
    ePRESCRIBING_SCID VARCHAR(50),
    STAMP_ACTION_CODE VARCHAR(1),
    STAMP_CREATED_DATETIME DATETIME,
    STAMP_DATETIME DATETIME
);

-- a fresh practice database
INSERT INTO cm_option (section_name, option_name, option_value) VALUES
    ('Practice', 'PracticeName', 'Stand-in Medical Centre'),
    ('Practice', 'Address', '1 Example Street'),
    ('Practice', 'Suburb', 'Sydney'),
    ('Practice', 'PostCode', '2000'),
    ('Practice', 'Phone', '0290000000');

INSERT INTO cm_resource (resource_id, name, RESOURCE_TYPE, practice_location_id, stamp_action_code)
    VALUES (1, 'Administrator', 'Administrator', 1, 'A');

INSERT INTO APPTBOOKSET (ApptBookID, TimeSlotSize, StartTime, EndTime, Description, Deleted)
    VALUES (1, 4, '08:00:00', '18:00:00', 'Main', 'N');
