-- Master/detail tables (mulTable.xml, area ITNO 300-399): menu node of the sample pair
-- plan_main/plan_sub with the admin role's right and its combination (the list that saves and
-- deletes return to: table.xml plan_main, condition plan_main_all), the department option list of
-- the master, and the standard goods of each department (item choices of the detail rows, default
-- detail rows).

create table plan_goods (
  id int identity primary key,
  dept nvarchar(100),
  item_name nvarchar(200),
  quantity int
);

insert into plan_goods(dept, item_name, quantity) values
  ('办公室', '打印纸', 100), ('办公室', '墨盒', 20), ('财务部', '凭证纸', 50), ('财务部', '计算器', 5);

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (300, '物资计划（主从表）', '/genericmultableservlet?action=addRecord&mulId=plan_main&ITNO=300', 'plan_main', '300', 1, 30);

insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo)
values (300, '300', '全部计划', 'plan_main_all', '', 0, '', 1);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '300', 0, '300');

insert into field_option(option_id, table_name, field, value, name) values
  (300, 'plan_main', 'dept', '办公室', '办公室'),
  (300, 'plan_main', 'dept', '财务部', '财务部');
