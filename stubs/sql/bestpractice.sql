-- Stands in for the Best Practice practice database (BPSPatients, with the BPSDrugs, BPSLogs and
-- BPSDocuments<N> tables folded into dbo): the tables and columns the plugin reads and writes,
-- the stored procedures it calls (Java, in standin.sqlserver.BestPracticeProcedures) and what a
-- fresh practice database holds. Run by standin.sqlserver.StandInDriver with schema dbo current.

CREATE TABLE Locations (
    locationid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    locationname VARCHAR(100) NOT NULL,
    address1 VARCHAR(100) DEFAULT '' NOT NULL,
    city VARCHAR(60) DEFAULT '' NOT NULL,
    postcode VARCHAR(10) DEFAULT '' NOT NULL,
    phone VARCHAR(20) DEFAULT '' NOT NULL,
    ahphone VARCHAR(20) DEFAULT '' NOT NULL,
    fax VARCHAR(20) DEFAULT '' NOT NULL,
    email VARCHAR(100) DEFAULT '' NOT NULL
);

CREATE TABLE titles (
    titlecode INT PRIMARY KEY,
    title VARCHAR(20) NOT NULL
);

CREATE TABLE usergroups (
    groupcode INT PRIMARY KEY,
    groupname VARCHAR(60) NOT NULL
);

CREATE TABLE USERS (
    userid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    titlecode INT NOT NULL,
    firstname VARCHAR(60),
    surname VARCHAR(60),
    groupcode INT NOT NULL,
    providerno VARCHAR(20),
    prescriberno VARCHAR(20),
    registrationno VARCHAR(20),
    mobilephone VARCHAR(20),
    locationid INT,
    appointments INT NOT NULL,
    accounts INT NOT NULL,
    created DATETIME NOT NULL,
    updated DATETIME
);

CREATE TABLE USERPREFERENCES (
    userid INT NOT NULL,
    preferencename VARCHAR(60) NOT NULL,
    preferencevalue VARCHAR(255)
);

CREATE TABLE nextofkin (
    nextofkinid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    titlecode INT,
    firstname VARCHAR(60),
    surname VARCHAR(60),
    address VARCHAR(100),
    city VARCHAR(60),
    postcode VARCHAR(10),
    contactphone VARCHAR(20),
    relationship VARCHAR(40),
    created DATETIME NOT NULL,
    createdby INT
);

CREATE TABLE PATIENTS (
    internalid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    patientstatus INT NOT NULL,
    titlecode INT,
    firstname VARCHAR(60),
    middlename VARCHAR(60),
    surname VARCHAR(60),
    preferredname VARCHAR(60),
    address1 VARCHAR(100),
    address2 VARCHAR(100),
    city VARCHAR(60),
    postcode VARCHAR(10),
    dob DATE,
    sexcode INT,
    ethniccode INT,
    homephone VARCHAR(20),
    workphone VARCHAR(20),
    mobilephone VARCHAR(20),
    medicareno VARCHAR(20),
    medicarelineno VARCHAR(4),
    medicareexpiry VARCHAR(10),
    pensioncode INT,
    pensionno VARCHAR(20),
    pensionexpiry VARCHAR(10),
    dvacode INT,
    dvano VARCHAR(20),
    healthfundname VARCHAR(60),
    healthfundno VARCHAR(30),
    healthfundexpiry VARCHAR(10),
    othernotes VARCHAR(1000),
    consentsmsreminder INT,
    nextofkinid INT,
    emergencyid INT,
    headoffamilyid INT,
    origin INT,
    created DATETIME NOT NULL,
    createdby INT,
    updated DATETIME
);

CREATE TABLE email (
    internalid INT NOT NULL,
    email VARCHAR(100)
);

CREATE TABLE APPOINTMENTTYPES (
    appointmentcode INT PRIMARY KEY,
    description VARCHAR(60) NOT NULL
);

-- appointmentdate is the day (time 00:00); appointmenttime and appointmentlength are seconds.
CREATE TABLE APPOINTMENTS (
    recordid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT NOT NULL,
    locationid INT,
    appointmentdate DATETIME NOT NULL,
    appointmenttime INT NOT NULL,
    appointmentlength SMALLINT NOT NULL,
    appointmenttype INT,
    appointmentcode INT NOT NULL,
    consultationtime INT NOT NULL,
    reason VARCHAR(255),
    comment VARCHAR(1000),
    urgent BIT,
    createdby INT,
    bookedby INT,
    updatedby INT,
    created DATETIME NOT NULL,
    updated DATETIME
);

-- dayofweek: 1 = Sunday .. 7 = Saturday; times in seconds of the day.
CREATE TABLE RESERVEDAPPOINTMENTS (
    recordstatus INT NOT NULL,
    userid INT NOT NULL,
    dayofweek INT NOT NULL,
    appointmenttime INT NOT NULL
);

-- dayofweek as above; times and lengths in seconds (length > 0, and weeks > 0 where a session has
-- a cycledate: it then runs in week cycleweek of every weeks-week cycle counted from cycledate).
CREATE TABLE SESSIONS (
    recordstatus INT NOT NULL,
    userid INT NOT NULL,
    locationid INT NOT NULL,
    dayofweek INT NOT NULL,
    starttime INT NOT NULL,
    endtime INT NOT NULL,
    length INT NOT NULL,
    startdate DATETIME,
    enddate DATETIME,
    weeks INT,
    cycledate DATE,
    cycleweek INT
);

CREATE TABLE EXTRASESSIONS (
    recordstatus INT NOT NULL,
    userid INT NOT NULL,
    locationid INT NOT NULL,
    sessiondate DATETIME NOT NULL,
    starttime INT NOT NULL,
    endtime INT NOT NULL,
    length INT NOT NULL
);

CREATE TABLE DAYSAWAY (
    recordstatus INT NOT NULL,
    userid INT NOT NULL,
    startdate DATETIME NOT NULL,
    finishdate DATETIME NOT NULL
);

-- Also holds the rows of BPSDocuments<N>.dbo.Investigations (investigationpageid, doctype,
-- content), which IGNORE_CATALOGS folds into this table.
CREATE TABLE Investigations (
    reportid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT NOT NULL,
    testname VARCHAR(100),
    providername VARCHAR(100),
    requestdate DATETIME,
    reportdate DATETIME,
    checkdate DATETIME,
    checkedby INT,
    action INT,
    notation INT,
    actioned INT,
    actiondate DATETIME,
    completionflag INT,
    comment VARCHAR(2000),
    reportheader VARBINARY,
    reportbody VARBINARY,
    stored INT,
    investigationpageid INT,
    doctype VARCHAR(10),
    content VARBINARY,
    created DATETIME NOT NULL
);

CREATE TABLE investigationpages (
    investigationpageid INT IDENTITY PRIMARY KEY,
    reportid INT NOT NULL
);

CREATE TABLE CorrespondenceIn (
    documentid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT NOT NULL,
    category VARCHAR(100),
    subject VARCHAR(255),
    correspondencedate DATETIME,
    checkdate DATETIME,
    checkedby INT,
    action INT,
    notation INT,
    actioned INT,
    actiondate DATETIME,
    comment VARCHAR(2000),
    stored INT,
    created DATETIME NOT NULL
);

CREATE TABLE documentpages (
    documentpageid INT IDENTITY PRIMARY KEY,
    documentid INT NOT NULL
);

-- The page contents of BPSDocuments<N>.dbo.Documents.
CREATE TABLE Documents (
    documentpageid INT PRIMARY KEY,
    doctype VARCHAR(10),
    content VARBINARY
);

CREATE TABLE CorrespondenceOut (
    recordid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    statuscode INT NOT NULL,
    internalid INT NOT NULL,
    userid INT NOT NULL,
    stored INT,
    sendername VARCHAR(100),
    contactname VARCHAR(100),
    subject VARCHAR(255),
    created DATETIME NOT NULL,
    updated DATETIME
);

CREATE TABLE followup (
    recordstatus INT NOT NULL,
    commentdate DATETIME,
    commenttime INT,
    userid INT,
    resultid INT,
    resulttype INT,
    comment VARCHAR(2000),
    created DATETIME NOT NULL,
    createdby INT,
    updated DATETIME,
    updatedby INT
);

CREATE TABLE requestedtests (
    requestid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT,
    locationid INT,
    requesttype INT NOT NULL,
    requestdate DATETIME,
    freetextitem VARCHAR(255),
    fasting INT,
    pregnant INT,
    lmp DATETIME,
    edc DATETIME,
    hrt INT,
    cervix INT,
    postnatal INT,
    postmenopausal INT,
    billing INT,
    created DATETIME NOT NULL,
    updated DATETIME
);

CREATE TABLE prescriptions (
    scriptid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT,
    locationid INT,
    scriptdate DATETIME,
    allowsubstitution BIT,
    restrictioncode VARCHAR(10),
    authoritynumber VARCHAR(20),
    approvalnumber VARCHAR(20),
    sendtopatient INT,
    escript INT,
    created DATETIME NOT NULL,
    updated DATETIME
);

CREATE TABLE frequencycodes (
    frequencycode INT PRIMARY KEY,
    frequencytext VARCHAR(60)
);

CREATE TABLE scriptitems (
    recordid INT IDENTITY PRIMARY KEY,
    scriptid INT NOT NULL,
    productid INT,
    packid INT,
    productname VARCHAR(100),
    productdescription VARCHAR(255),
    companyform VARCHAR(60),
    strength VARCHAR(60),
    dose VARCHAR(60),
    quantity INT,
    repeats INT,
    frequency INT
);

CREATE TABLE MEDISECURE (
    scriptid INT NOT NULL,
    barcode VARCHAR(60)
);

-- BPSDrugs.dbo.MIMSMap
CREATE TABLE MIMSMap (
    productid INT NOT NULL,
    packid INT NOT NULL,
    pbscode VARCHAR(10)
);

-- BPSLogs.dbo.EPrescriptionLog: content is the eScript XML.
CREATE TABLE EPrescriptionLog (
    scriptid INT NOT NULL,
    content VARCHAR,
    response VARCHAR,
    transmissiontype INT
);

CREATE TABLE reminders (
    reminderid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    reminderstatus INT NOT NULL,
    batchid INT,
    internalid INT NOT NULL,
    userid INT NOT NULL,
    locationid INT NOT NULL,
    reminderreasonid INT,
    reasontext VARCHAR(255),
    reminderdue DATETIME NOT NULL,
    created DATETIME NOT NULL,
    updated DATETIME,
    updatedby INT
);

CREATE TABLE reminderssent (
    recordstatus INT NOT NULL,
    internalid INT NOT NULL,
    userid INT,
    reminderid INT,
    sentdate DATETIME,
    sentby INT,
    sentcode INT,
    templateid INT,
    actiondate DATETIME,
    actioncode INT,
    actionby INT,
    actiontext VARCHAR(1000),
    created DATETIME NOT NULL,
    createdby INT,
    locationid INT
);

-- Amounts in cents.
CREATE TABLE invoices (
    invoiceid INT IDENTITY PRIMARY KEY,
    recordstatus INT NOT NULL,
    userid INT NOT NULL,
    internalid INT NOT NULL,
    invoicedate DATETIME NOT NULL,
    payercode INT NOT NULL,
    payerid INT,
    detailid INT,
    gst INT,
    total INT NOT NULL,
    created DATETIME NOT NULL,
    createdby INT,
    updated DATETIME,
    updatedby INT,
    nnac INT,
    patients INT,
    hospital INT,
    notes VARCHAR(255),
    feeschedule INT,
    claimno INT,
    locationid INT,
    multipleops INT,
    multipleopschecked INT,
    cargo INT,
    hospitalname VARCHAR(100),
    visittime VARCHAR(20),
    dvalocation INT,
    imaging INT,
    referralid INT,
    appointmentid INT,
    noreferralcode VARCHAR(10),
    complex INT
);

CREATE TABLE services (
    serviceid INT IDENTITY PRIMARY KEY,
    invoiceid INT NOT NULL,
    servicedate DATETIME NOT NULL,
    mbsitem INT,
    description VARCHAR(255),
    itemid INT,
    fee INT,
    gst INT,
    paid INT,
    status INT,
    visitid INT,
    gap INT,
    servicetext VARCHAR(255),
    token VARCHAR(255),
    externalid VARCHAR(255),
    created DATETIME NOT NULL
);

-- BPSDrugs.dbo.Medicare and BPSDrugs.dbo.mbsdescription: the MBS schedule (fees in cents).
CREATE TABLE Medicare (
    item INT NOT NULL,
    recordstatus INT NOT NULL,
    rebate85 INT
);

CREATE TABLE mbsdescription (
    mbsitem INT PRIMARY KEY,
    shortdescription VARCHAR(255)
);

CREATE ALIAS BP_AddPatient FOR 'standin.sqlserver.BestPracticeProcedures.BP_AddPatient';
CREATE ALIAS BP_UpdatePatient FOR 'standin.sqlserver.BestPracticeProcedures.BP_UpdatePatient';
CREATE ALIAS BP_DeletePatient FOR 'standin.sqlserver.BestPracticeProcedures.BP_DeletePatient';
CREATE ALIAS BP_IsAppointmentBooked FOR 'standin.sqlserver.BestPracticeProcedures.BP_IsAppointmentBooked';
CREATE ALIAS BP_AddAppointmentEx FOR 'standin.sqlserver.BestPracticeProcedures.BP_AddAppointmentEx';
CREATE ALIAS BP_CancelAppointment FOR 'standin.sqlserver.BestPracticeProcedures.BP_CancelAppointment';
CREATE ALIAS BP_ArriveAppointment FOR 'standin.sqlserver.BestPracticeProcedures.BP_ArriveAppointment';
CREATE ALIAS BP_InsertService FOR 'standin.sqlserver.BestPracticeProcedures.BP_InsertService';

-- What a fresh practice database holds.
-- Every text column is read with a trimming setter, so none may be null.
INSERT INTO Locations (recordstatus, locationname, address1, city, postcode, phone, ahphone, fax, email)
    VALUES (1, 'Main Surgery', '1 Main Street', 'Sydney', '2000', '0290000000', '', '', 'reception@example.com');

INSERT INTO titles (titlecode, title) VALUES (0, ''), (1, 'Dr'), (2, 'Mr'), (3, 'Mrs'), (4, 'Miss'), (5, 'Ms'), (6, 'Prof');

INSERT INTO usergroups (groupcode, groupname) VALUES (1, 'Reception'), (2, 'Nurse'), (3, 'Principal doctor'), (4, 'Doctor');

INSERT INTO APPOINTMENTTYPES (appointmentcode, description) VALUES (1, 'Standard appointment'), (4, 'New patient'), (25, 'Recall'), (29, 'Telehealth');

-- The practice's standard appointment length in seconds.
INSERT INTO USERPREFERENCES (userid, preferencename, preferencevalue) VALUES (0, 'AppointmentLength', '900');
