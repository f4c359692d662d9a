/*
 * Serves Ajax requests for form option lists and folder trees, writing whatever markup
 * GetOptionListDao returns. Without ajaxAction the request is routed by its parameters: a
 * tableName asks for the options of that table's field, a lone sqlNo for a bare option list, and
 * sqlNo with fieldName for a select, checkbox or radio list. ajaxAction fTree renders the DAO's
 * folder map through FolderTree and substitutes keywords into the result; any other ajaxAction
 * writes nothing. Only doGet is overridden, and requests without a UserSession get the login
 * redirect script.
 */
package com.lanrator.stpm.ajaxSave.view.action;

import com.lanrator.stpm.ajaxSave.dao.GetOptionListDao;
import com.lanrator.stpm.ajaxSave.util.FolderTree;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class AjaxGetOptionList extends HttpServlet {
	private static final String CONTENT_TYPE = "text/xml; charset=GBK";

	public void init() throws ServletException {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		response.setContentType(CONTENT_TYPE);
		request.setCharacterEncoding("GBK");
		HttpSession session = request.getSession();
		UserSession info = (UserSession)session.getAttribute("userSession");
		if(info != null && !"".equals(info)){
		String tableName = request.getParameter("tableName");
		String fieldName = request.getParameter("fieldName");
		String ajaxAction = request.getParameter("ajaxAction");
		if(ajaxAction==null){
		
		if (tableName != null) {
			System.out.println("tableName = " + tableName + " fieldName="
					+ fieldName);
			response.getWriter().write(
					new GetOptionListDao(request).getOptionList(tableName,fieldName));
		} else if(fieldName==null) {
			String sqlNo = request.getParameter("sqlNo");
			response.getWriter().write(
					new GetOptionListDao(request).getOnlyOptionListBySqlNo(sqlNo,info));
		}else{
			
			String sqlNo = request.getParameter("sqlNo");
			String selectedValue = request.getParameter("selectedValue");
			String checkboxNum = request.getParameter("checkboxNum");
			String radioNum = request.getParameter("radioNum");
			
			System.out.println("sqlNo = " + sqlNo + "  selectedValue = " + selectedValue);
			// checkboxNum takes precedence over radioNum, and either must be a decimal integer or
			// parseInt throws NumberFormatException.
			if(checkboxNum!=null){
			response.getWriter().write(
					new GetOptionListDao(request).getCheckBoxOrRadioListBySqlNo(sqlNo,fieldName,(Integer.parseInt(checkboxNum)),info,"checkbox"));
			}else if(radioNum!=null){
				response.getWriter().write(
						new GetOptionListDao(request).getCheckBoxOrRadioListBySqlNo(sqlNo,fieldName,(Integer.parseInt(radioNum)),info,"radio"));
			}else{
				// A non-empty selectedValue chooses the DAO variant that also receives that value.
				if(selectedValue!=null&&!selectedValue.equals("")){
					response.getWriter().write(
							new GetOptionListDao(request).getOptionListBySqlNoHaveDefValue(sqlNo,fieldName,info,selectedValue));
				}else{
					response.getWriter().write(
							new GetOptionListDao(request).getOptionListBySqlNo(sqlNo,fieldName,info));
				}
			}
		 
		}
		}else if(ajaxAction.equals("fTree")){
			String treeType = request.getParameter("treeType");
			// 有关键字
			String kwd = request.getParameter("$KEYWORD");
			String treeSort = request.getParameter("treeSort");
			if(treeType==null){
				return;
			}
			// The map's rootId entry is passed to FolderTree together with the whole map; a
			// missing treeType writes nothing.
			LinkedHashMap hp = new GetOptionListDao(request).getFoldersTree(treeType,treeSort);
			response.getWriter().write(
					replaceKeywords(kwd,new FolderTree().getFolderTree(hp,(String)hp.get("rootId"))));
		}
		}else{
		     PrintWriter out = response.getWriter();
	     	
		     out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
		     out.flush();
		     out.close();
		     out = null;
	     }


	}
	
	// 将str中的$KEYWORD1、$KEYWORD2……依次替换为以|分隔的关键字
	private String replaceKeywords(String keyWord,String str){
		if(keyWord==null||keyWord.trim().length()==0) return str;
		String[] tvals = keyWord.split("\\|", -1);
		for(int t = 1; t <= tvals.length; t++){
			String tval = tvals[t - 1];
			str = replaceAllOccurrences(str,"$KEYWORD"+t,tval);
			
		}
		System.out.println("str = "+str);
		return str;
	}

	// 将str中所有的src替换为dest
	private String replaceAllOccurrences(String str, String src,String dest){
		if(str==null||str.length()==0||src==null||src.length()==0||dest==null
				||str.length()<src.length()) return str;
        StringBuffer sb = new StringBuffer();

        int strL=str.length();
        int srcL = src.length();
        int destL = dest.length();

                // Only positions up to strL-srcL can start a match, so the last srcL-1 characters
                // are copied after the loop.
                int compareL=strL-srcL+1;
                boolean equals=false; // 标记查询值是否与原值一致

                int position =0;
                for(int i=0;i<compareL;i++){
                equals=false; //重新标记查询值
                        if(str.charAt(i)!=src.charAt(0)){//第一个字符不同，直接跳出不判断
                                sb.append(str.charAt(i)); //将原值放入
                                continue;
                        }else{
                                position =i+1;
                                if(srcL==1) { equals=true; } //只有一项的话 直接标记为true
                                for(int j=1;j<srcL;j++){
                                        if(str.charAt(position)!=src.charAt(j)){
                                                equals=false;
                                                break;
                                        }else{
                                                equals=true;
                                                position++;
                                               
                                        }
                                }
                                // After a match, i moves to the match's last character, so the
                                // loop's i++ resumes just past it and matches never overlap.
                                if(equals){
                                  sb.append(dest);
                                  i=i+srcL-1;
                                }else{//如果 不符合 需要将不符合的部分重新复制进去
                                 sb.append(str.charAt(i));
                                }
                        }
                }
                
                // equals reflects only the last loop pass: if that pass matched, copying resumes
                // at position, just past the match, otherwise at compareL. Example: str a$K1b, src
                // $K1, dest X gives strL 5, srcL 3, compareL 3. i=0 copies a; i=1 matches, leaving
                // position 4, and appends X; i jumps to 3 and the loop ends. b is then copied from
                // position 4, giving aXb.
                if(equals==false){
                	for(int i=compareL;i<strL;i++){ sb.append(str.charAt(i)); }
                }else{
                	for(int i=position;i<strL;i++){ sb.append(str.charAt(i)); }
                }
                

        return sb.toString();
	}

	public void destroy() {
	}
}
