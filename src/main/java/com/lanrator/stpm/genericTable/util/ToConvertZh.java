/*
 * Converts integers to Chinese numerals: ToCH spells values of up to five digits with place units,
 * recursing on the remainder, while ToCH_NEW writes each digit on its own and uses 〇 for zero.
 */
package com.lanrator.stpm.genericTable.util;

public class ToConvertZh {
	
	public static String ToConvtZH(int intInput) {
		String sd = ToCH(intInput);		
		if (String.valueOf(intInput).length() == 2){
			if ((intInput/10)%10 == 1){
			}
		}
		return sd;
	}

	/**
	 * Zero and values of six or more digits give an empty string.
	 */
	public static String ToCH(int intInput) {
		String sd = "";
		String si = String.valueOf(intInput);
		if (si.length() == 1) { // 个
			sd += toChineseDigit(intInput);
		} else if (si.length() == 2) { // 十
			// Tens starting with 1 drop the leading 一: 15 gives "十五", and 10 gives "十" because
			// ToCH(0) is empty.
			if (si.substring(0, 1).equals("1")){
				sd += "十";
			}else{
				sd += (toChineseDigit(intInput / 10) + "十");
			}
			sd += ToCH(intInput % 10);
		} else if (si.length() == 3) { // 百

			sd += toChineseDigit(intInput / 100) + "百";
			// "零" is added for a non-zero single-digit remainder, so 105 gives "一百零五".
			if (intInput % 100 != 0 && (String.valueOf(intInput % 100)).length() < 2) {
				sd += "零";
			}
			// When the tens digit is 1, "一" is added before the recursive "十", so 115 gives
			// "一百一十五" instead of "一百十五".
			sd += (intInput % 100 / 10 == 1 ? "一" : "") + ToCH(intInput % 100);
		} else if (si.length() == 4) {// 千
			sd += toChineseDigit(intInput / 1000) + "千";
			// "零" is added when a non-zero remainder is shorter, so 1050 gives "一千零五十".
			if (intInput % 1000 != 0 && (String.valueOf((intInput % 1000))).length() < 3) {
				sd += "零";
			}
			// 1015 has remainder 15 with 15 / 10 == 1, so the result is "一千" + "零" + "一" + "十五".
			sd += (intInput % 1000 / 10 == 1 ? "一" : "") + ToCH(intInput % 1000);
		} else if (si.length() == 5) {// 万
			// This unit uses the traditional form 萬; 10005 gives "一萬零五".
			sd += toChineseDigit(intInput / 10000) + "萬";
			if (intInput % 10000 != 0 && String.valueOf((intInput % 10000)).length() < 4) {
				sd += "零";
			}
			sd += (intInput % 10000 / 10 == 1 ? "一" : "") + ToCH(intInput % 10000);
		}
		return sd;
	}
	/**
	 * Inputs outside 1 to 9 give an empty string.
	 */
	private static String toChineseDigit(int input) {
		String sd = "";
		switch (input){
		case 1:
			sd = "一";
			break;
		case 2:
			sd = "二";
			break;
		case 3:
			sd = "三";
			break;
		case 4:
			sd = "四";
			break;
		case 5:
			sd = "五";
			break;
		case 6:
			sd = "六";
			break;
		case 7:
			sd = "七";
			break;
		case 8:
			sd = "八";
			break;
		case 9:
			sd = "九";
			break;
		}
		return sd;
	}
	
	private static String toChineseDigitOrZero(int input) {
		String sd = "";
		switch (input){
		case 0:
			sd = "〇";
			break;
		case 1:
			sd = "一";
			break;
		case 2:
			sd = "二";
			break;
		case 3:
			sd = "三";
			break;
		case 4:
			sd = "四";
			break;
		case 5:
			sd = "五";
			break;
		case 6:
			sd = "六";
			break;
		case 7:
			sd = "七";
			break;
		case 8:
			sd = "八";
			break;
		case 9:
			sd = "九";
			break;
		}
		return sd;
	}
	public static String ToCH_NEW(String input) {
		String r = "";
		char[] a = input.toCharArray();
		for(int i = 0 ; i< input.length();i++){
			// Each character is parsed on its own, so "305" gives "三〇五", and a non-digit character
			// throws NumberFormatException.
			r += toChineseDigitOrZero(Integer.valueOf(String.valueOf(a[i])));
		}
		return r;
	}
	public static void main(String[] args) {
		System.out.println(ToConvtZH(19));
	}

}
