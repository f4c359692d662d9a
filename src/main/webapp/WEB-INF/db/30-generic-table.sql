-- Generic tables (table.xml, area ITNO 200-299): menu nodes, buttons and combinations for the
-- sample table plan_item, its option list, the staging table of its Excel import, and the tables of
-- the document jobs (official documents uploaded under a serial number, and their extracted content).

create table official_doc (
  id int identity primary key,
  sqlNo nvarchar(50),
  fileName nvarchar(200),
  Date_created datetime
);

create table doc_content (
  id int identity primary key,
  main_id int,
  docSubName nvarchar(100),
  labelKey varchar(20),
  labelValue nvarchar(4000),
  trId varchar(50),
  isDisplay varchar(10),
  clientNode int
);

-- Excel import target (generictableservlet?action=excelImport&tableName=plan_item_excel): the
-- columns of the sheet's header row are added on import
create table plan_item_excel (
  rowNo int,
  excelShowFlag int
);

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (200, '计划事项', '/generictableservlet?action=recordList&ITNO=200', 'plan_item', '200', 1, 20),
  (201, '计划事项（按类型）', '/generictableservlet?action=recordList&ITNO=201&$TABLEKEYWORD=plan_type', 'plan_item', '201', 1, 21);

insert into admin_purview_sub_btn_1(id, identify_id, btnName, btnValue, btnStr, isCommon, seqNo) values
  (200, '200', '添加', 'addBtn', '<input type="button" value="添加" onclick="location.href=''generictableservlet?action=addRecord&ITNO=200''">', 0, 1),
  (201, '200', '删除', 'delBtn', '<input type="submit" value="删除">', 0, 2);

insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo) values
  (200, '200', '全部事项', 'plan_item_all', '', 0, '200,201', 1),
  (201, '201', '按类型', 'plan_item_type', '', 0, '', 1);

insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '200', 0, '200'), (1, '201', 0, '201');

-- the one option list of plan_item.item_type: the add/edit forms, the advanced search, the option
-- lists of the AJAX helpers and the single-table Excel import all read option_id 200
insert into field_option(option_id, table_name, field, value, name) values
  (200, 'plan_item', 'item_type', '采购', '采购'),
  (200, 'plan_item', 'item_type', '培训', '培训'),
  (200, 'plan_item', 'item_type', '维修', '维修');

-- documents uploaded under serial number P-001 (files in <dataDir>upfile/upload/plan_item/)
insert into official_doc(sqlNo, fileName, Date_created) values
  ('P-001', '101_fujian.doc', '2026-01-05 09:00:00'),
  ('P-001', '100_tongzhi.doc', '2026-01-05 09:10:00');
