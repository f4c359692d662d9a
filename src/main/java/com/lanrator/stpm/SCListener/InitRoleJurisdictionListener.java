/*
 * Sets up and tears down the permission lookup data for the web application. On context startup it
 * loads settings, checks the host's local address to decide whether ItnoDataHash should write to
 * the memcache client instead of local maps, and then has RoleJurisdictionDao load everything. On
 * shutdown it clears the run flag of either cache-thread field that is non-null and deregisters
 * the SQL Server JDBC driver.
 */
package com.lanrator.stpm.SCListener;

import com.lanrator.base.share.PubUtil;
import com.lanrator.stpm.SCListener.dao.RoleJurisdictionDao;
import com.lanrator.stpm.SCListener.util.DealCacheThread;
import com.lanrator.stpm.SCListener.util.DealCacheThreadServer;
import com.lanrator.stpm.SCListener.util.MemcacheClientBean;

import java.net.InetAddress;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Timer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * 读取角色、权限信息的监听类
 */
public class InitRoleJurisdictionListener implements ServletContextListener {

    private Timer timer = null;
    private DealCacheThread dealCacheThread = null;
    private DealCacheThreadServer dealCacheThreadServer = null;

    /**
     * 项目销毁的时候停止线程并注销数据库驱动
     */
    public void contextDestroyed(ServletContextEvent event) {
        try {
            if (this.dealCacheThread != null)
                this.dealCacheThread.flag = false;
            if (this.dealCacheThreadServer != null)
                this.dealCacheThreadServer.flag = false;
            // DriverManager hands back the registered driver that accepts this URL, and it is then
            // removed from the registry. Any failure here is swallowed by the empty catch,
            // including when no driver matches.
            Driver mssql = DriverManager.getDriver("jdbc:sqlserver://db.example:3908;DatabaseName=tabdb;SelectMethod=cursor");
            DriverManager.deregisterDriver(mssql);
        } catch (Exception e) {
        }
    }

    /**
     * 项目初始化的时候运行
     */
    public void contextInitialized(ServletContextEvent event) {
        PubUtil.loadSettings(event.getServletContext());
        try {
            InetAddress netAddress = InetAddress.getLocalHost();
            String ip = netAddress.getHostAddress();
            // Only these two host addresses switch the store to memcache. The flag has to be set
            // before getCheckoutInfo runs, because every ItnoDataHash write branches on it.
            if ("10.169.21.165".equals(ip) || "10.163.111.87".equals(ip))
                MemcacheClientBean.isSaveCache = true;
        } catch (Exception ex) {
            // A failed address lookup is only logged. The flag stays as it was, and loading still
            // runs below.
            ex.printStackTrace();
        }
        // The whole load runs on the startup thread, so context initialization finishes only after
        // it returns.
        RoleJurisdictionDao rj = new RoleJurisdictionDao();
        rj.getCheckoutInfo(event);
    }
}
