/*
 * Runs every CacheService operation against the database-backed bean of the example application,
 * then checks that an application's own CacheService bean displaces CacheServiceImpl. All tests
 * share one bean and one database that persists between runs. Each test therefore uses its own key
 * prefix (object:, expiry, collection:, hash, keys:), so tests don't read each other's entries.
 */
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
 * Through the CacheService bean of the example application (database xiaobao).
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
        cacheService.setCacheObject("object:user", user);
        // The value read back is a separate object. It compares equal through the field-by-field
        // equals that @Data generates.
        assertEquals(user, cacheService.getCacheObject("object:user"));
        assertTrue(cacheService.hasKey("object:user"));
        // Writing null overwrites the stored value instead of leaving the old one.
        cacheService.setCacheObject("object:user", null);
        assertNull(cacheService.getCacheObject("object:user"));

        // A 1 ms expiry followed by a sleep of over a second means the entry has expired even if
        // times are kept to whole seconds.
        cacheService.setCacheObject("object:short", "gone", 1, TimeUnit.MILLISECONDS);
        Thread.sleep(1100);
        assertNull(cacheService.getCacheObject("object:short"));
        // Once expired, the key also counts as absent for hasKey.
        assertFalse(cacheService.hasKey("object:short"));

        assertTrue(cacheService.deleteObject("object:user"));
        assertFalse(cacheService.hasKey("object:user"));
        cacheService.setCacheObject("object:a", 1);
        cacheService.setCacheObject("object:b", 2);
        // Deleting a list of keys removes both entries and reports true.
        assertTrue(cacheService.deleteObject(List.of("object:a", "object:b")));
        assertFalse(cacheService.hasKey("object:a") || cacheService.hasKey("object:b"));
    }

    @Test
    void expiryIsSetAndReadInSeconds() {
        cacheService.setCacheObject("expiry", 42, 5, TimeUnit.MINUTES);
        // 5 minutes is 300 seconds. The range allows for time passing and for truncation to whole
        // seconds.
        assertThat(cacheService.getExpire("expiry")).isBetween(298L, 300L);
        assertTrue(cacheService.expire("expiry", 60));
        assertThat(cacheService.getExpire("expiry")).isBetween(58L, 60L);
        assertTrue(cacheService.expire("expiry", 2, TimeUnit.HOURS));
        assertThat(cacheService.getExpire("expiry")).isBetween(7198L, 7200L);

        // A zero timeout leaves getExpire at -1, the same value it gives for a key that never
        // expires.
        assertTrue(cacheService.expire("expiry", 0));
        assertEquals(-1, cacheService.getExpire("expiry"));
        // Rewriting a key with no timeout drops the earlier 5-minute expiry, so the result reads
        // -1 again.
        cacheService.setCacheObject("expiry", 42, 5, TimeUnit.MINUTES);
        cacheService.setCacheObject("expiry", 43);
        assertEquals(-1, cacheService.getExpire("expiry"));
        assertEquals(-1, cacheService.getExpire("expiry:missing"));
    }

    @Test
    void listsSetsAndMapsRoundTrip() {
        cacheService.setCacheList("collection:list", List.of("a", "b"));
        assertEquals(List.of("a", "b"), cacheService.getCacheList("collection:list"));
        // An empty list round-trips as an empty list, not null.
        cacheService.setCacheList("collection:empty", List.of());
        assertEquals(List.of(), cacheService.getCacheList("collection:empty"));
        cacheService.setCacheSet("collection:set", Set.of("x", "y"));
        assertEquals(Set.of("x", "y"), cacheService.getCacheSet("collection:set"));
        // Values of mixed types come back equal: 1 as an Integer, "t" as a String.
        cacheService.setCacheMap("collection:map", Map.of("n", 1, "s", "t"));
        assertEquals(Map.of("n", 1, "s", "t"), cacheService.getCacheMap("collection:map"));
    }

    @Test
    void hashFieldsAreSetReadAndDeleted() {
        // Clears any hash left by an earlier run, so the false on the final delete proves the
        // field is really gone.
        cacheService.deleteObject("hash");
        cacheService.setCacheMapValue("hash", "a", "x");
        cacheService.setCacheMapValue("hash", "b", 2);
        assertEquals("x", cacheService.getCacheMapValue("hash", "a"));
        // Missing fields are omitted rather than returned as null. Three requested fields yield
        // only the two values, x and 2.
        assertEquals(List.of("x", 2), cacheService.getMultiCacheMapValue("hash", List.of("a", "missing", "b")));
        assertTrue(cacheService.deleteCacheMapValue("hash", "a"));
        assertNull(cacheService.getCacheMapValue("hash", "a"));
        assertFalse(cacheService.deleteCacheMapValue("hash", "a"));
    }

    @Test
    void keysMatchExactlyOrByPrefixAndRejectAStarAlone() {
        cacheService.setCacheObject("keys:a1", 1);
        cacheService.setCacheObject("keys:a2", 2);
        cacheService.setCacheObject("keys:b", 3);
        // A trailing star matches by prefix: keys:a* matches keys:a1 and keys:a2 but not keys:b.
        assertThat(cacheService.keys("keys:a*")).containsExactlyInAnyOrder("keys:a1", "keys:a2");
        assertThat(cacheService.keys("keys:b")).containsExactly("keys:b");
        // A bare star would match every key, and it is rejected.
        assertThrows(IllegalArgumentException.class, () -> cacheService.keys("*"));
    }

    @Configuration
    static class OwnCache {
        /**
         * A static mock lets the test compare by identity the bean that a separately built context
         * ends up using.
         */
        static final CacheService OWN = Mockito.mock(CacheService.class);

        @Bean
        CacheService ownCacheService() {
            return OWN;
        }
    }

    @Test
    void anApplicationsOwnCacheServiceReplacesTheMysqlOne() {
        // Builds a second, non-web context that adds OwnCache to the example application.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class, OwnCache.class)
                .web(WebApplicationType.NONE).run()) {
            assertSame(OwnCache.OWN, context.getBean(CacheService.class));
            // When the application supplies a CacheService, no CacheServiceImpl is created at all,
            // not just hidden behind it.
            assertThat(context.getBeansOfType(CacheServiceImpl.class)).isEmpty();
        }
    }
}
