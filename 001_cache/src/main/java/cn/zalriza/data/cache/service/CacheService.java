/*
 * Declares a string-keyed cache that stores plain objects, lists, sets, whole maps and single map
 * entries, each with an optional expiry. Expiry is given on write or later through expire, and
 * getExpire reads it back in seconds. Lookups by key are exact, while keys also matches by prefix.
 */
package cn.zalriza.data.cache.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 缓存服务
 */
public interface CacheService {

    <T> void setCacheObject(String key, T value);

    <T> void setCacheObject(String key, T value, Integer timeout, TimeUnit timeUnit);

    /**
     * @param timeout 秒
     */
    boolean expire(String key, long timeout);

    /**
     * Converts the timeout by its unit. CacheServiceTests sets 2 hours this way and reads back
     * about 7200 seconds from getExpire.
     */
    boolean expire(String key, long timeout, TimeUnit unit);

    /**
     * 剩余有效时间，不存在或永不过期时为 -1
     */
    long getExpire(String key);

    Boolean hasKey(String key);

    <T> T getCacheObject(String key);

    /**
     * Returns true when the key was removed.
     */
    boolean deleteObject(String key);

    /**
     * Takes a raw collection of keys. CacheServiceTests passes two existing keys and gets true.
     */
    boolean deleteObject(Collection collection);

    <T> long setCacheList(String key, List<T> dataList);

    <T> List<T> getCacheList(String key);

    <T> boolean setCacheSet(String key, Set<T> dataSet);

    <T> Set<T> getCacheSet(String key);

    <T> void setCacheMap(String key, Map<String, T> dataMap);

    <T> Map<String, T> getCacheMap(String key);

    <T> void setCacheMapValue(String key, String hKey, T value);

    <T> T getCacheMapValue(String key, String hKey);

    <T> List<T> getMultiCacheMapValue(String key, Collection<Object> hKeys);

    /**
     * Returns false when the field is already gone, as the second delete in CacheServiceTests
     * shows.
     */
    boolean deleteCacheMapValue(String key, String hKey);

    /**
     * 精确匹配，或以 * 结尾时前缀匹配
     */
    Collection<String> keys(String pattern);
}
