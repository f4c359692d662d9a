-- Inline AJAX helpers (ajaxSave): stored statements, JSON queries, option lists, folder tree,
-- notices, labour payout data, the table function of the permission cache, menu node 400.

-- stored statements and option SQL (AutoGetInfoAction sqlNo, AjaxGetOptionList, AjaxUpdateInfoAction AjaxDeal, multi-sheet export)
create table OptListSql (
  id int primary key,
  sql nvarchar(2000),
  noteInfo nvarchar(200),
  logInfo nvarchar(200)
);

-- JSON queries (AutoGetInfoAction jsonId)
create table sysJson (
  id int primary key,
  fields nvarchar(500),
  excuteSql nvarchar(2000)
);

-- which field_option group belongs to a table field (AjaxGetOptionList search select)
create table option_temp (
  id int identity primary key,
  option_id int,
  table_name nvarchar(100),
  field_name nvarchar(100)
);

-- folder tree (AjaxGetOptionList ajaxAction=fTree); the root node is named foldersTree
create table folder (
  id int identity primary key,
  fName varchar(50),
  fValue nvarchar(100),
  fType varchar(20),
  iconNumber varchar(10),
  fUrl nvarchar(300),
  parentId int,
  treeType varchar(50)
);

-- notices (AjaxUpdateInfoAction ajaxAction=PUB_INFO)
create table DTPronunce (
  id int identity primary key,
  title nvarchar(200),
  content nvarchar(2000),
  PronunceDate datetime
);

-- labour payout export (AjaxSearchAction excelExportMoreSheetLabor)
create table DTlaborInfo (
  fid int primary key,
  laborname nvarchar(50)
);

create table DTAttermPersonalityList (
  id int identity primary key,
  battime varchar(20),
  Branch nvarchar(100),
  StafferId varchar(20),
  Name nvarchar(50),
  laborName nvarchar(50),
  extendNum int,
  fid int
);

-- dbo.GET_CHILD_community(id): a community and all its sub-communities (community_id, cType)
create schema if not exists dbo;
create alias dbo.GET_CHILD_community for "com.lanrator.base.DB.DbFunctions.getChildCommunity";

insert into option_temp(option_id, table_name, field_name) values (200, 'plan_item', 'item_type');

-- 405 feeds the multi-sheet export (one sheet per item_type): the title row's second column lists
-- the sheet titles after '类别:', one per type of the exported rows, in sheet order
insert into OptListSql(id, sql, noteInfo, logInfo) values
  (401, 'select value,name from field_option where option_id=200 order by id', '', '计划类别'),
  (402, 'select title from plan_item where sNo=''$KEYWORD1''', '', '查询计划项目''$KEYWORD1'''),
  (403, 'update plan_item set status=''$KEYWORD2'' where sNo=''$KEYWORD1''', '处理完成', '处理计划项目''$KEYWORD1'''),
  (404, 'update plan_item set no_such_column=''$KEYWORD2'' where sNo=''$KEYWORD1''', '处理完成', '处理计划项目''$KEYWORD1'''),
  (405, 'select c1,c2,c3,c4 from (select ''计划项目表'' c1,concat(''类别:|'', (select listagg(distinct item_type, ''|'') within group (order by item_type) from plan_item where del=0)) c2,'''' c3,'''' c4,0 o union all select ''类别'',''编号'',''名称'',''金额'',1 union all select item_type,sNo,title,cast(amount as varchar(20)),2 from plan_item where del=0) t order by o,c1,c2', '', '计划项目分类导出');

insert into sysJson(id, fields, excuteSql) values
  (401, 'sNo,title', 'select sNo,title from plan_item where amount>=''$KEYWORD1'' order by id');

insert into folder(fName, fValue, fType, iconNumber, fUrl, parentId, treeType) values
  ('foldersTree', '计划目录', 'FOLDER', '1', '', 0, 'plan'),
  ('fld2', '采购计划', 'FOLDER', '1', '', 1, 'plan'),
  ('doc3', '办公设备采购', 'DOC', '2', 'generictableservlet?action=viewRecord&tableName=plan_item&recordId=1&ITNO=$KEYWORD1', 2, 'plan');

insert into DTPronunce(title, content) values ('放假通知', '元旦放假一天');

insert into DTlaborInfo(fid, laborname) values (1, '加班费'), (2, '夜班费');
insert into DTAttermPersonalityList(battime, Branch, StafferId, Name, laborName, extendNum, fid) values
  ('2026-06', '一部', 'S01', '张三', '加班费', 300, 1),
  ('2026-06', '一部', 'S01', '张三', '夜班费', 100, 2),
  ('2026-06', '二部', 'S02', '李四', '加班费', 200, 1);

-- menu node of the AJAX helpers: advanced search of plan items, for role 1
insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence)
values (400, '计划项目查询', '/ajaxsearchaction?action=ajaxSearch&tableName=plan_item&CDNO=$400&ITNO=400', 'plan_item', '400', 1, 40);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '400', 0, '-1');
