-- Generic Excel import (singleExcel.xml / multiExcel.xml) on the sample tables plan_item and
-- plan_main/plan_sub: menu nodes 800 (single table) and 801 (master/detail) with the admin role's
-- rights and their combinations (the lists an import returns to), and the option list the master/detail import checks cells against (field_option option_id
-- 801; the single-table import checks plan_item's item_type list, option_id 200).

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence)
values (800, '计划项目Excel导入', '/htm/excelImport/excelImport.htm', 'plan_item', '800', 1, 800),
       (801, '物资计划Excel导入', '/htm/excelImport/excelImport.htm', 'plan_main', '801', 1, 801);
insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo)
values (800, '800', '全部事项', 'plan_item_all', '', 0, '', 1),
       (801, '801', '全部计划', 'plan_main_all', '', 0, '', 1);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '800', 0, '800'), (1, '801', 0, '801');

insert into field_option(option_id, table_name, field, value, name)
values (801, 'plan_main', 'dept', '办公室', '办公室'),
       (801, 'plan_main', 'dept', '财务部', '财务部');
