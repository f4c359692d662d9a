-- Exams (examsys): question types, question bank folders, question bank, papers, job-type paper
-- structures, training plan, staff list, work faces of the home-page Flash; menu rights 700-705.

-- question types; ids 1, 2, 3 are the base kinds the Excel import uses (single, multiple, true/false)
create table DTsubjectType (
  id int identity primary key,
  subjectName nvarchar(50),
  defaultScore int,
  basicType varchar(10),
  basicTypeDes nvarchar(50),
  subjectRemark nvarchar(200)
);

-- question bank folders, two levels: parentId 0 (FOLDER) and their children (LINK)
create table DTExamType (
  id int identity primary key,
  ExamTypeDes nvarchar(100),
  fType varchar(10),
  parentId int default 0,
  workGroupName nvarchar(100),
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100)
);

-- question bank; the columns after id are in the order of the import's insert without column list
create table dtitembank (
  id int identity primary key,
  ExamTypeId int,
  examTypeDes nvarchar(100),
  subjectTypeId int,
  subjectType varchar(20),
  subjectTypeDes nvarchar(50),
  subjectlevel nvarchar(10),
  subjectScore varchar(10),
  subjectTitle nvarchar(2000),
  subjectOption nvarchar(2000),
  subjectAnswer nvarchar(50),
  subjectRemark nvarchar(1000),
  subjectAtt nvarchar(500),
  workGroupName nvarchar(100),
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100),
  status nvarchar(20),
  subjectAnswerDes nvarchar(2000)
);

-- exam papers (ExamTypeDes: drawn folders per type, subjectList: type list with counts and order)
create table dtExamPaper (
  id int identity primary key,
  ExamName nvarchar(200),
  ExamTime varchar(20),
  ExamTypeDes nvarchar(4000),
  subjectList nvarchar(4000),
  totalAccount varchar(20),
  totalScore varchar(20),
  passFs varchar(20),
  workGroupName nvarchar(100),
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100),
  examPaperType nvarchar(50),
  trainClassDocumentNo nvarchar(100),
  trainClassName nvarchar(200),
  resultType varchar(20),
  workType nvarchar(100),
  examBeginTime varchar(20),
  examEndTime varchar(20)
);

-- Word versions made of a job-type paper
create table DTExampaperWord (
  id int identity primary key,
  epId varchar(20),
  sjId varchar(20),
  examPaperName nvarchar(200),
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  WORKGROUPNAME nvarchar(100),
  WORKGROUPID int,
  COMMUNITYID int,
  COMMUNITYNAME nvarchar(100)
);

-- paper structure per job type
create table DTWrokTypeExam (
  id int identity primary key,
  workType nvarchar(100),
  ExamTime varchar(20),
  ExamTypeDes nvarchar(4000),
  subjectList nvarchar(4000),
  totalAccount varchar(20),
  totalScore varchar(20),
  passFs varchar(20),
  workGroupName nvarchar(100),
  CREATED_BY varchar(50),
  DATE_CREATED datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100)
);

create table DTTrain_plan (
  id int identity primary key,
  worktype nvarchar(100),
  pxtime nvarchar(50),
  site nvarchar(200),
  jhrenshu varchar(20),
  workgroupname nvarchar(100),
  created_by varchar(50),
  date_created datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100)
);

create table DTIndividual_Info_Excel (
  id int identity primary key,
  archivesid nvarchar(50),
  minename nvarchar(100),
  branch nvarchar(100),
  name nvarchar(50),
  gender nvarchar(10),
  business nvarchar(100),
  tecpost nvarchar(100),
  postsort nvarchar(100),
  workgroupname nvarchar(100),
  created_by varchar(50),
  date_created datetime,
  workGroupId int,
  communityId int,
  communityName nvarchar(100)
);

-- work faces named in the home-page Flash file xml.xml (kept by proc_other_xmlToWorkface)
create table DTWorkface (
  id int identity primary key,
  workfaceName nvarchar(100),
  DATE_CREATED datetime
);

insert into DTsubjectType(subjectName, defaultScore, basicType, basicTypeDes, subjectRemark) values
  ('单选题', 1, '1', '单选', '每题只有一个正确答案'),
  ('多选题', 2, '2', '多选', '每题有两个或两个以上正确答案'),
  ('判断题', 1, '3', '判断', '判断对错');

insert into DTExamType(ExamTypeDes, fType, parentId, workGroupName, CREATED_BY, DATE_CREATED, workGroupId, communityId, communityName) values
  ('安全知识', 'FOLDER', 0, '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例单位'),
  ('煤矿安全规程', 'LINK', 1, '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例单位'),
  ('通风知识', 'LINK', 1, '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例单位'),
  ('专业知识', 'FOLDER', 0, '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例单位'),
  ('机电知识', 'LINK', 4, '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例单位');

insert into dtitembank(ExamTypeId, examTypeDes, subjectTypeId, subjectType, subjectTypeDes, subjectlevel, subjectScore, subjectTitle, subjectOption, subjectAnswer, subjectRemark, subjectAtt, workGroupName, CREATED_BY, DATE_CREATED, workGroupId, communityId, communityName, status, subjectAnswerDes) values
  (2, '煤矿安全规程', 1, '1-1', '单选题', '易', '1', '入井人员必须随身携带什么？', '自救器;手机;打火机;香烟', 'a', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、自救器'),
  (2, '煤矿安全规程', 1, '1-1', '单选题', '易', '1', '井下发现火灾应首先做什么？', '报告调度室;继续工作;离开不报;拍照', 'a', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、报告调度室'),
  (2, '煤矿安全规程', 1, '1-1', '单选题', '易', '1', '瓦斯的主要成分是？', '一氧化碳;甲烷;二氧化碳', 'b', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、甲烷'),
  (3, '通风知识', 1, '1-1', '单选题', '易', '1', '局部通风机应由谁管理？', '指定人员;任何人;无人', 'a', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、指定人员'),
  (2, '煤矿安全规程', 2, '2-2', '多选题', '易', '2', '煤矿五大灾害包括哪些？', '水;火;瓦斯;粉尘', 'abcd', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、水;2、火;3、瓦斯;4、粉尘'),
  (2, '煤矿安全规程', 2, '2-2', '多选题', '易', '2', '入井前禁止携带哪些物品？', '烟草;点火物品;矿灯', 'ab', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '1、烟草;2、点火物品'),
  (2, '煤矿安全规程', 3, '3-3', '判断题', '易', '1', '井下可以吸烟。', '', '0', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '错'),
  (2, '煤矿安全规程', 3, '3-3', '判断题', '易', '1', '入井必须戴安全帽。', '', '1', '', '', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例', '未归档', '对');

insert into DTWrokTypeExam(workType, ExamTime, ExamTypeDes, subjectList, totalAccount, totalScore, passFs, workGroupName, CREATED_BY, DATE_CREATED, workGroupId, communityId, communityName) values
  ('采煤工', '60', '1a1-2-2|2a1-2-1|3a1-2-2',
   '1-a-1-a-单选题-a-每题只有一个正确答案-a-1-a-2-a-1|2-a-2-a-多选题-a-每题有两个或两个以上正确答案-a-2-a-1-a-2|3-a-1-a-判断题-a-判断对错-a-3-a-2-a-3',
   '5', '6', '4', '办公室', '1', '2026-01-05 09:00:00', 1, 1, '示例');

insert into DTWorkface(workfaceName, DATE_CREATED) values ('一号工作面', '2026-01-05 09:00:00');

-- menu: 700 exams; 701 question bank, 702 training plan, 703 staff list (lists of table.xml with the
-- combination's condition exam_community), 704 paper structure, 705 home-page Flash
insert into admin_purview_1(purview_ad_id, pur_name, url, tableName, identify, iparent, sequence) values
  (700, '考试管理', '#', '', '700', 1, 70),
  (701, '题库管理', '/generictableservlet?action=recordList&tableName=DTItemBank&ITNO=701', 'DTItemBank', '701', 700, 1),
  (702, '培训计划', '/generictableservlet?action=recordList&tableName=DTTrain_plan&ITNO=702', 'DTTrain_plan', '702', 700, 2),
  (703, '全员信息', '/generictableservlet?action=recordList&tableName=DTIndividual_Info_Excel&ITNO=703', 'DTIndividual_Info_Excel', '703', 700, 3),
  (704, '试卷结构', '/exammanagerservlet?action=view&ITNO=704', 'DTWrokTypeExam', '704', 700, 4),
  (705, '首页FLASH设置', '/xml.xml', '', '705', 700, 5);
insert into admin_purview_sub_comb_1(id, identify_id, combName, cdnoValue, listUrlValue, isCommon, btnIds, seqNo) values
  (701, '701', '本单位题库', 'exam_community', '', 0, '', 1),
  (702, '702', '本单位培训计划', 'exam_community', '', 0, '', 1),
  (703, '703', '本单位人员', 'exam_community', '', 0, '', 1);
insert into adrole_purview_1(role_ad_id, identify, range, combId) values
  (1, '700', 0, '-1'), (1, '701', 0, '701'), (1, '702', 0, '702'), (1, '703', 0, '703'), (1, '704', 0, '-1'), (1, '705', 0, '-1');

-- exec proc_other_xmlToWorkface 'name','1' adds a work face and returns its id; 'name','2' deletes it
create alias proc_other_xmlToWorkface for 'com.lanrator.stpm.examsys.ExamProcedure.xmlToWorkface';
-- exec proc_comm_exam_info 'userId','branch','community','realName','paperId' returns the paper's
-- 18-column row for the exam page (the SQL Server stand-in driver runs it as call ...(...))
create alias proc_comm_exam_info for 'com.lanrator.stpm.examsys.ExamProcedure.examInfo';
