package com.lanrator.stpm.ajaxSave.Data;

import com.lanrator.stpm.genericTable.data.SelectData;

/**
 * search.xml 中 recordList 的内容，与 table.xml 的 recordList 相同（列表 sql 各部分、分页及列表字段）
 */
public class SearchListData extends SelectData {
}
