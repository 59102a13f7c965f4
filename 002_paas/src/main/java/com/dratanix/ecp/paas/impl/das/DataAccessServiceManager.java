/*
 * Caches one database access service and one database connect service per resource id. Each is
 * built lazily on first request through the service loader and its Updatable hook. Both maps are
 * static and shared by every caller. The static block starts a self-rescheduling task at class
 * load that rebuilds every cached connect service through update(), while cached access services
 * stay as first built.
 */
package com.dratanix.ecp.paas.impl.das;

import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessService;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectService;
import com.dratanix.ecp.paas.impl.locate.ServiceImplLoader;
import com.dratanix.ecp.paas.impl.support.ExecutorUtil;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataAccessServiceManager
{
    private static Map<String,DbConnectService> dbConnectServices = new ConcurrentHashMap<String,DbConnectService>();
    
    private static Map<String,DbAccessService> dbAccessServices = new ConcurrentHashMap<String,DbAccessService>();
    
    static
    {
        init();
    }
    
    public static DbAccessService getDbAccessService(String resourceId)
    {
        // Lock-free read first; on a miss the id is checked again under the map's lock, so two
        // threads missing the same id build only one instance.
        DbAccessService impl = dbAccessServices.get(resourceId);

        if(impl == null)
        {
            synchronized(dbAccessServices)
            {
                impl = dbAccessServices.get(resourceId);
                if(impl == null)
                {
                    // The loaded object must implement Updatable, and update() must return a
                    // DbAccessService; otherwise a cast throws ClassCastException and nothing is
                    // cached.
                    Updatable upd = (Updatable)ServiceImplLoader.getInstance("db_access_service");
                    upd.setResourceId(resourceId);
                    impl = (DbAccessService)upd.update();
                    dbAccessServices.put(resourceId, impl);
                }
            }
        }
        return impl;
    }

    public static DbConnectService getDbConnectService(String resourceId)
    {
        // Same double-checked pattern as getDbAccessService, using the connect-service loader key.
        DbConnectService impl = dbConnectServices.get(resourceId);

        if(impl == null)
        {
            synchronized(dbConnectServices)
            {
                impl = dbConnectServices.get(resourceId);
                if(impl == null)
                {
                    Updatable upd = (Updatable)ServiceImplLoader.getInstance("db_connect_service");
                    upd.setResourceId(resourceId);
                    impl = (DbConnectService)upd.update();
                    dbConnectServices.put(resourceId, impl);
                }
            }
        }
        return impl;
    }

    private static void init()
    {
        Runnable updateTask = new Runnable()
        {
            public void run()
            {
                try
                {
                    // Results are gathered first and merged with putAll, so ids added by other
                    // threads during the run stay in the map.
                    Map<String,DbConnectService> newDbcs = new HashMap<String,DbConnectService>();

                    for(String resourceId : dbConnectServices.keySet())
                    {
                        DbConnectService old = dbConnectServices.get(resourceId);
                        try
                        {
                            // If the cast or update() throws, the old instance is kept for that id
                            // and the other ids still refresh.
                            Updatable u = (Updatable)old;
                            DbConnectService v = (DbConnectService)u.update();
                            newDbcs.put(resourceId, v);
                        }
                        catch(Exception ex)
                        {
                            LogUtils.error("DataAccessServiceManager - 更新资源id:" + resourceId + "的数据库连接缓存异常", ex);
                            newDbcs.put(resourceId, old);
                        }
                    }
                    dbConnectServices.putAll(newDbcs);
                }
                finally
                {
                    // 再次在6000秒后执行该任务
                    ExecutorUtil.schedule(this, 6000 * 1000);
                }
            }
        };
        
        // At class load both maps are still empty, so this first run only schedules the next; the
        // delay passed is 6000 * 1000 = 6,000,000.
        updateTask.run();
    }
}
