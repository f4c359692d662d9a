/*
 * Serves the generic table screens for logged-in users: doGet reads the UserSession and the ITNO
 * parameter, checks purview, and dispatches on the action parameter to list, search, add, edit,
 * view, save, delete, batch update, Excel import and export, and Word document assembly handlers.
 * Most handlers turn ITNO into a table name, a list-template suffix (listUrl) and a condition
 * number (cdno) through ItnoDataHash. They then load the table's XML TableData, query
 * GenericTableDao and fill a liboys Template that uses "{" and "}" as delimiters. The session
 * attribute gSearchCondition carries the last search condition between search, paging and export
 * requests. Every response is HTML or JavaScript written in GBK.
 */
package com.lanrator.stpm.genericTable;

import com.lanrator.base.share.BaseData;
import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.SCListener.data.CombData;
import com.lanrator.stpm.SCListener.data.GeneralData;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;
import com.lanrator.stpm.SCListener.data.RoleJurisdictionData;
import com.lanrator.stpm.genericTable.dao.GenericTableDao;
import com.lanrator.stpm.genericTable.data.CountData;
import com.lanrator.stpm.genericTable.data.DefaultFieldData;
import com.lanrator.stpm.genericTable.data.SelectData;
import com.lanrator.stpm.genericTable.data.TableData;
import com.lanrator.stpm.genericTable.data.ViewData;
import com.lanrator.stpm.genericTable.util.ExcelImportUtil;
import com.lanrator.stpm.genericTable.util.StandardFomatUtil;
import com.lanrator.stpm.genericTable.util.WordBean;
import com.lanrator.stpm.genericTable.util.WordFomatUtil;
import com.lanrator.stpm.genericTable.util.XMLTableConditionPar;
import com.lanrator.stpm.genericTable.util.XMLTableKeyWordPar;
import com.lanrator.stpm.genericTable.util.XMLTablePar;
import com.lanrator.stpm.login.UserSession;
import com.lanrator.stpm.report.util.ReportUtil;
import com.lanrator.stpm.workflow.GetTableRecordInfoServlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Keeps no per-request state in fields, so one instance serves concurrent requests; everything a
 * handler needs travels through its parameters, the session and the static config caches.
 */
public class GenericTableServlet extends HttpServlet
{

	/**
	 * Matches the request encoding set in doGet, so Chinese text read from the form and written in
	 * alerts uses the same charset in both directions.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=GBK";

	public void init() throws ServletException
	{

	}

	/**
	 * Every action goes through the same gate: a session user must exist, ITNO must be present,
	 * and PubFunction.hasPurview must accept the user for ITNO at level 1. Only then is the named
	 * handler called. An action name that matches no branch writes nothing, and the response is
	 * only flushed and closed.
	 */
	public void doGet( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// The request encoding is set before the first getParameter call, because the container
		// decodes parameters once, on first access; setting it later would leave Chinese form
		// values garbled.
		response.setContentType( CONTENT_TYPE );
		request.setCharacterEncoding( "GBK" );
		HttpSession session = request.getSession();
		PrintWriter out = response.getWriter();
		// The login step stores the user under "userSession". gSearchCondition holds the SQL
		// fragment built by the last search; it is read once here and passed down to the search
		// and export handlers.
		UserSession info = (UserSession)session.getAttribute( "userSession" );
		String searchCondition = (String)session.getAttribute( "gSearchCondition" );
		String action = "", ITNO = "";
		// With no logged-in user, the script sends the top-level frame (parent.parent) to the
		// login form, and no other handler runs.
		if( info == null || "".equals( info ) )
		{
			out.println( "<script language='javascript'>" + "alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';" + "</script>" );
		}
		else
		{
			ITNO = request.getParameter( "ITNO" );
			// The literal string "null" counts as missing as well, because pages build links by
			// string concatenation and can send a null as that text.
			if( ITNO == null || ITNO.equals( "null" ) )
				out.println( "<script language='javascript'>alert('缺少参数ITNO！请与系统管理员联系！');</script>" );
			else
			{
				// The action parameter must be present: the first equals call below is made on it
				// directly, so a request without an action fails with a NullPointerException.
				action = request.getParameter( "action" );
				PubFunction pf = new PubFunction();
				// Each branch repeats the same purview check before calling its handler. A failed
				// check redirects to the no-purview page instead of rendering anything.
				if( action.equals( "recordList" ) )
				{//信息列表
					// Opening a plain list, or either add form, drops the stored search condition,
					// so a later paging or export request does not keep filtering by an old
					// search.
					if( searchCondition != null )
						session.removeAttribute( "gSearchCondition" );
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showRecordList( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "addRecord" ) )
				{//信息添加表单
					if( searchCondition != null )
						session.removeAttribute( "gSearchCondition" );
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showAddRecordForm( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "addRecordPar" ) )
				{//信息添加表单(增加参数传递)
					if( searchCondition != null )
						session.removeAttribute( "gSearchCondition" );
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showAddRecordParForm( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "editRecord" ) )
				{//信息编辑表单
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showEditRecordForm( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "editRecordPar" ) )
				{//信息编辑表单(增加参数传递)
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showEditRecordParForm( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "viewRecord" ) )
				{//信息查看
					if( pf.hasPurview( info, ITNO, 1, request ) )
						showViewRecord( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "saveAddRecord" ) )
				{//信息保存
					if( pf.hasPurview( info, ITNO, 1, request ) )
						saveAddRecord( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "saveAddRecordPar" ) )
				{//信息保存(增加参数传递)
					if( pf.hasPurview( info, ITNO, 1, request ) )
						saveAddRecordPar( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "deleteRecord" ) )
				{//信息删除
					if( pf.hasPurview( info, ITNO, 1, request ) )
						deleteRecord( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "batUpdateRecord" ) )
				{//批量更新信息
					if( pf.hasPurview( info, ITNO, 1, request ) )
						batUpdateRecord( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "searchRecord" ) )
				{//信息查询
					// Search receives the stored condition so that paging through search results
					// reuses the filter unless the request brings a new one.
					if( pf.hasPurview( info, ITNO, 1, request ) )
						searchRecordList( request, info, out, searchCondition, session, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "saveEditRecord" ) )
				{//保存编辑的信息
					if( pf.hasPurview( info, ITNO, 1, request ) )
						saveEditRecord( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "saveEditRecordPar" ) )
				{//保存编辑的信息(增加参数传递)
					if( pf.hasPurview( info, ITNO, 1, request ) )
						saveEditRecordPar( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "excelTohtml" ) )
				{//处理Excel到html
					if( pf.hasPurview( info, ITNO, 1, request ) )
						excelToHtml( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "excelImport" ) )
				{//处理Excel导入
					if( pf.hasPurview( info, ITNO, 1, request ) )
						excelImport( request, info, out, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "excelExport" ) )
				{//导出Excel
					// Export uses the same stored condition, so the spreadsheet holds the rows of
					// the current search, not the whole table.
					if( pf.hasPurview( info, ITNO, 1, request ) )
						exportExcel( request, info, out, searchCondition, session, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "search_all" ) )
				{//全部搜索
					if( pf.hasPurview( info, ITNO, 1, request ) )
						searchAllRecordList( request, info, out, searchCondition, session, ITNO );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "reFormatDocDown" ) )
				{//标准格式文档(编辑和预览页面)实时下载
					// The document handlers below take no ITNO argument; ITNO is used here only
					// for the purview check.
					if( pf.hasPurview( info, ITNO, 1, request ) )
						reFormatDocDown( request, info, out, session );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "collectDocsBySNo" ) )
				{//通过流水号查询附件，并且完成合并信息生成
					if( pf.hasPurview( info, ITNO, 1, request ) )
						collectDocsBySqlNo( request, info, out );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
				else if( action.equals( "publishDoc" ) )
				{//内容合成后修订附件列表并且生成信息预览
					if( pf.hasPurview( info, ITNO, 1, request ) )
						publishDoc( request, info, out );
					else
						out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
				}
			}
		}
		// The writer is flushed and closed here for every branch. Handlers only print to it and
		// must not close it themselves.
		out.flush();
		out.close();
		out = null;
	}

	/**
	 * Writes a bare value rather than a page, for a script caller: "-1" when the table name is not
	 * a usable folder name, otherwise the stringified result of the DAO collection call for the
	 * record identified by sqlNo.
	 */
	private void collectDocsBySqlNo( HttpServletRequest request, UserSession info, PrintWriter out )
	{
		String sNo = request.getParameter( "sqlNo" );
		String tableName = request.getParameter( "tableName" ), fileName = request.getParameter( "fileName" );
		String fileCollectType = request.getParameter( "fileCollectType" ), docAndImg = request.getParameter( "docAndImg" );
		// String.valueOf turns a null tableName into the text "null" instead of throwing, and
		// getName keeps only the last path segment, so the folder always sits directly under
		// upfile/upload.
		String upPath = PubUtil.getDataDir() + "upfile/upload/" + new File( String.valueOf( tableName ) ).getName();
		// The mere presence of docAndImg, whatever its value, selects the call that collects
		// images as well as documents; without it, fileCollectType is passed on instead.
		if( !isFolderName( tableName ) )
			out.write( "-1" );
		else if( docAndImg == null )
			out.write( String.valueOf( new GenericTableDao( request, info ).collectDocsBySqlNo( sNo, upPath, fileName, fileCollectType ) ) );
		else
			out.write( String.valueOf( new GenericTableDao( request, info ).collectDocsAndImgBySqlNo( sNo, upPath, fileName ) ) );
	}

	/**
	 * Rebuilds a merged Word document for one record and sends the browser to downloadServlet for
	 * the chosen variant. fileName must have the form "<prefix>_<name>". The A, B, C and S files
	 * of the same upload are derived from that prefix.
	 */
	private void reFormatDocDown( HttpServletRequest request, UserSession info, PrintWriter out, HttpSession session )
	{
		String fileName = request.getParameter( "filepath" ), tableName = request.getParameter( "tableName" ), docSubName = request.getParameter( "$DOCSName" );
		// main_id is required; a missing or non-numeric value ends the request with a
		// NumberFormatException before anything is written.
		int main_id = Integer.parseInt( request.getParameter( "main_id" ) );
		//要下载的文档类型（C或D）
		String ftype = request.getParameter( "fileType" );
		// attPageType defaults to 0 when the parameter is absent and is passed through unchanged
		// to both document utilities.
		int attPageType = 0;
		if( request.getParameter( "attPageType" ) != null )
			attPageType = Integer.parseInt( request.getParameter( "attPageType" ) );
		// The download path depends on fileType. "C" maps "123_report.doc" to "123C_report.doc".
		// "D" maps it to "123D_report.htm" and requires ".doc" in the name. Any other type leaves
		// filepath null, and that then appears as text in the redirect URL.
		String filepath = null;
		//根据fileName、ftype确定下载用的filepath
		if( "C".equals( ftype ) )
			filepath = fileName.replaceFirst( "_", "C_" );
		else if( "D".equals( ftype ) )
		{
			// Only the first underscore receives the letter, so later underscores in the name are
			// kept.
			filepath = fileName.replaceFirst( "_", "D_" );
			filepath = filepath.substring( 0, filepath.indexOf( ".doc" ) ) + ".htm";
		}
		// The name must contain an underscore and equal its own base name, so no directory part
		// can reach the path built below. The table name must also pass isFolderName.
		if( fileName == null || fileName.indexOf( "_" ) < 0 || !fileName.equals( new File( fileName ).getName() ) || !isFolderName( tableName ) )
		{
			out.println( "<script language='javascript'>alert('文件名不合法，无法下载，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
		}
		else if( fileName.indexOf( "_" ) > 0 )
		{
			String upPath = PubUtil.getDataDir() + "upfile/upload/" + new File( String.valueOf( tableName ) ).getName() + "/";
			//文件名称
			String randomNum = fileName.substring( 0, fileName.indexOf( "_" ) );
			String realFname = fileName.substring( fileName.indexOf( "_" ) );
			//文件的各部分路径
			String fileP = upPath + File.separator;
			// The A file is the content template and the B file holds attachments and fill-in
			// values; the getDbValueToDoc call reads both together with the record's database
			// values.
			String TxtDocFile = fileP + randomNum + "A" + realFname;//内容模版文档
			String AttFile = fileP + randomNum + "B" + realFname;//附件和非图文编辑信息插点回填信息
			String NewFile = fileP + randomNum + "C" + realFname;//合成信息
			// A null $DOCSName selects WordFomatUtil; any value selects StandardFomatUtil, which
			// also receives that sub-name. In both cases the merged file C is produced first, then
			// passed to createShrinkFile together with the S target. The redirect is sent only
			// when createShrinkFile returns true.
			if( docSubName == null )
			{
				//生成内容区：合成文档，并且刷新附件列表的图片缩率信息
				if( (new WordFomatUtil()).createShrinkFile( (new WordFomatUtil()).getDbValueToDoc( main_id, TxtDocFile, AttFile, NewFile, request, info, attPageType ), TxtDocFile, AttFile, fileP + randomNum + "S" + realFname, attPageType ) )
					out.println( "<script language='javascript'>" + "location.href='/downloadServlet?filepath=" + filepath + "&tableName=" + tableName + "';" + "</script>" );
				else
					out.println( "<script language='javascript'>alert('文件下载失败，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
			}
			else
			{
				//生成内容区：(标准格式完善系统)合成文档，并且刷新附件列表的图片缩率信息
				if( (new StandardFomatUtil()).createShrinkFile( (new StandardFomatUtil()).getDbValueToDoc( main_id, TxtDocFile, AttFile, NewFile, request, info, docSubName, attPageType ), TxtDocFile, AttFile, fileP + randomNum + "S" + realFname, attPageType ) )
					out.println( "<script language='javascript'>" + "location.href='/downloadServlet?filepath=" + filepath + "&tableName=" + tableName + "';" + "</script>" );
				else
					out.println( "<script language='javascript'>alert('文件下载失败，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
			}
		}
	}

	/**
	 * Builds a combined preview of the official documents attached to record sqlNo. The last
	 * document in the DAO list names the output; the remaining ones are merged into a C copy and
	 * an S copy inside the "<table>_publishDoc" folder, and the browser is sent to download the C
	 * copy.
	 */
	private void publishDoc( HttpServletRequest request, UserSession info, PrintWriter out )
	{
		String sNo = request.getParameter( "sqlNo" );
		// Only the last path segment of the table name is kept, so both the source and target
		// folders stay directly under upfile/upload.
		String tableName = new File( String.valueOf( request.getParameter( "tableName" ) ) ).getName();
		String upPath = PubUtil.getDataDir() + "upfile/upload/" + tableName + "_publishDoc" + "/";
		//获取上传的文档列表
		ArrayList<String> fileList = new GenericTableDao( request, info ).getOfficialDocumnetBySqlNo( sNo );
		// A null or empty list means there is nothing to merge; the window is closed after the
		// alert.
		if( !isFolderName( tableName ) || fileList == null || fileList.size() == 0 )
		{
			out.println( "<script language='javascript'>alert('无法正常预览，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
		}
		else if( fileList.get( fileList.size() - 1 ).indexOf( "_" ) < 0 )
		{
			out.println( "<script language='javascript'>alert('无法正常预览，没有查询到附件，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
		}
		else
		{
			//由最后一个文档名称生成合成文件名称
			String docFile = fileList.get( fileList.size() - 1 ).replaceFirst( "_", "C_" );
			// Example: a last entry "456_notice.doc" gives docFile "456C_notice.doc" and sFile
			// "456S_notice.doc".
			String sFile = fileList.get( fileList.size() - 1 ).replaceFirst( "_", "S_" );
			//最后一个文件去除
			WordBean wb = null;
			try
			{
				// WordBean drives Word through COM; the finally block below must release it
				// whether or not merging succeeds.
				wb = new WordBean();
				// The last entry is removed before merging, so it only gives the output names and
				// is not merged into itself.
				fileList.remove( fileList.size() - 1 );
				//生成用于实时下载预览的文档
				if( wb.publishUniteDoc( PubUtil.getDataDir() + "upfile/upload/" + tableName + "/" + docFile, upPath + docFile, fileList, true ) && wb.publishUniteDoc( PubUtil.getDataDir() + "upfile/upload/" + tableName + "/" + sFile, upPath + sFile, fileList, false ) )
				{
					//直接转下载路径
					out.println( "<script language='javascript'>" + "location.href='/downloadServlet?filepath=" + docFile + "&tableName=" + tableName + "_publishDoc" + "';" + "</script>" );
				}
				else
				{
					// The S copy is built only if the C copy succeeded, because && stops at the
					// first false; either failure gives this alert.
					out.println( "<script language='javascript'>alert('无法正常预览，加载失败，请联系系统管理员，谢谢！！');" + "if(window.opener!=null) window.opener=null;" + "window.close();" + "</script>" );
				}
			}
			catch( Exception e )
			{
				// An exception is only printed to the server log; the browser receives no script
				// in that case.
				e.printStackTrace();
			}
			finally
			{
				//释放资源
				wb.closeDocumentWithoutSave();
				wb.close();
				wb.releaseCom();
				wb = null;
			}
		}
	}

	//导入
	private void excelImport( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		// upLoad reports success by returning "#@#" followed by a URL to open next; any other text
		// is an error message to show.
		String msg = new ExcelImportUtil( request ).upLoad();
		String url = "window.history.go(-1);";
		// Example: "#@#list.htm" becomes url "location.href='list.htm';" and a fixed success
		// message. Without the marker, the browser is sent back one page.
		if( msg.indexOf( "#@#" ) == 0 )
		{
			url = "location.href='" + msg.substring( 3 ) + "';";
			msg = "excel导入成功！";
		}
		// The message is embedded in a double-quoted JavaScript string, so a message containing a
		// double quote would end that string.
		out.println( "<script language='javascript'>alert(\"" + msg + "\");" + url + "</script>" );
	}

	//处理excel文件与生成的html文件的对应关系建立
	private void excelToHtml( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = request.getParameter( "tableName" );
		String fileName = request.getParameter( "fileName" ), pc = request.getParameter( "pc" );
		// An unusable table name returns with nothing written, so the caller receives an empty
		// page.
		if( !isFolderName( tableName ) )
			return;
		PubFunction pf = new PubFunction();
		// Both parts go through getName, so only their last path segments are used when the
		// template file is located.
		pf.startTemplate( mytpl, "/htm/eToh/" + new File( String.valueOf( tableName ) ).getName() + "/" + new File( String.valueOf( fileName ) ).getName() + ".htm" );
		mytpl.parse( "main" );
		if( request.getParameter( "pc" ) == null )
			out.println( mytpl.getText( "main" ).replaceAll( "\"" + fileName + ".files", "\"" + "/htm/eToh/" + tableName + "/" + fileName + ".files" ) );
		else
			out.println( mytpl.getText( "main" ).replaceAll( "\"" + fileName + ".files", "\"" + "/htm/eToh/" + tableName + "/" + fileName + ".files" ) + "<SCRIPT language=JavaScript> document.oncontextmenu=new Function(\"event.returnValue=false;\");document.onselectstart=new Function(\"event.returnValue=false;\");</SCRIPT>" );
		mytpl.clear();
		mytpl = null;
	}

	/**
	 * Renders the "_error" variant of the table's add page, filled with the values held in br for
	 * each insert field, so a rejected form can be shown again with its input.
	 */
	private void showAddRecordError( HttpServletRequest request, BaseResult br, PrintWriter out, String tableName, String cdno, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		String viewPath = tData.getAddHtml();
		// Example: an add page "user_add.htm" becomes "user_add_error.htm".
		String filePath = viewPath.replaceAll( ".htm", "_error.htm" );
		pf.startTemplate( mytpl, "/htm/" + filePath );
		// The insert field list sets which template placeholders are filled; each value is read
		// from br under the same field name.
		ArrayList list = tData.getIdata().getInsertFieldList();
		for( int i = 0; i < list.size(); i++ )
			mytpl.setParam( (String)list.get( i ), pf.isNull( String.valueOf( br.getValue( (String)list.get( i ) ) ) ) );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		br.clear();
		br = null;
		tData = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Lists every row matching the stored or supplied condition in one page through
	 * getSearchRecordList_all, without the per-row links, highlighting or attachment handling of
	 * searchRecordList.
	 */
	private void searchAllRecordList( HttpServletRequest request, UserSession info, PrintWriter out, String condition, HttpSession session, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = "", listUrl = "", cdno = "";
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		// An ITNO with an underscore after its first character names an inner sub-screen; its
		// table, list suffix and cdno come from the inner role data. Otherwise they come from the
		// role's comb data, and all three stay empty when ItnoDataHash has no entry.
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName searchRecordInfo_all =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		// An empty listUrl, or the text "null", uses the table's default list template. Otherwise
		// the suffix is inserted before ".htm"; for example "user_list.htm" with listUrl "2"
		// becomes "user_list_2.htm".
		if( listUrl == null || listUrl.equals( "null" ) || listUrl.trim().length() == 0 )
			pf.startTemplate( mytpl, "/htm/" + tData.getListHtml() );
		else
		{
			String filePath = tData.getListHtml().replaceAll( ".htm", "_" + listUrl + ".htm" );
			pf.startTemplate( mytpl, "/htm/" + filePath );
			System.out.println( "searchRecordInfo_all tData.getListHtml() : " + "/htm/" + filePath );
		}
		//判断是否有多选信息
		String searchByMoreFieldName = request.getParameter( "searchByMoreFieldName" );
		// searchByMoreFieldName carries a complete condition built by the page. "SBMFN" is a
		// placeholder meaning none was given. "@mohu" is turned into the SQL wildcard "%", and the
		// result is stored as the session's current search.
		if( searchByMoreFieldName != null && !searchByMoreFieldName.equals( "" ) && !searchByMoreFieldName.equals( "SBMFN" ) )
		{
			condition = searchByMoreFieldName;
			condition = condition.replaceAll( "@mohu", "%" );
			session.setAttribute( "gSearchCondition", condition );
		}
		int i = 0, col;
		GenericTableDao dao = new GenericTableDao( request, info );
		SelectData sData = tData.getSdata();
		if( condition == null )
			condition = "";
		// The configured conditions for cdno, with table keywords substituted, always come first,
		// and the user's condition is appended after them. The leading space separates the
		// fragment from whatever the DAO puts before it.
		condition = " " + replaceTableKeyWords( XMLTableConditionPar.getTableConditions( getServletContext().getRealPath( "/" ), cdno ), request ) + condition;
		BaseResult br = dao.getSearchRecordList_all( sData, condition );
		BaseData bd = (BaseData)br.getValue( "data" );
		ArrayList list = tData.getSdata().getSelectFieldList();
		// Rows are numbered from 1 with no page offset, because this list is not paged.
		while( bd.next() )
		{
			mytpl.setCycParam( "row", i, "recordId", String.valueOf( bd.getField( i, "recordId" ) ) );
			mytpl.setCycParam( "row", i, "sNo", String.valueOf( i + 1 ) );
			for( col = 0; col < list.size(); col++ )
			{
				mytpl.setCycParam( "row", i, (String)list.get( col ), String.valueOf( bd.getField( i, (String)list.get( col ) ) ) );
			}
			i++;
		}
		// With no rows, one placeholder row with isDisPlayTxt "none" is still emitted, so the
		// template's row block renders and can hide itself.
		if( i == 0 )
		{
			mytpl.setCycParam( "row", i, "sNo", "" );
			mytpl.setCycParam( "row", i, "isDisPlayTxt", "none" );
			for( col = 0; col < list.size(); col++ )
				mytpl.setCycParam( "row", i, (String)list.get( col ), "" );
		}
		//初始化过滤条件参数
		if( tData.getFilterSql() != null )
		{
			// The first filter's options always go to filterOptions1, and also to filterOptions
			// when it is the only filter. Later filters go to filterOptions2, filterOptions3 and
			// so on; three filters fill filterOptions1 to filterOptions3.
			ArrayList filterSqlList = tData.getFilterSql();
			String fStr = dao.getFilterListOption( (String)filterSqlList.get( 0 ), null );
			if( filterSqlList.size() == 1 )
				mytpl.setParam( "filterOptions", fStr );
			mytpl.setParam( "filterOptions1", fStr );
			for( int t = 1; t < filterSqlList.size(); t++ )
				mytpl.setParam( "filterOptions" + ( t + 1 ), dao.getFilterListOption( (String)filterSqlList.get( t ), null ) );
			fStr = null;
			filterSqlList = null;
		}
		if( tData.getCountList() != null )
		{
			ArrayList countList = tData.getCountList();
			for( int t = 0; t < countList.size(); t++ )
			{
				CountData cd = (CountData)countList.get( t );
				// Each configured count runs its SQL after keyword substitution and is published
				// as "count" plus the count's name.
				mytpl.setParam( "count" + cd.getCountName(), dao.getCount( replaceTableKeyWords( cd.getCountSql(), request ) ) );
			}
		}
		//赋初始参数
		setUserParams( mytpl, info, request );
		mytpl.setParam( "totalRow", String.valueOf( br.getValue( "totalRow" ) ) );
		bd.clear();
		br.clear();
		bd = null;
		br = null;
		tData = null;
		list = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Paged search list. It resolves the table config as the other handlers do, builds or reuses a
	 * SQL condition, queries one page through getSearchRecordList, and renders rows with view
	 * links, search-term highlighting and attachment links. It also renders filters, counts,
	 * buttons and paging.
	 */
	private void searchRecordList( HttpServletRequest request, UserSession info, PrintWriter out, String condition, HttpSession session, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = "", listUrl = "", cdno = "", combName = "";
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "", btnIds = null;
		// Only the comb branch provides btnIds and combName. Inner sub-screens leave btnIds null,
		// so setButtonParams then hides every button.
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					btnIds = comb.getBtnIds();
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
					combName = comb.getCombName();
				}
				comb = null;
			}
		}
		System.out.println( "searchRecordInfo tableName=" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		if( listUrl == null || listUrl.equals( "null" ) || listUrl.trim().length() == 0 )
			pf.startTemplate( mytpl, "/htm/" + tData.getListHtml() );
		else
		{
			String filePath = tData.getListHtml().replaceAll( ".htm", "_" + listUrl + ".htm" );
			pf.startTemplate( mytpl, "/htm/" + filePath );
			System.out.println( "viewRecordList tData.getListHtml() : " + "/htm/" + filePath );
		}
		//判断是否有多选信息
		String searchFieldName = request.getParameter( "searchFieldName" );
		String searchByMoreFieldName = request.getParameter( "searchByMoreFieldName" );
		// Condition sources, in order of priority: a complete searchByMoreFieldName condition;
		// else a field, operator and value from soperate; else the condition already stored in the
		// session.
		if( searchByMoreFieldName != null && !searchByMoreFieldName.equals( "" ) )
		{
			if( !searchByMoreFieldName.equals( "SBMFN" ) )
			{
				condition = searchByMoreFieldName;
				condition = condition.replaceAll( "@mohu", "%" );
				session.setAttribute( "gSearchCondition", condition );
			}
		}
		else if( request.getParameter( "soperate" ) != null )
		{
			// The operator is taken as sent and checked against the fixed list below before it is
			// placed into SQL.
			String soperator = request.getParameter( "soperate" );
			//字段只收列名（可带$DAT、$OPT），比较符只收已知的，值按SQL字符串转义
			String searchValue = String.valueOf( request.getParameter( "searchValue" ) ).replace( "'", "''" );
			// The field name, with a trailing "$DAT" or "$OPT" removed, must pass
			// GenericTableDao.isOrderColumn, and the operator must be one of the listed
			// comparisons. If either check fails, the condition becomes empty and the unfiltered
			// list is shown.
			if( !GenericTableDao.isOrderColumn( searchFieldName.endsWith( "$DAT" ) || searchFieldName.endsWith( "$OPT" ) ? searchFieldName.substring( 0, searchFieldName.length() - 4 ) : searchFieldName )
					|| !Arrays.asList( "like", "in", "=", "<>", "!=", ">", ">=", "<", "<=" ).contains( soperator ) )
				condition = "";
			else if( searchFieldName.indexOf( "$DAT" ) > 0 )
			{
				//日期搜索特殊处理
				searchFieldName = searchFieldName.substring( 0, searchFieldName.length() - 4 );//去掉$DAT
				// Date range example: field "createTime$DAT" with beginTime B and endTime E gives
				// " and (createTime >= 'B' and createTime <= 'E 23:59:59.999') ", so the whole end
				// day is included. Single quotes in both values are doubled.
				condition = " and (" + searchFieldName + " >= '" + String.valueOf( request.getParameter( "beginTime" ) ).replace( "'", "''" ) + "' and " + searchFieldName + " <= '" + String.valueOf( request.getParameter( "endTime" ) ).replace( "'", "''" ) + " 23:59:59.999') ";
			}
			else if( soperator.equals( "like" ) )
			{
				// like always searches for a substring: value abc becomes '%abc%'.
				// parseSearchConditions later reads this exact shape back to find the term to
				// highlight.
				condition = " and " + searchFieldName + " " + soperator + " " + "'%" + searchValue + "%' ";
			}
			else if( soperator.equals( "in" ) )
			{
				//以逗号分隔的各值分别加引号
				String inValues = "";
				// Each comma-separated value is trimmed, loses one pair of surrounding quotes, has
				// inner quotes doubled, and is quoted again. Example: "a, 'b'" becomes ('a','b').
				for( String v : String.valueOf( request.getParameter( "searchValue" ) ).split( "," ) )
					inValues += ( inValues.length() == 0 ? "'" : ",'" ) + v.trim().replaceAll( "^'(.*)'$", "$1" ).replace( "'", "''" ) + "'";
				condition = " and " + searchFieldName + " " + soperator + " " + "(" + inValues + ") ";
			}
			else
			{
				//OPT类型特殊处理
				if( searchFieldName.indexOf( "$OPT" ) > 0 )
					searchFieldName = searchFieldName.substring( 0, searchFieldName.length() - 4 );//去掉$OPT部分
				// Any remaining operator compares against one quoted, escaped value; a "$OPT"
				// suffix is removed first, so option fields compare on the stored column itself.
				condition = " and " + searchFieldName + " " + soperator + " '" + searchValue + "' ";
			}
			// The new condition, empty when rejected, replaces the session's search, so the next
			// paging request keeps it.
			session.setAttribute( "gSearchCondition", condition );
		}
		int i = 0;
		GenericTableDao dao = new GenericTableDao( request, info );
		SelectData sData = tData.getSdata();
		if( condition == null )
			condition = "";
		// The user part is parsed before the configured conditions are prepended, so only fields
		// the user searched on are highlighted.
		ArrayList sl = parseSearchConditions( condition );
		condition = " " + replaceTableKeyWords( XMLTableConditionPar.getTableConditions( getServletContext().getRealPath( "/" ), cdno ), request ) + condition;
		// Unlike the all-rows search, this call also receives tableName, cdno, listUrl and ITNO,
		// and its result provides curPage and the page navigation HTML.
		BaseResult br = dao.getSearchRecordList( sData, tableName, condition, cdno, listUrl, ITNO );
		BaseData bd = (BaseData)br.getValue( "data" );
		ArrayList list = tData.getSdata().getSelectFieldList();
		// getAttList must never be null here, since isEmpty is called on it directly; an empty
		// list skips all attachment work per row.
		boolean noAtt = tData.getAttList().isEmpty();
		ArrayList attList = null;
		if( !noAtt )//是否有附件字段判断
			attList = tData.getAttList();
		int col;
		while( bd.next() )
		{
			mytpl.setCycParam( "row", i, "recordId", String.valueOf( bd.getField( i, "recordId" ) ) );
			// Rows link to this servlet's viewRecord action unless the table configures a view
			// template id, in which case they open gettablerecordinfoservlet with that template
			// instead.
			if( tData.getViewTemplateId() == null || tData.getViewTemplateId().trim().length() == 0 )
				mytpl.setCycParam( "row", i, "href", "'generictableservlet?action=viewRecord" + "&recordId=" + String.valueOf( bd.getField( i, "recordId" ) ) + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + request.getParameter( "$TABLEKEYWORD" ) + "'" );
			else
				mytpl.setCycParam( "row", i, "href", "'gettablerecordinfoservlet?action=viewDocInfo" + "&templateId=" + tData.getViewTemplateId() + "&recordId=" + String.valueOf( bd.getField( i, "recordId" ) ) + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + request.getParameter( "$TABLEKEYWORD" ) + "'" );
			// The running number continues across pages: page size 20, curPage "3" and row index 0
			// give 41. curPage must be a numeric string.
			mytpl.setCycParam( "row", i, "sNo", String.valueOf( i + 1 + sData.getPageSize() * ( Integer.parseInt( (String)br.getValue( "curPage" ) ) - 1 ) ) );
			for( col = 0; col < list.size(); col++ )
			{
				//判断搜索字段与内容是否匹配，如匹配则突出显示
				boolean deal = false;
				// Each column is compared with every parsed search entry; the first entry that
				// matches decides how that column is shown.
				for( int q = 0; q < sl.size(); q++ )
				{
					String slInfo = (String)sl.get( q );
					//模糊搜索
					if( slInfo.indexOf( "-split-" ) > 0 && slInfo.indexOf( (String)list.get( col ) ) == 0 )
					{
						// For an entry "name-split-abc" and the column "name", every "abc" in the
						// value is wrapped in red bold. Pattern.quote and quoteReplacement make
						// the term and its wrapping literal, not regex syntax.
						String sInfoVal = slInfo.substring( slInfo.indexOf( "-split-" ) + 7 );
						mytpl.setCycParam( "row", i, (String)list.get( col ), String.valueOf( bd.getField( i, (String)list.get( col ) ) ).replaceAll( Pattern.quote( sInfoVal ), Matcher.quoteReplacement( "<font color=red><B>" + sInfoVal + "</B></font>" ) ) );
						deal = true;
						break;
					}
					//全部匹配
					else if( slInfo.equals( (String)list.get( col ) ) )
					{
						// An exact field entry, from a date, option or bracketed condition,
						// highlights the column's whole value.
						mytpl.setCycParam( "row", i, (String)list.get( col ), "<font color=red><B>" + String.valueOf( bd.getField( i, (String)list.get( col ) ) ) + "</B></font>" );
						deal = true;
						break;
					}
				}
				// Columns that no search entry matched are shown as plain text.
				if( !deal )
					mytpl.setCycParam( "row", i, (String)list.get( col ), String.valueOf( bd.getField( i, (String)list.get( col ) ) ) );
			}
			//判断是否包含附件字段
			if( !noAtt )
				for( int t = 0; t < attList.size(); t++ )
				{
					String field = (String)attList.get( t );
					// The value is taken through String.valueOf, so a null field becomes the text
					// "null", which has no underscore and is shown as it is.
					String fieldValue = String.valueOf( bd.getField( i, field ) ), attFile = "";
					// "a62b" after position 0 marks a field holding several stored file names;
					// they are rendered as separate links, and an attTableName parameter overrides
					// the folder they are served from.
					if( fieldValue.indexOf( "a62b" ) > 0 )
					{
						fieldValue = buildAttachmentLinks( request.getParameter( "attTableName" ) != null ? request.getParameter( "attTableName" ) : tableName, fieldValue );
					}
					else if( fieldValue != null && fieldValue.indexOf( "_" ) > 0 )
					{
						// Single-file example: "123_report.doc" gives the visible name "report".
						// The part after the first underscore must contain a dot, or the second
						// substring throws.
						attFile = fieldValue.substring( fieldValue.indexOf( "_" ) + 1 );
						attFile = attFile.substring( 0, attFile.indexOf( "." ) );
						// When the table converts uploads to HTML, field_E receives the field name
						// plus the record id for .xls and .doc files and "n#o" for any other file;
						// the page uses these to decide whether to offer a converted view.
						if( tData.isExcelTohtml() )
						{
							if( fieldValue.indexOf( ".xls" ) > 0 || fieldValue.indexOf( ".doc" ) > 0 )
								mytpl.setCycParam( "row", i, field + "_E", field + String.valueOf( bd.getField( i, "recordId" ) ) );
							else
								mytpl.setCycParam( "row", i, field + "_E", "n#o" );
						}
						// urlEncodePath escapes the stored name so characters such as & or #
						// cannot break the query string of the download link.
						fieldValue = "<a href=\"/downloadServlet?filepath=" + urlEncodePath( fieldValue ) + "&CDNO=" + cdno + "&tableName=" + tableName + "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>";
					}
					else if( fieldValue != null && "".equals( fieldValue.trim() ) )
					{
						fieldValue = "&nbsp;";
					}
					// field_V always receives a downInfo link labelled with attFile, which stays
					// empty for multi-file values and for values without an underscore.
					mytpl.setCycParam( "row", i, field + "_V", "<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>" );
					mytpl.setCycParam( "row", i, field, fieldValue );
				}
			i++;
		}
		// With no rows, one placeholder row with the href "'#'" keeps the template's row block
		// renderable while hidden.
		if( i == 0 )
		{
			mytpl.setCycParam( "row", i, "href", "'#'" );
			mytpl.setCycParam( "row", i, "sNo", "" );
			mytpl.setCycParam( "row", i, "isDisPlayTxt", "none" );
			for( col = 0; col < list.size(); col++ )
				mytpl.setCycParam( "row", i, (String)list.get( col ), "" );
		}
		//初始化过滤条件参数
		if( tData.getFilterSql() != null )
		{
			ArrayList filterSqlList = tData.getFilterSql();
			String fStr = dao.getFilterListOption( (String)filterSqlList.get( 0 ), null );
			if( filterSqlList.size() == 1 )
				mytpl.setParam( "filterOptions", fStr );
			mytpl.setParam( "filterOptions1", fStr );
			for( int t = 1; t < filterSqlList.size(); t++ )
				mytpl.setParam( "filterOptions" + ( t + 1 ), dao.getFilterListOption( (String)filterSqlList.get( t ), null ) );
			fStr = null;
			filterSqlList = null;
		}
		if( tData.getCountList() != null )
		{
			ArrayList countList = tData.getCountList();
			for( int t = 0; t < countList.size(); t++ )
			{
				CountData cd = (CountData)countList.get( t );
				mytpl.setParam( "count" + cd.getCountName(), dao.getCount( replaceTableKeyWords( cd.getCountSql(), request ) ) );
			}
		}
		//赋初始参数
		if( request.getParameter( "clickValue" ) != null )
			mytpl.setParam( "clickValue", request.getParameter( "clickValue" ) );
		// The viewTemplateId placeholder is set only when the id is null or blank, so the template
		// receives that empty value; a configured id is used only in the row links above.
		if( tData.getViewTemplateId() == null || tData.getViewTemplateId().trim().length() == 0 )
			mytpl.setParam( "viewTemplateId", tData.getViewTemplateId() );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		// Order and page-size values are echoed only when they contain no "}", the template's
		// closing delimiter, so they cannot end a placeholder early.
		if( request.getParameter( "OrderKey" ) != null && request.getParameter( "OrderKey" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderKey", request.getParameter( "OrderKey" ) );
		if( request.getParameter( "OrderBy" ) != null && request.getParameter( "OrderBy" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderBy", request.getParameter( "OrderBy" ) );
		if( request.getParameter( "PageSize" ) != null && request.getParameter( "PageSize" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "PageSize", request.getParameter( "PageSize" ) );
		mytpl.setParam( "listUrl", listUrl );
		mytpl.setParam( "$combName", combName );
		// Buttons are shown or hidden according to the comb's btnIds; see setButtonParams.
		setButtonParams( mytpl, btnIds, info, ITNO );
		//赋初始参数
		setUserParams( mytpl, info, request );
		// curCommunityId defaults to the user's own community when the page does not pass one.
		mytpl.setParam( "curCommunityId", request.getParameter( "curCommunityId" ) == null ? String.valueOf( info.getCommunityId() ) : request.getParameter( "curCommunityId" ) );
		mytpl.setParam( "curPage", (String)br.getValue( "curPage" ) );
		// The hidden isSearchList=y travels with the edit, save and delete forms, so after saving
		// the user returns to searchRecord rather than to the plain list.
		mytpl.setParam( "page", br.getValue( "page" ) + "<input type=\"hidden\" name=\"isSearchList\" value=\"y\">" );
		bd.clear();
		br.clear();
		bd = null;
		br = null;
		tData = null;
		list = null;
		attList = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	//导出Excel
	private void exportExcel( HttpServletRequest request, UserSession info, PrintWriter out, String condition, HttpSession session, String ITNO )
	{
		// Builds the list page as HTML with the current search applied, saves it under the table's
		// upload folder, converts it to an .xls file and redirects the browser to download it.
		// Unlike the list handlers, it prints only the redirect, not the template.
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		// listUrl comes from the request here, not from the ITNO configuration, so the export uses
		// the same list template variant as the page that started it.
		String tableName = "", listUrl = request.getParameter( "listUrl" ), cdno = "";
		String excelDes = request.getParameter( "excelDes" ), excelFields = request.getParameter( "excelFields" );
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		// Only the table name and cdno are needed from the ITNO configuration for the export.
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
					cdno = comb.getCdno();
				comb = null;
			}
		}
		System.out.println( "tableName exportExcel =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		if( listUrl == null || listUrl.equals( "null" ) || listUrl.trim().length() == 0 )
			pf.startTemplate( mytpl, "/htm/" + tData.getListHtml() );
		else
		{
			String filePath = tData.getListHtml().replaceAll( ".htm", "_" + listUrl + ".htm" );
			pf.startTemplate( mytpl, "/htm/" + filePath );
			System.out.println( "searchRecordInfo_exportExcel tData.getListHtml() : " + "/htm/" + filePath );
		}
		// A null stored condition becomes empty so the concatenation below never produces the text
		// "null".
		condition = condition == null ? "" : condition;
		//判断是否有多选信息
		String searchByMoreFieldName = request.getParameter( "searchByMoreFieldName" );
		// Unlike the search handlers, this one does not treat "SBMFN" as a placeholder: any
		// non-empty value replaces the condition.
		if( searchByMoreFieldName != null && !searchByMoreFieldName.equals( "" ) )
		{
			condition = searchByMoreFieldName;
			condition = condition.replaceAll( "@mohu", "%" );
			session.setAttribute( "gSearchCondition", condition );
		}
		int i = 0, col;
		GenericTableDao dao = new GenericTableDao( request, info );
		SelectData sData = tData.getSdata();
		condition = " " + replaceTableKeyWords( XMLTableConditionPar.getTableConditions( getServletContext().getRealPath( "/" ), cdno ), request ) + condition;
		// Keywords are substituted a second time over the whole string, so quoted '$TABLEKEYWORDn'
		// placeholders inside the user part are filled as well.
		condition = replaceTableKeyWords( condition, request );
		BaseResult br = dao.getSearchRecordList_exportExcel( sData, condition );
		BaseData bd = (BaseData)br.getValue( "data" );
		ArrayList list = tData.getSdata().getSelectFieldList();
		// As in the list handlers, getAttList must be non-null; attachment columns are exported as
		// plain file names instead of links.
		boolean noAtt = tData.getAttList().isEmpty();
		ArrayList attList = null;
		if( !noAtt )//是否有附件字段判断
			attList = tData.getAttList();
		// excelFields lets the page choose the exported columns; the generated table rows replace
		// whatever the template places in exportExcelFields.
		if( excelFields != null )
			mytpl.setParam( "exportExcelFields", buildExcelTemplate( excelFields ) );
		while( bd.next() )
		{
			mytpl.setCycParam( "row", i, "recordId", String.valueOf( bd.getField( i, "recordId" ) ) );
			mytpl.setCycParam( "row", i, "sNo", String.valueOf( i + 1 ) );
			for( col = 0; col < list.size(); col++ )
			{
				mytpl.setCycParam( "row", i, (String)list.get( col ), String.valueOf( bd.getField( i, (String)list.get( col ) ) ) );
			}
			//判断是否包含附件字段
			if( !noAtt )
				for( int t = 0; t < attList.size(); t++ )
				{
					String field = (String)attList.get( t );
					String fieldValue = String.valueOf( bd.getField( i, field ) ), attFile = "";
					// Several files become a comma-joined name list. A single file keeps
					// everything after the first underscore, so "123_report.doc" exports as
					// "report.doc". A value without an underscore is exported whole, because
					// indexOf gives -1 and the substring starts at 0.
					if( fieldValue.indexOf( "a62b" ) > 0 )
					{
						attFile = buildAttachmentNames( fieldValue );
					}
					else
						attFile = fieldValue.substring( fieldValue.indexOf( "_" ) + 1 );
					mytpl.setCycParam( "row", i, field, attFile );
				}
			i++;
		}
		if( i == 0 )
		{
			mytpl.setCycParam( "row", i, "href", "'#'" );
			mytpl.setCycParam( "row", i, "sNo", "" );
			mytpl.setCycParam( "row", i, "isDisPlayTxt", "none" );
			for( col = 0; col < list.size(); col++ )
				mytpl.setCycParam( "row", i, (String)list.get( col ), "" );
		}
		if( tData.getCountList() != null )
		{
			ArrayList countList = tData.getCountList();
			for( int t = 0; t < countList.size(); t++ )
			{
				CountData cd = (CountData)countList.get( t );
				mytpl.setParam( "count" + cd.getCountName(), dao.getCount( replaceTableKeyWords( cd.getCountSql(), request ) ) );
			}
		}
		//赋初始参数
		setUserParams( mytpl, info, request );
		// Files are written under the data directory in upfile/upload/<table>, the folder that
		// downloadServlet is pointed at through the tableName parameter.
		String path = PubUtil.getDataDir() + "upfile/upload/" + tableName;
		dao.createFolder( path );
		// The current time in milliseconds names both files, for example 1700000000000_excel.htm
		// and 1700000000000_<excelDes>.xls.
		String fileName = System.currentTimeMillis() + "";
		// The template is rendered to a string here instead of through endTemplate, because it
		// goes to a file rather than to the response.
		mytpl.parse( "main" );
		String temp = mytpl.getText( "main" );
		try
		{
			// The temporary HTML is deleted only when conversion reports success; the redirect to
			// the .xls is sent either way.
			new ReportUtil().toFilebyByte( temp, path + "/" + fileName + "_excel.htm" );
			//直接转化成Excel
			if( ( new GetTableRecordInfoServlet() ).htmlToExcel( path + "/" + fileName + "_excel.htm", path + "/" + fileName + "_" + excelDes + ".xls" ) )
				//删除文件
				GetTableRecordInfoServlet.deleteFile( path + "/" + fileName + "_excel.htm" );
			out.println( "<script language='javascript'>window.location.href=\"/downloadServlet?filepath=" + fileName + "_" + excelDes + ".xls&tableName=" + tableName + "\";</script>" );
		}
		catch( Exception e )
		{
			// An exception during writing or conversion is only logged, and the browser receives
			// no redirect.
			e.printStackTrace();
		}
		bd.clear();
		br.clear();
		bd = null;
		br = null;
		tData = null;
		list = null;
		attList = null;
		rjdd = null;
	}

	/**
	 * Builds an HTML header row plus a {row}...{row} repeating block for the export template. Each
	 * "|"-separated entry must have the form "field:title", or field[1] throws.
	 */
	private String buildExcelTemplate( String excelFields )
	{
		String[] fields = excelFields.split( "\\|" );
		String fieldTitles = "<tr>", fieldValues = "{row}" + "\n     <tr>\n";
		fieldTitles += "<td width=\"3%\" height=\"18\">" + "序号" + "</td>\n";
		fieldValues += "<td height=\"18\" align=\"center\" valign=\"middle\" bgcolor=\"#FFFFFF\" >" + "{" + "sNo" + "}" + "</td>\n";
		// The index column takes a fixed 3%, and the remaining 97% is split with integer division;
		// three fields get 32% each, and the leftover 1% is not assigned.
		int wt = 97 / fields.length;
		for( int i = 0; i < fields.length; i++ )
		{
			// field[0] becomes the {field} placeholder filled per row, and field[1] becomes the
			// column title.
			String[] field = fields[i].split( ":" );
			fieldTitles += "<td width=\"" + wt + "%\" height=\"18\">" + field[1] + "</td>\n";
			// Columns whose title contains 身份证 anywhere, or 号 after its first character, get class
			// xl25, which the template can style so long numbers survive as text in the
			// spreadsheet.
			fieldValues += "<td height=\"18\" align=\"center\" valign=\"middle\" bgcolor=\"#FFFFFF\" " + ( ( field[1].indexOf( "身份证" ) >= 0 || field[1].indexOf( "号" ) > 0 ) ? "class=\"xl25\"" : "" ) + ">" + "{" + field[0] + "}" + "</td>\n";
		}
		fieldTitles += "</tr>\n";
		fieldValues += "</tr>\n" + "{row}\n";
		return fieldTitles + fieldValues;
	}

	/**
	 * Saves an edited record through GenericTableDao.saveRecord, then answers with a script that
	 * alerts on failure, refreshes or closes windows for popup forms, or returns to the list page
	 * it came from.
	 */
	private void saveEditRecord( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );//处理多表跳转
		String formFlag = request.getParameter( "formFlag" );//父子窗口跳转界面
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		System.out.println( "G saveEditRecordInfo $TABLEKEYWORD=" + tableWd );
		String js = "";
		// formFlag "1" refreshes the opener: if its URL is a search, it reruns the opener's 查询
		// button handler, otherwise it reloads the opener. "2" does the same and then closes this
		// window. "3" is an unfinished statement that the later "location.href=..." completes, so
		// the opener is navigated and this window closes.
		if( formFlag != null )
		{
			if( formFlag.equals( "1" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}";
			else if( formFlag.equals( "2" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}window.opener=null;window.open('','_self');window.close();";
			else if( formFlag.equals( "3" ) )
				js = "window.close();if(window.opener!=null) window.opener.";
		}
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		// The table and cdno are taken from the ITNO configuration, not from the form, so a save
		// always applies to the ITNO's own table.
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName edit =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		// Without curPage, the return goes to page 1.
		if( curPage == null )
			curPage = "1";
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		// isSearchList=y, set by the search page's paging block, sends the user back to
		// searchRecord so the stored condition still applies.
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		GenericTableDao dao = new GenericTableDao( request, info );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		// A configured realTableName overrides the logical name that is used for the config
		// lookup.
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		// Tables split per community get a suffix with placeholders resolved. Example: "orders"
		// with suffix value "$COMMUNITYID" for community 7 becomes "orders_7".
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		// The real table name is passed twice, and no returnPar is passed; the Par variant passes
		// its configured returnPar in that last position.
		BaseResult br = dao.saveRecord( tData.getUdata(), realTableName, realTableName, tData.getAttList(), tData.isExcelTohtml(), tData.isDealImage(), tData.getIdata().getMulSelectFields(), null );
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		PubFunction pf = new PubFunction();
		// A message containing 已存在 or 失败 after its first character counts as a failure: the alert
		// is shown and the browser goes back to keep the form input.
		if( br.getMessage().indexOf( "已存在" ) > 0 || br.getMessage().indexOf( "失败" ) > 0 )
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');javascript:history.go(-1);" + "</script>" );
		else if( formFlag != null && ( formFlag.equals( "1" ) || formFlag.equals( "2" ) ) )
			out.println( "<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert('" + br.getMessage() + "');" + js + "</script>" );
		else if( operate != null && !operate.equals( "null" ) )
		{
			String step = request.getParameter( "step" );
			out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&ITNO=" + ITNO + "&operate=" + operate + "&step=" + step + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		}
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&ITNO=" + ITNO + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		br.clear();
		br = null;
		tData = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Same as saveEditRecord, except that the configured returnPar is passed to saveRecord, and a
	 * configured return URL can take priority over the list return.
	 */
	private void saveEditRecordPar( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );//处理多表跳转
		String formFlag = request.getParameter( "formFlag" );//父子窗口跳转界面
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		System.out.println( "G saveEditRecordInfoPar $TABLEKEYWORD=" + tableWd );
		String js = "";
		if( formFlag != null )
		{
			if( formFlag.equals( "1" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}";
			else if( formFlag.equals( "2" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}window.opener=null;window.open('','_self');window.close();";
			else if( formFlag.equals( "3" ) )
				js = "window.close();if(window.opener!=null) window.opener.";
		}
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName edit par =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		if( curPage == null )
			curPage = "1";
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		GenericTableDao dao = new GenericTableDao( request, info );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		// The community suffix is built exactly as in saveEditRecord, so both save paths write to
		// the same physical table.
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		BaseResult br = dao.saveRecord( tData.getUdata(), realTableName, realTableName, tData.getAttList(), tData.isExcelTohtml(), tData.isDealImage(), tData.getIdata().getMulSelectFields(), tData.getUdata().getReturnPar() );
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		PubFunction pf = new PubFunction();
		// Branch order: failure first; then, when no popup flag or flag "3" is set and a return
		// URL is configured, the tempUrl from the result with recordId, the return condition,
		// returnPar, keyword and ITNO; then popup refresh; then workflow or list return.
		if( br.getMessage().indexOf( "已存在" ) > 0 || br.getMessage().indexOf( "失败" ) > 0 )
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');javascript:history.go(-1);" + "</script>" );
		else if( ( formFlag == null || "3".equals( formFlag ) ) && tData.getUdata().getReturnUrl() != null )
		{
			//跳转到配置的返回页面
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');" + js + "location.href=\"" + br.getValue( "tempUrl" ) + "&recordId=" + br.getValue( "recordId" ) + "&returnEditCondition=" + tData.getUdata().getReturnEditCondition() + "&returnPar=" + tData.getUdata().getReturnPar() + "&$TABLEKEYWORD=" + tableWd + "&ITNO=" + ITNO + "\";</script>" );
		}
		else if( formFlag != null && ( formFlag.equals( "1" ) || formFlag.equals( "2" ) ) )
			out.println( "<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert('" + br.getMessage() + "');" + js + "</script>" );
		else if( operate != null && !operate.equals( "null" ) )
		{
			String step = request.getParameter( "step" );
			out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&ITNO=" + ITNO + "&operate=" + operate + "&step=" + step + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		}
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&ITNO=" + ITNO + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		br.clear();
		br = null;
		tData = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	//批量更新数据信息
	private void batUpdateRecord( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		// Applies the DAO's batch update to the ITNO's table, then returns to a given local page,
		// a workflow list or the generic list.
		GenericTableDao dao = new GenericTableDao( request, info );
		// tableName comes from the form, so it is compared with the ITNO's configured table before
		// it is used.
		String tableName = request.getParameter( "tableName" );
		String cdno = request.getParameter( "CDNO" );
		String listUrl = request.getParameter( "listUrl" );
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		String deleteGoUrl = request.getParameter( "deleteGoUrl" );//删除后处理界面url
		System.out.println( "G batUpdateRecord $TABLEKEYWORD=" + tableWd + "-------curPage=" + curPage );
		// Without curPage, the return goes to page 1.
		if( curPage == null )
			curPage = "1";
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		//权限按ITNO校验，表须是该ITNO的表
		RoleJurisdictionData rjdd = ITNO.indexOf( "_" ) > 0 ? ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO ) : null;
		// The submitted name must equal the inner sub-screen's table or the ITNO's table; a
		// missing or different name goes to the no-purview page and nothing is updated.
		if( tableName == null || !tableName.equals( rjdd != null ? rjdd.getTableName() : ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO ) ) )
		{
			out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
			return;
		}
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		String ct = "";
		// For per-community tables, only the resolved suffix is passed, and the DAO receives it
		// separately from the base name.
		if( tData.isIsMulCt() )
			ct = replaceCommunityPlaceholders( "_" + tData.getIsMulCtValue(), info );
		BaseResult br = dao.batUpdateRecord( realTableName, ct );
		System.out.println( "operate = " + operate + " listUrl = " + listUrl );
		// The alert is dropped when the message contains 成功 after its first character; any other
		// message, including none, is alerted before the redirect.
		String js = "alert('" + br.getMessage() + "');";
		if( br.getMessage() != null && br.getMessage().indexOf( "成功" ) > 0 )
			js = "";
		// deleteGoUrl is followed only when GenericMulTableServlet.isLocalUrl accepts it, and it
		// is escaped for the quoted JavaScript string.
		if( deleteGoUrl != null && deleteGoUrl.length() > 0 && GenericMulTableServlet.isLocalUrl( deleteGoUrl ) )
			out.println( "<script language='javascript'>" + js + "location.href='" + StringEscapeUtils.escapeJavaScript( deleteGoUrl ) + "';</script>" );
		else if( operate != null && !operate.equals( "null" ) )
		{
			// The workflow return keeps tableName, CDNO, listUrl, step and page, so wfservlet can
			// rebuild the same list.
			String step = request.getParameter( "step" );
			if( listUrl == null || listUrl.equals( "null" ) )
				out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&tableName=" + tableName + "&CDNO=" + cdno + "&ITNO=" + ITNO + "&operate=" + operate + "&listUrl=" + listUrl + "&step=" + step + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
			else
				out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&tableName=" + tableName + "&CDNO=" + cdno + "&ITNO=" + ITNO + "&operate=" + operate + "&listUrl=" + listUrl + "&step=" + step + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		}
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&tableName=" + tableName + "&listUrl=" + listUrl + "&page=" + curPage + "&CDNO=" + cdno + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		tData = null;
		br.clear();
		br = null;
	}

	/**
	 * Deletes through GenericTableDao.delRecord on the ITNO's table, with the per-community suffix
	 * when configured, then returns as batUpdateRecord does.
	 */
	private void deleteRecord( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		GenericTableDao dao = new GenericTableDao( request, info );
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		String deleteGoUrl = request.getParameter( "deleteGoUrl" );//删除后处理界面url
		System.out.println( "G deleteRecordInfo $TABLEKEYWORD=" + tableWd + "-------curPage=" + curPage );
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			// The table comes from the ITNO configuration; delete takes no table name from the
			// form.
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName deleteRecordInfo =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		if( curPage == null )
			curPage = "1";
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		String ct = "";
		if( tData.isIsMulCt() )
			ct = replaceCommunityPlaceholders( "_" + tData.getIsMulCtValue(), info );
		// The logical table is resolved to the real name, and the community suffix is passed
		// separately.
		BaseResult br = dao.delRecord( realTableName, ct );
		System.out.println( "operate = " + operate + " listUrl = " + listUrl );
		String js = "alert('" + br.getMessage() + "');";
		if( br.getMessage() != null && br.getMessage().indexOf( "成功" ) > 0 )
			js = "";
		// A local deleteGoUrl takes priority over the workflow and list returns.
		if( deleteGoUrl != null && deleteGoUrl.length() > 0 && GenericMulTableServlet.isLocalUrl( deleteGoUrl ) )
			out.println( "<script language='javascript'>" + js + "location.href='" + StringEscapeUtils.escapeJavaScript( deleteGoUrl ) + "';</script>" );
		else if( operate != null && !operate.equals( "null" ) )
		{
			String step = request.getParameter( "step" );
			out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&ITNO=" + ITNO + "&operate=" + operate + "&step=" + step + "&page=" + curPage + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		}
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&page=" + curPage + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		tData = null;
		rjdd = null;
		br.clear();
		br = null;
	}

	/**
	 * Shows one record read-only: it loads the record's view fields, fills the view template and
	 * turns attachment fields into download links.
	 */
	private void showViewRecord( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String recordId = request.getParameter( "recordId" );
		String tableName = "", cdno = "", listUrl = "";
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName viewRecordInfo =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		GenericTableDao dao = new GenericTableDao( request, info );
		ViewData vData = tData.getVdata();
		// The record id is stored on the ViewData object taken from the table config and read back
		// by lookOneRecordInfo.
		vData.setRecordId( recordId );
		// The logical table name is passed here, not a real or community-suffixed name as the edit
		// and save paths use.
		BaseResult br = dao.lookOneRecordInfo( vData, tableName );
		// The same listUrl suffix rule as the list templates picks a view variant; for example
		// "user_view.htm" with "2" becomes "user_view_2.htm".
		if( listUrl == null || listUrl.equals( "null" ) || listUrl.trim().length() == 0 )
			pf.startTemplate( mytpl, "/htm/" + tData.getViewHtml() );
		else
		{
			String filePath = tData.getViewHtml().replaceAll( ".htm", "_" + listUrl + ".htm" );
			pf.startTemplate( mytpl, "/htm/" + filePath );
		}
		// Every view field is set from the result before attachment fields are overwritten below
		// with link HTML.
		ArrayList list = vData.getViewFieldList();
		for( int i = 0; i < list.size(); i++ )
			mytpl.setParam( (String)list.get( i ), pf.isNull( String.valueOf( br.getValue( (String)list.get( i ) ) ) ) );
		//判断是否包含附件字段
		if( !tData.getAttList().isEmpty() )
		{
			ArrayList attList = tData.getAttList();
			for( int t = 0; t < attList.size(); t++ )
			{
				String field = (String)attList.get( t );
				String fieldValue = String.valueOf( br.getValue( field ) );
				String attFile = "";
				// Several files become separate links, as in the list; a single "123_report.doc"
				// becomes a link labelled "report" without the CDNO parameter.
				if( fieldValue.indexOf( "a62b" ) > 0 )
				{
					fieldValue = buildAttachmentLinks( request.getParameter( "attTableName" ) != null ? request.getParameter( "attTableName" ) : tableName, fieldValue );
				}
				else if( fieldValue != null && fieldValue.indexOf( "_" ) > 0 )
				{
					attFile = fieldValue.substring( fieldValue.indexOf( "_" ) + 1 );
					attFile = attFile.substring( 0, attFile.indexOf( "." ) );
					fieldValue = "<a href=\"/downloadServlet?filepath=" + urlEncodePath( fieldValue ) + "&tableName=" + tableName + "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>";
				}
				else if( fieldValue != null && "".equals( fieldValue.trim() ) )
				{
					fieldValue = "&nbsp;";
				}
				// field receives the link, while field_V always receives a downInfo link labelled
				// with the plain name, which is empty for multi-file values.
				mytpl.setParam( field, fieldValue );
				mytpl.setParam( field + "_V", "<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>" );
			}
		}
		mytpl.setParam( "recordId", recordId );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		setUserParams( mytpl, info, request );
		br.clear();
		br = null;
		tData = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Loads one record by id from the real, possibly community-suffixed table and fills the edit
	 * template with its update fields. Option fields are replaced with generated option HTML.
	 */
	private void showEditRecordForm( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = "", cdno = "", listUrl = "";
		String recordId = request.getParameter( "recordId" );
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );//处理多表跳转
		String step = request.getParameter( "step" );
		// step is set before the template is started, which assumes startTemplate keeps parameters
		// already set on the template.
		mytpl.setParam( "step", step );
		RoleJurisdictionData rjdd = null;
		String combId = "";
		//子界面继承关系处理
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName editRecordForm =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		if( curPage == null )
			curPage = "1";
		String isSearchList = request.getParameter( "isSearchList" );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		// The select list comes from config, and toNumericId turns the request's recordId into the
		// numeric literal used in the where clause.
		String sql = "select " + tData.getUdata().getUpdateSql() + " from " + realTableName + " where id =" + GenericTableDao.toNumericId( recordId );
		PubFunction pf = new PubFunction();
		ArrayList fieldList = tData.getUdata().getUpdateFieldList();
		GenericTableDao dao = new GenericTableDao( request, info );
		// modifyOneRecord returns the row's values keyed by the names in fieldList, which are used
		// both to read and to name placeholders.
		BaseResult br = dao.modifyOneRecord( sql, fieldList );
		pf.startTemplate( mytpl, "/htm/" + tData.getEditHtml() );
		// Fields with default definitions get a second pass: OPT fields are rebuilt as option HTML
		// with the record's current value passed in, and other types are set to the stored value
		// again.
		HashMap hp = tData.getIdata().getInsertFieldDefaulValueList();
		int i = 0;
		for( i = 0; i < fieldList.size(); i++ )
			mytpl.setParam( (String)fieldList.get( i ), String.valueOf( br.getValue( (String)fieldList.get( i ) ) ) );
		//对OPTION和附件参数另外处理
		if( hp.size() > 0 )
		{
			Set s = hp.keySet();
			Iterator t = s.iterator();
			BaseResult optionResult = null;
			DefaultFieldData defData;
			String fieldType;
			while( t.hasNext() )
			{
				defData = (DefaultFieldData)hp.get( t.next() );
				fieldType = defData.getFieldType();
				if( fieldType.equalsIgnoreCase( "OPT" ) )
				{
					optionResult = dao.select_Value( defData.getSql(), defData.getFieldName(), true, String.valueOf( br.getValue( defData.getFieldName() ) ), defData.getOpttype(), true );
					mytpl.setParam( defData.getFieldName(), String.valueOf( optionResult.getValue( "data" ) ) );
				}
				else
					mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( defData.getFieldName() ) ) );
			}
		}
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "listUrl", listUrl );
		mytpl.setParam( "operate", operate );
		mytpl.setParam( "recordId", recordId );
		mytpl.setParam( "curPage", curPage );
		// Order parameters are echoed only when they contain no "}", the template's closing
		// delimiter.
		if( request.getParameter( "OrderKey" ) != null && request.getParameter( "OrderKey" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderKey", request.getParameter( "OrderKey" ) );
		if( request.getParameter( "OrderBy" ) != null && request.getParameter( "OrderBy" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderBy", request.getParameter( "OrderBy" ) );
		mytpl.setParam( "isSearchList", isSearchList );
		setUserParams( mytpl, info, request );
		br.clear();
		br = null;
		rjdd = null;
		tData = null;
		hp = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Edit form that can find its record by a configured condition instead of by id, and that
	 * carries returnPar values into the form. An empty record id gives a blank form, so the same
	 * page can add.
	 */
	private void showEditRecordParForm( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String returnPar = request.getParameter( "returnPar" );
		String recordId = request.getParameter( "recordId" );
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String curPage = request.getParameter( "curPage" );//处理多表跳转
		String step = request.getParameter( "step" );
		mytpl.setParam( "step", step );
		RoleJurisdictionData rjdd = null;
		String combId = "";
		//子界面继承关系处理
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName editRecordFormPar =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		if( curPage == null )
			curPage = "1";
		String isSearchList = request.getParameter( "isSearchList" );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		// The DAO is created early because it may be needed to look up the record id from the
		// return condition.
		GenericTableDao dao = new GenericTableDao( request, info );
		//返回条件取配置的returnEditCondition，代入的参数值按SQL字符串转义
		String rc = request.getParameter( "returnEditCondition" ) == null ? null : tData.getUdata().getReturnEditCondition();
		// The condition text always comes from the table config; the request's returnEditCondition
		// parameter only switches the lookup on. Each returnPar name t replaces "$t" with that
		// request value, quotes doubled. Example: returnPar "code|year" and "code='$code' and
		// year='$year'" with code A1 and year X become "code='A1' and year='X'".
		if( rc != null && !rc.equals( "null" ) && returnPar != null )
		{
			StringTokenizer parTokens = new StringTokenizer( returnPar, "|" );
			String t;
			while( parTokens.hasMoreTokens() )
			{
				t = parTokens.nextToken();
				rc = replaceString( rc, "$" + t, String.valueOf( request.getParameter( t ) ).replace( "'", "''" ) );
			}
			System.out.println( "editRecordFormPar rc = " + rc );
			// The id found by the condition replaces any recordId from the request.
			recordId = dao.getRecordId( "select id from " + realTableName + " where " + rc );
		}
		// The select is built before the empty-id check, but it runs only when an id is present.
		String sql = "select " + tData.getUdata().getUpdateSql() + " from " + realTableName + " where id =" + GenericTableDao.toNumericId( recordId );
		PubFunction pf = new PubFunction();
		ArrayList fieldList = tData.getUdata().getUpdateFieldList();
		BaseResult br = null;
		pf.startTemplate( mytpl, "/htm/" + tData.getEditHtml() );
		HashMap hp = tData.getIdata().getInsertFieldDefaulValueList();
		int i = 0;
		//如果recordId为空，直接进行添加处理
		if( recordId.equals( "" ) )
		{
			// An empty id leaves every update field blank, so the form serves as an add form.
			// recordId must not be null at the check above.
			for( i = 0; i < fieldList.size(); i++ )
				mytpl.setParam( (String)fieldList.get( i ), "" );
		}
		else
		{
			br = dao.modifyOneRecord( sql, fieldList );
			for( i = 0; i < fieldList.size(); i++ )
				mytpl.setParam( (String)fieldList.get( i ), String.valueOf( br.getValue( (String)fieldList.get( i ) ) ) );
		}
		//对OPTION和附件参数另外处理
		if( hp.size() > 0 )
		{
			Set s = hp.keySet();
			Iterator t = s.iterator();
			BaseResult optionResult = null;
			DefaultFieldData defData;
			String fieldType;
			while( t.hasNext() )
			{
				defData = (DefaultFieldData)hp.get( t.next() );
				fieldType = defData.getFieldType();
				if( fieldType.equalsIgnoreCase( "OPT" ) )
				{
					// With no record loaded, option HTML is built with "" as the current value.
					if( br == null )
						optionResult = dao.select_Value( defData.getSql(), defData.getFieldName(), true, "", defData.getOpttype(), true );
					else
						optionResult = dao.select_Value( defData.getSql(), defData.getFieldName(), true, String.valueOf( br.getValue( defData.getFieldName() ) ), defData.getOpttype(), true );
					mytpl.setParam( defData.getFieldName(), String.valueOf( optionResult.getValue( "data" ) ) );
				}
				else
				{
					if( br == null )
						mytpl.setParam( defData.getFieldName(), "" );
					else
						mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( defData.getFieldName() ) ) );
				}
			}
		}
		// Each returnPar value is copied into the form under its own name, with "<br>" turned back
		// into newlines for text areas.
		if( returnPar != null )
		{
			StringTokenizer parTokens = new StringTokenizer( returnPar, "|" );
			String t;
			while( parTokens.hasMoreTokens() )
			{
				t = parTokens.nextToken();
				mytpl.setParam( t, replaceString( request.getParameter( t ), "<br>", "\n" ) );
			}
		}
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "listUrl", listUrl );
		mytpl.setParam( "operate", operate );
		mytpl.setParam( "recordId", recordId );
		mytpl.setParam( "curPage", curPage );
		if( request.getParameter( "OrderKey" ) != null && request.getParameter( "OrderKey" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderKey", request.getParameter( "OrderKey" ) );
		if( request.getParameter( "OrderBy" ) != null && request.getParameter( "OrderBy" ).indexOf( "}" ) < 0 )
			mytpl.setParam( "OrderBy", request.getParameter( "OrderBy" ) );
		mytpl.setParam( "isSearchList", isSearchList );
		//默认值
		setUserParams( mytpl, info, request );
		if( br != null )
			br.clear();
		br = null;
		tData = null;
		rjdd = null;
		hp = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Inserts a new record through GenericTableDao.addOneRecord into the real, possibly
	 * community-suffixed table, then answers with the same failure, popup and return scripts as
	 * the edit save, without a page number.
	 */
	private void saveAddRecord( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String formFlag = request.getParameter( "formFlag" );//父子窗口跳转界面
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		System.out.println( "G saveAddRecord $TABLEKEYWORD=" + tableWd );
		String js = "";
		if( formFlag != null )
		{
			if( formFlag.equals( "1" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}";
			else if( formFlag.equals( "2" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}window.opener=null;window.open('','_self');window.close();";
			else if( formFlag.equals( "3" ) )
				js = "window.close();if(window.opener!=null) window.opener.";
		}
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName add =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		GenericTableDao dao = new GenericTableDao( request, info );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		// The suffix is resolved here from the user's session community, so a new record lands in
		// that community's table.
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		// ITNO is passed to the DAO together with the insert config; returnPar is null in this
		// variant.
		BaseResult br = dao.addOneRecord( tData.getIdata(), realTableName, realTableName, tData.getAttList(), tData.isExcelTohtml(), tData.isDealImage(), ITNO, null );
		// The same failure test as the edit saves: 已存在 or 失败 after the first character triggers an
		// alert and a history.back.
		if( br.getMessage().indexOf( "已存在" ) > 0 || br.getMessage().indexOf( "失败" ) > 0 )
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');javascript:history.go(-1);" + "</script>" );
		else if( formFlag != null && ( formFlag.equals( "1" ) || formFlag.equals( "2" ) ) )
			out.println( "<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert('" + br.getMessage() + "');" + js + "</script>" );
		else if( operate != null && !operate.equals( "null" ) )
			out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&ITNO=" + ITNO + "&operate=" + operate + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		br.clear();
		br = null;
		tData = null;
		rjdd = null;
	}

	/**
	 * Add variant that passes the configured insert returnPar and, when a return URL is
	 * configured, redirects to the tempUrl from the result with the new recordId.
	 */
	private void saveAddRecordPar( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		String formFlag = request.getParameter( "formFlag" );//父子窗口跳转界面
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		System.out.println( "G saveAddRecordPar $TABLEKEYWORD=" + tableWd );
		String js = "";
		if( formFlag != null )
		{
			if( formFlag.equals( "1" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}";
			else if( formFlag.equals( "2" ) )
				js = "if(window.opener!=null){var url=window.opener.location.href;if(url.indexOf('searchRecord')>0){" + "eval('window.opener.'+window.opener.$('input[type][value][type=button][value=查询]').attr('onclick'));" + "}else{window.opener.location.reload();}}window.opener=null;window.open('','_self');window.close();";
			else if( formFlag.equals( "3" ) )
				js = "window.close();if(window.opener!=null) window.opener.";
		}
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "";
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName add par =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		String getListType = "recordList";
		String isSearchList = request.getParameter( "isSearchList" );
		if( isSearchList != null && isSearchList.equals( "y" ) )
			getListType = "searchRecord";
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		GenericTableDao dao = new GenericTableDao( request, info );
		//处理真实表名称
		String realTableName = tableName;
		if( tData.getRealTableName() != null && !"".equals( tData.getRealTableName() ) )
			realTableName = tData.getRealTableName();
		if( tData.isIsMulCt() )
			realTableName = replaceCommunityPlaceholders( realTableName + "_" + tData.getIsMulCtValue(), info );
		// The insert config's returnPar is passed, so the DAO can build tempUrl and return the new
		// record's id.
		BaseResult br = dao.addOneRecord( tData.getIdata(), realTableName, realTableName, tData.getAttList(), tData.isExcelTohtml(), tData.isDealImage(), ITNO, tData.getIdata().getReturnPar() );
		// The return URL combines the update config's returnEditCondition with the insert config's
		// returnPar, so the edit form reached next can find the record just added.
		if( br.getMessage().indexOf( "已存在" ) > 0 || br.getMessage().indexOf( "失败" ) > 0 )
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');javascript:history.go(-1);" + "</script>" );
		else if( ( formFlag == null || "3".equals( formFlag ) ) && tData.getIdata().getReturnUrl() != null )
		{
			//跳转到配置的返回页面
			out.println( "<script language='javascript'>alert('" + br.getMessage() + "');" + js + "location.href=\"" + br.getValue( "tempUrl" ) + "&recordId=" + br.getValue( "recordId" ) + "&returnEditCondition=" + tData.getUdata().getReturnEditCondition() + "&returnPar=" + tData.getIdata().getReturnPar() + "&$TABLEKEYWORD=" + tableWd + "&ITNO=" + ITNO + "\";</script>" );
		}
		else if( formFlag != null && ( formFlag.equals( "1" ) || formFlag.equals( "2" ) ) )
			out.println( "<script type=\"text/javascript\" src=\"js/jquery.js\"></script><script language='javascript'>alert('" + br.getMessage() + "');" + js + "</script>" );
		else if( operate != null && !operate.equals( "null" ) )
			out.println( "<script language='javascript'>" + js + "location.href='wfservlet?action=" + getListType + "&ITNO=" + ITNO + "&operate=" + operate + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		else
			out.println( "<script language='javascript'>" + js + "location.href='generictableservlet?action=" + getListType + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + tableWd + "';</script>" );
		br.clear();
		br = null;
		tData = null;
		rjdd = null;
	}

	/**
	 * Renders the empty add form, filling each field that has a default definition and the session
	 * placeholders.
	 */
	private void showAddRecordForm( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		RoleJurisdictionData rjdd = null;
		String combId = "";
		//子界面继承关系处理
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName addForm =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		pf.startTemplate( mytpl, "/htm/" + tData.getAddHtml() );
		// The default definitions come from the insert config; fields without one are left to the
		// template.
		HashMap hp = tData.getIdata().getInsertFieldDefaulValueList();
		if( hp.size() > 0 )
		{
			Set s = hp.keySet();
			Iterator i = s.iterator();
			DefaultFieldData defData;
			String fieldType;
			BaseResult br;
			GenericTableDao dao = new GenericTableDao( request, info );
			while( i.hasNext() )
			{
				defData = (DefaultFieldData)hp.get( i.next() );
				fieldType = defData.getFieldType();
				// OPT fields get option HTML built from their SQL, with the user's branch name
				// passed as the current value when the isUnit flag applies. The final false
				// differs from the edit forms, which pass true.
				if( fieldType.equalsIgnoreCase( "OPT" ) )
				{
					System.out.println( "defData.isIsUnit() = " + defData.isIsUnit() );
					br = dao.select_Value( defData.getSql(), defData.getFieldName(), defData.isIsUnit(), info.getBranchName(), defData.getOpttype(), false );
					mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( "data" ) ) );
					br.clear();
					br = null;
				}
				else
				{
					// Other field types take the single value produced by their configured SQL
					// through TXT_Value.
					br = dao.TXT_Value( defData.getSql() );
					mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( "data" ) ) );
					br.clear();
					br = null;
				}
			}
		}
		// formFlag is echoed, or "" when absent, so the save request can choose the popup
		// behaviour.
		mytpl.setParam( "formFlag", request.getParameter( "formFlag" ) == null ? "" : request.getParameter( "formFlag" ) );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "listUrl", listUrl );
		mytpl.setParam( "operate", operate );
		mytpl.setParam( "CurrentDate", pf.getDate() );
		setUserParams( mytpl, info, request );
		rjdd = null;
		tData = null;
		hp = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Same as showAddRecordForm, but it also copies the listed returnPar values from the request
	 * into the form.
	 */
	private void showAddRecordParForm( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String returnPar = request.getParameter( "returnPar" );
		String tableName = "", cdno = "", listUrl = "";
		String operate = request.getParameter( "operate" );
		RoleJurisdictionData rjdd = null;
		String combId = "";
		//子界面继承关系处理
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
				}
				comb = null;
			}
		}
		System.out.println( "tableName addForm =" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		pf.startTemplate( mytpl, "/htm/" + tData.getAddHtml() );
		HashMap hp = tData.getIdata().getInsertFieldDefaulValueList();
		if( hp.size() > 0 )
		{
			Set s = hp.keySet();
			Iterator i = s.iterator();
			DefaultFieldData defData;
			String fieldType;
			BaseResult br;
			GenericTableDao dao = new GenericTableDao( request, info );
			while( i.hasNext() )
			{
				defData = (DefaultFieldData)hp.get( i.next() );
				fieldType = defData.getFieldType();
				if( fieldType.equalsIgnoreCase( "OPT" ) )
				{
					System.out.println( "defData.isIsUnit() = " + defData.isIsUnit() );
					br = dao.select_Value( defData.getSql(), defData.getFieldName(), defData.isIsUnit(), info.getBranchName(), defData.getOpttype(), false );
					mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( "data" ) ) );
					br.clear();
					br = null;
				}
				else
				{
					br = dao.TXT_Value( defData.getSql() );
					mytpl.setParam( defData.getFieldName(), String.valueOf( br.getValue( "data" ) ) );
					br.clear();
					br = null;
				}
			}
		}
		System.out.println( "getReturnPar() = " + returnPar );
		// Each "|"-separated name in returnPar is copied from the request, with "<br>" turned into
		// newlines; recordId is passed along only in this case.
		if( returnPar != null )
		{
			StringTokenizer parTokens = new StringTokenizer( returnPar, "|" );
			String t;
			while( parTokens.hasMoreTokens() )
			{
				t = parTokens.nextToken();
				System.out.println( "parTokens.nextToken() = " + t + " value = " + request.getParameter( t ) );
				mytpl.setParam( t, replaceString( request.getParameter( t ), "<br>", "\n" ) );
			}
			mytpl.setParam( "recordId", request.getParameter( "recordId" ) );
		}
		mytpl.setParam( "formFlag", request.getParameter( "formFlag" ) == null ? "" : request.getParameter( "formFlag" ) );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "listUrl", listUrl );
		mytpl.setParam( "operate", operate );
		mytpl.setParam( "CurrentDate", pf.getDate() );
		setUserParams( mytpl, info, request );
		rjdd = null;
		tData = null;
		hp = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Default paged list. The cdno's configured condition decides whether rows are queried at all;
	 * the handler also handles a menu init call and numbered condition parameters, then renders
	 * rows, attachment links, filters, counts, buttons and paging.
	 */
	private void showRecordList( HttpServletRequest request, UserSession info, PrintWriter out, String ITNO )
	{
		Template mytpl = new Template( getServletContext().getRealPath( "/" ), "{", "}" );
		String tableName = "", cdno = "", listUrl = "", combName = "";
		RoleJurisdictionData rjdd = null;
		//子界面继承关系处理
		String combId = "", btnIds = null;
		if( ITNO.indexOf( "_" ) > 0 )
		{
			rjdd = ItnoDataHash.getInnerItnoRoleData( String.valueOf( info.getCommunityType() ), ITNO );
			if( rjdd != null )
			{
				tableName = rjdd.getTableName();
				listUrl = rjdd.getInnerlistUrl();
				cdno = rjdd.getInnerCdno();
			}
		}
		else
		{
			tableName = ItnoDataHash.getTableName( String.valueOf( info.getCommunityType() ), ITNO );
			//获得按钮权限
			combId = ItnoDataHash.getItnoRoleData( String.valueOf( info.getCommunityType() ), String.valueOf( info.getRoleId() ), ITNO );
			if( combId != null )
			{
				CombData comb = ItnoDataHash.getCombData( String.valueOf( info.getCommunityType() ), combId );
				if( comb != null )
				{
					btnIds = comb.getBtnIds();
					listUrl = comb.getListUrl();
					cdno = comb.getCdno();
					combName = comb.getCombName();
				}
				comb = null;
			}
		}
		System.out.println( "viewRecordList tableName=" + tableName + "|listUrl=" + listUrl + "|cdno=" + cdno + "|combId=" + combId );
		TableData tData = XMLTablePar.getXMLTableDataByTableName( getServletContext().getRealPath( "/" ), tableName );
		PubFunction pf = new PubFunction();
		if( listUrl == null || listUrl.equals( "null" ) || listUrl.trim().length() == 0 )
			pf.startTemplate( mytpl, "/htm/" + tData.getListHtml() );
		else
		{
			String filePath = tData.getListHtml().replaceAll( ".htm", "_" + listUrl + ".htm" );
			pf.startTemplate( mytpl, "/htm/" + filePath );
			System.out.println( "viewRecordList tData.getListHtml() : " + "/htm/" + filePath );
		}
		int i = 0, col;
		// cdnoflag stays true only when a cdno exists and its configured condition was found;
		// otherwise no query runs and the page shows only the empty placeholder row.
		boolean cdnoflag = true;
		String condition = null;
		// An empty cdno skips the config lookup entirely.
		if( !"".equals( cdno ) )
			condition = XMLTableConditionPar.getTableConditions( getServletContext().getRealPath( "/" ), cdno );
		if( condition == null )
			cdnoflag = false;
		// Keyword substitution returns a null condition unchanged.
		condition = replaceTableKeyWords( condition, request );
		GenericTableDao dao = new GenericTableDao( request, info );
		//特殊处理事件
		String init = request.getParameter( "init" );
		// init names a database procedure run as "exec <init>", and only when dao.isMenuInit
		// accepts it for this ITNO.
		if( init != null && dao.isMenuInit( ITNO, init ) )
			dao.initTempTable( "exec " + init );
		//综合配置回参条件处理
		if( request.getParameter( "CDNONUM" ) != null )
		{
			// CDNONUM gives the number N of numbered parameters $CDNOP1..$CDNOPN; all N must be
			// present, because each value is trimmed without a null check.
			String cn = request.getParameter( "CDNONUM" );
			if( cn != null )
			{
				// The parameters are appended to cdno only once, when it does not already carry
				// them. Example: cdno "C01", CDNONUM=2, $CDNOP1=x and $CDNOP2=y give
				// "C01&CDNONUM=2&$CDNOP1=x&$CDNOP2=y", which the page's later links carry back.
				boolean flag = cdno.indexOf( "CDNONUM" ) < 0;
				if( flag )
					cdno += "&CDNONUM=" + cn;
				// A non-numeric CDNONUM throws a NumberFormatException here.
				int cnsize = Integer.parseInt( cn ), j;
				String pValue;
				for( j = 1; j <= cnsize; j++ )
				{
					pValue = request.getParameter( "$CDNOP" + j );
					// Each "$CDNOPj" in the condition is replaced by the trimmed value as it
					// stands, without quote escaping.
					condition = replaceString( condition, "$CDNOP" + j, pValue.trim() );
					if( flag )
						cdno += "&$CDNOP" + j + "=" + pValue;
				}
			}
		}
		ArrayList attList = null;
		BaseResult br = null;
		BaseData bd = null;
		ArrayList list = tData.getSdata().getSelectFieldList();
		if( cdnoflag )
		{
			SelectData sData = tData.getSdata();
			// The condition and the extended cdno both go to the DAO, which returns one page of
			// rows plus curPage and the paging HTML.
			br = dao.getRecordList( sData, tableName, condition, cdno, listUrl, ITNO );
			bd = (BaseData)br.getValue( "data" );
			boolean noAtt = tData.getAttList().isEmpty();
			if( !noAtt )//是否有附件字段判断
				attList = tData.getAttList();
			while( bd.next() )
			{
				mytpl.setCycParam( "row", i, "recordId", String.valueOf( bd.getField( i, "recordId" ) ) );
				if( tData.getViewTemplateId() == null || tData.getViewTemplateId().trim().length() == 0 )
					mytpl.setCycParam( "row", i, "href", "'generictableservlet?action=viewRecord" + "&recordId=" + String.valueOf( bd.getField( i, "recordId" ) ) + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + request.getParameter( "$TABLEKEYWORD" ) + "'" );
				else
					mytpl.setCycParam( "row", i, "href", "'gettablerecordinfoservlet?action=viewDocInfo" + "&templateId=" + tData.getViewTemplateId() + "&recordId=" + String.valueOf( bd.getField( i, "recordId" ) ) + "&ITNO=" + ITNO + "&$TABLEKEYWORD=" + request.getParameter( "$TABLEKEYWORD" ) + "'" );
				// Page-aware numbering: page size 10, curPage "2" and row index 4 give 15.
				mytpl.setCycParam( "row", i, "sNo", String.valueOf( i + 1 + sData.getPageSize() * ( Integer.parseInt( (String)br.getValue( "curPage" ) ) - 1 ) ) );
				for( col = 0; col < list.size(); col++ )
				{
					mytpl.setCycParam( "row", i, (String)list.get( col ), String.valueOf( bd.getField( i, (String)list.get( col ) ) ) );
				}
				//判断是否包含附件字段
				if( !noAtt )
					for( int t = 0; t < attList.size(); t++ )
					{
						String field = (String)attList.get( t );
						String fieldValue = String.valueOf( bd.getField( i, field ) ), attFile = "";
						if( fieldValue.indexOf( "a62b" ) > 0 )
						{
							fieldValue = buildAttachmentLinks( request.getParameter( "attTableName" ) != null ? request.getParameter( "attTableName" ) : tableName, fieldValue );
						}
						else if( fieldValue != null && fieldValue.indexOf( "_" ) > 0 )
						{
							attFile = fieldValue.substring( fieldValue.indexOf( "_" ) + 1 );
							attFile = attFile.substring( 0, attFile.indexOf( "." ) );
							if( tData.isExcelTohtml() )
							{
								if( fieldValue.indexOf( ".xls" ) > 0 || fieldValue.indexOf( ".doc" ) > 0 )
									mytpl.setCycParam( "row", i, field + "_E", field + String.valueOf( bd.getField( i, "recordId" ) ) );
								else
									mytpl.setCycParam( "row", i, field + "_E", "n#o" );
							}
							fieldValue = "<a href=\"/downloadServlet?filepath=" + urlEncodePath( fieldValue ) + "&CDNO=" + cdno + "&tableName=" + tableName + "\" target=\"_blank\" class=\"font_a\">" + attFile + "</a>";
						}
						else if( fieldValue != null && "".equals( fieldValue.trim() ) )
						{
							fieldValue = "&nbsp;";
						}
						mytpl.setCycParam( "row", i, field, fieldValue );
						mytpl.setCycParam( "row", i, field + "_V", "<a href=\"javascript:void(0);\" onclick=\"downInfo()\" >" + attFile + "</a>" );
					}
				i++;
			}
		}
		// With no rows, or no query at all, one hidden placeholder row is emitted, with id and
		// href set as well.
		if( i == 0 )
		{
			mytpl.setCycParam( "row", i, "id", "" );
			mytpl.setCycParam( "row", i, "href", "'#'" );
			mytpl.setCycParam( "row", i, "sNo", "" );
			mytpl.setCycParam( "row", i, "isDisPlayTxt", "none" );
			for( col = 0; col < list.size(); col++ )
			{
				mytpl.setCycParam( "row", i, (String)list.get( col ), "" );
			}
		}
		//初始化过滤条件参数
		if( tData.getFilterSql() != null )
		{
			ArrayList filterSqlList = tData.getFilterSql();
			String fStr = dao.getFilterListOption( (String)filterSqlList.get( 0 ), null );
			if( filterSqlList.size() == 1 )
				mytpl.setParam( "filterOptions", fStr );
			mytpl.setParam( "filterOptions1", fStr );
			for( int t = 1; t < filterSqlList.size(); t++ )
				mytpl.setParam( "filterOptions" + ( t + 1 ), dao.getFilterListOption( (String)filterSqlList.get( t ), null ) );
			fStr = null;
			filterSqlList = null;
		}
		if( tData.getCountList() != null )
		{
			ArrayList countList = tData.getCountList();
			for( int t = 0; t < countList.size(); t++ )
			{
				CountData cd = (CountData)countList.get( t );
				mytpl.setParam( "count" + cd.getCountName(), dao.getCount( replaceTableKeyWords( cd.getCountSql(), request ) ) );
			}
			countList = null;
		}
		//赋初始参数
		if( tData.getViewTemplateId() == null || tData.getViewTemplateId().trim().length() == 0 )
			mytpl.setParam( "viewTemplateId", tData.getViewTemplateId() );
		mytpl.setParam( "tableName", tableName );
		mytpl.setParam( "CDNO", cdno );
		mytpl.setParam( "ITNO", ITNO );
		mytpl.setParam( "listUrl", listUrl );
		// curCommunityId defaults to the user's own community when the page does not pass one.
		mytpl.setParam( "curCommunityId", request.getParameter( "curCommunityId" ) == null ? String.valueOf( info.getCommunityId() ) : request.getParameter( "curCommunityId" ) );
		setButtonParams( mytpl, btnIds, info, ITNO );
		//赋初始参数
		setUserParams( mytpl, info, request );
		mytpl.setParam( "$combName", combName );
		if( bd != null )
			bd.clear();
		// When no query ran, br is null, and the paging placeholders are blanked instead of read.
		if( br != null )
		{
			mytpl.setParam( "curPage", (String)br.getValue( "curPage" ) );
			// The hidden isSearchList=n tells later saves to return to recordList instead of
			// searchRecord.
			mytpl.setParam( "page", br.getValue( "page" ) + "<input type=\"hidden\" name=\"isSearchList\" value=\"n\">" );
			br.clear();
		}
		else
		{
			mytpl.setParam( "curPage", "" );
			mytpl.setParam( "page", "" );
		}
		bd = null;
		br = null;
		tData = null;
		list = null;
		attList = null;
		rjdd = null;
		pf.endTemplate( mytpl, out );
	}

	/**
	 * Turns a "a62b"-separated list of stored file names into one download box per file, served by
	 * smartDownloadServlet.do from the folder rtableName. Each name must contain an underscore and
	 * a dot, or the substring calls throw.
	 */
	private String buildAttachmentLinks( String rtableName, String fileValue )
	{
		String showDivStr = "";
		// These are reference comparisons, so they match only those exact string instances; other
		// empty values fall through to the split.
		if( fileValue == "" || fileValue == "无附件" )//没有实质的附件
			return "";
		else
		{
			// Example: "report_91.doca62bplan_92.xls" splits into "report_91.doc" and
			// "plan_92.xls".
			String[] realFileNameStr = fileValue.split( "a62b" );
			// The shown name drops everything from the last underscore to the last dot:
			// "report_91.doc" is shown as "report.doc", while the fn parameter keeps the full
			// stored name.
			for( int i = 1; i <= realFileNameStr.length; i++ )
				showDivStr += "<div class=\"attBox\"><span><a href=\"smartDownloadServlet.do?tableName=" + rtableName + "&fn=" + realFileNameStr[i - 1] + "\"><font color=red>" + realFileNameStr[i - 1].substring( 0, realFileNameStr[i - 1].lastIndexOf( "_" ) ) + realFileNameStr[i - 1].substring( realFileNameStr[i - 1].lastIndexOf( "." ), realFileNameStr[i - 1].length() ) + "</font></a></span></div>";
		}
		return showDivStr;
	}

	/**
	 * Same name trimming as buildAttachmentLinks, but the result is plain text for the
	 * spreadsheet. Example: "a_1.doca62bb_2.xls" gives "a.doc，b.xls".
	 */
	private String buildAttachmentNames( String fileValue )
	{
		String showDivStr = "";
		if( fileValue == "" || fileValue == "无附件" )//没有实质的附件
			return "";
		else
		{
			String[] realFileNameStr = fileValue.split( "a62b" );
			for( int i = 1; i <= realFileNameStr.length; i++ )
			{
				// Every name is followed by a full-width comma, and the last one is removed
				// afterwards.
				showDivStr += realFileNameStr[i - 1].substring( 0, realFileNameStr[i - 1].lastIndexOf( "_" ) ) + realFileNameStr[i - 1].substring( realFileNameStr[i - 1].lastIndexOf( "." ), realFileNameStr[i - 1].length() ) + "，";
			}
			// split always returns at least one element here, so the trailing separator is always
			// removed.
			if( realFileNameStr.length > 0 )
				showDivStr = showDivStr.substring( 0, showDivStr.lastIndexOf( "，" ) );
		}
		return showDivStr;
	}

	/**
	 * POST requests go through the same dispatch, so forms may use either method.
	 */
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		doGet( request, response );
	}

	/**
	 * Literal left-to-right replacement of every non-overlapping occurrence of src with dest. The
	 * input comes back unchanged when it is null or empty, when src is null or empty, when dest is
	 * null, or when str is shorter than src. Example: "a$Xb" with "$X" and "7" gives "a7b".
	 */
	private String replaceString( String str, String src, String dest )
	{
		if( str == null || str.length() == 0 || src == null || src.length() == 0 || dest == null || str.length() < src.length() )
			return str;
		StringBuffer sb = new StringBuffer();
		int i = 0;
		int strL = str.length(), srcL = src.length(), destL = dest.length();
		// compareL is the number of start positions at which a full src could still fit; the
		// characters after the last such position are copied by the tail step below.
		int compareL = strL - srcL + 1;
		int j;
		boolean equals = false;
		int position = 0;
		for( i = 0; i < compareL; i++ )
		{
			equals = false;
			// A match starting at i consumes srcL characters: i jumps to the last matched
			// character, so the loop's increment resumes right after the match and occurrences
			// never overlap.
			if( str.charAt( i ) == src.charAt( 0 ) )
			{
				position = i + 1;
				if( srcL == 1 )
					equals = true;
				for( j = 1; j < srcL; j++ )
					if( str.charAt( position ) == src.charAt( j ) )
					{
						equals = true;
						position++;
					}
					else
					{
						equals = false;
						break;
					}
				if( equals )
				{
					sb.append( dest );
					// position now points just past the match, and the tail copy uses it when the
					// last comparison matched.
					i = i + srcL - 1;
				}
				else
					sb.append( str.charAt( i ) );
			}
			else
				sb.append( str.charAt( i ) );
		}
		// equals reflects only the last start position tried. After a final match, copying resumes
		// at position; otherwise it resumes at compareL, because every earlier character was
		// already appended in the loop.
		if( !equals )
			for( i = compareL; i < strL; i++ )
				sb.append( str.charAt( i ) );
		else
			for( i = position; i < strL; i++ )
				sb.append( str.charAt( i ) );
		return sb.toString();
	}

	/**
	 * Recovers, from a condition fragment, the field names used in the search so the list can
	 * highlight them. Like conditions yield "field-split-term"; other recognised shapes yield just
	 * the field name, and unrecognised parts, such as in lists, are skipped.
	 */
	private ArrayList parseSearchConditions( String cd )
	{
		ArrayList sl = new ArrayList();
		// The split is on " and " with spaces, so a value containing that text would also be cut;
		// empty pieces, such as the one before a leading " and ", are skipped.
		String[] acd = cd.split( " and " );
		String t;
		Matcher matcher;
		for( int i = 0; i < acd.length; i++ )
		{
			if( acd[i].trim().length() == 0 )
				continue;
			t = acd[i].trim();
			//模糊搜索特殊处理
			if( acd[i].indexOf( " like '%" ) >= 0 )
			{
				// Example: "name like '%abc%'" becomes "name-split-abc", the text between "'%" and
				// "%'".
				t = t.substring( 0, t.indexOf( " like " ) ) + "-split-" + t.substring( t.indexOf( "'%" ) + 2, t.indexOf( "%'" ) );
				sl.add( t );
			}
			//日期搜索特殊处理
			else if( acd[i].indexOf( ">= '" ) > 0 )
			{
				// The date range from searchRecordList arrives as "(createTime >= 'B'"; removing
				// the first character drops the bracket and leaves "createTime". The "<=" half
				// fails every test and is skipped.
				t = t.substring( 1, t.indexOf( " >= '" ) );
				sl.add( t );
			}
			//OPT搜索特殊处理
			else if( acd[i].indexOf( " = '" ) > 0 )
			{
				// Equality on a quoted value, as produced for option fields, yields the field
				// before " = '".
				t = t.substring( 0, t.indexOf( " = '" ) );
				sl.add( t );
			}
			else if( acd[i].indexOf( "(" ) == 0 )
			{
				//括号开头的条件取比较符前的字段名
				matcher = Pattern.compile( "[<>=]" ).matcher( t );
				// Another condition that starts with a bracket yields the text between the bracket
				// and the first <, > or =; for example "(age>5)" gives "age". Without such a
				// character, nothing is added.
				if( matcher.find() )
				{
					t = t.substring( 1, matcher.start() );
					sl.add( t );
				}
			}
		}
		return sl;
	}

	/**
	 * Resolves only one community placeholder: $COMMUNITYID when present, otherwise
	 * $COMMUNITYTYPE. A name containing both keeps $COMMUNITYTYPE as written. Example:
	 * "t_$COMMUNITYTYPE" with type 3 becomes "t_3".
	 */
	private String replaceCommunityPlaceholders( String tableName, UserSession info )
	{
		if( tableName.indexOf( "$COMMUNITYID" ) >= 0 )
			tableName = replaceString( tableName, "$COMMUNITYID", String.valueOf( info.getCommunityId() ) );
		else
			tableName = replaceString( tableName, "$COMMUNITYTYPE", String.valueOf( info.getCommunityType() ) );
		return tableName;
	}

	//设置默认值参数
	private void setUserParams( Template mytpl, UserSession info, HttpServletRequest request )
	{
		// Every page gets the same session placeholders, so templates and default-value text can
		// show the user's community, branch, role and names.
		mytpl.setParam( "$COMMUNITYNAME", info.getCommunityName() );
		mytpl.setParam( "$COMMUNITYTYPE", String.valueOf( info.getCommunityType() ) );
		mytpl.setParam( "$COMMUNITYID", String.valueOf( info.getCommunityId() ) );
		mytpl.setParam( "$SHORTNAME", info.getCommunityShortName() );
		mytpl.setParam( "$WORKGROUPID", String.valueOf( info.getBranchId() ) );
		mytpl.setParam( "$WORKGROUP", info.getBranchName() );
		mytpl.setParam( "$USERID", String.valueOf( info.getUserId() ) );
		mytpl.setParam( "$USERNAME", String.valueOf( info.getLoginName() ) );
		mytpl.setParam( "$REALNAME", info.getRealName() );
		mytpl.setParam( "$ROLEID", String.valueOf( info.getRoleId() ) );
		mytpl.setParam( "$ROLENAME", info.getRoleName() );
		mytpl.setParam( "$COMMUNITYTRADETYPE", info.getTradeType() );
		// The raw keyword id is echoed as $TABLEKEYWORD, then resolved through the keyword config
		// into a "|"-separated list of values.
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		if( tableWd != null )
		{
			mytpl.setParam( "$TABLEKEYWORD", tableWd );
			tableWd = XMLTableKeyWordPar.getTableKeyWords( getServletContext().getRealPath( "/" ), tableWd );
		}
		if( tableWd != null )
		{
			StringTokenizer tokenizer = new StringTokenizer( tableWd, "|" );
			int t = 0;
			// At most 100 values are published, as $TABLEKEYWORD1, $TABLEKEYWORD2 and so on; a
			// resolved "A|B" sets $TABLEKEYWORD1=A and $TABLEKEYWORD2=B.
			while( tokenizer.hasMoreTokens() && t < 100 )
			{
				t++;
				mytpl.setParam( "$TABLEKEYWORD" + t, tokenizer.nextToken() );
			}
		}
	}

	/**
	 * Walks the ITNO's numbered buttons "<itno>-1", "<itno>-2" and so on, up to 99. Each button
	 * allowed by btnIds gets its operate value and a "_show" of "block"; every other button gets
	 * "" and "none".
	 */
	private void setButtonParams( Template mytpl, String btnIds, UserSession info, String itno )
	{
		btnIds = nullToEmpty( btnIds );
		GeneralData gd;
		// The walk stops at the first number without button data or with an empty sub id, so
		// button numbers must be consecutive from 1.
		for( int i = 1; i < 100; i++ )
		{
			gd = ItnoDataHash.getBtnData( String.valueOf( info.getCommunityType() ), itno + "-" + i );
			if( gd == null || "".equals( gd.getAdminPurviewSubId() ) )
				break;
			// Commas are added around both sides so only whole ids match: with btnIds "1,12", sub
			// id "2" is not found in ",1,12,".
			if( ( "," + btnIds + "," ).indexOf( "," + gd.getAdminPurviewSubId() + "," ) >= 0 )
			{
				mytpl.setParam( gd.getOperateName(), gd.getOperateValue() );
				mytpl.setParam( gd.getOperateName() + "_show", "block" );
			}
			else
			{
				mytpl.setParam( gd.getOperateName(), "" );
				mytpl.setParam( gd.getOperateName() + "_show", "none" );
			}
		}
	}

	private String nullToEmpty( String str )
	{
		if( str == null )
			return "";
		else
			return str;
	}

	/**
	 * Replaces the quoted placeholders '$TABLEKEYWORD1', '$TABLEKEYWORD2' and so on in a SQL
	 * fragment with the quoted values resolved from the request's keyword id. Example:
	 * "dept='$TABLEKEYWORD1'" with resolved "D01|X" becomes "dept='D01'". A null fragment is
	 * returned as it is.
	 */
	private String replaceTableKeyWords( String cd, HttpServletRequest request )
	{
		String tableWd = request.getParameter( "$TABLEKEYWORD" );
		// The keyword id is resolved even when the request carries none; substitution happens only
		// when a value list comes back.
		tableWd = XMLTableKeyWordPar.getTableKeyWords( getServletContext().getRealPath( "/" ), tableWd );
		if( cd != null && tableWd != null )
		{
			StringTokenizer tokenizer = new StringTokenizer( tableWd, "|" );
			int t = 0;
			while( tokenizer.hasMoreTokens() && t < 100 )
			{
				t++;
				// The quotes are part of both search and replacement, so '$TABLEKEYWORD1' never
				// matches inside '$TABLEKEYWORD10', and unquoted placeholders are left alone.
				cd = replaceString( cd, "'$TABLEKEYWORD" + t + "'", "'" + tokenizer.nextToken() + "'" );
			}
		}
		return cd;
	}

	//表名只取最后一段：空名、"."、".." 都会离开表自己的目录，不合法
	private boolean isFolderName( String name )
	{
		// A null name is checked as the text "null" and so passes.
		String last = new File( String.valueOf( name ) ).getName();
		return last.length() > 0 && !last.equals( "." ) && !last.equals( ".." );
	}

	/**
	 * Escapes a stored file name for use as a query-string value, percent-encoding only %, +,
	 * space, /, #, & and =. Example: "12_a b&c.doc" becomes "12_a%20b%26c.doc".
	 */
	private String urlEncodePath( String str )
	{
		if( str == null || str.length() == 0 )
			return "";
		// "%" is encoded first, so the percent signs added by the later steps are not encoded a
		// second time.
		if( str.indexOf( "%" ) >= 0 )
			str = replaceString( str, "%", "%25" );
		if( str.indexOf( "+" ) >= 0 )
			str = replaceString( str, "+", "%2B" );
		if( str.indexOf( " " ) >= 0 )
			str = replaceString( str, " ", "%20" );
		if( str.indexOf( "/" ) >= 0 )
			str = replaceString( str, "/", "%2F" );
		if( str.indexOf( "#" ) >= 0 )
			str = replaceString( str, "#", "%23" );
		if( str.indexOf( "&" ) >= 0 )
			str = replaceString( str, "&", "%26" );
		if( str.indexOf( "=" ) >= 0 )
			str = replaceString( str, "=", "%3D" );
		return str;
	}

	public void destroy()
	{

	}
}
