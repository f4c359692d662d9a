/*
 * Holds a subject's id, base type and default score as strings, each defaulting to empty, with
 * plain getters and setters and no validation or derived values.
 */
package com.lanrator.stpm.examsys;

public class TempSubjectData {

	String subjectId = "";

	String baseType = "";

	String defaultScore = "";

	public String getBaseType() {
		return baseType;
	}

	public String getDefaultScore() {
		return defaultScore;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public void setDefaultScore(String defaultScore) {
		this.defaultScore = defaultScore;
	}

	public void setBaseType(String baseType) {
		this.baseType = baseType;
	}
}
