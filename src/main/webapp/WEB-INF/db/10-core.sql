-- Core schema and seed data (SQL Server stand-in: H2 in MSSQLServer mode).
-- Each area adds its own tables, menu rows and rights in a later file of this folder.

create table community (
  community_id int identity primary key,
  parent_id int default 0,
  community_name nvarchar(100),
  cShortName nvarchar(50),
  cType int,
  business_name nvarchar(50),
  del int default 0
);

create table branch (
  branch_id int identity primary key,
  branch_name nvarchar(100),
  community_id int,
  del int default 0
);

create table admin_role (
  role_ad_id int identity primary key,
  id int generated always as (role_ad_id),
  role_name nvarchar(50),
  about nvarchar(200),
  community_id int,
  DATE_CREATED varchar(20),
  CREATED_BY nvarchar(50),
  workGroupName nvarchar(100),
  del int default 0
);

create table admin (
  admin_id int identity primary key,
  admin_name nvarchar(50),
  admin_pwd nvarchar(50),
  realname nvarchar(50),
  admrole_id int,
  branch_id int,
  commId int,
  address nvarchar(200),
  mobile varchar(20),
  email varchar(100),
  about nvarchar(200),
  del int default 0
);

create view sysAdmin as
select a.admin_id, a.admin_name, a.admin_pwd, a.realname, a.admrole_id, r.role_name, a.address, a.mobile,
       a.email, a.about, a.branch_id, b.branch_name, a.commId, c.cType, c.community_name, c.cShortName,
       c.business_name, a.del
from admin a
left join admin_role r on r.role_ad_id = a.admrole_id
left join branch b on b.branch_id = a.branch_id
left join community c on c.community_id = a.commId;

-- menu nodes of community type 1; identify is the ITNO the servlets check
create table admin_purview_1 (
  purview_ad_id int primary key,
  pur_name nvarchar(100),
  url nvarchar(300),
  tableName nvarchar(100),
  sequence int default 0,
  identify varchar(50),
  iparent int default 0,
  image nvarchar(100),
  remark nvarchar(200),
  hotkey int default 0,
  community_id int default 0
);

-- rights of each role: role_ad_id-identify, with the combination chosen for it
create table adrole_purview_1 (
  id int identity primary key,
  role_ad_id int,
  identify varchar(50),
  range int default 0,
  combId varchar(50)
);

create table admin_purview_sub_btn_1 (
  id int identity primary key,
  identify_id varchar(50),
  btnName nvarchar(50),
  btnValue nvarchar(100),
  btnStr nvarchar(1000),
  isCommon int default 0,
  seqNo int default 0,
  extendBtnId varchar(200)
);

create table admin_purview_sub_comb_1 (
  id int identity primary key,
  identify_id varchar(50),
  combName nvarchar(50),
  cdnoValue nvarchar(100),
  listUrlValue nvarchar(100),
  isCommon int default 0,
  btnIds varchar(200),
  seqNo int default 0
);

create table setInnerInfo (
  id int identity primary key,
  DT_itno varchar(50),
  DT_tablename nvarchar(100),
  DT_listUrl nvarchar(100),
  DT_cdno nvarchar(100),
  DT_ctype varchar(10)
);

create table operation_log (
  id int identity primary key,
  log_time varchar(20),
  remote_ip varchar(50),
  content nvarchar(1000),
  result nvarchar(500),
  ent_id int,
  user_name nvarchar(50),
  user_id int,
  communityName nvarchar(100)
);

create table operation_log_1 (
  id int identity primary key,
  log_time varchar(20),
  remote_ip varchar(50),
  content nvarchar(1000),
  result nvarchar(500),
  ent_id int,
  user_name nvarchar(50),
  user_id int,
  communityName nvarchar(100)
);

create table new_record (
  id int identity primary key,
  code nvarchar(100),
  purone nvarchar(100),
  purtwo nvarchar(100),
  purthr nvarchar(100),
  CREATED_BY nvarchar(50),
  DATA_CREATED varchar(20),
  workGroupName nvarchar(100)
);

create table key_word (
  id int identity primary key,
  word nvarchar(50)
);

create table field_option (
  id int identity primary key,
  option_id int,
  table_name nvarchar(100),
  field nvarchar(100),
  value nvarchar(100),
  name nvarchar(100)
);

insert into community(community_name, cShortName, cType, business_name) values ('示例单位', '示例', 1, '综合');
insert into branch(branch_name, community_id) values ('办公室', 1);
insert into admin_role(role_name, about, community_id, DATE_CREATED, CREATED_BY, workGroupName) values ('系统管理员', '全部权限', 1, '2026-01-01 00:00:00', '系统', '办公室');
insert into admin(admin_name, admin_pwd, realname, admrole_id, branch_id, commId) values ('admin', 'admin', '管理员', 1, 1, 1);

-- menu root of the system management area; each area hangs its own nodes (ITNO ranges: roles 100,
-- generic tables 200, master/detail 300, AJAX helpers 400, workflow 500, reports 600, exams 700,
-- Excel import 800)
insert into admin_purview_1(purview_ad_id, pur_name, url, identify, iparent, sequence) values (1, '系统管理', '#', '1', 0, 1);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '1', 0, '-1');
