/*
 * Serves the two permission sub-item tree pages. doGet, also used for POST, disables caching and
 * reads the session user; for action iniZTree or addZTree it runs a permission check on ITNO
 * before rendering. When that check fails or there is no session user, it writes a script that
 * redirects to the no-permission or login page. Rendering fills an HTML template from RoleZTreeDao
 * output, escaped request parameters and, for the list page, the session user's fields, then
 * writes it to the response.
 */
package com.lanrator.base.Role;

import com.lanrator.base.share.BaseResult;
import com.lanrator.base.share.PubFunction;
import com.lanrator.stpm.login.UserSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import liboys.jsp.Template;

public class RoleZTreeServlet extends HttpServlet {
    private static final String CONTENT_TYPE = "text/html; charset=GBK";

    public void init() throws ServletException {
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	response.setContentType(CONTENT_TYPE);
        response.setHeader("Pragma","No-cache");
        response.setHeader("Cache-Control","no-cache");
        response.setDateHeader("Expires",0);
        // The request encoding must be set before any getParameter call for it to affect parameter
        // decoding.
        request.setCharacterEncoding("GBK");
        HttpSession session = request.getSession();
        
        PrintWriter out = response.getWriter(); 
        UserSession info = (UserSession)session.getAttribute("userSession");
        if (info!=null && !"".equals(info)) {
        	String action = request.getParameter("action");
            String ITNO = request.getParameter("ITNO");	
            PubFunction pf = new PubFunction();
	        
	        // An action other than these two values leaves the response body empty.
	        if (action.equals("iniZTree")) {
	        	if (pf.hasPurview(info,ITNO,1, request))
	        		showZTree(request, info, out, ITNO);
				else
					out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
	        } else if (action.equals("addZTree")) {
	        	if (pf.hasPurview(info,ITNO,1, request))
	        		showAddZTree(request, info, out, ITNO);
				else
					out.println( "<script language='javascript'>location.href='adminlogin.do?action=noPurview';</script>" );
	        }
        } else {
			// With no session user, the script alerts and sends the frame two levels up to the
			// login form.
			out.println("<script language='javascript'>alert('您还没有登陆或帐号闲置过久！请重新登陆');parent.parent.location.href='adminlogin.do?action=loginForm';</script>");
        }
        
        out.flush();
        out.close();
        out = null;
    }

    private void showZTree(HttpServletRequest request, UserSession info, PrintWriter out, String ITNO) {
        
        // Placeholders are delimited by { and }, and template paths resolve against the web
        // application root.
        Template mytpl = new Template(getServletContext().getRealPath("/"),"{","}");
        PubFunction pf = new PubFunction();
		pf.startTemplate(mytpl,"/htm/admin/sysBase/admin_purview_sub/admin_purview_sub_list.html");
		
		RoleZTreeDao zTreeDao = new RoleZTreeDao(request, info);
		BaseResult br = zTreeDao.iniZTree();
		// Node data goes in unescaped because it is already a JavaScript fragment escaped by the
		// DAO.
		mytpl.setParam("purview", String.valueOf(br.getValue("html")));
		Map<String,String> treeAppendHashMap = (HashMap<String,String>)br.getValue("treeAppendHashMap");
		// HashMap iteration order is unspecified, so row_apend rows come out in no fixed node
		// order; each row pairs a node id with its link markup.
		Iterator iter = treeAppendHashMap.entrySet().iterator();
		int i=0;
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			mytpl.setCycParam("row_apend", i, "identify", String.valueOf(entry.getKey()));
			mytpl.setCycParam("row_apend", i, "appendStr", String.valueOf(entry.getValue()));
			i++;
		}
		// With no fragments, a blank row 0 is still set so the row_apend block has values to fill.
		if(i==0) {
			mytpl.setCycParam("row_apend", i, "identify", "");
			mytpl.setCycParam("row_apend", i, "appendStr", "");
		}
		
		String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
		String CDNO = request.getParameter("CDNO");
		String tableName = request.getParameter("tableName");
		// String.valueOf turns a missing parameter into the text "null", which is escaped and
		// shown; ITNO is passed directly, so a missing ITNO stays null.
		mytpl.setParam("$TABLEKEYWORD",escapeHtml(String.valueOf($TABLEKEYWORD)));
		mytpl.setParam("CDNO", escapeHtml(String.valueOf(CDNO)));
		mytpl.setParam("tableName", escapeHtml(String.valueOf(tableName)));
		mytpl.setParam("ITNO", escapeHtml(ITNO));
		mytpl.setParam("$COMMUNITYNAME", info.getCommunityName());
		mytpl.setParam("$COMMUNITYTYPE", String.valueOf(info.getCommunityType()));
		mytpl.setParam("$COMMUNITYID", String.valueOf(info.getCommunityId()));
		mytpl.setParam("$SHORTNAME", info.getCommunityShortName());
		mytpl.setParam("$WORKGROUPID", String.valueOf(info.getBranchId()));
		mytpl.setParam("$WORKGROUP", info.getBranchName());
		mytpl.setParam("$USERID", String.valueOf(info.getUserId()));
		mytpl.setParam("$USERNAME", String.valueOf(info.getLoginName()));
		mytpl.setParam("$REALNAME", info.getRealName());		
		mytpl.setParam("$ROLEID", String.valueOf(info.getRoleId()));
		br.clear();
		br = null;
		pf.endTemplate(mytpl, out);
	}
    
    private void showAddZTree(HttpServletRequest request, UserSession info, PrintWriter out, String ITNO) {
        
        Template mytpl = new Template(getServletContext().getRealPath("/"),"{","}");
        PubFunction pf = new PubFunction();
        String addType = request.getParameter("addType");
        // Any addType other than "addBtn" selects the combination template.
        if(addType.equals("addBtn"))
        	pf.startTemplate(mytpl,"/htm/admin/sysBase/admin_purview_sub/admin_purview_sub_btn_add.html");
        else 
        	pf.startTemplate(mytpl,"/htm/admin/sysBase/admin_purview_sub/admin_purview_sub_cdno_add.html");
		
		RoleZTreeDao zTreeDao = new RoleZTreeDao(request, info);
		mytpl.setParam("purview", zTreeDao.addZTree());
		String $TABLEKEYWORD = request.getParameter("$TABLEKEYWORD");
		String CDNO = request.getParameter("CDNO");
		String tableName = request.getParameter("tableName");
		mytpl.setParam("$TABLEKEYWORD",escapeHtml(String.valueOf($TABLEKEYWORD)));
		mytpl.setParam("CDNO", escapeHtml(String.valueOf(CDNO)));
		mytpl.setParam("tableName", escapeHtml(String.valueOf(tableName)));
		mytpl.setParam("ITNO", escapeHtml(ITNO));
		
		pf.endTemplate(mytpl, out);
	}

    /**
     * Replaces the five HTML-special characters with entities so request values can sit in markup
     * or quoted attributes; for example a<b"c becomes a&lt;b&quot;c. Null passes through
     * unchanged.
     */
    private static String escapeHtml(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests take exactly the same path as GET.
        doGet(request, response);  
    }

    public void destroy() {
    }
}
