/*
 * A serializable bean for one menu permission node, made only of get/set pairs over eleven private
 * fields. Setters store what they are given with no trimming, null check or range check, so
 * checking values is up to whoever fills the bean. The int fields read 0 and the String fields
 * read null until set.
 */
package com.lanrator.stpm.login;

import java.io.Serializable;

/**
 * 菜单权限节点（admin_purview_类型 表的一行）
 */
public class PurviewBean implements Serializable {

	/**
	 * A plain int, so 0 is both the default and a value that could be stored; this class cannot
	 * tell an unset node from one with id 0.
	 */
	private int purid;
	private String purName;
	private String url;
	private String tableName;
	private int sequence;
	private String identify;
	private String iparent;
	private String image;
	private String remark;
	private int hotKey;
	private int range;

	public int getPurid() { return purid; }
	public void setPurid(int purid) { this.purid = purid; }
	public String getPurName() { return purName; }
	public void setPurName(String purName) { this.purName = purName; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public int getSequence() { return sequence; }
	public void setSequence(int sequence) { this.sequence = sequence; }
	public String getIdentify() { return identify; }
	public void setIdentify(String identify) { this.identify = identify; }
	public String getIparent() { return iparent; }
	public void setIparent(String iparent) { this.iparent = iparent; }
	public String getImage() { return image; }
	public void setImage(String image) { this.image = image; }
	public String getRemark() { return remark; }
	public void setRemark(String remark) { this.remark = remark; }
	public int getHotKey() { return hotKey; }
	public void setHotKey(int hotKey) { this.hotKey = hotKey; }
	public int getRange() { return range; }
	public void setRange(int range) { this.range = range; }
}
