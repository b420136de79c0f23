-- Tables of the workflow engine (the Shark stand-in in stubs/), in the layout that the program's own
-- SQL reads: users and groups (also mapped by the User and UserGroup entities), process definitions,
-- processes and activities with their states, assignments, deadlines, process variables and the
-- loaded XPDL packages. Each engine table has "oid" and, as some queries name it, "objectid" (the same value).

CREATE SEQUENCE IF NOT EXISTS usertable_oid_seq;
CREATE TABLE IF NOT EXISTS usertable (
    oid        BIGINT PRIMARY KEY DEFAULT nextval('usertable_oid_seq'),
    version    BIGINT,
    userid     VARCHAR(255) NOT NULL UNIQUE,
    firstname  VARCHAR(255),
    lastname   VARCHAR(255),
    passwd     VARCHAR(255),
    email      VARCHAR(255),
    active     BOOLEAN DEFAULT TRUE,
    usernumber VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS grouptable_oid_seq;
CREATE TABLE IF NOT EXISTS grouptable (
    oid         BIGINT PRIMARY KEY DEFAULT nextval('grouptable_oid_seq'),
    version     BIGINT,
    groupid     VARCHAR(255) NOT NULL UNIQUE,
    description VARCHAR(1000)
);

-- the task searches that join the group membership name the users' and groups' "objectid" too
ALTER TABLE usertable ADD COLUMN IF NOT EXISTS objectid BIGINT GENERATED ALWAYS AS (oid) STORED;
ALTER TABLE grouptable ADD COLUMN IF NOT EXISTS objectid BIGINT GENERATED ALWAYS AS (oid) STORED;

CREATE TABLE IF NOT EXISTS usergrouptable (
    userid  BIGINT NOT NULL REFERENCES usertable (oid),
    groupid BIGINT NOT NULL REFERENCES grouptable (oid),
    PRIMARY KEY (userid, groupid)
);

-- the engine's built-in administrators' group and the administrator that DEFAULT_ADMINISTRATOR_USERNAME and
-- DEFAULT_ADMINISTRATOR_PASSWORD (config-defaults/PlusWorkflow.conf) name: "admin", password "admin" (its SHA
-- digest, Base64, as the engine stores passwords); change the password after the first login
INSERT INTO grouptable (version, groupid, description)
    SELECT 0, 'Administrators', 'Administrators' WHERE NOT EXISTS (SELECT 1 FROM grouptable WHERE groupid = 'Administrators');
INSERT INTO usertable (version, userid, firstname, lastname, passwd, active)
    SELECT 0, 'admin', 'Administrator', '', '0DPiKuNIrrVmD8IUCuw1hQxNqZc=', TRUE
    WHERE NOT EXISTS (SELECT 1 FROM usertable WHERE userid = 'admin');
INSERT INTO usergrouptable (userid, groupid)
    SELECT u.oid, g.oid FROM usertable u, grouptable g WHERE u.userid = 'admin' AND g.groupid = 'Administrators'
    AND NOT EXISTS (SELECT 1 FROM usergrouptable ug WHERE ug.userid = u.oid AND ug.groupid = g.oid);

CREATE SEQUENCE IF NOT EXISTS shark_oid_seq START WITH 2000000;

-- the object id counter that the program's own inserts into the engine's tables take their oid from
-- (a range of its own, above the sequence's)
CREATE TABLE IF NOT EXISTS objectid (
    next BIGINT NOT NULL
);
INSERT INTO objectid (next) SELECT 1000000000 WHERE NOT EXISTS (SELECT 1 FROM objectid);

CREATE TABLE IF NOT EXISTS processstates (
    oid      BIGINT PRIMARY KEY,
    objectid BIGINT GENERATED ALWAYS AS (oid) STORED,
    version  BIGINT,
    keyvalue VARCHAR(100) NOT NULL UNIQUE,
    name     VARCHAR(100) NOT NULL
);
INSERT INTO processstates (oid, version, keyvalue, name) VALUES
    (1000000, 0, 'open.running', 'open.running'),
    (1000002, 0, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000004, 0, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000006, 0, 'closed.completed', 'closed.completed'),
    (1000008, 0, 'closed.terminated', 'closed.terminated'),
    (1000010, 0, 'closed.aborted', 'closed.aborted')
ON CONFLICT DO NOTHING;

-- open activity states lie below 1000006, closed ones above (the program's queries use state < 1000006)
CREATE TABLE IF NOT EXISTS activitystates (
    oid      BIGINT PRIMARY KEY,
    objectid BIGINT GENERATED ALWAYS AS (oid) STORED,
    version  BIGINT,
    keyvalue VARCHAR(100) NOT NULL UNIQUE,
    name     VARCHAR(100) NOT NULL
);
INSERT INTO activitystates (oid, version, keyvalue, name) VALUES
    (1000001, 0, 'open.running', 'open.running'),
    (1000003, 0, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 0, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 0, 'closed.completed', 'closed.completed'),
    (1000009, 0, 'closed.terminated', 'closed.terminated'),
    (1000011, 0, 'closed.aborted', 'closed.aborted')
ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS xpdls (
    oid             BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid        BIGINT GENERATED ALWAYS AS (oid) STORED,
    version         BIGINT,
    xpdlid          VARCHAR(100) NOT NULL,
    xpdlversion     VARCHAR(20) NOT NULL,
    xpdlcontent     BYTEA NOT NULL,
    xpdluploadtime  BIGINT,
    UNIQUE (xpdlid, xpdlversion)
);

CREATE TABLE IF NOT EXISTS processdefinitions (
    oid                       BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid                  BIGINT GENERATED ALWAYS AS (oid) STORED,
    version                   BIGINT,
    name                      VARCHAR(200) NOT NULL UNIQUE,
    packageid                 VARCHAR(100) NOT NULL,
    processdefinitionid       VARCHAR(100) NOT NULL,
    processdefinitionname     VARCHAR(254),
    processdefinitioncreated  BIGINT,
    processdefinitionversion  VARCHAR(20) NOT NULL,
    state                     INTEGER
);

CREATE TABLE IF NOT EXISTS resourcestable (
    oid      BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid BIGINT GENERATED ALWAYS AS (oid) STORED,
    version  BIGINT,
    username VARCHAR(100) NOT NULL UNIQUE,
    name     VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS processes (
    oid                        BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid                   BIGINT GENERATED ALWAYS AS (oid) STORED,
    version                    BIGINT,
    id                         VARCHAR(100) NOT NULL UNIQUE,
    processdefinition          BIGINT REFERENCES processdefinitions (oid),
    pdefname                   VARCHAR(200),
    activityrequesterid        VARCHAR(100),
    activityrequesterprocessid VARCHAR(100),
    resourcerequesterid        VARCHAR(100),
    externalrequesterclassname VARCHAR(254),
    state                      BIGINT REFERENCES processstates (oid),
    priority                   INTEGER,
    name                       VARCHAR(254),
    created                    BIGINT,
    started                    BIGINT,
    laststatetime              BIGINT,
    limittime                  BIGINT,
    description                VARCHAR(4000)
);

CREATE TABLE IF NOT EXISTS activities (
    oid                      BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid                 BIGINT GENERATED ALWAYS AS (oid) STORED,
    version                  BIGINT,
    id                       VARCHAR(100) NOT NULL UNIQUE,
    activitysetdefinitionid  VARCHAR(90),
    activitydefinitionid     VARCHAR(90) NOT NULL,
    process                  BIGINT REFERENCES processes (oid) ON DELETE CASCADE,
    theresource              BIGINT REFERENCES resourcestable (oid),
    pdefname                 VARCHAR(200),
    processid                VARCHAR(100) NOT NULL,
    resourceid               VARCHAR(100),
    state                    BIGINT REFERENCES activitystates (oid),
    blockactivityid          VARCHAR(100),
    performer                VARCHAR(100),
    isperformerasynchronous  BOOLEAN,
    priority                 INTEGER,
    name                     VARCHAR(254),
    activated                BIGINT,
    accepted                 BIGINT,
    laststatetime            BIGINT,
    limittime                BIGINT,
    description              VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS activities_processid ON activities (processid);

CREATE TABLE IF NOT EXISTS assignmentstable (
    oid                     BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid                BIGINT GENERATED ALWAYS AS (oid) STORED,
    version                 BIGINT,
    activity                BIGINT REFERENCES activities (oid) ON DELETE CASCADE,
    theresource             BIGINT REFERENCES resourcestable (oid),
    activityid              VARCHAR(100) NOT NULL,
    activityprocessid       VARCHAR(100) NOT NULL,
    activityprocessdefname  VARCHAR(200),
    resourceid              VARCHAR(100) NOT NULL,
    isaccepted              SMALLINT,
    isvalid                 SMALLINT,
    cnt                     BIGINT
);
CREATE INDEX IF NOT EXISTS assignmentstable_resourceid ON assignmentstable (resourceid);

CREATE TABLE IF NOT EXISTS deadlines (
    oid            BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid       BIGINT GENERATED ALWAYS AS (oid) STORED,
    version        BIGINT,
    process        BIGINT REFERENCES processes (oid) ON DELETE CASCADE,
    activity       BIGINT REFERENCES activities (oid) ON DELETE CASCADE,
    cnt            BIGINT,
    timelimit      BIGINT,
    exceptionname  VARCHAR(100),
    issynchronous  BOOLEAN,
    isexecuted     BOOLEAN
);

-- process variables: the value serialized (variablevalue) and as text (variablevaluevchar)
CREATE TABLE IF NOT EXISTS processdata (
    oid                   BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid              BIGINT GENERATED ALWAYS AS (oid) STORED,
    version               BIGINT,
    process               BIGINT REFERENCES processes (oid) ON DELETE CASCADE,
    variabledefinitionid  VARCHAR(100) NOT NULL,
    variablevalue         BYTEA,
    variablevaluevchar    VARCHAR(4000),
    ordno                 INTEGER
);

-- participant mappings: an XPDL participant (of a package, or of one process) mapped to a user or a group
CREATE TABLE IF NOT EXISTS participantmappings (
    oid                  BIGINT PRIMARY KEY DEFAULT nextval('shark_oid_seq'),
    objectid             BIGINT GENERATED ALWAYS AS (oid) STORED,
    version              BIGINT,
    packageid            VARCHAR(100) NOT NULL,
    processdefinitionid  VARCHAR(100),
    participantid        VARCHAR(100) NOT NULL,
    username             VARCHAR(100) NOT NULL,
    isgroupuser          BOOLEAN NOT NULL
);
