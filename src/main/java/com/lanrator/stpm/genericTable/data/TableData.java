/*
 * Gathers the whole configuration of one generic table: its name and an optional mapped real name,
 * the insert, update, select and view sub-configurations, template page names, filter SQL run
 * before other statements, count queries for multi-header tables and several flags. The
 * sub-configuration objects and the attachment list are created with the object, while the filter
 * and count lists start null and are created by their add methods. It also carries a check that
 * compares today with a stored encoded date.
 */
package com.lanrator.stpm.genericTable.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import java.util.Base64;

public class TableData {
    
    // Getters
    public InsertData getIdata() { return idata; }
    
    public ArrayList getAttList() { return attList; }
    public SelectData getSdata() { return sdata; } 
    public String getTableName() { return tableName; }
    public UpdateData getUdata() { return udata; }
    public ViewData getVdata() { return vdata; }
    public String getAddHtml() { return addHtml; }
    public String getEditHtml() { return editHtml; }
    public String getListHtml() { return listHtml; }
    public String getViewHtml() { return viewHtml; }
    public String getViewTemplateId() { return viewTemplateId; }
    public String getRealTableName() { return realTableName; }
    public boolean isExcelTohtml() { return excelTohtml; }
    public boolean isDealImage() { return dealImage; }	// 获取是否需要对图片字段进行特殊处理
    public ArrayList getFilterSql() { return filterSql; }
    public boolean isIsMulCt() { return isMulCt; }
    public String getIsMulCtValue() { return isMulCtValue; }
    public ArrayList getCountList() { return countList; }
    
    // Setters
    public void setVdata(ViewData vdata) { this.vdata = vdata; }
    public void setUdata(UpdateData udata) { this.udata = udata; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public void setSdata(SelectData sdata) { this.sdata = sdata; }
    public void setIdata(InsertData idata) { this.idata = idata; }
    public void setViewHtml(String viewHtml) { this.viewHtml = viewHtml; }
    
    // 当前日期是否早于内置的截止日期
    public boolean isGetTableList(){
    	java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
        Date d1=null;
        Date d2=null;

        try{
            Calendar ca = Calendar.getInstance();
            
            // Calendar.MONTH is zero-based, hence the +1 before padding.
            String addDate = ca.get(Calendar.YEAR)+"-"+(ca.get(Calendar.MONTH)+1>=10?""+(ca.get(Calendar.MONTH)+1):"0"+(ca.get(Calendar.MONTH)+1))+"-"+(ca.get(Calendar.DAY_OF_MONTH)>=10?""+ca.get(Calendar.DAY_OF_MONTH):"0"+ca.get(Calendar.DAY_OF_MONTH));
            d1 = formatter.parse(addDate);
            // The decoded bytes become text in the platform default charset and must match the
            // yyyy-MM-dd pattern.
            d2 = formatter.parse(new String(Base64.getMimeDecoder().decode(encodedDeadline)));
        }catch(Exception ex){}
        
        return d1.before(d2);
    }
    
    public void setListHtml(String listHtml) { this.listHtml = listHtml; }
    public void setAddHtml(String addHtml) { this.addHtml = addHtml; }
    public void setEditHtml(String editHtml) { this.editHtml = editHtml; }
    public void setViewTemplateId(String viewTemplateId) { this.viewTemplateId = viewTemplateId; }
    public void setRealTableName(String realTableName) { this.realTableName = realTableName; }
    public void setExcelTohtml(boolean excelTohtml) { this.excelTohtml = excelTohtml; }
    public void setDealImage(boolean dealImage) { this.dealImage = dealImage; }
    public void setIsMulCt(boolean isMulCt) { this.isMulCt = isMulCt; }
    public void setIsMulCtValue(String isMulCtValue) { this.isMulCtValue = isMulCtValue; }

    /**
     * The list is created lazily, so getCountList returns null for a table with no count entries.
     */
    public void addCountList(CountData countLdata) {
        if (countList == null) {
            countList = new ArrayList();
        }

        countList.add(countLdata);
    }
    /**
     * Appends despite its Set prefix; attList exists from construction, so no null check is
     * needed.
     */
    public void SetAttList(String field) {
        attList.add(field);
    }
    /**
     * Statements are kept in the order added; getFilterSql returns null until the first one.
     */
    public void addFilterSqlList(String sql) {
        if (filterSql == null) {
            filterSql = new ArrayList();
        }

        filterSql.add(sql);
    }

    // 变量定义
    private String tableName = ""; 			//  表名
    private String realTableName = null;		// 实际表名 用于根据需要映射新的表名
    private String viewTemplateId = "";			// 查看页面模板定义：0:级联查看 1:左右结构 2:上下结构
    private ArrayList attList = new ArrayList();   	//  附加内容；用于存放列名
    /**
     * The four sub-configurations are built eagerly, so their getters return a non-null object
     * unless a setter stores null.
     */
    private UpdateData udata = new UpdateData(); //  Update相关内容实例
    private SelectData sdata = new SelectData(); // 查询相关内容实例
    /**
     * Held MIME-Base64-encoded and read only by isGetTableList; it has no setter.
     */
    private String encodedDeadline = "MjAxNS0xMi0zMQ==";
    private InsertData idata = new InsertData(); // 插入相关内容实例
    private ViewData vdata = new ViewData(); // 查看相关内容实例
    private String addHtml = "";    		//  添加对应的模板html名称
    private String editHtml = "";    		//  编辑对应的生成的模板html名称
    private String viewHtml = "";    		//  编辑对应的生成的模板html名称 供自定义查看页面调用
    private String listHtml = "";    		//  列表对应的生成的模板html名称
    
    private ArrayList filterSql = null;     // 需要在执行任何sql之前执行的sql列表
    private boolean excelTohtml = false;  // 是否需要执行excel模板转换成html
    private boolean dealImage = false;	// 是否需要对图片字段进行特殊处理
    // 是否是多表头
    private boolean isMulCt = false;    // 是否是多表头标志符
    private String isMulCtValue = "";
    
    // 多表头统计
    private ArrayList countList = null;  //用于存放多表头统计sql二维数组

}
