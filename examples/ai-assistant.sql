-- Data for the AI price assistant (issue 6): ids 40000-49999. Needs master-data.sql (orgs 100 purchase -> 101
-- inventory; users 200, 201; unit 300 个; currency 400 人民币; suppliers 500-502; materials 1000-1004).

-- Purchase orders of org 100 in 2026 (audited, CNY): 打印机 (1000) rose 1800 -> 1850 -> 1900 -> 2000;
-- 音响 (1001) on two orders; both 签字笔 (1002, 1003) on one; A4纸 (1004) on one. CGDD-40001 holds 打印机 and 音响.
INSERT INTO t_pm_purorderbill (fid, fbillno, fbillstatus, fbiztime, forg, fsupplier, fcurrency, fsettlecurrency, fexchangerate) VALUES
 (40001, 'CGDD-40001', 'C', '2026-11-20 00:00:00', 100, 501, 400, 400, 1),
 (40002, 'CGDD-40002', 'C', '2026-03-10 00:00:00', 100, 500, 400, 400, 1),
 (40003, 'CGDD-40003', 'C', '2026-06-15 00:00:00', 100, 500, 400, 400, 1),
 (40004, 'CGDD-40004', 'C', '2026-09-05 00:00:00', 100, 501, 400, 400, 1),
 (40005, 'CGDD-40005', 'C', '2026-05-12 00:00:00', 100, 502, 400, 400, 1),
 (40006, 'CGDD-40006', 'C', '2026-08-03 00:00:00', 100, 502, 400, 400, 1);
INSERT INTO t_pm_purorderbill_billentry (fentryid, fid, fseq, fmaterial, fmaterialmasterid, fmaterialname, funit, fbaseunit,
 fqty, fbaseqty, fprice, fpriceandtax, famountandtax, fcuramountandtax, fentrysettleorg) VALUES
 (40011, 40001, 1, 1000, 1000, '打印机', 300, 300, 2, 2, 2000, 2260, 4520, 4520, 100),
 (40012, 40001, 2, 1001, 1001, '音响', 300, 300, 4, 4, 500, 565, 2260, 2260, 100),
 (40021, 40002, 1, 1000, 1000, '打印机', 300, 300, 3, 3, 1800, 2034, 6102, 6102, 100),
 (40031, 40003, 1, 1000, 1000, '打印机', 300, 300, 5, 5, 1850, 2090.5, 10452.5, 10452.5, 100),
 (40041, 40004, 1, 1000, 1000, '打印机', 300, 300, 2, 2, 1900, 2147, 4294, 4294, 100),
 (40042, 40004, 2, 1001, 1001, '音响', 300, 300, 2, 2, 480, 542.4, 1084.8, 1084.8, 100),
 (40051, 40005, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 2, 2.26, 226, 226, 100),
 (40052, 40005, 2, 1003, 1003, '签字笔', 300, 300, 50, 50, 2.5, 2.825, 141.25, 141.25, 100),
 (40061, 40006, 1, 1004, 1004, 'A4纸', 300, 300, 10, 10, 25, 28.25, 282.5, 282.5, 100);

-- Inventory org 101: 打印机 has 3 in stock, under its maximum of 20 (stock recommended); 音响 has 15, over its maximum of 10;
-- A4纸 (1004) has 8 in stock and no inventory settings (recommended, no inventoryResult)
INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fcreateorg, finventoryunit, fmininvqty, fmaxinvqty, fsaftyinvqty,
 freorderpointqty, freorderbatchqty, fconsumption) VALUES
 (40101, 1000, 101, 300, 2, 20, 5, 6, 10, 1),
 (40102, 1001, 101, 300, 1, 10, 2, 3, 5, 0.5);
INSERT INTO t_im_inv_realbalance (fid, forgid, fmaterialid, fbaseunitid, fqty, fbaseqty) VALUES
 (40201, 101, 1000, 300, 3, 3),
 (40202, 101, 1001, 300, 15, 15),
 (40203, 101, 1004, 300, 8, 8);
INSERT INTO t_im_inv_realbalance_a (fid, flockqty, flockbaseqty) VALUES (40201, 1, 1), (40202, 0, 0), (40203, 0, 0);

-- An apply bill to search for
INSERT INTO t_pm_purapplybill (fid, fbillno, fbillstatus, forg, fistax, fcurrency, fbiztypename) VALUES
 (40301, 'CGSQ-40301', 'C', 100, TRUE, 400, '物料类采购申请');
INSERT INTO t_pm_purapplybill_billentry (fentryid, fid, fseq, fmaterial, funit, fapplyqty, fprice, fpriceandtax, fsupplier) VALUES
 (40311, 40301, 1, 1000, 300, 2, 1900, 2147, 501);

-- Permissions (app pm, org 100): user 200 may add apply bills (47156aff000000ac), view apply bills and view orders
-- (47150e89000000ac); user 201 has none
INSERT INTO t_perm_grant (fuserid, forgid, fappid, fentity, fpermitem) VALUES
 (200, 100, 'pm', 'pm_purapplybill', '47156aff000000ac'),
 (200, 100, 'pm', 'pm_purapplybill', '47150e89000000ac'),
 (200, 100, 'pm', 'pm_purorderbill', '47150e89000000ac');
