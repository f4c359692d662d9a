/*
 * Parses WEB-INF/conf/report.xml into ReportTableTemplateData objects and serves them by report id
 * from a static cache. The first call to getXMLReportDataByTemplateId runs loadConfig. loadConfig
 * builds the JDOM tree, and parseTemplates then walks each reportTemplate element, filling the
 * tables itself and handing DefValueList and excelExport to parseDefaultValues and parseExcelData
 * before caching the template. Once the cache is set, later calls only read it, and nothing in
 * this class reloads it.
 */
package com.lanrator.stpm.report.util;

import com.lanrator.stpm.report.data.DefaultFieldData;
import com.lanrator.stpm.report.data.ExcelData;
import com.lanrator.stpm.report.data.ExcelFieldsData;
import com.lanrator.stpm.report.data.ReportTableTemplateData;
import com.lanrator.stpm.report.data.TitleData;
import com.lanrator.stpm.workflow.data.ViewData;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * <p>Title: 通用报告表单的通用功能方法类，用 SAXBuilder 对象解析XML，整合HashMap</p>
 *
 * <p>Description: 主要取得HashMap(聚合了多个ArrayList)，其中为从XML文件中获得</p>
 */

public class ReportTablePar {

    /**
     * Element and attribute names the parser expects in report.xml; changing one changes which XML
     * name is read.
     */
    private String templateTag = "reportTemplate";
    private String reportIdAttr = "reportId";
    private String reportTitleAttr = "reportTitle";
    private String parameterListAttr = "parameterList";
    private String reportFieldsAttr = "reportFields";
    private String reportListHtmlAttr = "reportListHtml";
    private String reportCreateHtmlAttr = "reportCreateHtml";
    private String reportViewHtmlAttr = "reportViewHtml";
    private String tableTag = "table";
    private String tableNameAttr = "tableName";
    private String rowNameAttr = "rowName";
    private String fieldsAttr = "fields";
    private String defValueListTag = "DefValueList";
    private String defaultValueTag = "defaultValue";
    private String fieldAttr = "field";
    private String isUnitAttr = "isUnit";

    /**
     * Names used inside the excelExport element; fieldsAttr and reportFieldsAttr above are reused
     * there too.
     */
    private String excelExportTag = "excelExport";
    private String sheetNameAttr = "sheetName";
    private String excelTemplateAttr = "excelTemplate";
    private String nameAttr = "name";
    private String xAttr = "x";
    private String yAttr = "y";
    private String titleTag = "title";
    private String excelFieldsTag = "excelFields";
    private String excelNumberFieldsAttr = "excelNumberFields";

    //全局的对象聚合HashMap
    private static HashMap reportCache =
            null;

    /**
     * Rebuilds reportCache from the file under the given web root. Any exception is only printed,
     * so callers can tell a failed first load only because reportCache is still null.
     */
    private void loadConfig(String realpath) {
        try {
            SAXBuilder builder = new SAXBuilder();
            //禁止解析外部实体
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element root = null;
            // realpath is joined with a separator, so "/web" and "/web/" both reach
            // "/web/WEB-INF/conf/report.xml".
            String path = realpath + "/WEB-INF/conf/report.xml";
            Document doc = builder.build(new File(path));
            root = doc.getRootElement();
            // Created only after the build succeeds, so a missing or unreadable file leaves
            // reportCache null and the next request tries again. An exception thrown later inside
            // parseTemplates leaves the templates stored so far in the map, and they stay cached.
            reportCache = new HashMap();
            parseTemplates(root);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //取得所有通用表面的模版类数据对象--ReportTableTemplateData
    private void parseTemplates(Element root) {
        // Only direct reportTemplate children of the root are read. Each is stored under its
        // reportId, so a later template with the same id replaces an earlier one, and a template
        // without reportId goes under a null key.
        List templateList = root.getChildren(templateTag);
        Iterator it = templateList.iterator();
        while (it.hasNext()) {
            ReportTableTemplateData tData = new ReportTableTemplateData();
            Element templateEle = (Element) it.next();
            // A missing attribute comes back as null and is stored as null, overriding the field
            // initializer.
            tData.setReportId(templateEle.getAttributeValue(reportIdAttr));
            tData.setReportTitle(templateEle.getAttributeValue(reportTitleAttr));
            tData.setReportListHtml(templateEle.getAttributeValue(
                    reportListHtmlAttr));
            tData.setReportCreateHtml(templateEle.getAttributeValue(
                    reportCreateHtmlAttr));
            tData.setReportViewHtml(templateEle.getAttributeValue(
                    reportViewHtmlAttr));

            // parameterList is split on '|' and reportFields on ','; StringTokenizer drops empty
            // tokens, so "a||b" yields just the two parameters a and b.
            if (templateEle.getAttributeValue(parameterListAttr) != null) {
                StringTokenizer pTokenizer = new StringTokenizer(templateEle.
                        getAttributeValue(parameterListAttr), "|");
                while (pTokenizer.hasMoreTokens()) {
                    tData.setParameter(pTokenizer.nextToken());
                }
            }
            if (templateEle.getAttributeValue(reportFieldsAttr) != null) {
                tData.setReportInsertFields(templateEle.getAttributeValue(
                        reportFieldsAttr));
                StringTokenizer rTokenizer = new StringTokenizer(templateEle.
                        getAttributeValue(reportFieldsAttr), ",");
                while (rTokenizer.hasMoreTokens()) {
                    tData.setReportField(rTokenizer.nextToken());
                }
            }

            List tableList = templateEle.getChildren(tableTag);
            Iterator table = tableList.iterator();
            while (table.hasNext()) {
                ViewData vdata = new ViewData();
                Element tableEle = (Element) table.next();
                vdata.setTableName(tableEle.getAttributeValue(tableNameAttr));
                vdata.setRowName(tableEle.getAttributeValue(rowNameAttr));
                // A table element needs a fields attribute: a null value makes the StringTokenizer
                // constructor throw, which ends the whole load.
                StringTokenizer tokenizer = new StringTokenizer(tableEle.
                        getAttributeValue(fieldsAttr), ",");
                while (tokenizer.hasMoreTokens()) {
                    vdata.SetViewFieldList(tokenizer.nextToken());
                }
                // The element's trimmed text becomes the view SQL, so the query is written as the
                // body of the table element.
                vdata.setViewSql(tableEle.getTextTrim());

                tData.setTableListByViewData(vdata);
            }

            //解析默认值数据
            parseDefaultValues(templateEle, tData);
            //解析excel导出相关参数
            parseExcelData(templateEle, tData);
            // Stored only after the defaults and Excel settings are parsed, so an exception in
            // either keeps this template out of the cache.
            reportCache.put(tData.getReportId(), tData);
        }
    }

    //取得默认值数据
    private void parseDefaultValues(Element templateEle,
                                    ReportTableTemplateData tData) {
        // Reads only the first DefValueList child; without one, haveDefValue stays false and the
        // map stays empty.
        Element defListEle = templateEle.getChild(defValueListTag);
        if (defListEle != null) {
            List defList = defListEle.getChildren(defaultValueTag);
            System.out.println("defList size = " + defList.size());
            if (defList.size() > 0) {
                tData.setHaveDefValue(true);
                for (int i = 0; i < defList.size(); i++) {
                    Element defEle = (Element) defList.get(i);
                    DefaultFieldData defData = new DefaultFieldData();
                    // isUnit becomes true for y or Y; any other value, or no attribute, leaves it
                    // false.
                    if (defEle.getAttributeValue(isUnitAttr) != null &&
                        defEle.getAttributeValue(isUnitAttr).equalsIgnoreCase("y")) {
                        defData.setIsUnit(true);
                    }
                    defData.setSql(defEle.getTextTrim());
                    // The field attribute must hold exactly three '|' separated parts,
                    // name|type|opttype. "qty|int|auto" fills all three, but "qty||auto" counts
                    // only two tokens because empty tokens are skipped, so it goes to the else
                    // branch. A missing field attribute throws from the constructor.
                    StringTokenizer fieldtokenizer = new StringTokenizer(defEle.
                            getAttributeValue(fieldAttr), "|");
                    if (fieldtokenizer.countTokens() == 3) {
                        String fieldName = fieldtokenizer.nextToken();
                        String fieldType = fieldtokenizer.nextToken();
                        String opttype = fieldtokenizer.nextToken();
                        defData.setFieldName(fieldName);
                        defData.setFieldType(fieldType);
                        defData.setOpttype(opttype);
                    }
                    else {
                        // The malformed rule is still stored below with its SQL and flag, but its
                        // name, type and opttype keep their initial values, so all malformed rules
                        // of a template share one key and the last one wins.
                        System.out.println(
                                "配置文件中report.xml 通用表单添加记录配置部分defaultValue field中不是3项 ： " +
                                defEle.getAttributeValue(fieldAttr)
                                + "默认值初始化失败！");
                    }
                    tData.addReportDefaulValueList(defData.getFieldName(),
                                                   defData);
                }
            }
        }
    }

    //最外成循环取得单个表单的导出模板、内容区、标题的所有数据
    private void parseExcelData(Element templateEle,
                                ReportTableTemplateData tData) {
        // Both objects are created even without an excelExport element. In that case tData gets an
        // empty ExcelData whose own ExcelFieldsData is used, so getExcelData and
        // getExcelFieldsData never return null for a template built here.
        ExcelData data = new ExcelData();
        ExcelFieldsData fdata = new ExcelFieldsData();
        Element EleExp = templateEle.getChild(excelExportTag);
        if (EleExp != null) {
            data.setSheetName(EleExp.getAttributeValue(sheetNameAttr));
            data.setExcelTamplate(EleExp.getAttributeValue(excelTemplateAttr));

            //获取标题数据
            List titleList = EleExp.getChildren(titleTag);
            System.out.println("defList size = " + titleList.size());
            if (titleList.size() > 0) {
                // Each title needs integer x and y attributes: Integer.parseInt throws
                // NumberFormatException on a missing or non-numeric value, which stops the whole
                // load.
                for (int i = 0; i < titleList.size(); i++) {
                    Element titleEle = (Element) titleList.get(i);
                    TitleData titleData = new TitleData();

                    titleData.setName(titleEle.getAttributeValue(nameAttr)); //名称
                    titleData.setStartX(Integer.parseInt(titleEle.
                            getAttributeValue(xAttr))); //起始x坐标
                    titleData.setStartY(Integer.parseInt(titleEle.
                            getAttributeValue(yAttr))); //起始y坐标
                    titleData.setReplaceFields(titleEle.getAttributeValue(
                            reportFieldsAttr)); //替换参数

                    data.setExcelTitleDataList(titleData); //Excel -> title data
                }
            }

            //获取内容区数据
            Element EleFileds = EleExp.getChild(excelFieldsTag);
            // excelExport must contain an excelFields child with fields, x and y attributes;
            // getChild returns null when the child is absent, and the attribute lookup on it then
            // throws.
            StringTokenizer fieldtokenizer = new StringTokenizer(EleFileds.
                    getAttributeValue(fieldsAttr), ","); //切割
            while (fieldtokenizer.hasMoreTokens()) {
                fdata.setExcelFieldsList(fieldtokenizer.nextToken()); //Excel -> fields
            }

            fdata.setStartX(Integer.parseInt(EleFileds.getAttributeValue(xAttr))); //起始
            fdata.setStartY(Integer.parseInt(EleFileds.getAttributeValue(yAttr)));
            fdata.setNumberFields(EleFileds.getAttributeValue(
                    excelNumberFieldsAttr));

            data.setExcelFieldsData(fdata);
        }

        tData.setExcelData(data);
    }

    //根据指定的模板自定义名称获得对应的数据
    public ReportTableTemplateData getXMLReportDataByTemplateId(String realpath,
            String tid) {

        // The configuration loads only while reportCache is null, and realpath is used only for
        // that load, so later calls with another path still get the templates from the first one.
        if (reportCache == null) {
            loadConfig(realpath);
            //配置加载失败
            if (reportCache == null) {
                return null;
            }
            // On the first load an unknown tid returns null here, without the message printed on
            // later calls.
            return (ReportTableTemplateData) reportCache.get(tid);
        }
        else {
            // Callers must check for null, which means no cached template has this reportId.
            if (reportCache.get(tid) == null) {
                System.out.println("表名为：不在配置文件中，请查证，或重起服务！！！");
                return null;
            }
            else {
                return (ReportTableTemplateData) reportCache.get(tid);
            }
        }

    }

    /**
     * Manual check: loads templates from a local web root, fetches report id 1 and prints every
     * parsed part. The result is used directly, so that template must exist.
     */
    public static void main(String[] args) {

        ReportTablePar par = new ReportTablePar();
        ReportTableTemplateData data = par.getXMLReportDataByTemplateId(
                "E:\\bd\\STPM\\webroot\\", "1");

        System.out.println(data.getReportId());
        System.out.println(System.currentTimeMillis());
        System.out.println(data.getReportListHtml());
        System.out.println(data.getReportCreateHtml());
        System.out.println(data.getReportViewHtml());
        System.out.println(data.getReportTitle());
        System.out.println(data.getParameterList());
        System.out.println(data.getReportFields());
        System.out.println(data.getTableList());

        Iterator table = data.getTableList().iterator();
        while (table.hasNext()) {
            ViewData vdata = (ViewData) table.next();
            System.out.println(vdata.getTableName());
            System.out.println(vdata.getViewFieldList());
            System.out.println(vdata.getRowName());
            System.out.println(vdata.getViewSql());
        }

        // Output order follows HashMap iteration, not the order of the defaultValue elements.
        HashMap hp = data.getReportDefaulValueList();
        if (hp.size() > 0) {
            Set s = hp.keySet();
            Iterator t = s.iterator();
            while (t.hasNext()) {
                DefaultFieldData defData = (DefaultFieldData) hp.get(t.next());
                System.out.println(defData.getFieldName());
                System.out.println(defData.getFieldType());
                System.out.println(defData.getOpttype());
                System.out.println(defData.getSql());
                System.out.println(defData.isIsUnit());

            }
        }

        System.out.println(data.getExcelData().getExcelTamplate());
        System.out.println(data.getExcelData().getSheetName());
        System.out.println(data.getExcelData().getExcelFieldsData().
                           getExcelFieldsList());
        System.out.println(data.getExcelData().getExcelFieldsData().getStartX());
        System.out.println(data.getExcelData().getExcelFieldsData().getStartY());
        Iterator titles = data.getExcelData().getExcelTitleDataList().iterator();
        while (titles.hasNext()) {
            TitleData tdata = (TitleData) titles.next();
            System.out.println(tdata.getName());
            System.out.println(tdata.getReplaceFields());
            System.out.println(tdata.getStartX());
            System.out.println(tdata.getStartY());
        }

    }
}
