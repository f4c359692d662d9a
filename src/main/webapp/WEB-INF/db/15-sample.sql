-- Sample business data shared by the areas: a plan item table (generic tables, search, workflow,
-- reports, single-table Excel import) and a master/detail pair (master/detail tables, multi-table
-- Excel import). An area that needs more columns adds them in its own file
-- ("alter table ... add column if not exists").

create table plan_item (
  id int identity primary key,
  sNo nvarchar(50),
  title nvarchar(200),
  item_type nvarchar(50),
  amount int,
  plan_date datetime,
  remark nvarchar(1000),
  att nvarchar(500),
  status nvarchar(50),
  next_step varchar(20) default '1',
  del int default 0,
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  WORKGROUPID int,
  WORKGROUPNAME nvarchar(100),
  COMMUNITYID int,
  COMMUNITYNAME nvarchar(100)
);

create table plan_main (
  id int identity primary key,
  sNo nvarchar(50),
  title nvarchar(200),
  dept nvarchar(100),
  plan_year int,
  remark nvarchar(1000),
  att nvarchar(500),
  del int default 0,
  Created_by varchar(50),
  Date_created datetime,
  WorkGroupName nvarchar(100),
  communityId int,
  communityName nvarchar(100),
  workGroupId int
);

create table plan_sub (
  id int identity primary key,
  main_id int,
  flag int,
  item_name nvarchar(200),
  quantity int,
  remark nvarchar(500),
  Date_created datetime
);

insert into plan_item(sNo, title, item_type, amount, plan_date, remark, status, next_step, CREATED_BY, DATE_CREATED, WORKGROUPID, WORKGROUPNAME, COMMUNITYID, COMMUNITYNAME)
values ('P-001', '办公设备采购', '采购', 12000, '2026-03-01', '第一季度', '新建', '1', '1', '2026-01-05 09:00:00', 1, '办公室', 1, '示例单位'),
       ('P-002', '培训计划', '培训', 3000, '2026-04-15', '安全培训', '新建', '1', '1', '2026-01-06 10:30:00', 1, '办公室', 1, '示例单位');

insert into plan_main(sNo, title, dept, plan_year, remark, Created_by, Date_created, WorkGroupName, communityId, communityName, workGroupId)
values ('M-001', '年度物资计划', '办公室', 2026, '全年', '1', '2026-01-05 09:00:00', '办公室', 1, '示例单位', 1);
insert into plan_sub(main_id, flag, item_name, quantity, remark, Date_created)
values (1, 1, '打印纸', 100, '', '2026-01-05 09:00:00'), (1, 2, '墨盒', 20, '', '2026-01-05 09:00:00');
