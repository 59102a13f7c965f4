package com.dratanix.ecp.paas.impl.locate;

import static org.junit.Assert.assertEquals;

import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.impl.ServiceFactory;

import org.junit.Test;

/**
 * Config from the config center stand-in started by scripts/services.sh (stubs/config-center), which alone
 * holds resource "remote_app"; the settings are those an application gives on its command line.
 */
public class FwRemoteConfigTest {

    static {
        // Set in the static initializer, so remote config is on before FwPaasConfig is first used.
        // The URL points at the local config center on port 18090.
        System.setProperty("remote.config", "true");
        System.setProperty("remote.config.url", "http://127.0.0.1:18090/config");
    }

    @Test
    public void servicesRunFromTheConfigCenter() {
        assertEquals("from-config-center", FwPaasConfig.getResourceEnvironment("remote_app").get("env"));
        DistributedCacheService cache = ServiceFactory.getServiceFactory("remote_app").getDistributedCacheService();
        // A nanoTime key keeps this write apart from earlier runs.
        String key = "remote-" + System.nanoTime();
        cache.set(key, "via config center");
        assertEquals("via config center", cache.get(key));
    }

    @Test(expected = IllegalStateException.class)
    public void unknownResourceIsRefused() {
        // A resource the config center does not hold must be refused with IllegalStateException.
        FwPaasConfig.getResourceConfig("nobody");
    }
}
