/*
 * Holds two string values, a record code and an admin purview sub id, each read and written only
 * through its getter and setter.
 */
package com.lanrator.stpm.purview;

public class PurviewOpt {
  private String identify;//记录代号
  private String adminPurviewSubId;

  public String getIdentify() {
    return identify;
  }

  public String getAdminPurviewSubId() {
    return adminPurviewSubId;
  }

  public void setIdentify(String identify) {
    this.identify = identify;
  }

  public void setAdminPurviewSubId(String adminPurviewSubId) {
    this.adminPurviewSubId = adminPurviewSubId;
  }

  public PurviewOpt() {
  }
}
