-- Data for the AI chat history, base-data, inventory and permission jobs (issue 3): ids 10000-19999.
-- Needs master-data.sql (orgs 100 purchase, 101 inventory, 102 both; users 200, 201; units; materials 1000-1004).

-- pm parameter: the price assistant's websocket URL (getUserInfo)
INSERT INTO t_pm_dbparam (fkey, fvalue) VALUES ('pm_price_ai_websocketurl', 'ws://localhost:8080/pm/priceai');

-- Chat history: two older sessions of user 200, one of user 201
INSERT INTO t_pm_aichat_session (fid, fsessionuid, fuserid, ftenantid, fsessiontitle, fstatus, flastmodifytime, fcreatetime) VALUES
 (10001, 'S-10001', 200, 'tenant', '打印机价格走势', '1', '2024-01-10 09:00:00', '2024-01-10 09:00:00'),
 (10002, 'S-10002', 200, 'tenant', 'A4纸库存', '1', '2024-02-20 10:00:00', '2024-02-20 10:00:00'),
 (10003, 'S-10003', 201, 'tenant', '音响比价', '1', '2024-03-01 08:00:00', '2024-03-01 08:00:00');
-- Session S-10002: a question and its answer (inserted answer first; read back oldest first), one task with a child task
INSERT INTO t_pm_aichat_message (fid, fmessageuid, fsessionuid, fquestionmsgid, ftaskid, fmsgtype, fusermessage, fusereasoning,
 freasoningend, ffinishflag, fcontentjson_tag, fparam_tag, fcreatetime) VALUES
 (10012, 'M-10012', 'S-10002', 'M-10011', 'T-10021', 'CHAT', 0, 0, 1, 1, '{"text":"A4纸库存30箱"}', '', '2024-02-20 10:00:05'),
 (10011, 'M-10011', 'S-10002', '', '', 'CHAT', 1, 0, 0, 1, '{"text":"A4纸还有多少库存？"}', '', '2024-02-20 10:00:01');
INSERT INTO t_pm_aichat_task (fid, ftaskuid, fsessionuid, fmessageuid, fuserid, fcreatetime) VALUES
 (10021, 'T-10021', 'S-10002', 'M-10012', 200, '2024-02-20 10:00:02');
INSERT INTO t_pm_aichat_child_task (fid, ftaskuid, fmaterialid, fchildtasknumber, fchildtaskname, ffinishflag, fdatajson_tag,
 fcreatetime, fupdatetime) VALUES
 (10031, 'T-10021', '1004', 'queryInventory', '查询库存', 1, '{"totalQty":"30"}', '2024-02-20 10:00:03', '2024-02-20 10:00:04');

-- Inventory settings in inventory org 101: A4纸 in 箱 (precision 2, so 2.345 shows 2.35); 打印机 in 个 (precision 0)
INSERT INTO t_bd_materialinventoryinfo (fid, fmasterid, fcreateorg, finventoryunit, fmininvqty, fmaxinvqty, fsaftyinvqty,
 freorderpointqty, freorderbatchqty, fconsumption) VALUES
 (10101, 1004, 101, 301, 2.345, 40, 5.5, 10, 20.125, 1.5),
 (10102, 1000, 101, 300, 1, 5, 2, 2, 3, 0.5);

-- Real-time balance: A4纸 in org 101 (two rows: 30 in all, 2 locked), and 4 in org 100 (not counted for 101);
-- 打印机 in org 101: 8, above its maximum of 5
INSERT INTO t_im_inv_realbalance (fid, forgid, fmaterialid, fbaseunitid, fqty, fbaseqty) VALUES
 (10201, 101, 1004, 300, 12, 12),
 (10202, 101, 1004, 300, 18, 18),
 (10203, 100, 1004, 300, 4, 4),
 (10204, 101, 1000, 300, 8, 8);
INSERT INTO t_im_inv_realbalance_a (fid, flockqty, flockbaseqty) VALUES
 (10201, 2, 2), (10202, 0, 0), (10203, 0, 0), (10204, 1, 1);

-- Bills the permission checks look up: apply bills and orders in org 100 and org 102
INSERT INTO t_pm_purapplybill (fid, fbillno, fbillstatus, forg, fistax, fcurrency, fbiztypename) VALUES
 (10301, 'PA-10301', 'C', 100, TRUE, 400, '物料类采购申请'),
 (10302, 'PA-10302', 'C', 102, TRUE, 400, '物料类采购申请');
INSERT INTO t_pm_purorderbill (fid, fbillno, fbillstatus, fbiztime, forg, fsupplier, fcurrency, fsettlecurrency) VALUES
 (10401, 'PO-10401', 'C', '2024-03-05 00:00:00', 100, 500, 400, 400),
 (10402, 'PO-10402', 'C', '2024-03-06 00:00:00', 102, 501, 400, 400);

-- Permissions (app pm): user 200 may view apply bills, add apply bills and view orders in org 100, nothing in org 102;
-- user 201 may only view apply bills in org 100
INSERT INTO t_perm_grant (fuserid, forgid, fappid, fentity, fpermitem) VALUES
 (200, 100, 'pm', 'pm_purapplybill', '47150e89000000ac'),
 (200, 100, 'pm', 'pm_purapplybill', '47156aff000000ac'),
 (200, 100, 'pm', 'pm_purorderbill', '47150e89000000ac'),
 (201, 100, 'pm', 'pm_purapplybill', '47150e89000000ac');
