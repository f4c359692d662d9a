/*
 * Drives the server side of a cache hand-off through the "ItnoData_Status" key in memcached. The
 * constructor wipes and reseeds every status key with "A" and stores the current role hash. run
 * then polls that key. A status containing "_" (written as "U_nnnn" by
 * MemcacheClientBean.setCacheStatus) triggers a reload through RoleJurisdictionDao. If no newer
 * request arrived meanwhile, the hash is published and the status set to "C". Once no client key
 * from 8080 to 8083 still reads "A", every key returns to "A".
 */
package com.lanrator.stpm.SCListener.util;

import com.lanrator.stpm.SCListener.dao.RoleJurisdictionDao;
import com.lanrator.stpm.SCListener.data.ItnoDataHash;

import java.util.Date;

import javax.servlet.ServletContextEvent;

public class DealCacheThreadServer extends Thread {
	long sleepMillis = 30000;// 毫秒
	public boolean flag = true;

	/**
	 * Holds 36,000,000 ms (ten hours) and is passed as the expiry argument of every set.
	 */
	Date date = new Date(1000 * 60 * 60 * 10);

	private ServletContextEvent servletContextEvent;

	 public DealCacheThreadServer(ServletContextEvent servletContextEvent) {

		 this.servletContextEvent = servletContextEvent;
	 
		 System.out.println(MemcacheClientBean.getClient().delete("ItnoData_Status"));
		 // Four client keys, "ItnoData_Status8080" through "ItnoData_Status8083".
		 for(int i=0;i<4;i++)
		 	System.out.println(MemcacheClientBean.getClient().delete("ItnoData_Status808" + i));
		 System.out.println(MemcacheClientBean.getClient().delete("ItnoRoleHash"));
		 System.out.println("############################### 删除缓存，进行初始化操作！");
		 MemcacheClientBean.getClient().set("ItnoData_Status", "A", date);
		 for(int i=0;i<4;i++)
		 MemcacheClientBean.getClient().set("ItnoData_Status808" + i,"A", date);
		 // Publishes whatever ItnoDataHash.ItnoRoleHash holds when the constructor runs.
		 MemcacheClientBean.getClient().set("ItnoRoleHash",ItnoDataHash.ItnoRoleHash, date);
		 System.out.println("############################### 初始化操作完成！");		
	 }

	public void run() {
		while (flag) {
			try {
				
				String status = (String) MemcacheClientBean.getClient().get("ItnoData_Status");
				System.out.println("----------------------------------------------------------------------- 当前缓存状态代码="+ status);

				// A null or "A" status means idle, so the pass only sleeps.
				if (status != null && !("A".equals(status))) {

					//服务器完成建缓存
					if ("C".equals(status)) {

						System.out.println("############################### 当前缓存状态为服务器端完成缓存获取。");

						boolean allClientsDone = true;

						for (int i = 0; i < 4; i++) {
							String temp = (String) MemcacheClientBean.getClient().get("ItnoData_Status808" + i);

							// A null client key counts as done, so a node that never wrote its key
							// does not hold up the reset.
							if (temp != null && "A".equals(temp)) {
								allClientsDone = false;
								break;
							}
						}

						// Resetting every key to "A" lets the next update request start a fresh
						// round.
						if (allClientsDone) {
							MemcacheClientBean.getClient().set("ItnoData_Status", "A", date);

							for (int i = 0; i < 4; i++) {
								MemcacheClientBean.getClient().set("ItnoData_Status808" + i, "A", date);
							}
							System.out.println("############################### 客户端全部都更新完成，执行初始化状态");
						} else {
							System.out.println("############################### 客户端未全部执行完更新，等待其他为执行更新的客户端进行更新！");
						}
					}else if(status.indexOf("_")>0){
						String version= status.substring(1);
						System.out.println("#############old version="+version+"################## 当前缓存状态为客户端要求服务器端更新缓存信息！"+ status);
						RoleJurisdictionDao rj = new RoleJurisdictionDao();
						rj.getCheckoutInfo(servletContextEvent);
						// Re-reading after the reload catches a request written while the data was
						// being fetched; a different suffix leaves the status alone so the next
						// pass reloads again. A null status here throws in substring and ends the
						// thread.
						status = (String)MemcacheClientBean.getClient().get("ItnoData_Status");
						String newversion = status.substring(1);
						System.out.println("#############new version="+newversion+"################## 服务器端重新获取最新缓存信息之后，重新获取缓存更新状态的版本号！"+ status);
						if(version.equals(newversion)){//相同说明现在无同步更新进程，可以进行更新
							MemcacheClientBean.getClient().set("ItnoRoleHash",ItnoDataHash.ItnoRoleHash, date);							
							MemcacheClientBean.getClient().set("ItnoData_Status", "C",date);							
							System.out.println("############################### 完成服务器端最新缓存获取，并更新缓存状态！");
						}else
							System.out.println("############################### 更新状态的版本号在服务器端重新获取缓存信息时已经被客户端重新更新，等待重新获取缓存信息！");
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
