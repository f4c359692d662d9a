-- Roles and menu rights (P1-P5): menu nodes 100-199 under root 1, their buttons and combinations,
-- the rights of role 1, a role to edit (P2) and a role with one user to delete (P3).
-- Levels of the rights tree: 1 系统管理 (root) > 100 角色与权限 > 101/102/103.

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (100, '角色与权限', '#', null, '100', 1, 1),
  (101, '角色管理', '/generictableservlet?action=recordList&tableName=admin_role&ITNO=101', 'admin_role', '101', 100, 1),
  (102, '用户管理', '/generictableservlet?action=recordList&tableName=admin&ITNO=102', 'admin', '102', 100, 2),
  (103, '菜单管理', '/roleztreeservlet?action=iniZTree', 'admin_purview_1', '103', 100, 3);

-- buttons of the role list (101) and the menu tree (103)
insert into admin_purview_sub_btn_1(id, identify_id, btnName, btnValue, btnStr, isCommon, seqNo) values
  (101, '101', '新增', 'add', 'purviewservlet?action=addRolePage', 0, 1),
  (102, '101', '修改', 'edit', 'purviewservlet?action=modifyRolePage', 0, 2),
  (103, '101', '复制', 'copy', 'purviewservlet?action=modifyRolePageForInsert', 0, 3),
  (104, '101', '删除', 'del', 'purviewservlet?action=delRole', 0, 4),
  (105, '103', '添加按钮', 'addBtn', 'roleztreeservlet?action=addZTree&addType=addBtn', 0, 1);

-- combinations: which buttons a role gets on a node, and the list condition (tableCondition.xml)
insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo) values
  (101, '101', '全部操作', 'admin_role_all', '', 0, '101,102,103,104', 1),
  (102, '101', '只读', 'admin_role_all', '', 1, '', 2),
  (103, '103', '维护', '', '', 0, '105', 1),
  (104, '102', '全部用户', 'admin_all', '', 0, '', 1);

insert into adrole_purview_1(role_ad_id, identify, range, combId) values
  (1, '100', 0, '-1'),
  (1, '101', 0, '101'),
  (1, '102', 0, '104'),
  (1, '103', 0, '103');

-- the menu tree page (103) adds, edits and deletes buttons and combinations through the generic
-- table (inner pages 103_1 and 103_2, table.xml), whose insert also fills these columns; the rows
-- it adds are numbered after the seeded ids (all below 1000), as SQL Server numbers them after
-- explicit ids
alter table admin_purview_sub_btn_1 add (CREATED_BY varchar(50), DATE_CREATED datetime, WORKGROUPID int,
  WORKGROUPNAME nvarchar(100), COMMUNITYID int, COMMUNITYNAME nvarchar(100));
alter table admin_purview_sub_comb_1 add (CREATED_BY varchar(50), DATE_CREATED datetime, WORKGROUPID int,
  WORKGROUPNAME nvarchar(100), COMMUNITYID int, COMMUNITYNAME nvarchar(100));
alter table admin_purview_sub_btn_1 alter column id restart with 1000;
alter table admin_purview_sub_comb_1 alter column id restart with 1000;
insert into setInnerInfo(DT_itno, DT_tablename, DT_listUrl, DT_cdno, DT_ctype) values
  ('103_1', 'admin_purview_sub_btn_1', '', 'purview_sub_all', '1'),
  ('103_2', 'admin_purview_sub_comb_1', '', 'purview_sub_all', '1');

-- a role with one user, to be deleted
insert into admin_role(role_name, about, community_id, DATE_CREATED, CREATED_BY, workGroupName)
  values ('临时角色', '可删除', 1, '2026-01-01 00:00:00', '系统', '办公室');
insert into admin(admin_name, admin_pwd, realname, admrole_id, branch_id, commId)
  select 'temp', 'temp', '临时用户', role_ad_id, 1, 1 from admin_role where role_name = '临时角色';
insert into adrole_purview_1(role_ad_id, identify, range, combId)
  select role_ad_id, '102', 0, '104' from admin_role where role_name = '临时角色';

-- a role to edit
insert into admin_role(role_name, about, community_id, DATE_CREATED, CREATED_BY, workGroupName)
  values ('查询角色', '只看用户', 1, '2026-01-01 00:00:00', '系统', '办公室');
insert into adrole_purview_1(role_ad_id, identify, range, combId)
  select role_ad_id, '102', 0, '104' from admin_role where role_name = '查询角色';
