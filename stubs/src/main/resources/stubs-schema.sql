-- Stand-in for the platform's schema (and the other apps' tables): the tables the project reads, written from its calls. Run before pm-schema.sql.

-- bd_measureunits: units of measure (precision rounds quantities)
CREATE TABLE t_bd_measureunits (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fprecision INT DEFAULT 2
);

-- bos_org: organisations (functions and relations are in t_bos_org_function / t_bos_org_relation)
CREATE TABLE t_bos_org (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- bos_user: users (BaseDataAIServiceImpl.getUserInfo)
CREATE TABLE t_bos_user (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fusername VARCHAR(255) DEFAULT '',
    fphone VARCHAR(50) DEFAULT '',
    femail VARCHAR(255) DEFAULT ''
);

-- bd_currency: currencies
CREATE TABLE t_bd_currency (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fsign VARCHAR(20) DEFAULT '',
    famtprecision INT DEFAULT 2,
    fpriceprecision INT DEFAULT 2
);

-- bd_supplier: suppliers
CREATE TABLE t_bd_supplier (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT ''
);

-- bd_material: materials; masterid is the material master (a material row, often the row itself)
CREATE TABLE t_bd_material (
    fid BIGINT PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT '',
    fname VARCHAR(255) DEFAULT '',
    fmodelnum VARCHAR(255) DEFAULT '',
    fmasterid BIGINT REFERENCES t_bd_material(fid),
    fbaseunit BIGINT REFERENCES t_bd_measureunits(fid),
    forg BIGINT REFERENCES t_bos_org(fid)
);

-- bd_materialinventoryinfo: a material's inventory settings per creating (inventory) org
CREATE TABLE t_bd_materialinventoryinfo (
    fid BIGINT PRIMARY KEY,
    fmasterid BIGINT REFERENCES t_bd_material(fid),
    fcreateorg BIGINT REFERENCES t_bos_org(fid),
    finventoryunit BIGINT REFERENCES t_bd_measureunits(fid),
    fmininvqty DECIMAL(23,10) DEFAULT 0,
    fmaxinvqty DECIMAL(23,10) DEFAULT 0,
    fsaftyinvqty DECIMAL(23,10) DEFAULT 0,
    freorderpointqty DECIMAL(23,10) DEFAULT 0,
    freorderbatchqty DECIMAL(23,10) DEFAULT 0,
    fconsumption DECIMAL(23,10) DEFAULT 0
);

-- bd_measureunitconv: 1 srcunit = numerator/denominator desunit, for a material (null material: any)
CREATE TABLE t_bd_measureunitconv (
    fid BIGINT PRIMARY KEY,
    fmaterial BIGINT REFERENCES t_bd_material(fid),
    fsrcunit BIGINT REFERENCES t_bd_measureunits(fid),
    fdesunit BIGINT REFERENCES t_bd_measureunits(fid),
    fnumerator DECIMAL(23,10) DEFAULT 1,
    fdenominator DECIMAL(23,10) DEFAULT 1
);

-- Real-time inventory balance (inventory app), as BaseDataAIServiceImpl.queryMaterialInventoryQty reads it.
-- Every column but fid is in only one of the two tables, because that SQL names them unqualified.
CREATE TABLE t_im_inv_realbalance (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT REFERENCES t_bos_org(fid),
    fmaterialid BIGINT REFERENCES t_bd_material(fid),
    fbaseunitid BIGINT REFERENCES t_bd_measureunits(fid),
    fqty DECIMAL(23,10) DEFAULT 0,
    fbaseqty DECIMAL(23,10) DEFAULT 0
);

-- Split table of the balance (same fid): the locked quantities
CREATE TABLE t_im_inv_realbalance_a (
    fid BIGINT PRIMARY KEY REFERENCES t_im_inv_realbalance(fid),
    flockqty DECIMAL(23,10) DEFAULT 0,
    flockbaseqty DECIMAL(23,10) DEFAULT 0
);

-- Stand-in-only tables (plain JDBC from stubs)

-- OrgUnitServiceHelper.checkOrgFunction: an org has a function ("02" purchase, "05" inventory ...)
CREATE TABLE t_bos_org_function (
    forgid BIGINT,
    ffunction VARCHAR(20)
);

-- OrgUnitServiceHelper.getOrgRelation: fromorg (in view type ffromviewtype) relates to toorg (in view type ftoviewtype)
CREATE TABLE t_bos_org_relation (
    ffromorg BIGINT,
    ftoorg BIGINT,
    ffromviewtype VARCHAR(20),
    ftoviewtype VARCHAR(20),
    fisdefault CHAR(1) DEFAULT '0'
);

-- PermissionServiceHelper.checkPermission: one row grants one permission item
CREATE TABLE t_perm_grant (
    fuserid BIGINT,
    forgid BIGINT,
    fappid VARCHAR(100),
    fentity VARCHAR(100),
    fpermitem VARCHAR(100)
);

-- IdempotentHelper / DefaultEcServiceIdempotentPropHelper: processed (class, unique key) pairs
CREATE TABLE t_idempotent_record (
    fclass VARCHAR(255),
    funiquekey VARCHAR(255),
    fcreatetime TIMESTAMP,
    PRIMARY KEY (fclass, funiquekey)
);

-- CodeRuleServiceHelper.getNumber: next number per entity
CREATE TABLE t_coderule_counter (
    fentity VARCHAR(100) PRIMARY KEY,
    fnext BIGINT
);

-- DB.genLongIds
CREATE SEQUENCE t_id_seq START WITH 100000000;
