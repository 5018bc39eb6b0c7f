-- The pm tables (purchase management's own). Run after stubs-schema.sql, whose tables they refer to.

-- pm parameters (PmDbParamServiceHelper.getValue: flow_cancelrecord, pm_price_ai_websocketurl, ...)
CREATE TABLE t_pm_dbparam (
    fkey VARCHAR(100) PRIMARY KEY,
    fvalue VARCHAR(2000)
);

-- AI chat history (AIChatSessionServiceImpl)
CREATE TABLE t_pm_aichat_session (
    fid BIGINT PRIMARY KEY,
    fsessionuid VARCHAR(100) DEFAULT '',
    fuserid BIGINT DEFAULT 0,
    ftenantid VARCHAR(100) DEFAULT '',
    fsessiontitle VARCHAR(1000) DEFAULT '',
    fstatus VARCHAR(10) DEFAULT '1',
    flastmodifytime TIMESTAMP,
    fcreatetime TIMESTAMP
);

CREATE TABLE t_pm_aichat_message (
    fid BIGINT PRIMARY KEY,
    fmessageuid VARCHAR(100) DEFAULT '',
    fsessionuid VARCHAR(100) DEFAULT '',
    fquestionmsgid VARCHAR(100) DEFAULT '',
    ftaskid VARCHAR(100) DEFAULT '',
    fmsgtype VARCHAR(50) DEFAULT 'CHAT',
    fusermessage INT DEFAULT 0,
    fusereasoning INT DEFAULT 0,
    freasoningend INT DEFAULT 0,
    ffinishflag INT DEFAULT 0,
    fcontentjson_tag VARCHAR DEFAULT '',
    fparam_tag VARCHAR DEFAULT '',
    fcreatetime TIMESTAMP
);

CREATE TABLE t_pm_aichat_task (
    fid BIGINT PRIMARY KEY,
    ftaskuid VARCHAR(100) DEFAULT '',
    fsessionuid VARCHAR(100) DEFAULT '',
    fmessageuid VARCHAR(100) DEFAULT '',
    fuserid BIGINT DEFAULT 0,
    fcreatetime TIMESTAMP
);

CREATE TABLE t_pm_aichat_child_task (
    fid BIGINT PRIMARY KEY,
    ftaskuid VARCHAR(100) DEFAULT '',
    fmaterialid VARCHAR(100) DEFAULT '',
    fchildtasknumber VARCHAR(100) DEFAULT '',
    fchildtaskname VARCHAR(255) DEFAULT '',
    ffinishflag INT DEFAULT 0,
    fdatajson_tag VARCHAR DEFAULT '',
    fcreatetime TIMESTAMP,
    fupdatetime TIMESTAMP
);

-- pm_purorderbill: purchase order (PurFiServiceImpl, PurOrderServiceForAIServiceImpl, BaseDataAIServiceImpl)
-- dept, operatorgroup, operator and auxpty are ids of entities this project never reads, so plain BIGINT.
CREATE TABLE t_pm_purorderbill (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(100) DEFAULT '',
    fbillstatus VARCHAR(10) DEFAULT 'A',
    fchangestatus VARCHAR(10) DEFAULT 'A',
    fisvirtualbill BOOLEAN DEFAULT FALSE,
    fsupplytrans BOOLEAN DEFAULT FALSE,
    fbiztime TIMESTAMP,
    forg BIGINT REFERENCES t_bos_org(fid),
    fsupplier BIGINT REFERENCES t_bd_supplier(fid),
    fdept BIGINT,
    foperatorgroup BIGINT,
    foperator BIGINT,
    fcurrency BIGINT REFERENCES t_bd_currency(fid),
    fsettlecurrency BIGINT REFERENCES t_bd_currency(fid),
    fexchangerate DECIMAL(23,10) DEFAULT 1,
    ftotalallamount DECIMAL(23,10) DEFAULT 0,
    fpaidallamount DECIMAL(23,10) DEFAULT 0,
    fpaidpreallamount DECIMAL(23,10) DEFAULT 0
);

-- pm_purorderbill.billentry: material lines
CREATE TABLE t_pm_purorderbill_billentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT REFERENCES t_pm_purorderbill(fid),
    fseq INT DEFAULT 0,
    fmaterial BIGINT REFERENCES t_bd_material(fid),
    fmaterialmasterid BIGINT REFERENCES t_bd_material(fid),
    fmaterialname VARCHAR(255) DEFAULT '',
    fauxpty BIGINT,
    funit BIGINT REFERENCES t_bd_measureunits(fid),
    fbaseunit BIGINT REFERENCES t_bd_measureunits(fid),
    fqty DECIMAL(23,10) DEFAULT 0,
    fbaseqty DECIMAL(23,10) DEFAULT 0,
    fprice DECIMAL(23,10) DEFAULT 0,
    fpriceandtax DECIMAL(23,10) DEFAULT 0,
    fdiscounttype VARCHAR(10) DEFAULT '',
    fdiscountrate DECIMAL(23,10) DEFAULT 0,
    famountandtax DECIMAL(23,10) DEFAULT 0,
    fcuramountandtax DECIMAL(23,10) DEFAULT 0,
    fentrysettleorg BIGINT REFERENCES t_bos_org(fid),
    fpayablepriceqty DECIMAL(23,10) DEFAULT 0,
    fpayablebaseqty DECIMAL(23,10) DEFAULT 0,
    fpayableamount DECIMAL(23,10) DEFAULT 0
);

-- pm_purorderbill.purbillentry_pay: pay plan rows
CREATE TABLE t_pm_purorderbill_purbillentry_pay (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT REFERENCES t_pm_purorderbill(fid),
    fseq INT DEFAULT 0,
    fpayamount DECIMAL(23,10) DEFAULT 0,
    fpaidamount DECIMAL(23,10) DEFAULT 0,
    fjoinpayamount DECIMAL(23,10) DEFAULT 0
);

-- pm_purapplybill: purchase apply bill (read by the permission checks, saved and searched by the OpenAPI stand-in)
CREATE TABLE t_pm_purapplybill (
    fid BIGINT PRIMARY KEY,
    fbillno VARCHAR(100) DEFAULT '',
    fbillstatus VARCHAR(10) DEFAULT 'A',
    forg BIGINT REFERENCES t_bos_org(fid),
    fistax BOOLEAN DEFAULT FALSE,
    fcurrency BIGINT REFERENCES t_bd_currency(fid),
    fbiztypename VARCHAR(255) DEFAULT ''
);

-- pm_purapplybill.billentry
CREATE TABLE t_pm_purapplybill_billentry (
    fentryid BIGINT PRIMARY KEY,
    fid BIGINT REFERENCES t_pm_purapplybill(fid),
    fseq INT DEFAULT 0,
    fmaterial BIGINT REFERENCES t_bd_material(fid),
    funit BIGINT REFERENCES t_bd_measureunits(fid),
    fapplyqty DECIMAL(23,10) DEFAULT 0,
    fprice DECIMAL(23,10) DEFAULT 0,
    fpriceandtax DECIMAL(23,10) DEFAULT 0,
    fsupplier BIGINT REFERENCES t_bd_supplier(fid)
);

-- pm_writebackflow: write-back flow records (WriteBackFlowService). billid, billentryid and settleorg are
-- plain ids: the flows record 0 when a value is missing, and nothing reads them back as objects.
CREATE TABLE t_pm_writebackflow (
    fid BIGINT PRIMARY KEY,
    fscene VARCHAR(100) DEFAULT '',
    fbillsign VARCHAR(100) DEFAULT '',
    fentrysign VARCHAR(100) DEFAULT '',
    fbillid BIGINT DEFAULT 0,
    fbillnumber VARCHAR(100) DEFAULT '',
    fbillentryid BIGINT DEFAULT 0,
    fbillseq INT DEFAULT 0,
    ffield VARCHAR(100) DEFAULT '',
    fflow DECIMAL(23,10) DEFAULT 0,
    fsettleorg BIGINT DEFAULT 0,
    ftraceid VARCHAR(100) DEFAULT '',
    fusername VARCHAR(255) DEFAULT '',
    fopname VARCHAR(100) DEFAULT '',
    fopdesc VARCHAR(255) DEFAULT '',
    fopdate TIMESTAMP,
    fresult VARCHAR(10) DEFAULT ''
);
