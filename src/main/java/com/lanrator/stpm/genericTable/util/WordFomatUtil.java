/*
 * Turns a Word document into a template-based copy by reading its paragraphs, sorting each one by
 * its numbering prefix into a heading level, body text or an attachment line, and collecting the
 * results as ReplaceData entries. For each entry a template paragraph is copied with a
 * label-specific offset, and the label placeholders are then replaced with the collected values.
 * The file is saved, and it is then either merged with an attachment file or copied to the output
 * path. The same build, replace and save sequence also serves records read from the database,
 * using the normal or the shrink template. setReplaceInfo must be fed entries in document order,
 * because row ids depend on the counters it advances.
 */
package com.lanrator.stpm.genericTable.util;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.genericTable.dao.GenericTableDao;
import com.lanrator.stpm.genericTable.data.ObjData;
import com.lanrator.stpm.genericTable.data.ReplaceData;
import com.lanrator.stpm.login.UserSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 用于文件内容的提取和合成的工具类
 *
 */
public class WordFomatUtil {

	/**
	 * Counters, sb, lastTrId and lastClassNum live on the instance and are never reset between calls,
	 * so numbering carries over if one instance handles a second document.
	 */
	String[] num_cn={"一","二","三","四","五","六","七","八","九","十"};
	String[] num={"1","2","3","4","5","6","7","8","9","0"};
	/**
	 * Placeholder keys by index: 0 title, 1 level-4 heading, 2 accumulated body text, 3 level-3, 4
	 * level-2, 5 level-1 heading, 6 attachment header, 7 attachment line.
	 */
	String[] lable={"[#T#]","[#A#]","[#B#]","[#C#]","[#D#]","[#E#]","[#F1#]","[#F2#]"};
	String templatFile=PubUtil.getDataDir()+"upfile/templateDocName/DocTemplate.doc";
	StringBuffer sb=null;
	//需要用到的参数
	int indexA=1;
	/**
	 * Each tIndex field keeps the number last assigned at its level, while the matching index
	 * field holds the next one; child ids are built from the tIndex values.
	 */
	int tIndexA=indexA;
	int indexC=1;
	int tIndexC=indexC;
	int indexD=1;
	int tIndexD=indexD;
	int indexE=1;
	int tIndexE=indexE;
	int indexF=1;
	int indexT=1;
	//上一次生成的trId，未匹配到标识时沿用
	String lastTrId="";

	/**
	 * Gives rd a row id and a display flag from its key and advances the level counters. Only A,
	 * F1 and T entries get an empty display value; every other key gets "none".
	 */
	private void setReplaceInfo(ReplaceData rd) {
		String dis="none";

		// A new level-4 heading restarts numbering below it: with indexA=1 the id is "A1", indexA
		// becomes 2, and C, D and E go back to 1.
		if(lable[1].equals(rd.getKey())) {
			lastTrId="A" + indexA;
			rd.setClientNode(indexA);
			tIndexA=indexA;
			indexA++;
			indexC=1;
			indexD=1;
			indexE=1;

			dis="";
		}else if(lable[2].equals(rd.getKey())){
			// Body text takes the id of the deepest heading opened so far with "_0" appended. For
			// example, after A1 then C then D, indexE is 1 and indexD is 2, so the id is
			// "A1_1_1_0".
			if(indexE>1){
				lastTrId="A" + tIndexA + "_" +tIndexC + "_" +tIndexD + "_" +tIndexE +"_0";
			}else if(indexD>1){
				lastTrId="A" + tIndexA + "_" +tIndexC + "_" +tIndexD +"_0";
			}else if(indexC>1){
				lastTrId="A" +tIndexA + "_" +tIndexC + "_0" ;
			}else {
				lastTrId="A" +tIndexA + "_0" ;
			}
		}else if(lable[3].equals(rd.getKey())){
			// Level-3 id under the current A: the first C after "A1" is "A1_1". It resets D and E
			// so deeper ids start again at 1.
			lastTrId="A" + tIndexA +"_" +indexC  ;
			rd.setClientNode(indexC);
			tIndexC=indexC;
			indexD=1;
			indexE=1;
			indexC++;
		}else if(lable[4].equals(rd.getKey())){
			lastTrId="A" + tIndexA +"_" + tIndexC +"_" +indexD  ;
			rd.setClientNode(indexD);
			tIndexD=indexD;
			indexE=1;
			indexD++;
		}else if(lable[5].equals(rd.getKey())){
			lastTrId="A" + tIndexA +"_" + tIndexC +"_" + tIndexD +"_" +indexE  ;
			rd.setClientNode(indexE);
			tIndexE=indexE;
			indexE++;
		}else if(lable[6].equals(rd.getKey())){
			// The attachment header always gets "F1" and bumps indexF, so the first attachment
			// line after it is numbered from 2.
			lastTrId="F1";
			dis="";
			indexF++;
		}else if(lable[7].equals(rd.getKey())){
			// With indexF=1 initially, a header followed by two lines yields "F1", "F1_2" and
			// "F1_3".
			lastTrId="F1_" +indexF ;
			rd.setClientNode(indexF);
			indexF++;
		}else if(lable[0].equals(rd.getKey())){
			// The first title gets "T1". Afterwards indexT is greater than 1, which
			// getAllParagraphsLines uses to gather later title lines into titleSb.
			lastTrId="T" + indexT;
			rd.setClientNode(indexT);
			indexT++;
			dis="";
		}

		// A key that matches no label keeps the previous lastTrId.
		rd.setTrId(lastTrId);
		rd.setIsDisplay(dis);
	}

	/**
	 * 逐段读取原文档内容，按模板生成新文档
	 * @param oldFile 所需提取的原文档
	 * @param TxtDocFile 新文档
	 * @param AttFile 附件
	 * @param NewFile 提取文件
	 * @return 包含替换字段列表的结果对象
	 */
	@SuppressWarnings("unchecked")
	public ObjData getAllParagraphsLines(String oldFile,String TxtDocFile,String AttFile,String NewFile)
	{
		// Returns obj carrying the field list. If the paragraph read fails, the error obj comes
		// back unchanged, an empty document gives null, and a later failure gives error number 3.
		ArrayList<ReplaceData> list = new ArrayList<ReplaceData>();
		WordBean wb=null;
		WordBean owb=null;
		ObjData obj=null;

		try
		{
			System.out.println("以行为单位读取文件内容，一次读一整行：");
			String tempString = null;
			String nexttTempString = null;

			wb=new WordBean();
			wb.openDocument(oldFile);

			//得到所有段落
			obj = wb.getAllParagraphs();
			String[] ret=null;
			if(obj.getErrorNum()!=0){
				return obj;
			}else {
				ret=(String[])obj.getObj();
			}
			//如果文件为空，则返回
			if(ret==null) return null;
			// obj now holds the result list instead of the paragraph array; after an exception it
			// carries an error number.
			obj.setObj(list);

			// The same WordBean is switched from the source to the template, and all later copy,
			// replace and save calls act on the template.
			wb.openDocument(templatFile);


			boolean titleFlag=true;
			boolean attFlag=false;
			boolean attOtherFlag=false;
			int blankLine=0;
			//获取附件的参数
			boolean haveAttFile=false;

			StringBuffer titleSb=new StringBuffer();
			int retLength = ret.length;
			//逐段处理
			for(int i=0;i<retLength;i++)
			{
				// A null entry ends the text scan and goes to the attachment split in the else
				// branch.
				if(ret[i] != null)
				{
					tempString = this.normalizeLine(ret[i]);
					// The next paragraph, normalized in the same way, lets handleClassLine compare
					// levels. For the last paragraph or a null next entry it is "".
					if(i<retLength-1) {
						nexttTempString = this.normalizeLine(ret[i+1]);
					}else {
						nexttTempString="";
					}

					// The title ends at the first line starting with "一、". That line is then
					// handled below as a level-4 heading, because titleFlag is already false.
					if(titleFlag&&tempString.indexOf("一、")==0){
						wb.moveRight(6);
						if(titleSb.length()!=0){
							wb.CopyText(wb.getParagraphCount()-6);
							System.out.println(wb.getParagraphCount());
							ReplaceData rd=new ReplaceData();
							// titleSb starts with "\n" from its first append, so substring(1)
							// drops that leading newline. The entry is keyed B but gets the fixed
							// id "T1_0" without going through setReplaceInfo.
							rd.setValue(titleSb.toString().substring(1));
							rd.setKey(lable[2]);
							rd.setTrId("T1_0");
							rd.setIsDisplay("");
							list.add(rd);
							titleSb=null;
						}
						titleFlag=false;
					}
					// Before the first "一、", the first non-blank line becomes the title entry and
					// later lines are joined with newlines.
					if(titleFlag&&(tempString.length()>0)){
						System.out.println("T line " + i +1+ ": " + tempString );
						if(indexT>1){
							titleSb.append("\n"+tempString);
						}else {
							ReplaceData rd=new ReplaceData();
							rd.setValue(tempString );
							rd.setKey(lable[0]);
							//设置替换字段的相关信息：例如trid
							setReplaceInfo(rd);
							list.add(rd);
						}
					}else{

						// An "附件：" line opens attachment mode, and within this same iteration it
						// is stored as the F1 header.
						if(tempString.indexOf("附件：")==0){
							attFlag=true;
						}
						// A blank line closes attachment mode. blankLine is reset only when
						// handleClassLine runs, so it counts blank lines since the last body line.
						if(tempString.length()==0){
							blankLine++;
							System.out.println("line " + i +1+ ": " + tempString.length() +"|" );
							if(attFlag){
								attOtherFlag=false;
								attFlag=false;
							}
							//跳出循环，停止所有内容提取
							if(blankLine>50){
								break;
							}
						}else{
							if(attFlag){
								// Pending body text is flushed first so that it keeps its B entry
								// before the attachment entries.
								if(tempString.indexOf("附件：")==0){
									//先保存之前累积的内容
									flushPendingText(wb, list);

									attOtherFlag=true;
									wb.CopyText(wb.getParagraphCount()-1);
									ReplaceData rd=new ReplaceData();
									rd.setKey(lable[6]);
									rd.setValue("\n" + tempString);
									setReplaceInfo(rd);
									list.add(rd);
								}else if(attOtherFlag){
									// Each non-blank line after the header becomes an F2 entry
									// until a blank line arrives.
									wb.CopyText(wb.getParagraphCount());
									ReplaceData rd=new ReplaceData();
									rd.setKey(lable[7]);
									rd.setValue(tempString);
									setReplaceInfo(rd);
									list.add(rd);
								}else {
									attFlag=false;
									blankLine=0;
									this.handleClassLine(tempString, wb, list, nexttTempString);
								}
							}else{
								blankLine=0;
								this.handleClassLine(tempString, wb, list, nexttTempString);
							}
						}
					}

				}else{

					// dealWordParagraph gets the source path, the index of the null paragraph, the
					// attachment path and obj. Its result decides later whether to merge or copy.
					owb=new WordBean();
					//对附件进行分页（如果没有附件则不分）
					haveAttFile=owb.dealWordParagraph(oldFile, i, AttFile, obj);
					owb.closeDocumentWithoutSave();
					owb.close();
					owb=null;
					break;
				}
			}
			//保存最后累积的内容
			flushPendingText(wb,list);

			//向替换字段传送内容
			System.out.println("list.size() " + list.size());
			for(int i=0;i<list.size();i++){
				// Moving the cursor to the document head before each replaceText gives every key a
				// search from the same starting point.
				wb.moveStart();//移动到文档头
				ReplaceData rd=list.get(i);
				wb.replaceText(rd.getKey(), rd.getValue());
			}

			// This runs only after every placeholder has been replaced, and the database-driven
			// methods use the same order.
			wb.deleteParagraphsBackwards(8);

			//保存由word模板生成的文件
			wb.saveAsDoc(TxtDocFile);

			// With an attachment, the saved file and AttFile are merged into NewFile using the
			// page type held in obj; otherwise the saved file is copied byte for byte.
			if(haveAttFile){

				List fileList=new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile,obj.getAttPageType());

				return obj;
			}else {
				copyFile(new File(TxtDocFile),new File(NewFile) );
				return obj;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			list=null;
			if(obj!=null){
				obj.setErrorNum(3);
				obj.setErrorInfo("文档生成失败：" + e.getMessage());
			}
		}
		finally{
			// This cleanup also runs after the early returns inside try, so the WordBean is closed
			// on every path.
			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb=null;
		}
		return obj;

	}

	//保存之前累积的内容
	private void flushPendingText(WordBean wb,ArrayList<ReplaceData> list){
		// Emits the body text gathered since the last heading as one B entry under the current
		// heading's id. sb begins with "\n", which substring(1) removes, and sb is set to null so
		// the next paragraph starts a new buffer.
		if(sb!=null&&sb.length()!=0){
			
			wb.CopyText(wb.getParagraphCount()-6);
			ReplaceData rd=new ReplaceData();
			rd.setKey(lable[2]);
			rd.setValue(sb.toString().substring(1));
			setReplaceInfo(rd);
			list.add(rd);
			sb=null;
		}
	}
	//上一行的层级值
	private int lastClassNum=0;
	
	/**
	 * Decides whether a body line is a heading. Level 4 always counts. Levels 3 to 1 count only
	 * when the line outranks the next one, or, if the next one is "", the previous one. Any other
	 * line is appended to sb.
	 */
	private void handleClassLine(String value,WordBean wb,ArrayList<ReplaceData> list,String nexttTempString){
		boolean litleTitle=false;
		boolean istitle=false;
		
		if( null==nexttTempString) {
			nexttTempString="";
		}
		//判断标题所属类别
		int classNum=classify(value);
		// Example: "（一）…" (3) followed by "1.…" (2) or plain text (0) is a heading, but followed
		// by "（二）…" (3) it becomes body text.
		int classNumNext=classify(nexttTempString);
		System.out.println(value);
		System.out.println("classNum=" + classNum + "|classNumNext="+classNumNext);
		
		//判断大类标题或小类标题(无标记格式)
		istitle=classNum>classNumNext;
		//最后一段没有下一行可比较，改与上一行的层级比较
		if( "".equals(nexttTempString)) {
			// The last paragraph, or one before a blank or null entry, uses lastClassNum instead.
			// A "1.…" line after plain text (0) still counts as a heading.
			if(classNum>lastClassNum) {
				istitle=true;
			}else {
				istitle=false;
			}
		}
		//保存上次的层级值
		lastClassNum=classNum;
	
		// Every heading first flushes pending text so that the text stays with the previous
		// heading. The CopyText offsets (7, 5, 4, 3) match copyForLabel.
		if(classNum==4) {
			flushPendingText(wb,list);
			wb.CopyText(wb.getParagraphCount()-7);
			ReplaceData rd=new ReplaceData();
			rd.setKey(lable[1]);
			setReplaceInfo(rd);
			rd.setValue(value);
			list.add(rd);
			litleTitle=true;
		}else if(classNum==3&&istitle) {
			flushPendingText(wb, list);

			wb.CopyText(wb.getParagraphCount()-5);
			ReplaceData rd=new ReplaceData();
			rd.setKey(lable[3]);
			setReplaceInfo(rd);
			rd.setValue(value);
			list.add(rd);
			litleTitle=true;
		}else if(classNum==2&&istitle){
			flushPendingText(wb, list);
			wb.CopyText(wb.getParagraphCount()-4);
			ReplaceData rd=new ReplaceData();
			rd.setKey(lable[4]);
			setReplaceInfo(rd);
			rd.setValue(value);
			list.add(rd);
			litleTitle=true;
		}else if(classNum==1&&istitle){
			flushPendingText(wb,list);
			wb.CopyText(wb.getParagraphCount()-3);
			ReplaceData rd=new ReplaceData();
			rd.setKey(lable[5]);
			setReplaceInfo(rd);
			rd.setValue(value);
			list.add(rd);
			litleTitle=true;
		}
		// Text that is not a heading waits in sb until the next heading, an attachment header or
		// the end of the scan.
		if(!litleTitle){
			//若不是标题，则累积段落作为前一个字段的内容。
			if(sb==null)sb=new StringBuffer();
			sb.append("\n"+value);
		}
	}

	//规范化段落开头的序号标记
	private String normalizeLine(String tempString){
		// Makes numbering marks uniform so classify can recognize them. Each check looks only at
		// the first occurrence, but replace changes every occurrence in the line.
		if(null==tempString) {
			return "";
		}
		if(tempString.indexOf("(")==0){
			//直接出现在首位的左括号标记为中文括号
			tempString=tempString.replace("(", "（");
		}
		// For example, "(3)abc" becomes "（3）abc": the opening bracket is at index 0, and the first
		// ")" is at index 2, which lies within 1 to 4.
		if(tempString.indexOf(")")>0&&tempString.indexOf(")")<5){
			//有限制地将将一些放在序号首位的标记为全角
			tempString=tempString.replace(")", "）");
		}

		if(tempString.indexOf("．")>0&&tempString.indexOf("．")<5){
			//有限制地将一些放在序号首位的标记为半角
			//将可能是全角转为半角
			tempString=tempString.replace("．", ".");
		}
		//序号为数字时，将顿号替换为点号
		int tl=tempString.indexOf( "、");
		// "1、总则" becomes "1.总则" because the text before "、" is numeric, so classify later rates it
		// level 2. "一、总则" fails isNumeric and stays level 4.
		if(tl>0&&tl<3&&isNumeric(tempString.substring(0,tl).trim())){
			tempString=tempString.replace("、", ".");
		}
		return tempString;
	}
	/**
	 * Exact string match, used to test single characters against num_cn and num.
	 */
	private boolean containsStr(String[]array,String str){
		for(int i=0;i<array.length;i++){
			if(array[i].equals(str))
				return true;
		}
		return false;
	}
	
	//根据标识将内容分类：归于哪一个Level
	private int classify(String line){
		// Returns 4 for a Chinese numeral before "、", 2 for digits before ".", 3 or 1 for a
		// Chinese numeral or digits inside full-width brackets, and 0 otherwise.
		boolean flag=false;
		int labelA = line.indexOf( "、");
		int labelD=line.indexOf(".");
		int labelCE1=line.indexOf("（");
		int labelCE2=line.indexOf("）");
		//A
		if(labelCE1!=0&&labelA>0&&labelA<4){
			// Every character before "、" must be one of num_cn. "十一、" passes, while "第一、" returns
			// 0 at once.
			for(int i=0;i<labelA;i++){
				String ele=line.substring(i, i+1);
				if(!containsStr(num_cn,ele)){
					return 0;
				}
			}
			return 4;
			//D
		}else if(labelCE1!=0&&labelD>0&&labelD<3){
			// The "." must be at index 1 or 2, so "2.…" and "12.…" give 2, while "123.…" gives 0.
			for(int i=0;i<labelD;i++){
				String ele=line.substring(i, i+1);
				if(!containsStr(num,ele)){
					return 0;
				}
			}
			return 2;
		//C或E
		}else if(labelCE1==0&&labelCE2>1){
			// The text between index 1 and the closing bracket is tested first for Chinese
			// numerals: "（三）" gives 3, "（12）" gives 1, and "（a）" gives 0.
			flag=true;
			for(int i=1;i<labelCE2;i++){
				String ele=line.substring(i, i+1);
				if(!containsStr(num_cn,ele)){
					flag=false;
					break;
				}
			}
			if(flag)
				return 3;
			//判断是否全是数字
			flag=true;
			for(int i=1;i<labelCE2;i++){
				String ele=line.substring(i, i+1);
				if(!containsStr(num,ele)){
					flag=false;
					break;
				}
			}
			if(flag)
				return 1;
			else
				return 0;
		}
		return 0;
	}

	/**
	 * 从数据库中读取内容并写入文档中
	 * @param main_id 父文档ID
	 * @param TxtDocFile 新文档
	 * @param AttFile 附件
	 * @param NewFile 提取文件
	 * @param request 
	 * @param info 用户信息
	 * @param attPageType 附件编号类型
	 * @return 从数据库读取的替换字段列表，出错时返回null
	 */
 
	public ArrayList<ReplaceData> getDbValueToDoc(int main_id,String TxtDocFile,String AttFile,String NewFile,HttpServletRequest request, UserSession info,int attPageType)
	{
		// Rebuilds the document from stored entries: first one pass that copies template
		// paragraphs per key, then one pass that replaces values. Whether AttFile exists decides
		// between merging and copying. It returns null on any exception.
		WordBean wb=null;
		String labelString=null;
		ArrayList<ReplaceData> dblist=null;

		try
		{
			System.out.println("以行为单位读取文件内容，一次读一整行：");

			wb=new WordBean();

			wb.openDocument(this.templatFile);
			//从数据库中读取内容
			dblist = new GenericTableDao(request, info).getDocRecordList(main_id, "");

			// The structure follows the stored order: T moves right by 6, F1 and F2 copy at
			// count-1 and count, and the other keys go through copyForLabel.
			for(int i=0;i<dblist.size();i++){
				labelString=dblist.get(i).getKey();
				if(labelString.equals(lable[0])){
					wb.moveRight(6);
				}else if(labelString.equals(lable[6])){
					wb.CopyText(wb.getParagraphCount()-1);
				}else if(labelString.equals(lable[7])){
					wb.CopyText(wb.getParagraphCount());
				}else{
					this.copyForLabel(labelString, wb);
				}
			}
			

			// All copying is done before any replacement begins, in the same order as
			// getAllParagraphsLines.
			for(int i=0;i<dblist.size();i++){
				wb.moveStart();//移动到文档头
				ReplaceData rd=dblist.get(i);
				wb.replaceText(rd.getKey(), rd.getValue());
			}

			wb.deleteParagraphsBackwards(8);

			//保存由word模板生成的文件

			System.out.println(TxtDocFile);
			wb.saveAsDoc(TxtDocFile);
			System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			File f = new File(AttFile);
			// Unlike the extraction path, the choice to merge depends only on whether AttFile
			// exists on disk.
			if(f.exists()){
				List fileList=new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile,attPageType);
			}else {
				this.copyFile(new File(TxtDocFile),new File(NewFile) );
			}
			System.out.println("dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally{

			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb=null;

		}
		return dblist;
	}


	/**
	 * Follows the same steps as getDbValueToDoc but uses the shrink template and a list supplied
	 * by the caller. A null list fails inside try and yields false.
	 */
	public boolean createShrinkFile(ArrayList<ReplaceData> dblist,String TxtDocFile,String AttFile,String NewFile,int attPageType)
	{
		WordBean wb=null;
		String labelString=null;

		try
		{
			System.out.println("以行为单位读取文件内容，一次读一整行：");
		
			wb=new WordBean();
			wb.openDocument(PubUtil.getDataDir()+"upfile/templateDocName/DocTemplate_shrink.doc");

			for(int i=0;i<dblist.size();i++){
				labelString=dblist.get(i).getKey();
				if(labelString.equals(lable[0])){
					wb.moveRight(6);
				}else if(labelString.equals(lable[6])){
					wb.CopyText(wb.getParagraphCount()-1);
				}else if(labelString.equals(lable[7])){
					wb.CopyText(wb.getParagraphCount());
				}else{
					this.copyForLabel(labelString, wb);
				}
			}
		
			for(int i=0;i<dblist.size();i++){
				wb.moveStart();//移动到文档头
				ReplaceData rd=dblist.get(i);
				wb.replaceText(rd.getKey(), rd.getValue());
			}

			wb.deleteParagraphsBackwards(8);

			//保存由word模板生成的文件

			System.out.println(TxtDocFile);
			wb.saveAsDoc(TxtDocFile);
			System.out.println("createLitleFile @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
			File f = new File(AttFile);
			if(f.exists()){
				List fileList=new ArrayList();
				fileList.add(TxtDocFile);
				fileList.add(AttFile);
				wb.UniteDoc(fileList, NewFile,attPageType);
			
			}else {
				this.copyFile(new File(TxtDocFile),new File(NewFile) );
			
			}
			
			System.out.println("createLitleFile dddddddddddddddddddddddddddddddddddddddddddddddddddddddddddd");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			
			return false;
		}
		finally{

			wb.closeDocumentWithoutSave();
			wb.close();
			wb.releaseCom();
			wb=null;
		

		}
		return true;
	}
	/**
	 * Maps heading and body keys to their copy offset from the paragraph count: A 7, B 6, C 5, D
	 * 4, E 3. Any other key copies nothing.
	 */
	private void copyForLabel(String label,WordBean wb){
		if(label.equals(lable[1])){
			wb.CopyText(wb.getParagraphCount()-7);
		}else if(label.equals(lable[2])){
			wb.CopyText(wb.getParagraphCount()-6);
		}else if(label.equals(lable[3])){
			wb.CopyText(wb.getParagraphCount()-5);
		}else if(label.equals(lable[4])){
			wb.CopyText(wb.getParagraphCount()-4);
		}else if(label.equals(lable[5])){
			wb.CopyText(wb.getParagraphCount()-3);
		}
	}
	/**
	 * 复制文件。
	 * @param sourceFile：源文件
	 * @param targetFile：目标文件
	 * @throws IOException：文件对象异常
	 */
	public  void copyFile(File sourceFile, File targetFile) throws IOException{
		// Creates or overwrites targetFile with the bytes of sourceFile, and closes both streams
		// in finally, even when reading or writing fails.
		BufferedInputStream inBuff = null;
		BufferedOutputStream outBuff = null;
		try {
			// 新建文件输入流并对它进行缓冲
			inBuff = new BufferedInputStream(new FileInputStream(sourceFile));

			// 新建文件输出流并对它进行缓冲
			outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));

			// 缓冲数组
			byte[] b = new byte[1024 * 5];
			int len;
			// Copies in 5 KB chunks, writing only the len bytes actually read.
			while ((len = inBuff.read(b)) != -1) {
				outBuff.write(b, 0, len);
			}
			// 刷新此缓冲的输出流
			outBuff.flush();
		} finally {
			// 关闭流
			if (inBuff != null)
				inBuff.close();
			if (outBuff != null)
				outBuff.close();
		}
	}
	//判断是否数字
	private boolean isNumeric(String str) {
		try
		{
			// Integer parsing serves as the test, so "12" passes, while an empty, non-digit or
			// out-of-range string returns false.
			Integer.valueOf(str);
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}
}
