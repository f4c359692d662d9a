/*
 * Holds one folder tree node as seven string properties with plain getters and setters. No value
 * is checked or converted, so ids and parentId stay text and an unset property reads as null.
 */
package com.lanrator.stpm.ajaxSave.Data;

/**
 * 目录树节点：folder 表的一行（id、名称、显示值、类型、图标、链接、上级id）
 */
public class ItemData {

	private String id;
	private String name;
	private String value;
	private String type;
	private String iconNumber;
	private String url;
	/**
	 * Refers to the parent node by its id; the bean does not check that the parent exists.
	 */
	private String parentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getIconNumber() {
		return iconNumber;
	}

	public void setIconNumber(String iconNumber) {
		this.iconNumber = iconNumber;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
