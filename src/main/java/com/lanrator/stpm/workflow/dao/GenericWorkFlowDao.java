package com.lanrator.stpm.workflow.dao;

import com.lanrator.base.DB.DBControl;
import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.Paginate;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.workflow.data.StepData;
import com.lanrator.stpm.workflow.data.TodoData;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * 说明：通用workflow去处理增、删、改工作的
 */
public class GenericWorkFlowDao {

	private HttpServletRequest request = null;

	/**
	 * Supplies the values for the $ tokens in applySession and the user name, id and community
	 * written to the logs.
	 */
	private UserSession session = null;
	
	public GenericWorkFlowDao(HttpServletRequest request,UserSession session){
		this.request = request;
		this.session = session;
	}
	
	/**
	 * Leaves request and session null, so methods that read those fields cannot be used on an
	 * instance built this way.
	 */
	public GenericWorkFlowDao(){}
	
	/**
	 * 功能：根据 查询结果的 sql 查询数据库，放到 BaseData 对象中。
	 * 
	 * @param sData 从sql.xml 生成的 一个操作对象，包含sql 语句等信息
	 * @param condition sidebar的参数等组成的条件
	 * @param listUrl 列表页面的url
	 * @param ITNO 主表的增删改查的flag
	 * @param stepData 流程步骤信息，用于生成提示信息
	 * @return BaseResult:包含数据
	 */
	public BaseResult getRecordList(SelectData sData,String tableName,String condition,String cdno,String listUrl,String operate,String ITNO,StepData stepData){
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		// The default of 15 rows applies unless SelectData carries a nonzero page size.
		int pageSize = 15;
		String noteInfo = "";
		if(sData.getPageSize()!=0) pageSize = sData.getPageSize();
		int curPage = 1;
		String checkbox = "";
		// Query-string fragment later given to Paginate.setRoll, so generated page links re-send
		// the same list context.
		String perNum = 
			"&action=recordList" +					//地址栏中的参数
			"&tableName=" +tableName +
			"&CDNO=" + cdno +
			"&listUrl=" + listUrl +
			"&operate=" + operate +
			"&ITNO=" + ITNO;
		if (request.getParameter("$TABLEKEYWORD")!=null)
			perNum += "&$TABLEKEYWORD=" + request.getParameter("$TABLEKEYWORD");//搜索关键字
		//sqlTotal 根据通用的sql语句，查出结果的总行数 可以是 select count*语句
		String sqlTotal = sData.getRecordCountSql();
		// The caller's condition text is appended raw after a space, so it must read as a valid
		// continuation of the count statement.
		sqlTotal = sqlTotal + " " + condition;
		sqlTotal = applySession(sqlTotal, session);//从session中取出 数据一个个替换 sql语句中的 $xxx标志
		
		String sqlData = "";
		DBControl db = new DBControl(request);
		int totalRow = 0;
		//获取总数据量及页数
		String total = request.getParameter("total");
		// A nonblank total from a previous page link is reused as the row count, so the count
		// query runs only on the first visit. Non-numeric text makes parseInt throw here, outside
		// the try block.
		if (!"".equals(total)&&total!=null){
			totalRow = Integer.parseInt(total);//当前url上获得的是总记录数
		}else{
			 totalRow = db.countRow(sqlTotal);
		}
		// The count is carried into the page links so later pages skip the count query.
		perNum += "&total="+totalRow;
		if(!(request.getParameter("page")==null||"".equals(request.getParameter("page")))){
			curPage = Integer.parseInt(request.getParameter("page"));
		}else{
			curPage = 1;
		}
		// This is stored before the step-back below, so it can differ from the page actually
		// fetched. For example, with totalRow 30, pageSize 15 and page 3, the check 30%15==0 and
		// 30<45 holds: page 2 is fetched but "3" is returned. With zero rows and page 1 the same
		// rule lowers curPage to 0.
		br.putValue("curPage", String.valueOf(curPage));
		System.out.println("wf getRecordList totalRow = "+totalRow+" pageSize = "+pageSize+" curPage ="+curPage);
		//删除最后一页的最后一条记录后，当前页已超出总页数，退回上一页，避免前台空白
		if(totalRow%pageSize==0 && totalRow < curPage*pageSize)
			curPage--;
		
		//拼接表及条件，替换其中的 $xxx 标志
		String sqlTables = sData.getSqlTables() + " " + condition;
		sqlTables = applySession(sqlTables, session);
		// Builds the paged select from the columns, tables plus condition, key, configured order
		// field and type, page and size. The distinct setting is quote-escaped first.
		sqlData = pf.getSql4SQL2K(sData.getSqlClos(),sqlTables,sData.getIKey(),sData.getOKey(),sData.getOType(),curPage,pageSize, sanitizeValue(sData.getDistinct()));
		
							
		// Paginate receives the adjusted page, not the one stored in curPage.
		Paginate p = new Paginate(totalRow, pageSize, curPage);
		p.setRoll(perNum, request);
		
		ResultSet rs = null;
		try {		
			rs = db.SelectDB(sqlData);	
			int i=0;
			// The first selected field is treated as the row key; the others are plain display
			// columns.
			int fSize = sData.getSelectFieldList().size();
			while(rs.next()){
				bd.addRow();
				String field;
				String fieldValue = "";
				for(int t=0;t<fSize;t++){
					field = sData.getSelectFieldById(t);
					// The key column yields two cells: checkbox markup whose value is the raw
					// column text, unquoted and unformatted, and a recordId holding the formatted
					// value. When the step defines a note, getNoteInfo runs one extra query per
					// listed row and its text accumulates across rows.
					if(t==0){
						checkbox = "<input type=\"checkbox\" name=\""+field+"\" value="+rs.getString(field)+">";
						bd.setField(i, field, checkbox);//设置主键的checkbox
						bd.setField(i, "recordId", formatValue(rs.getString(field)));//实际的主键编号

						if(stepData!=null&&stepData.getNoteInfo()!=null)
							//获得查询的内容
							noteInfo = noteInfo + this.getNoteInfo(stepData.getNoteSql(),stepData.getParaNum(),stepData.getNoteInfo(),formatValue(rs.getString(field)));
					}else{						
						fieldValue = formatValue(rs.getString(field));
						bd.setField(i, field, fieldValue);
					}					
				}	
				i++;				
			}													
		} catch (Exception e) {
			// Errors are only printed; the rows read so far and the pagination markup are still
			// returned.
			e.printStackTrace();
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){	}
			db.close();db=null;
		}
				
		// Callers read the keys curPage, page, data and NoteInfo from the result.
		br.putValue("page", p.getRoll());
		br.putValue("data", bd);
		br.putValue("NoteInfo", noteInfo);
		
		return br;
	}
	
	public BaseResult getSearchRecordList(SelectData sData,String tableName,String condition,String cdno,String listUrl,String operate,String ITNO){
		
		// Same listing as getRecordList, plus request-chosen ordering and page size and no note
		// text; it also applies session tokens to the column list.
		BaseResult br = new BaseResult();
		BaseData bd = new BaseData();
		PubFunction pf = new PubFunction();
		int pageSize = 15;
		if(sData.getPageSize()!=0) pageSize = sData.getPageSize();
		int curPage = 1;
		String checkbox = "";
		String perNum = 
			"&action=searchRecord" +					//地址栏中的参数
			"&tableName=" +tableName +
			"&CDNO=" + cdno +
			"&listUrl=" + listUrl +
			"&operate=" + operate +
			"&ITNO=" + ITNO;
		if (request.getParameter("$TABLEKEYWORD")!=null)
			perNum += "&$TABLEKEYWORD=" + request.getParameter("$TABLEKEYWORD");
		
		// Request ordering is used only when both parameters exist, OrderKey holds no '}' and
		// consists of letters, digits, '_' or '.', and OrderBy is blank, asc or desc in any case.
		// For example, "t.name" with "DESC" passes, while "name desc" fails because of the space.
		boolean customOrder = request.getParameter("OrderKey")!=null&&request.getParameter("OrderBy")!=null&&request.getParameter("OrderKey").indexOf("}")<0
			&& isOrderColumn(request.getParameter("OrderKey")) && isOrderDirection(request.getParameter("OrderBy"));
		if(customOrder)
			perNum += "&OrderKey=" + request.getParameter("OrderKey") + "&OrderBy=" + request.getParameter("OrderBy");
		// A PageSize parameter overrides the configured size and is carried into the page links.
		// Non-numeric text throws from parseInt, and 0 would make the later totalRow%pageSize
		// throw ArithmeticException.
		if(request.getParameter("PageSize")!=null&&request.getParameter("PageSize").indexOf("}")<0){
			pageSize = Integer.parseInt(request.getParameter("PageSize"));
			perNum += "&PageSize=" + request.getParameter("PageSize");
		}
			
		
		String sqlTotal = sData.getRecordCountSql();
		sqlTotal = sqlTotal + " " + condition;
		sqlTotal = applySession(sqlTotal, session);
			
		
		String sqlData = "";
		DBControl db = new DBControl(request);
		int totalRow = 0;
		//获取总数据量及页数
		String total = request.getParameter("total");
		if (!"".equals(total)&&total!=null){
			totalRow = Integer.parseInt(total);
		}else{
			 totalRow = db.countRow(sqlTotal);
		}
		perNum += "&total="+totalRow;
		if(!(request.getParameter("page")==null||"".equals(request.getParameter("page")))){
			curPage = Integer.parseInt(request.getParameter("page"));
		}else{
			curPage = 1;
		}
		br.putValue("curPage", String.valueOf(curPage));
		System.out.println("wf getSearchRecordList totalRow = "+totalRow+" pageSize = "+pageSize+" curPage ="+curPage);

		//删除最后一页的最后一条记录后，当前页已超出总页数，退回上一页，避免前台空白
		if(totalRow%pageSize==0 && totalRow < curPage*pageSize)
			curPage--;
		
		//拼接表及条件，替换其中的 $xxx 标志
		String sqlTables = sData.getSqlTables() + condition;
		// Unlike getRecordList, the condition was joined to the tables without a space, so it must
		// begin with its own separator.
		sqlTables = applySession(sqlTables, session);
		if(customOrder)
			sqlData = pf.getSql4SQL2K(applySession(sData.getSqlClos(), session),sqlTables,sData.getIKey(),request.getParameter("OrderKey"),request.getParameter("OrderBy"),curPage,pageSize, sanitizeValue(sData.getDistinct()));
		else
			sqlData = pf.getSql4SQL2K(applySession(sData.getSqlClos(), session),sqlTables,sData.getIKey(),sData.getOKey(),sData.getOType(),curPage,pageSize, sanitizeValue(sData.getDistinct()));
							
		Paginate p = new Paginate(totalRow, pageSize, curPage);
		p.setRoll(perNum, request);
		
		ResultSet rs = null;
		System.out.println("sqlData = "+sqlData);
		try {		
			rs = db.SelectDB(sqlData);	
			int i=0;
			int fSize = sData.getSelectFieldList().size();
			while(rs.next()){				
				bd.addRow();
				String field;
				String fieldValue = "";
				for(int t=0;t<fSize;t++){
					field = sData.getSelectFieldById(t);
					if(t==0){
						checkbox = "<input type=\"checkbox\" name=\""+field+"\" value="+rs.getString(field)+">";
						bd.setField(i, field, checkbox);//设置主键的checkbox
						bd.setField(i, "recordId", formatValue(rs.getString(field)));//实际的主键编号
					}else{						
						fieldValue = formatValue(rs.getString(field));
						bd.setField(i, field, fieldValue);
					}					
				}	
				i++;				
			}													
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){	}
			db.close();db=null;
		}
				
		br.putValue("page", p.getRoll());
		br.putValue("data", bd);//data的格式和getRecordList里一致
		return br;
		
		
	}
	
	/**
	 * 功能：完成更改操作的方法，该方法支持一条todo对应多条update语句
	 * 
	 * @param todoList 根据xml信息生成的 TodoData 对象，并存放到了list中
	 * @param updateList   更改属性名，也是前台传递过来$的变量名
	 * @param recordId 主表主键value
	 * @param tableName 主表名
	 * @param cantodo 判断记录是否已处理过的sql
	 * @return BaseResult
	 */
	public BaseResult processSave(ArrayList attList,ArrayList todoList,ArrayList updateList,String recordId,String tableName, String cantodo){
		
		// Builds every statement first and only then opens the transaction, so nothing is executed
		// if the already-processed check matches.
		BaseResult br = new BaseResult();
		
		PubFunction pf = new PubFunction();
		Connection con = null;
		//dao内部处理sql
		ArrayList tempList = new ArrayList();
		
		// 加入了记录已经处理过的条件
		cantodo = applySession(cantodo, session);
		// If the check query returns any row, the record counts as handled: the method returns the
		// message and runs nothing.
		cantodo = replaceRecordId(cantodo, recordId);
		if (isProcessed(cantodo)) {
			br.setMessage("该流程您已经处理过了！");
			return br;
		}
				
		
		for(int i=0;i<todoList.size();i++){
			
			TodoData td = (TodoData)todoList.get(i);
			String sql = td.getTodoSql();
			if(td.isHaveCondition()){
				if(td.getValue().equals(request.getParameter(td.getName()))){
					//将sql中的 $xxx 都替换成请求参数 xxx 的值
					for(int j=0;j<updateList.size();j++){
						// Each name in updateList replaces "$name" with the escaped request value,
						// and a missing parameter becomes an empty string. Names are applied in
						// list order, so a name that is a prefix of a later one consumes that
						// one's token: with [A, AB], "$AB" becomes the value of A followed by "B".
						// Session tokens and $RECORDID are replaced afterwards and also scan the
						// text already inserted.
						sql = replacePlaceholder(sql,"$"+(String)updateList.get(j),sanitizeValue(request.getParameter((String)updateList.get(j))));
					}
					sql = applySession(sql, session);
					sql = replaceRecordId(sql, recordId);	
					tempList.add(sql);
				}
			}else{
				for(int j=0;j<updateList.size();j++){
					sql = replacePlaceholder(sql,"$"+(String)updateList.get(j),sanitizeValue(request.getParameter((String)updateList.get(j))));
				}
				sql = applySession(sql, session);
				sql = replaceRecordId(sql, recordId);
				tempList.add(sql);
			}
		}	
						
		DBControl db  = new DBControl(request);
		
		try{
			//对dao的connection的控制可以保证多条update/insert相当于一个事务处理
			//在最后决定是否需要commit
			con = db.getConnection();
			con.setAutoCommit(false);
			//所有sql都处理完成后再决定是否需要commit，这样就可以保证多条update替换一条相当于一个事务处理
			for(int i=0;i<tempList.size();i++){
				System.out.println("process todo sql = "+(String)tempList.get(i));
				con.createStatement().executeUpdate((String)tempList.get(i));
			}			
			con.commit();
			con.setAutoCommit(true);
			br.setMessage("处理成功！");
			
			// The success log entry is written only after the commit.
			pf.noteLog(db,session.getRealName(), request,tableName + "记录ID:" + recordId + "流程处理", "成功：", session.getUserId(), session.getCommunityShortName());
						
		}catch(Exception e){
			// If rollback, commit or the auto-commit reset throws, the connection is closed and
			// nulled. That switches the failure log to noteLogAll on a fresh DBControl instead of
			// noteLog on the original one.
			if(con != null){
				try{
					con.rollback();
					con.commit();
					con.setAutoCommit(true);
				}catch(Exception ex){
					try{
						con.close();
						con = null;
					}catch(Exception exc){	
						exc.printStackTrace();
					}
					
					ex.printStackTrace();
				}
				
			}

			if(con == null){
				
				db = new DBControl(request);
				pf.noteLogAll(db,session.getRealName(), request,tableName + "记录ID:" + recordId + "流程处理", "失败001]", session.getUserId(), session.getCommunityShortName());
			}else{
				pf.noteLog(db,session.getRealName(), request,tableName + "记录ID:" + recordId + "流程处理", "失败" , session.getUserId(), session.getCommunityShortName());
			}
			
			
			
			br.setMessage("系统出错");
			e.printStackTrace();
		} finally{
			try{
				// Restores auto-commit if it is still off before DBControl is closed.
				if(con!= null && !con.getAutoCommit()) con.setAutoCommit(true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			con = null;
			db.close();db = null;
		}
		
		return br;
		
	}

	/**
	 * Returns true when the query yields at least one row. A query error is printed and yields
	 * false, so a failing check does not block processSave.
	 */
	private boolean isProcessed(String sql) {
		DBControl db = null;
		try {
			db = new DBControl(request);			
			return (db.SelectDB(sql).next());
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			db.close();db = null;
		}
		return false;
	}
	
	/**
	 * 功能：批量流程处理，建议修改为 total 时，设置一个flag 直接update recid in (xx,xx)
	 * 
	 * @param todoList 根据xml信息生成的 TodoData 对象，并存放到了list中
	 * @param updateList   更改属性名，也是前台传递过来$的变量名
	 * @param recordId 主表主键value
	 * @param tableName 主表名
	 * @param updateListT 更改属性名-对应前台的xx变量名
	 * @return 处理成功返回true
	 */
	public boolean batchProcessSave(ArrayList todoList,ArrayList updateList,String recordId,String tableName,ArrayList updateListT){
		// Same build-then-transaction flow as processSave, but without the already-processed
		// check, and it reports the outcome as a boolean instead of a message.
		PubFunction pf = new PubFunction();
		Connection con = null;
		//dao内部处理sql
		ArrayList tempList = new ArrayList();
		
		//遍历每一个处理的流程todo
		for(int i=0;i<todoList.size();i++){
			TodoData td = (TodoData)todoList.get(i);
			String sql = td.getTodoSql();//准备每一个流程的sql--->eg:update t_xx set yy
			if(td.isHaveCondition()){
				//未设置allSameUpdates时，参数名后带有记录id
				if(td.getValue().equals(request.getParameter(td.getName()+(request.getParameter("allSameUpdates")==null?recordId:"")))){
					for(int j=0;j<updateList.size();j++){
						// Placeholder names come from updateList and request parameter names from
						// updateListT at the same index, so updateListT needs at least as many
						// entries as updateList.
						sql = replacePlaceholder(sql,"$"+(String)updateList.get(j),sanitizeValue(request.getParameter((String)updateListT.get(j))));
					}
					sql = applySession(sql, session);//替换session中的变量 $xxx
					sql = replaceRecordId(sql, recordId);
					tempList.add(sql);
				}
			}else{
				for(int j=0;j<updateList.size();j++){
					sql = replacePlaceholder(sql,"$"+(String)updateList.get(j),sanitizeValue(request.getParameter((String)updateListT.get(j))));
				}
				sql = applySession(sql, session);
				sql = replaceRecordId(sql, recordId);
				tempList.add(sql);
			}
			
		}	
						
		DBControl db  = new DBControl(request);
		
		try{
			//对dao的connection的控制可以保证多条update/insert相当于一个事务处理
			//在最后决定是否需要commit
			con = db.getConnection();
			con.setAutoCommit(false);
			//所有sql都处理完成后再决定是否需要commit，这样就可以保证多条update替换一条相当于一个事务处理
			for(int i=0;i<tempList.size();i++){
				System.out.println("batch process todo sql = "+(String)tempList.get(i));
				con.createStatement().executeUpdate((String)tempList.get(i));
			}			

			con.commit();
			con.setAutoCommit(true);
			
			pf.noteLog(db, session.getRealName(), request, tableName+"记录ID:"+recordId+"流程处理", "成功：", session.getUserId(), session.getCommunityShortName());			
						
		}catch(Exception e){
			
			if(con != null){
				try{
					con.rollback();
					con.commit();
					con.setAutoCommit(true);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// The failure is logged through the same DBControl that owned the failed connection.
			pf.noteLog(db, session.getRealName(), request, tableName+"记录ID:"+recordId+"流程处理", "失败", session.getUserId(), session.getCommunityShortName());	
			e.printStackTrace();
			// The finally block still runs after this return, restoring auto-commit and closing
			// db.
			return false;
		} finally{
			try{
				if(con!= null && !con.getAutoCommit()) con.setAutoCommit(true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			con = null;
			db.close();db = null;
		}
		return true;
	}
	
	/**
	 * 功能：依次执行sql列表，更改数据库记录
	 * 
	 * @param sqls 要执行的sql列表
	 * @return 全部执行成功返回true
	 */

	public boolean updateRecordsInfo(ArrayList sqls){
		// Statements run in list order through ExecuteDB; the first exception stops the loop and
		// returns false, and this method has no rollback step.
		DBControl db = new DBControl(request);
		try{

			for(int i=0;i<sqls.size();i++){
				db.ExecuteDB((String)sqls.get(i));
			}

		}catch(Exception e){
			return false;
		} finally{
			db.close();db = null;
		}

		return true;
	}
	
	/**
	 * 返回 选择类型组件的一个方法
	 * 
	 * @param sql 根据id去拼出的sql语句
	 * @param fieldname 选择框名称，在前台就有指定
	 * @param isSelected 是否按当前值设置选中
	 * @param selected 当前的value
	 * @param type 类型：0,1-下拉选项，2-多选下拉，3-复选框，4-单选按钮
	 * 
	 * @return BaseResult
	 */
	public BaseResult select_Value(String sql,String fieldname,boolean isSelected,String selected,String type){
		// The query must return the value in column 1 and the label in column 2; both are inserted
		// into the markup as-is.
		BaseResult br = new BaseResult();
		
		sql = applySession(sql, session);//替换掉sql里的 session中的信息
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		StringBuffer buff = new StringBuffer();
		try{
			rs = db.SelectDB(sql);		

			while(rs.next()){
				String value = rs.getString(1);
				String text = rs.getString(2);

				// Types 0 and 1 mark an option selected only when isSelected is true and the value
				// matches exactly.
				if(type.equals("0")||type.equals("1")){
					if(isSelected&&selected.equals(value)){
						buff.append("<option value=\""+value+"\" selected>"+text+"</option>\n");
					}else {
						buff.append("<option value=\""+value+"\">"+text+"</option>\n");
					}
				}else if(type.equals("2")){
					//多选，按逗号分隔的整项比较
					if(("," + selected + ",").indexOf("," + value + ",")>=0){
						buff.append("<option value=\""+value+"\" selected>"+text+"</option>\n");
					}else{
						buff.append("<option value=\""+value+"\">"+text+"</option>\n");
					}
					
				}else if(type.equals("3")){
					
					// Checkboxes ignore isSelected and check on an exact match. A null selected
					// throws here; the catch then ends the output early.
					if(selected.equals(value)){
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\""+value+"\" checked>"+text+"&nbsp;&nbsp");						
					}else {
						buff.append("<input type=\"checkbox\" name=\"" + fieldname + "\" value=\""+value+"\" >"+text+"&nbsp;&nbsp");
					}
					
				}else if(type.equals("4")){
					if(isSelected&&selected.equals(value)){
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\""+value+"\" checked>"+text+"&nbsp;&nbsp");						
					}else {
						buff.append("<input type=\"radio\" name=\"" + fieldname + "\" value=\""+value+"\" >"+text+"&nbsp;&nbsp");
					}
				}
			}													
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){	}
			db.close();db=null;
		}

		// Type strings other than 0–4 produce no markup, so data is an empty string.
		br.putValue("data", buff.toString());

		return br;
	}


	/**
	 * 获取查询结果第一行第一列的值
	 * @param sql 查询语句
	 * 
	 * @return BaseResult
	 */

	public BaseResult TXT_Value(String sql){
		// Returns the first column of the first row; data stays empty when there is no row or the
		// query fails, and a SQL NULL gives null.
		BaseResult br = new BaseResult();
		sql = applySession(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		String buff = "";
		try{
			rs = db.SelectDB(sql);	
			if(rs.next())
				buff = rs.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){}
			db.close();db=null;
		}	
		br.putValue("data", buff);
		return br;
	}
	
	/**
	 * 功能：返回 过滤用列表 的一个方法
	 * 
	 * @param sql 根据id去拼出的sql语句
	 * @param selected 当前的value
	 * 
	 * @return buff
	 */
	public String getFilterListOption(String sql,String selected){
		// Column 1 serves as both the option value and its label; a null selected leaves every
		// option unselected.
		sql = applySession(sql, session);//替换掉sql里的 session中的信息
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		StringBuffer buff = new StringBuffer();
		try{
			rs = db.SelectDB(sql);		

			while(rs.next()){				
				if(selected!=null&&selected.equals(rs.getString(1))){
					buff.append("<option value=\""+rs.getString(1)+"\" selected>"+rs.getString(1)+"</option>");
				}else {
					buff.append("<option value=\""+rs.getString(1)+"\">"+rs.getString(1)+"</option>");
				}
			}													
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){	}
			db.close();db=null;
		}

		return buff.toString();
	}

	/**
	 * 得到记录数
	 * @param sql
	 * @return
	 */
	public String getCount(String sql){
		// Returns the first column as text, or the string "error" when there is no row or the
		// query fails, so callers must test for that before parsing.
		sql = applySession(sql, session);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try{
			rs = db.SelectDB(sql);		
			if(rs.next()){	
				return rs.getString(1);	
			}else{
				return "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}finally{
			db.close();db=null;
		}

	}
	public String getCiphertextInfo(int userId,String ukey_id){
		// The user id is numeric and inserted directly, while the key id is quoted with its single
		// quotes doubled.
		String sql="select ciphertext from DTMyPrivateInfo where admin_id="+userId+" and ukey_id='"+replacePlaceholder(ukey_id, "'", "''")+"'";
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try{
			rs = db.SelectDB(sql);		
			if(rs.next()){	
				return rs.getString(1);	
			}else{
				return "error";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "error";
		}finally{
			if(rs!=null)	try{rs.close();ResultSet rs1=null;}catch(Exception e){	}
			db.close();DBControl db1=null;
		}	
	}

	/**
	 * Logs a ukey check for a record, with info written as the outcome text; a logging failure is
	 * only printed.
	 */
	public void checkCiphertextInfo_log(String info,String ukey_info,String tableName,String recordId){
		PubFunction pf = new PubFunction();
		DBControl db = new DBControl(request);
		try{
			pf.noteLog(db, session.getRealName(), request, tableName+"记录ID:"+recordId+"流程处理,ukey合法性校验；"+ukey_info, info, session.getUserId(), session.getCommunityShortName());
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}finally{
			db.close();db=null;
		}	

	}
	
	/**
	 * Only $RECORDID is replaced in the note query, not the session tokens.
	 */
	public String getNoteInfo(String sql,int num,String info,String rId){
		String result = "";
		sql = replaceRecordId(sql, rId);
		ResultSet rs = null;
		DBControl db = new DBControl(request);
		try{
			rs = db.SelectDB(sql);		

			while(rs.next()){	
				String temp = info;
				for(int i=1;i<=num;i++){
					// $f1..$fnum are filled from the columns in ascending order. With info "No
					// $f1: $f2", num 2 and row (A7, Open), the note is "No A7: Open". A NULL
					// column leaves its token unchanged, and from num 10 upward "$f1" is replaced
					// inside "$f10" before "$f10" itself.
					temp = replacePlaceholder(temp,"$f"+i,rs.getString(i));
				}
				// Each note is preceded by the two characters backslash and n, not by a line
				// break.
				result += "\\n"+temp;
			}													
		} catch (Exception e) {
			e.printStackTrace();
			return result;
		}finally{
			if(rs!=null)	try{rs.close();rs=null;}catch(Exception e){	}
			db.close();db=null;
		}			
		return result;
	}
	
	/**
	 * 供SQL使用，用UserSession中的信息替换sql里的 $xxx 标志（文本值放在SQL的单引号内，其中的单引号双写）
	 * @param sql
	 * @param session
	 * @return
	 */
	private String applySession(String sql,UserSession session){
		// A null text getter leaves its token in the SQL, because replacePlaceholder returns the
		// original text for a null replacement. Values wrapped in String.valueOf become the text
		// "null" instead.
		sql = replacePlaceholder(sql, "$SHORTNAME" , replacePlaceholder(session.getCommunityShortName(), "'", "''"));
		sql = replacePlaceholder(sql, "$COMMUNITYID", String.valueOf(session.getCommunityId()));
		sql = replacePlaceholder(sql, "$COMMUNITYNAME", replacePlaceholder(session.getCommunityName(), "'", "''"));
		sql = replacePlaceholder(sql, "$COMMUNITYTYPE", String.valueOf(session.getCommunityType()));
		// $WORKGROUPID must be replaced before $WORKGROUP, because $WORKGROUP is a prefix of it
		// and would otherwise consume the start of the longer token.
		sql = replacePlaceholder(sql, "$WORKGROUPID", String.valueOf(session.getBranchId()));
		sql = replacePlaceholder(sql, "$WORKGROUP", replacePlaceholder(session.getBranchName(), "'", "''"));
		sql = replacePlaceholder(sql, "$USERID", String.valueOf(session.getUserId()));
		sql = replacePlaceholder(sql, "$USERNAME", replacePlaceholder(String.valueOf(session.getLoginName()), "'", "''"));
		sql = replacePlaceholder(sql, "$REALNAME", replacePlaceholder(String.valueOf(session.getRealName()), "'", "''"));
		sql = replacePlaceholder(sql, "$ROLEID", String.valueOf(session.getRoleId()));
		sql = replacePlaceholder(sql, "$ROLENAME", replacePlaceholder(session.getRoleName(), "'", "''"));
		sql = replacePlaceholder(sql, "$COMMUNITYTRADETYPE", replacePlaceholder(session.getTradeType(), "'", "''"));
		// $SPKEY is replaced only when the request carries $specialKey; otherwise the token stays
		// in the SQL.
		if (request.getParameter("$specialKey") != null) {
		sql = replacePlaceholder(sql, "$SPKEY" , replacePlaceholder(request.getParameter("$specialKey"), "'", "''"));
		}
		return sql;
	}
	
	/**
	 * Accepts letters and digits in Character.isLetterOrDigit's Unicode sense, plus '_' and '.',
	 * so qualified names like t.col pass; empty or null keys fail.
	 */
	private boolean isOrderColumn(String key){
		if(key == null || key.length() == 0) return false;
		for(int i=0;i<key.length();i++){
			char c = key.charAt(i);
			if(!(Character.isLetterOrDigit(c) || c == '_' || c == '.')) return false;
		}
		return true;
	}
	
	/**
	 * An empty direction is accepted, alongside asc or desc in any letter case.
	 */
	private boolean isOrderDirection(String dir){
		return dir != null && (dir.length() == 0 || dir.equalsIgnoreCase("asc") || dir.equalsIgnoreCase("desc"));
	}
	
	private String replaceRecordId(String sql,String rId){
		sql = replacePlaceholder(sql, "$RECORDID", rId);
		return sql;
		
	}
	
	/**
	 * Replaces non-overlapping matches from left to right. It returns the text unchanged when text
	 * or search is null or empty, when replacement is null, or when the text is shorter than the
	 * search.
	 */
	private String replacePlaceholder(String text,String search,String replacement){
	    if( (text == null) || (text.length() == 0) ||
	        (search == null) || (search.length() == 0) ||
	        ( replacement == null ) ||
	        ( text.length() < search.length() ) )
	    {

	      return text;
	      
	    }
	    StringBuffer sb = new StringBuffer();
	    int textL = text.length();
	    int searchL = search.length();
	    int compareL = textL - searchL + 1;
	    boolean equals = false;
	    int position = 0;
	    // Only start positions up to textL-searchL are tried; a match jumps i past the matched
	    // characters.
	    for(int i=0;i<compareL;i++){
	    	equals = false;
	    	//先比较首字符
	    	if(text.charAt(i) == search.charAt(0)){
		    	position = i+1;
		    	if(searchL == 1) equals = true;
		    	for(int j=1; j<searchL; j++){
		    		if(text.charAt(position) != search.charAt(j)){
		    			equals = false;
		    			break;
		    		}else{
		    			equals = true;
		    			position++;
		    		}
		    	}
		    	if(equals){
		    		sb.append(replacement);
		    		i = i + searchL - 1;
		    	}else{
		    		sb.append(text.charAt(i));
		    	}
	    	}else{
	    		sb.append(text.charAt(i));
	    	}
	    }
	    // Copies the remaining tail: from position when the last attempt matched, otherwise the
	    // final searchL-1 characters. For example, "a$Xb" with "$X"→"1": the match at i=1 sets
	    // position 3, so "b" is appended, giving "a1b".
	    if(!equals){
	    	for(int i=compareL; i<textL; i++){
	    		sb.append(text.charAt(i));
	    	}
	    }else{
	    	for(int i=position; i<textL; i++){
	    		sb.append(text.charAt(i));
	    	}
	    }
	    return sb.toString();
	}
	
	private String sanitizeValue(String value){
		//替换字符串中的 \n （enter）及 ' （单引号），主要防止被sql注入
		if(value == null || value.equals("null")) return "";
		value = replacePlaceholder(value, "\n" , "<br>");
		// Doubling the quote keeps the value inside its SQL string literal; for example, O'Neil
		// becomes O''Neil. Newlines become <br> first.
		value = replacePlaceholder(value, "'" , "''");
		return value;
	}

	private String formatValue(String value){
		//主要去掉页面显示时的 1900-01-01 和 时间后多余的 00:00:00.0
		if(value == null || value.equals("null")) return "";
		// Any value containing that placeholder date is blanked entirely, not just the date part.
		if(value.indexOf("1900-01-01")>=0){
			value = "";
		}
		// A timestamp whose time is exactly " 00:00:00.0" keeps only the text before its first
		// space; other times are left whole.
		if(value.indexOf(" 00:00:00.0")>0){
			value = value.substring(0, value.indexOf(" "));			
		}
		return value;
	}



}
