/*
 * Parses amchart.xml from the classpath and keeps each chart element in a static map under its
 * name attribute. reloadAmcharXml builds a new map and swaps it in only after a successful parse,
 * so a failed parse leaves the previous map in place.
 */
package com.lanrator.amchart.utils;

import java.util.HashMap;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * amCharts 图表设置：类路径下 amchart.xml 中每个 &lt;chart name="..."&gt; 的设置，按 name 缓存
 */
public class XMLChartPar {

	/**
	 * Stays null until the first successful reload.
	 */
	private static HashMap chartMap = null;

	/**
	 * 重新解析 amchart.xml，替换全部图表设置
	 */
	public static void reloadAmcharXml() {
		try {
			SAXBuilder builder = new SAXBuilder();
			// With external entities turned off, the parser does not read files or URLs that the
			// XML refers to.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// getResource returns null when amchart.xml is not on the classpath; build then
			// throws, and the exception is only printed.
			Document doc = builder.build(XMLChartPar.class.getResource("/amchart.xml"));
			List chartList = doc.getRootElement().getChildren("chart");
			HashMap map = new HashMap();
			for (int i = 0; i < chartList.size(); i++) {
				Element chartEle = (Element) chartList.get(i);
				// A later chart with the same name replaces the earlier one, and a chart without a
				// name attribute is stored under the null key.
				map.put(chartEle.getAttributeValue("name"), chartEle);
			}
			chartMap = map;
			System.out.println("AMCHART执行全部加载！" + chartMap.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
