-- Reports area: the REPORT table (one row per saved report; its files are under
-- <dataDir>upfile/report/<templateId>/) and the menu node 600 with its right. Templates: report.xml.

create table REPORT (
  ID int identity primary key,
  REPORT_TID varchar(50),
  REPORT_TITLE nvarchar(200),
  FILE_NAME varchar(50),
  CREATED_BY varchar(50),
  CREATED_NAME nvarchar(50),
  CREATED_DATE datetime default current_timestamp,
  WORKGROUPNAME nvarchar(100),
  WORKGROUPID varchar(20),
  COMMUNITYID varchar(20),
  COMMUNITYNAME nvarchar(100),
  REPORT_NOTE nvarchar(500)
);

insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (600, '计划报表', '/reportinfoservlet?action=reportList&templateId=plan_report&CDNO=report_plan&ITNO=600', 'REPORT', '600', 1, 60);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values (1, '600', 0, '-1');
