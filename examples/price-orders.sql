-- Purchase orders for the price analysis jobs (PurOrderServiceForAIService), purchase org 100, ids 20000-29999.
-- Load after master-data.sql. All lines are tax-free (price = priceandtax), local currency CNY (400); the unit
-- price that counts is curamountandtax / baseqty (local currency per base unit 个).
--
-- Lines that count (audited 'C', not under change, not virtual, not supply-transfer, priceandtax != 0):
--   bill          date        supplier  签字笔 1002        A4纸 1004             打印机 1000
--   PO-PRICE-001  2026-02-10  500       100 个 @ 2.00      20 箱 @ 100 = 100 个 @ 20.00
--   PO-PRICE-002  2026-04-15  501       10 箱 @ 30 = 120 个 @ 2.50                 1 @ 1200.00
--   PO-PRICE-003  2026-06-20  500       200 @ 1.80         50 @ 22.00
--   PO-PRICE-004  2026-08-05  501       100 @ 2.20
--   PO-PRICE-005  2026-08-25  502       300 @ 2.00
--   PO-PRICE-006  2026-09-12  501       50 @ 2.60          30 @ 22.00 (ties the max)
--   PO-PRICE-007  2026-10-08  501 USD                                             2 @ 160 USD, rate 7 = 1120.00
--   PO-PRICE-008  2026-11-20  502       100 @ 3.00         40 @ 21.00            1 @ 1150.00
--                                       + 10 gift pens @ 0 (zero priceandtax: not counted)
--   PO-PRICE-009  2026-12-05  500 USD, no exchange rate: curamountandtax NULL, so not counted (打印机 1 @ 170 USD)
-- 签字笔: max 3.00 (502), min 1.80 (500), latest 3.00 (502), weighted avg 2110/970 = 2.18, the three newest
--   prices rose 2.00 -> 2.60 -> 3.00; monthly avg of August (220 + 600) / 400 = 2.05.
-- A4纸: max 22.00 tied by 500 (Jun) and 501 (Sep): the newest line (501, PO-PRICE-006) is reported; min 20.00 (500),
--   latest 21.00 (502), avg 4600/220 = 20.91.
-- 打印机: max 1200.00 (501), min 1120.00 (501, the USD line in local currency), latest 1150.00 (502), avg 4590/4 = 1147.50.
--
-- Lines that must not count (each would otherwise be the newest, highest or lowest 签字笔 price):
--   PO-PRICE-010 not audited, PO-PRICE-011 under change (changestatus 'B'), PO-PRICE-012 virtual bill,
--   PO-PRICE-013 supply transfer, PO-PRICE-014 another org (102).
INSERT INTO t_pm_purorderbill (fid, fbillno, fbillstatus, fchangestatus, fisvirtualbill, fsupplytrans, fbiztime, forg,
    fsupplier, foperator, fcurrency, fsettlecurrency, fexchangerate) VALUES
 (20001, 'PO-PRICE-001', 'C', 'A', FALSE, FALSE, '2026-02-10 10:00:00', 100, 500, 200, 400, 400, 1),
 (20002, 'PO-PRICE-002', 'C', 'A', FALSE, FALSE, '2026-04-15 10:00:00', 100, 501, 200, 400, 400, 1),
 (20003, 'PO-PRICE-003', 'C', 'A', FALSE, FALSE, '2026-06-20 10:00:00', 100, 500, 200, 400, 400, 1),
 (20004, 'PO-PRICE-004', 'C', 'A', FALSE, FALSE, '2026-08-05 10:00:00', 100, 501, 200, 400, 400, 1),
 (20005, 'PO-PRICE-005', 'C', 'A', FALSE, FALSE, '2026-08-25 10:00:00', 100, 502, 200, 400, 400, 1),
 (20006, 'PO-PRICE-006', 'C', 'A', FALSE, FALSE, '2026-09-12 10:00:00', 100, 501, 200, 400, 400, 1),
 (20007, 'PO-PRICE-007', 'C', 'A', FALSE, FALSE, '2026-10-08 10:00:00', 100, 501, 200, 400, 401, 7),
 (20008, 'PO-PRICE-008', 'C', 'A', FALSE, FALSE, '2026-11-20 10:00:00', 100, 502, 200, 400, 400, 1),
 (20009, 'PO-PRICE-009', 'C', 'A', FALSE, FALSE, '2026-12-05 10:00:00', 100, 500, 200, 400, 401, NULL),
 (20010, 'PO-PRICE-010', 'A', 'A', FALSE, FALSE, '2026-12-01 10:00:00', 100, 500, 200, 400, 400, 1),
 (20011, 'PO-PRICE-011', 'C', 'B', FALSE, FALSE, '2026-12-02 10:00:00', 100, 501, 200, 400, 400, 1),
 (20012, 'PO-PRICE-012', 'C', 'A', TRUE, FALSE, '2026-11-25 10:00:00', 100, 502, 200, 400, 400, 1),
 (20013, 'PO-PRICE-013', 'C', 'A', FALSE, TRUE, '2026-11-28 10:00:00', 100, 500, 200, 400, 400, 1),
 (20014, 'PO-PRICE-014', 'C', 'A', FALSE, FALSE, '2026-12-03 10:00:00', 102, 500, 200, 400, 400, 1);

INSERT INTO t_pm_purorderbill_billentry (fentryid, fid, fseq, fmaterial, fmaterialmasterid, fmaterialname, funit,
    fbaseunit, fqty, fbaseqty, fprice, fpriceandtax, famountandtax, fcuramountandtax, fentrysettleorg) VALUES
 (21001, 20001, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 2.00, 2.00, 200.00, 200.00, 100),
 (21002, 20001, 2, 1004, 1004, 'A4纸', 301, 300, 20, 100, 100.00, 100.00, 2000.00, 2000.00, 100),
 (21003, 20002, 1, 1002, 1002, '签字笔', 301, 300, 10, 120, 30.00, 30.00, 300.00, 300.00, 100),
 (21004, 20002, 2, 1000, 1000, '打印机', 300, 300, 1, 1, 1200.00, 1200.00, 1200.00, 1200.00, 100),
 (21005, 20003, 1, 1002, 1002, '签字笔', 300, 300, 200, 200, 1.80, 1.80, 360.00, 360.00, 100),
 (21006, 20003, 2, 1004, 1004, 'A4纸', 300, 300, 50, 50, 22.00, 22.00, 1100.00, 1100.00, 100),
 (21007, 20004, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 2.20, 2.20, 220.00, 220.00, 100),
 (21008, 20005, 1, 1002, 1002, '签字笔', 300, 300, 300, 300, 2.00, 2.00, 600.00, 600.00, 100),
 (21009, 20006, 1, 1002, 1002, '签字笔', 300, 300, 50, 50, 2.60, 2.60, 130.00, 130.00, 100),
 (21010, 20006, 2, 1004, 1004, 'A4纸', 300, 300, 30, 30, 22.00, 22.00, 660.00, 660.00, 100),
 (21011, 20007, 1, 1000, 1000, '打印机', 300, 300, 2, 2, 160.00, 160.00, 320.00, 2240.00, 100),
 (21012, 20008, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 3.00, 3.00, 300.00, 300.00, 100),
 (21013, 20008, 2, 1004, 1004, 'A4纸', 300, 300, 40, 40, 21.00, 21.00, 840.00, 840.00, 100),
 (21014, 20008, 3, 1000, 1000, '打印机', 300, 300, 1, 1, 1150.00, 1150.00, 1150.00, 1150.00, 100),
 (21015, 20008, 4, 1002, 1002, '签字笔', 300, 300, 10, 10, 0, 0, 0, 0, 100),
 (21016, 20009, 1, 1000, 1000, '打印机', 300, 300, 1, 1, 170.00, 170.00, 170.00, NULL, 100),
 (21017, 20010, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 5.00, 5.00, 500.00, 500.00, 100),
 (21018, 20011, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 0.50, 0.50, 50.00, 50.00, 100),
 (21019, 20012, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 9.00, 9.00, 900.00, 900.00, 100),
 (21020, 20013, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 0.80, 0.80, 80.00, 80.00, 100),
 (21021, 20014, 1, 1002, 1002, '签字笔', 300, 300, 100, 100, 10.00, 10.00, 1000.00, 1000.00, 102);

-- Inventory of the pens and the paper in org 101, the default inventory org of purchase org 100: settings
-- (max 1000 pens, 200 paper) and the real-time balance (pens 1200 of which 100 locked: above the max; paper 80).
INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fcreateorg, finventoryunit, fmininvqty, fmaxinvqty, fsaftyinvqty,
    freorderpointqty, freorderbatchqty, fconsumption) VALUES
 (22001, 1002, 101, 300, 100, 1000, 200, 300, 500, 20),
 (22002, 1004, 101, 300, 20, 200, 40, 50, 100, 5);
INSERT INTO t_im_inv_realbalance (fid, forgid, fmaterialid, fbaseunitid, fqty, fbaseqty) VALUES
 (23001, 101, 1002, 300, 1200, 1200),
 (23002, 101, 1004, 300, 80, 80);
INSERT INTO t_im_inv_realbalance_a (fid, flockqty, flockbaseqty) VALUES
 (23001, 100, 100),
 (23002, 0, 0);
