/*
 * Reads rows of an uploaded Excel sheet through the jxl library and checks them for a generic
 * import. getIterator turns a multipart request into an iterator of upload items. The
 * setExcelArrayList overloads copy a block of cells into String arrays, one array per row, and can
 * strip whitespace, set empty integer columns to "0" and rewrite date text. The two
 * returnValidateMsg overloads check the sheet against a configuration object that lists column
 * indexes for required, date, integer, decimal and list-restricted fields. They return either one
 * category of error text or an empty string, and they rely on the small number, date and
 * whitespace helpers at the end.
 */
package com.lanrator.stpm.genericExcelImport;

import com.lanrator.stpm.genericExcelImport.data.ExcelImportMultiData;
import com.lanrator.stpm.genericExcelImport.data.ExcelImportSingleData;
import com.lanrator.stpm.login.UserSession;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import jxl.Cell;
import jxl.Sheet;

import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Holds static methods only, so nothing is kept between calls, and each date formatter is created
 * inside the call that uses it.
 */
public class ExcelImportPublicUnit {
    /**
     * 定义一个函数必须参数为对应的jxl.Sheet类型*
     *
     * @param sheet:要处理的Excel表
     * @param excelColNum：excel中的列数量
     * @return ArrayList: 返回已经取出来的ArrayList值*
     */
    public static ArrayList setExcelArrayList(Sheet sheet, int excelColNum, int firstRow, int firstColumn) {
        // Builds one String[] of length excelColNum for each sheet row, from firstRow (0-based) to
        // the last row, with cell text copied as it is. firstRow serves as the loop variable, so
        // the caller's variable is not changed, and a firstRow at or past getRows() gives an empty
        // list.
        ArrayList valuesList = new ArrayList();
        for (; firstRow < sheet.getRows(); firstRow++) {
            String[] values = new String[excelColNum];
            for (int i = 0; i < excelColNum; i++) {
                // Column indexes are absolute: with firstColumn 2 and excelColNum 3, the array
                // holds columns 2, 3 and 4 of the row.
                values[i] = (sheet.getCell(firstColumn + i, firstRow)).getContents();
            }
            valuesList.add(values);
        }
        return valuesList;
    }

    /**
     * Walks the rows like the plain overload, but first passes each cell through replaceBlank and
     * then adjusts it by column. intValidate and dateValidate hold absolute column indexes
     * compared with equals against a decimal string, so an entry must be the String "3", not an
     * Integer, to match column 3. A null or empty list skips that step.
     */
    public static ArrayList setExcelArrayList(Sheet sheet, int excelColNum, int firstRow, int firstColumn, ArrayList intValidate, ArrayList dateValidate) {
        ArrayList valuesList = new ArrayList();
        // One parser is shared by all rows, and it only handles the day-first form chosen below.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Date dt = new Date();
        for (; firstRow < sheet.getRows(); firstRow++) {
            String[] values = new String[excelColNum];
            for (int i = 0; i < excelColNum; i++) {
                // Cleaning runs before both column rules, so an integer cell holding only spaces
                // counts as empty, and date text has no inner spaces.
                values[i] = replaceBlank((sheet.getCell(firstColumn + i, firstRow)).getContents());
                //处理整数数据类型
                if (intValidate != null && intValidate.size() != 0) {
                    for (int j = 0; j < intValidate.size(); j++) {
                        if (((firstColumn + i) + "").equals(intValidate.get(j))) {
                            // An integer column that is empty after whitespace removal becomes
                            // "0"; non-empty text is kept whether or not it is a number.
                            if (values[i].equals("")) values[i] = "0";
                        }
                    }
                }
                //将dd/MM/yyyy格式的日期转换为默认日期格式，其他情况将/替换为-
                if (dateValidate != null && dateValidate.size() != 0) {
                    for (int j = 0; j < dateValidate.size(); j++) {
                        if (((firstColumn + i) + "").equals(dateValidate.get(j))) {
                            // A slash at index 2 marks day-first text: "05/03/2021" parses as 5
                            // March 2021 and is rewritten in the JVM's default-locale date format,
                            // so the stored text depends on that locale.
                            if (values[i].indexOf("/") == 2) {
                                try {
                                    System.out.println("转换前：" + values[i]);
                                    dt = sdf.parse(values[i]);
                                    sdf.format(dt);
                                    DateFormat ddf = DateFormat.getDateInstance();
                                    values[i] = ddf.format(dt);
                                    System.out.println("转换后：" + values[i]);
                                } catch (Exception e) {
                                    // If the text cannot be parsed, the stack trace is printed and
                                    // the value stays as cleaned text.
                                    e.printStackTrace();
                                }
                            } else {//yyyy/mm/dd
                                System.out.println("转换前：" + values[i]);
                                // Any other text has every slash turned into a dash, so
                                // "2021/03/05" becomes "2021-03-05"; text without slashes passes
                                // unchanged.
                                values[i] = values[i].replaceAll("/", "-");
                                System.out.println("转换后：" + values[i]);
                            }
                        }
                    }
                }
            }
            valuesList.add(values);
        }
        System.out.println("set方法里面：" + valuesList.size());
        return valuesList;
    }

    /**
     * 定义一个函数必须参数为对应的jxl.Sheet类型*
     */
    public static String returnValidateMsg(Sheet sheet, int x, int y, String excelName, int firstRow, ExcelImportMultiData tData, UserSession info, HttpServletRequest req) {
        // Template check: the cell at column x, row y must hold excelName after trimming, or the
        // method stops with a message asking for the template. An empty excelName skips this test.
        String cellV = sheet.getCell(x, y).getContents();
        if (!excelName.equals("") && cellV != null && !cellV.trim().equals(excelName)) {
            return "请下载EXCEL模版，然后输入要导入的" + excelName + "，再进行上传，谢谢！";
        }

        // Each of the five checks keeps its own counter and message buffer, and once a counter
        // reaches 20 that buffer is returned at once, even if an earlier category already holds
        // messages. For example, 3 missing required cells and 20 bad dates return only the date
        // messages.
        int requiredErrors = 0;
        int dateErrors = 0;
        int intErrors = 0;
        int doubleErrors = 0;
        int filterErrors = 0;
        String mr = "";
        String dr = "";
        String ir = "";
        String rr = "";
        String fr = "";
        //判断必填项是否有为空的
        int maxR = 0;
        // Field lists hold column indexes as decimal strings, so an entry that is not a number
        // throws NumberFormatException. This first pass finds maxR, the length of the longest
        // required column, which sets how far the other required columns must reach.
        if (tData.getMrFieldsList() != null) {
            for (int t = 0; t < tData.getMrFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getMrFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getMrFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getMrFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                // A column shorter than maxR has its missing tail cells reported as empty, one
                // message per row. These entries do not add to the count requiredErrors, so they never trigger
                // the cap of 20.
                if (maxR > c.length) {
                    for (int g = c.length; g < maxR; g++) {
                        // The column header comes from the row just above firstRow, so firstRow
                        // must be at least 1. Row and column numbers in messages are 1-based, so
                        // cell index g = 7 is reported as row 8, and each message ends in a
                        // backslash followed by n, not a real line break.
                        mr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为必填项,第" + (g + 1) + "行,第"
                                + (m + 1) + "列没有输入信息，请确认\\n";
                    }
                } else {
                    if (tData.getMrFieldsList().size() > 0) {
                        // A column that reaches maxR is checked from firstRow to maxR-1, and a
                        // cell counts as missing when its trimmed text is empty.
                        for (int k = firstRow; k < maxR; k++) {
                            if (c[k].getContents().trim().equals("")) {
                                requiredErrors++;
                                int kk = k + 1;
                                int mm = m + 1;
                                mr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为必填项,第" + kk + "行,第"
                                        + mm + "列没有输入信息，请确认\\n";
                            }
                            // The cap is tested after every row, so the full-length columns add at
                            // most 20 messages before the method returns.
                            if (requiredErrors >= 20) {
                                return mr;
                            }
                        }
                    }
                    if (requiredErrors >= 20) {
                        return mr;
                    }
                }
            }
        }

        //判断日期类型格式是否正确
        if (tData.getDateFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getDateFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDateFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getDateFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDateFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                // A column shorter than maxR is checked down to its own last cell; the empty
                // cells below it pass, as empty cells do in every type check.
                if (tData.getDateFieldsList().size() > 0) {
                    // Rows are checked from firstRow up to this column's own length, not up to
                    // maxR.
                    for (int k = firstRow; k < c.length; k++) {
                        String formatDateStr = c[k].getContents().trim();
                        // The Chinese year, month and day markers are turned into dashes or
                        // dropped so that written dates fit the dash pattern: "2021年3月5日" becomes
                        // "2021-3-5".
                        formatDateStr = formatDateStr.replaceAll("年", "-");
                        formatDateStr = formatDateStr.replaceAll("月", "-");
                        formatDateStr = formatDateStr.replaceAll("日", "");

                        // A cell is an error only if it is non-empty and neither yyyy-MM-dd nor
                        // yyyy/MM/dd can parse its start. DateFormat.parse(String) ignores
                        // trailing text and SimpleDateFormat is lenient by default, so
                        // "2021-13-40" and "2021-03-05 10:00" both pass.
                        if (isNotDashDate(formatDateStr) && isNotSlashDate(formatDateStr) && c[k].getContents().trim().length() > 0) {
                            dateErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            dr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为时间格式(yyyy-mm-dd),第"
                                    + kk + "行,第" + mm + "列的格式不正确，请确认\\n";
                        }

                        if (dateErrors >= 20) {
                            return dr;
                        }
                    }
                }
                if (dateErrors >= 20) {
                    return dr;
                }
            }
        }

        //判断整数数据类型
        if (tData.getIntFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getIntFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getIntFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getIntFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getIntFieldsList().get(t));
                System.out.println("m = " + m);
                Cell[] c = sheet.getColumn(m);
                if (tData.getIntFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        // Empty cells pass, while non-empty text must parse with Integer.parseInt,
                        // so "1.5" and "3000000000" (outside the int range) are counted as errors.
                        if (c[k].getContents().trim().length() > 0 && isInt(c[k].getContents().trim()) == false) {
                            intErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            ir += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为数字类型，不含小数,第"
                                    + kk + "行,第" + mm + "列格式不正确，请确认\\n";
                        }
                        if (intErrors >= 20) {
                            return ir;
                        }
                    }
                }
                if (intErrors >= 20) {
                    return ir;
                }
            }
        }
        //判断浮点型数据类型
        if (tData.getDoubleFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getDoubleFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDoubleFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getDoubleFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDoubleFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (tData.getDoubleFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        // isDouble runs before the emptiness test, so an empty cell still prints a
                        // parse message but is not counted; Double.parseDouble also accepts forms
                        // such as "1e3".
                        if (isDouble(c[k].getContents().trim()) == false && c[k].getContents().trim().length() > 0) {
                            doubleErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            rr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为数字类型,第"
                                    + kk + "行,第" + mm + "列格式不正确，请确认\\n";
                        }
                        if (doubleErrors >= 20) {
                            return rr;
                        }
                    }
                }
                if (doubleErrors >= 20) {
                    return rr;
                }
            }
        }
        //判断是否包含在相应的列表数据中
        if (tData.getFilterOPTFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getFilterOPTFieldsList().size(); t++) {
                // Filter entries have the form key|column: the part after the pipe is the column
                // index to read, and the part before it selects the list definition whose SQL
                // decides which values are allowed.
                int m = Integer.parseInt(tData.getFilterOPTFieldsList().get(t).split("\\|")[1]);
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getFilterOPTFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getFilterOPTFieldsList().get(t).split("\\|")[1]);
                Cell[] c = sheet.getColumn(m);
                if (tData.getFilterOPTFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        // Each non-empty trimmed value is checked by validateOptValue against that
                        // list's SQL, using the session and request. For each failing cell, the
                        // message then lists the allowed values obtained through getOptValue.
                        if (c[k].getContents().trim().length() > 0 && ExcelImportPublicDao.validateOptValue(c[k].getContents().trim(), tData.getMultiFilterValueListBykey(tData.getFilterOPTFieldsList().get(t).split("\\|")[0]).getSql(), info, req) == false) {
                            filterErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            fr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】,第" + kk + "行,第"
                                    + mm + "列  的数据【" + ExcelImportSingleDoServlet.escapeJsString(c[k].getContents().trim()) + "】不在\\n"
                                    + ExcelImportPublicDao.getOptValue(tData.getMultiFilterValueListBykey(tData.getFilterOPTFieldsList().get(t).split("\\|")[0]).getSql(), info, req, tData) + "中，请确认";
                        }
                        if (filterErrors >= 20) {
                            return fr;
                        }
                    }
                }
                if (filterErrors >= 20) {
                    return fr;
                }
            }
        }

        // If no counter reached 20, the first non-empty buffer in the order required, date,
        // integer, decimal, list is returned, so only one category reaches the caller. When all
        // five are empty the result is the empty string, which means the sheet passed.
        if (mr.length() > 0) {
            return mr;
        } else if (dr.length() > 0) {
            return dr;
        } else if (ir.length() > 0) {
            return ir;
        } else if (rr.length() > 0) {
            return rr;
        } else if (fr.length() > 0) {
            return fr;
        } else {
            return mr + dr + ir + rr + fr;
        }
    }

    /**
     * 定义一个函数必须参数为对应的jxl.Sheet类型*
     */
    public static String returnValidateMsg(Sheet sheet, int x, int y, String excelName, int firstRow, ExcelImportSingleData tData, UserSession info, HttpServletRequest req) {
        // Runs the same checks as the multi-data overload, starting with the same template cell
        // test, but for single-table configuration. The difference is in order: any missing
        // required cell ends the check right after the required pass, before dates, numbers and
        // lists are looked at.
        String cellV = sheet.getCell(x, y).getContents();
        if (!excelName.equals("") && cellV != null && !cellV.trim().equals(excelName)) {
            return "请下载EXCEL模版，然后输入要导入的" + excelName + "，再进行上传，谢谢！";
        }

        int requiredErrors = 0;
        int dateErrors = 0;
        int intErrors = 0;
        int doubleErrors = 0;
        int filterErrors = 0;
        String mr = "";
        String dr = "";
        String ir = "";
        String rr = "";
        String fr = "";
        //判断必填项是否有为空的
        int maxR = 0;
        if (tData.getMrFieldsList() != null) {
            for (int t = 0; t < tData.getMrFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getMrFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getMrFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getMrFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR > c.length) {
                    for (int g = c.length; g < maxR; g++) {
                        mr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为必填项,第" + (g + 1) + "行,第"
                                + (m + 1) + "列没有输入信息，请确认\\n";
                    }
                } else {
                    if (tData.getMrFieldsList().size() > 0) {
                        for (int k = firstRow; k < maxR; k++) {
                            if (c[k].getContents().trim().equals("")) {
                                requiredErrors++;
                                int kk = k + 1;
                                int mm = m + 1;
                                mr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为必填项,第" + kk + "行,第"
                                        + mm + "列没有输入信息，请确认\\n";
                            }
                            if (requiredErrors >= 20) {
                                return mr;
                            }
                        }
                    }
                    if (requiredErrors >= 20) {
                        return mr;
                    }
                }
            }
        }

        // Here the required messages go back to the caller without running the type and list
        // checks.
        if (mr.length() > 0) {
            return mr;
        }

        //判断日期类型格式是否正确
        if (tData.getDateFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getDateFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDateFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }

            for (int t = 0; t < tData.getDateFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDateFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (tData.getDateFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        String formatDateStr = c[k].getContents().trim();
                        formatDateStr = formatDateStr.replaceAll("年", "-");
                        formatDateStr = formatDateStr.replaceAll("月", "-");
                        formatDateStr = formatDateStr.replaceAll("日", "");

                        if (isNotDashDate(formatDateStr) && isNotSlashDate(formatDateStr) && c[k].getContents().trim().length() > 0) {
                            dateErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            dr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为时间格式(yyyy-mm-dd),第"
                                    + kk + "行,第" + mm + "列的格式不正确，请确认\\n";
                        }

                        if (dateErrors >= 20) {
                            return dr;
                        }
                    }
                }
                if (dateErrors >= 20) {
                    return dr;
                }
            }
        }
        //判断整数数据类型
        if (tData.getIntFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getIntFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getIntFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getIntFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getIntFieldsList().get(t));
                System.out.println("m = " + m);
                Cell[] c = sheet.getColumn(m);
                if (tData.getIntFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        if (c[k].getContents().trim().length() > 0 && isInt(c[k].getContents().trim()) == false) {
                            intErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            ir += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为数字类型，不含小数,第"
                                    + kk + "行,第" + mm + "列格式不正确，请确认\\n";
                        }
                        if (intErrors >= 20) {
                            return ir;
                        }
                    }
                }
                if (intErrors >= 20) {
                    return ir;
                }
            }
        }

        //判断浮点型数据类型
        if (tData.getDoubleFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getDoubleFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDoubleFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getDoubleFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getDoubleFieldsList().get(t));
                Cell[] c = sheet.getColumn(m);
                if (tData.getDoubleFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        if (isDouble(c[k].getContents().trim()) == false && c[k].getContents().trim().length() > 0) {
                            doubleErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            rr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】为数字类型,第"
                                    + kk + "行,第" + mm + "列格式不正确，请确认\\n";
                        }
                        if (doubleErrors >= 20) {
                            return rr;
                        }
                    }
                }
                if (doubleErrors >= 20) {
                    return rr;
                }
            }
        }
        //判断是否包含在相应的列表数据中
        if (tData.getFilterOPTFieldsList() != null) {
            maxR = 0;
            for (int t = 0; t < tData.getFilterOPTFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getFilterOPTFieldsList().get(t).split("\\|")[1]);
                Cell[] c = sheet.getColumn(m);
                if (maxR < c.length) {
                    maxR = c.length;
                }
            }
            for (int t = 0; t < tData.getFilterOPTFieldsList().size(); t++) {
                int m = Integer.parseInt(tData.getFilterOPTFieldsList().get(t).split("\\|")[1]);
                Cell[] c = sheet.getColumn(m);
                if (tData.getFilterOPTFieldsList().size() > 0) {
                    for (int k = firstRow; k < c.length; k++) {
                        // Filter definitions come from getFilterValueListBykey in this overload.
                        // The test uses the trimmed cell text, while the message shows the cell
                        // text untrimmed.
                        if (c[k].getContents().trim().length() > 0 && ExcelImportPublicDao.validateOptValue(c[k].getContents().trim(), tData.getFilterValueListBykey(tData.getFilterOPTFieldsList().get(t).split("\\|")[0]).getSql(), info, req) == false) {
                            filterErrors++;
                            int kk = k + 1;
                            int mm = m + 1;
                            fr += "列名【" + ExcelImportSingleDoServlet.escapeJsString(c[firstRow - 1].getContents()) + "】,第" + kk + "行,第"
                                    + mm + "列  的数据【" + ExcelImportSingleDoServlet.escapeJsString(c[k].getContents()) + "】不在\\n"
                                    + ExcelImportPublicDao.getOptValue(tData.getFilterValueListBykey(tData.getFilterOPTFieldsList().get(t).split("\\|")[0]).getSql(), info, req, tData) + "中，请确认";
                        }
                        if (filterErrors >= 20) {
                            return fr;
                        }
                    }
                }
                if (filterErrors >= 20) {
                    return fr;
                }
            }
        }

        // Same priority order as the multi-data overload, though mr is always empty at this point
        // because any required message was returned earlier.
        if (mr.length() > 0) {
            return mr;
        } else if (dr.length() > 0) {
            return dr;
        } else if (ir.length() > 0) {
            return ir;
        } else if (rr.length() > 0) {
            return rr;
        } else if (fr.length() > 0) {
            return fr;
        } else {
            return mr + dr + ir + rr + fr;
        }
    }


    /**
     * Parses the multipart request with the given upload handler and returns an iterator over its
     * items. Any exception, not only a size limit, prints the size-limit message and gives null,
     * so callers must test for null before iterating.
     */
    public static Iterator getIterator(HttpServletRequest request, ServletFileUpload fileUpload) {
        Iterator it = null;
        try {
            // 解析请求用于上传文件的信息
            List fileItems = fileUpload.parseRequest(request);
            it = fileItems.iterator();
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("附件大小超过系统定制的最大值！");
            it = null;
        }
        return it;
    }

    /**
     * True when s parses as a 32-bit int; Integer.parseInt throws NumberFormatException for null
     * as well, so null gives false.
     */
    public static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True when Double.parseDouble accepts s, including "NaN", "Infinity" and exponent forms, and
     * each rejection prints its message. A null argument throws NullPointerException, which this
     * catch does not handle.
     */
    public static boolean isDouble(String s) {
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            System.out.println("message:" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true when parsing fails, so true means the text does not start with a yyyy-MM-dd
     * date. Each call builds its own formatter, so no parser state is shared between calls or
     * threads.
     */
    private static boolean isNotDashDate(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        boolean flag = true;
        try {
            sdf.parse(value);
            flag = false;
        } catch (ParseException e) {
        }
        return flag;
    }

    /**
     * Works like isNotDashDate but for yyyy/MM/dd; both must return true before a date cell is
     * flagged.
     */
    private static boolean isNotSlashDate(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        boolean flag = true;
        try {
            sdf.parse(value);
            flag = false;
        } catch (ParseException e) {
        }
        return flag;
    }

    /**
     * Removes every whitespace character, inner ones included, so "12 34" becomes "1234". A null
     * argument throws on the first replace.
     */
    public static String replaceBlank(String str) {
        // The \s* branch already covers tab, CR and LF. Because it can also match empty text,
        // replaceAll visits every position, and replacing those empty matches leaves the text
        // unchanged.
        Pattern p = Pattern.compile("\\s*|\t|\r|\n");
        // 全角空格替换为半角空格
        str = str.replace('　', ' ');
        // 不间断空格不被\s匹配，单独去掉
        str = str.replace("\u00a0", "");

        Matcher m = p.matcher(str);
        // Example: a full-width space followed by "12 3", a tab, "4" and a no-break space gives
        // "1234".
        String after = m.replaceAll("");
        return after;
    }
}
