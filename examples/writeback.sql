-- Purchase orders for the write-back jobs of PurFiService and the kdtx services (ids 30000-39999).
-- Run after master-data.sql. Each order has two lines with different entry settle orgs:
--   line 1: A4纸 (1004) ordered in 箱 (301), base unit 个 (300), 1 箱 = 5 个: 20 箱 = 100 个, settle org 100;
--   line 2: 打印机 (1000) in 个, settle org 102;
-- and a pay plan of two rows (purbillentry_pay). Order 30001 is for PurFiService, 30002 for the kdtx services.
INSERT INTO t_pm_purorderbill (fid, fbillno, fbillstatus, fbiztime, forg, fsupplier, fcurrency, fsettlecurrency,
 fexchangerate, ftotalallamount, fpaidallamount, fpaidpreallamount) VALUES
 (30001, 'PO-WB-0001', 'C', '2024-03-01 00:00:00', 100, 500, 400, 400, 1, 1350, 0, 0),
 (30002, 'PO-WB-0002', 'C', '2024-03-02 00:00:00', 100, 500, 400, 400, 1, 1350, 0, 0);
INSERT INTO t_pm_purorderbill_billentry (fentryid, fid, fseq, fmaterial, fmaterialmasterid, fmaterialname, funit,
 fbaseunit, fqty, fbaseqty, fprice, fpriceandtax, famountandtax, fcuramountandtax, fentrysettleorg) VALUES
 (30011, 30001, 1, 1004, 1004, 'A4纸', 301, 300, 20, 100, 44.25, 50, 1000, 1000, 100),
 (30012, 30001, 2, 1000, 1000, '打印机', 300, 300, 1, 1, 309.73, 350, 350, 350, 102),
 (30013, 30002, 1, 1004, 1004, 'A4纸', 301, 300, 20, 100, 44.25, 50, 1000, 1000, 100),
 (30014, 30002, 2, 1000, 1000, '打印机', 300, 300, 1, 1, 309.73, 350, 350, 350, 102);
INSERT INTO t_pm_purorderbill_purbillentry_pay (fentryid, fid, fseq, fpayamount) VALUES
 (30021, 30001, 1, 500), (30022, 30001, 2, 850),
 (30023, 30002, 1, 500), (30024, 30002, 2, 850);
