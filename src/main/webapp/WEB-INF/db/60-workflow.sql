-- Workflow area: the sample table's workflow columns, the USB signing keys' secrets, and the menu
-- nodes with their rights (ITNO 500 workflow list, 501 batch list of step 2, 502 record view with
-- Excel export). Conditions: tableCondition.xml; workflow: wfInfo.xml; view: viewTableRecord.xml.

alter table plan_item add column if not exists wf_opinion nvarchar(500);
alter table plan_item add column if not exists wf_user nvarchar(50);
alter table plan_item add column if not exists wf_dept nvarchar(100);

-- the secret kept on each user's USB key (SoftKey signs the session's challenge with it)
create table DTMyPrivateInfo (
  id int identity primary key,
  admin_id int,
  ukey_id varchar(50),
  ciphertext varchar(200)
);
insert into DTMyPrivateInfo(admin_id, ukey_id, ciphertext) values (1, 'UK-0001', 'wf-secret-0001');

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (500, '计划流程', '/wfservlet?action=recordList&ITNO=500&operate=do', 'plan_item', '500', 1, 50),
  (501, '计划批量审批', '/wfservlet?action=recordList&ITNO=501&operate=do&step=2', 'plan_item', '501', 1, 51),
  (502, '计划导出', '#', 'plan_item', '502', 1, 52);
insert into admin_purview_sub_btn_1(id, identify_id, btnName, btnValue, btnStr, isCommon, seqNo) values
  (500, '500', '批量审批', 'btnBatch', '<a href="wfservlet?action=recordList&ITNO=501&operate=do&step=2">批量审批</a>', 0, 1);
insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo) values
  (500, '500', '流程处理', 'wf_plan', '', 0, '500', 1),
  (501, '501', '批量审批', 'wf_plan_batch', 'batch', 0, '', 1),
  (502, '502', '导出Excel', 'wf_plan', 'excelTemplate', 0, '', 1);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values
  (1, '500', 0, '500'), (1, '501', 0, '501'), (1, '502', 0, '502');
