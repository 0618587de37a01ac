package cn.zalriza.test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.zalriza.data.cache.service.CacheService;
import cn.zalriza.data.cache.service.impl.CacheServiceImpl;
import cn.zalriza.data.mysql.dto.UserBaseInfo;
import cn.zalriza.example.ExampleApplication;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * K1 to K6 through the CacheService bean of the example application (database xiaobao).
 */
@SpringBootTest(classes = ExampleApplication.class)
class CacheServiceTests {

    @Autowired
    private CacheService cacheService;

    @Test
    void objectsAreStoredReadExpiredAndDeleted() throws InterruptedException {
        UserBaseInfo user = new UserBaseInfo();
        user.setUserId(5L);
        user.setUserName("eve");
        cacheService.setCacheObject("k1:user", user);
        assertEquals(user, cacheService.getCacheObject("k1:user"));
        assertTrue(cacheService.hasKey("k1:user"));
        cacheService.setCacheObject("k1:user", null);
        assertNull(cacheService.getCacheObject("k1:user"));

        cacheService.setCacheObject("k1:short", "gone", 1, TimeUnit.MILLISECONDS);
        Thread.sleep(1100);
        assertNull(cacheService.getCacheObject("k1:short"));
        assertFalse(cacheService.hasKey("k1:short"));

        assertTrue(cacheService.deleteObject("k1:user"));
        assertFalse(cacheService.hasKey("k1:user"));
        cacheService.setCacheObject("k1:a", 1);
        cacheService.setCacheObject("k1:b", 2);
        assertTrue(cacheService.deleteObject(List.of("k1:a", "k1:b")));
        assertFalse(cacheService.hasKey("k1:a") || cacheService.hasKey("k1:b"));
    }

    @Test
    void expiryIsSetAndReadInSeconds() {
        cacheService.setCacheObject("k2", 42, 5, TimeUnit.MINUTES);
        assertThat(cacheService.getExpire("k2")).isBetween(298L, 300L);
        assertTrue(cacheService.expire("k2", 60));
        assertThat(cacheService.getExpire("k2")).isBetween(58L, 60L);
        assertTrue(cacheService.expire("k2", 2, TimeUnit.HOURS));
        assertThat(cacheService.getExpire("k2")).isBetween(7198L, 7200L);

        assertTrue(cacheService.expire("k2", 0));
        assertEquals(-1, cacheService.getExpire("k2"));
        cacheService.setCacheObject("k2", 42, 5, TimeUnit.MINUTES);
        cacheService.setCacheObject("k2", 43);
        assertEquals(-1, cacheService.getExpire("k2"));
        assertEquals(-1, cacheService.getExpire("k2:missing"));
    }

    @Test
    void listsSetsAndMapsRoundTrip() {
        cacheService.setCacheList("k3:list", List.of("a", "b"));
        assertEquals(List.of("a", "b"), cacheService.getCacheList("k3:list"));
        cacheService.setCacheList("k3:empty", List.of());
        assertEquals(List.of(), cacheService.getCacheList("k3:empty"));
        cacheService.setCacheSet("k3:set", Set.of("x", "y"));
        assertEquals(Set.of("x", "y"), cacheService.getCacheSet("k3:set"));
        cacheService.setCacheMap("k3:map", Map.of("n", 1, "s", "t"));
        assertEquals(Map.of("n", 1, "s", "t"), cacheService.getCacheMap("k3:map"));
    }

    @Test
    void hashFieldsAreSetReadAndDeleted() {
        cacheService.deleteObject("k4");
        cacheService.setCacheMapValue("k4", "a", "x");
        cacheService.setCacheMapValue("k4", "b", 2);
        assertEquals("x", cacheService.getCacheMapValue("k4", "a"));
        assertEquals(List.of("x", 2), cacheService.getMultiCacheMapValue("k4", List.of("a", "missing", "b")));
        assertTrue(cacheService.deleteCacheMapValue("k4", "a"));
        assertNull(cacheService.getCacheMapValue("k4", "a"));
        assertFalse(cacheService.deleteCacheMapValue("k4", "a"));
    }

    @Test
    void keysMatchExactlyOrByPrefixAndRejectAStarAlone() {
        cacheService.setCacheObject("k5:a1", 1);
        cacheService.setCacheObject("k5:a2", 2);
        cacheService.setCacheObject("k5:b", 3);
        assertThat(cacheService.keys("k5:a*")).containsExactlyInAnyOrder("k5:a1", "k5:a2");
        assertThat(cacheService.keys("k5:b")).containsExactly("k5:b");
        assertThrows(IllegalArgumentException.class, () -> cacheService.keys("*"));
    }

    @Configuration
    static class OwnCache {
        static final CacheService OWN = Mockito.mock(CacheService.class);

        @Bean
        CacheService ownCacheService() {
            return OWN;
        }
    }

    @Test
    void anApplicationsOwnCacheServiceReplacesTheMysqlOne() {
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class, OwnCache.class)
                .web(WebApplicationType.NONE).run()) {
            assertSame(OwnCache.OWN, context.getBean(CacheService.class));
            assertThat(context.getBeansOfType(CacheServiceImpl.class)).isEmpty();
        }
    }
}
