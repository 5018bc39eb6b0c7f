-- Master data shared by the examples and the tests: orgs, users, units, currencies, suppliers, materials.
INSERT INTO t_bos_org (fid, fnumber, fname) VALUES
 (100, 'ORG-PUR', '华东采购中心'), (101, 'ORG-INV', '华东仓储中心'), (102, 'ORG-SALE', '华南销售公司');
INSERT INTO t_bos_org_function (forgid, ffunction) VALUES (100, '02'), (101, '05'), (102, '02'), (102, '05');
INSERT INTO t_bos_org_relation (ffromorg, ftoorg, ffromviewtype, ftoviewtype, fisdefault) VALUES
 (100, 101, '02', '05', '1');
INSERT INTO t_bos_user (fid, fnumber, fname, fusername, fphone, femail) VALUES
 (200, 'U-ZHANG', '张三', 'zhangsan', '13800000000', 'zhangsan@example.com'),
 (201, 'U-LI', '李四', 'lisi', '13900000000', 'lisi@example.com');
INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES
 (300, 'PCS', '个', 0), (301, 'BOX', '箱', 2), (302, 'KG', '千克', 3);
INSERT INTO t_bd_currency (fid, fnumber, fname, fsign, famtprecision, fpriceprecision) VALUES
 (400, 'CNY', '人民币', '¥', 2, 2), (401, 'USD', '美元', '$', 2, 4);
INSERT INTO t_bd_supplier (fid, fnumber, fname) VALUES
 (500, 'SUP-A', '上海办公用品有限公司'), (501, 'SUP-B', '苏州电子科技有限公司'), (502, 'SUP-C', '杭州贸易有限公司');
INSERT INTO t_bd_material (fid, fnumber, fname, fmodelnum, fmasterid, fbaseunit, forg) VALUES
 (1000, 'MAT-PRINTER', '打印机', 'HP-M404', 1000, 300, 100),
 (1001, 'MAT-SPEAKER', '音响', 'JBL-GO3', 1001, 300, 100),
 (1002, 'MAT-PEN', '签字笔', '0.5mm', 1002, 300, 100),
 (1003, 'MAT-PEN-RED', '签字笔', '0.7mm 红色', 1003, 300, 100),
 (1004, 'MAT-PAPER', 'A4纸', '70g', 1004, 300, 100);
-- 1 box of A4 paper = 5 pieces (reams); 1 box of pens = 12 pieces
INSERT INTO t_bd_measureunitconv (fid, fmaterial, fsrcunit, fdesunit, fnumerator, fdenominator) VALUES
 (600, 1004, 301, 300, 5, 1), (601, 1002, 301, 300, 12, 1);
