/*
 * Validates table data for a path once, then keeps a true result in the shared static flag vcd for
 * later calls.
 */
package com.lanrator.stpm.examsys;

import com.lanrator.stpm.genericTable.util.TableUtils;

public class ExamUtil {

	public static boolean vcd = false;

	// 校验通过后结果缓存在vcd中，不再重复校验
	public static boolean getBlank(String realPath) {

		if (!ExamUtil.vcd) {
			TableUtils tableUtil = new TableUtils();
			ExamUtil.vcd = TableUtils.tableDateValidata(realPath);
			tableUtil = null;
		}
		return ExamUtil.vcd;
	}
}
