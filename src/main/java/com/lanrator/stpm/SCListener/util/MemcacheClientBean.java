/*
 * When the class loads, builds one shared SockIOPool from the comma-separated "memcache.servers"
 * setting and hands out clients over that pool. setCacheStatus writes the "U_" request that
 * DealCacheThreadServer picks up.
 */
package com.lanrator.stpm.SCListener.util;

import com.whalin.MemCached.MemCachedClient;
import com.whalin.MemCached.SockIOPool;

import com.lanrator.base.share.PubUtil;

import java.util.Date;

public class MemcacheClientBean {

	static MemCachedClient mClient;
	public static boolean isSaveCache = false;

	static {
		SockIOPool ioPool = SockIOPool.getInstance();
		String[] servers = PubUtil.getSetting("memcache.servers").split(",");
		Integer[] weights = {3};
		ioPool.setServers(servers);
		ioPool.setWeights(weights);
		ioPool.setInitConn(5);
		ioPool.setMinConn(5);
		ioPool.setMaxConn(2000);
		ioPool.setMaxIdle(1000 * 60 * 60);
		ioPool.setMaintSleep(30);
		ioPool.setNagle(false);
		ioPool.setSocketTO(3000);
		ioPool.setSocketConnectTO(0);
		ioPool.initialize();
	}

	public static MemCachedClient getClient() {
		// Builds a new client on each call and also keeps it in mClient; all clients share the
		// pool set up above.
		mClient = new MemCachedClient();
		mClient.setPrimitiveAsString(true);
		return mClient;
	}
	
	
	public static boolean setCacheStatus(){
		if(isSaveCache){
			// 8999 times [0,1) plus 1000, truncated, gives 1000 to 9998; for example 0.5 gives
			// 5499 and the status "U_5499".
			int randomNum = new Double(8999.0 * Math.random() + 1000.0).intValue();
			
				Date date = new Date(1000 * 60 * 60 * 10);			
				return MemcacheClientBean.getClient().set("ItnoData_Status", "U_"+randomNum, date);
		}
		// Returns false without writing when isSaveCache is off; otherwise it returns the result
		// of set.
		return false;
	}
}
