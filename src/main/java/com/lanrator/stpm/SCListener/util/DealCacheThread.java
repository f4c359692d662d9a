/*
 * On each client node, polls memcached and copies the shared role hash into
 * ItnoDataHash.ItnoRoleHash. It does this when the server has published the hash (global status
 * "C") and this node's own key still reads "A", then marks that key "C". Nothing runs until
 * tomcatPort is nonzero.
 */
package com.lanrator.stpm.SCListener.util;

import com.lanrator.stpm.SCListener.data.ItnoDataHash;

import java.util.Date;
import java.util.HashMap;

public class DealCacheThread extends Thread {
	long sleepMillis = 50000;// 毫秒
	public boolean flag = true;	
	/**
	 * Appended to "ItnoData_Status" to form this node's key; the server manages only the keys
	 * ending 8080 to 8083.
	 */
	public static int tomcatPort = 0;
	
	public boolean isServer = true;
	Date date = new Date(1000 * 60 * 60 * 10);

	public DealCacheThread() {
		System.out.println("###############################客户端启动！");
	}
	
	public void run() {
		while (flag) {
			try {
				if (tomcatPort != 0) {
					String status = (String) MemcacheClientBean.getClient()
							.get("ItnoData_Status");
					if("C".equals(status) && MemcacheClientBean.getClient().get("ItnoRoleHash")!=null){//服务器状态完成，在执行下一步						
						//判断互斥
						if("A".equals(MemcacheClientBean.getClient().get("ItnoData_Status"+tomcatPort))){
							ItnoDataHash.ItnoRoleHash = (HashMap)MemcacheClientBean.getClient().get("ItnoRoleHash");
							MemcacheClientBean.getClient().set("ItnoData_Status"+tomcatPort, "C", date);
						}
						
						// A missing node key is recreated as "A", so this node reads the hash on
						// the next pass.
						if(MemcacheClientBean.getClient().get("ItnoData_Status"+tomcatPort)==null){
							MemcacheClientBean.getClient().set("ItnoData_Status"+tomcatPort, "A", date);
						}
					}
				}
				Thread.sleep(sleepMillis);
			} catch (Exception e) {
				System.out.println(e);
				break;
			}
		}
	}

}
