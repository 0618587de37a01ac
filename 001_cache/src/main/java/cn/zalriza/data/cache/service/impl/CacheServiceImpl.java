/*
 * Implements CacheService on one database table, where each key is a CacheDataEntity row holding
 * the value as a fastjson2 JSON string, a type label and an optional expiresAt. Writes build an
 * entity and pass it to CacheDataService, mostly through saveOrUpdate. Reads look the row up by
 * cache_key and parse the JSON back, using the stored class name for objects and lists and plain
 * Set/Map for the others. Expiry is enforced lazily: the get readers other than getExpire delete a
 * row whose expiresAt has passed and report it as absent. hasKey, keys, deleteCacheMapValue and
 * setCacheMapValue ignore expiresAt. Hash-style operations parse and rewrite the whole JSON object
 * on every field change.
 */
package cn.zalriza.data.cache.service.impl;

import cn.zalriza.data.cache.entity.CacheDataEntity;
import cn.zalriza.data.cache.service.CacheDataService;
import cn.zalriza.data.cache.service.CacheService;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

public class CacheServiceImpl<T> implements CacheService {

    /**
     * All storage goes through this MyBatis-Plus service; this class keeps no state of its own.
     */
    @Autowired
    private CacheDataService cacheDataService;


    @Override
    public <T> void setCacheObject(String key, T value) {
         // A timeout of -1 fails the timeout > 0 test, so the null unit is never touched and no
         // expiry is set.
         setCacheObject(key, value, -1, null);
    }

    @Override
    public <T> void setCacheObject(final String key, final T value, final Integer timeout, final TimeUnit timeUnit) {
        CacheDataEntity cacheData = new CacheDataEntity();
        cacheData.setCacheKey(key);
        cacheData.setValue(value != null ? JSON.toJSONString(value) : null);
        // Example: timeout 5 with TimeUnit.MINUTES gives 300000 ms, so expiresAt is now plus five
        // minutes.
        if (timeout > 0){
            LocalDateTime expiresAt = LocalDateTime.now().plus(Duration.ofMillis(timeUnit.toMillis(timeout)));
            cacheData.setExpiresAt(expiresAt);
        }
        // The runtime class name is what getCacheObject later feeds to Class.forName. Generic
        // parameters are not recorded, so only the top-level class is restored. For a null value,
        // the value column is also null, and readers return null before reaching Class.forName.
        cacheData.setDataType(value != null ? value.getClass().getName() : null);
        // 保存或更新数据
        cacheDataService.saveOrUpdate(cacheData);
    }

    @Override
    public boolean expire(String key, long timeout) {
        // The bare overload reads timeout in seconds, matching the unit getExpire returns.
        return expire(key, timeout, TimeUnit.SECONDS);
    }

    @Override
    public boolean expire(String key, long timeout, TimeUnit unit) {
        LocalDateTime expiresAt = null;
        // A timeout of zero or below leaves expiresAt null, and the update below writes that null,
        // which removes any expiry. Example: 30 seconds sets expiresAt to now plus 30000 ms.
        if (timeout > 0){
            expiresAt = LocalDateTime.now().plus(Duration.ofMillis(unit.toMillis(timeout)));
        }
        // A single UPDATE on cache_key. MyBatis-Plus returns true only when at least one row
        // changed, so a missing key gives false.
        return cacheDataService.update(Wrappers.<CacheDataEntity>lambdaUpdate(CacheDataEntity.class)
                .set(CacheDataEntity::getExpiresAt, expiresAt)
                .eq(CacheDataEntity::getCacheKey, key));
    }

    @Override
    public long getExpire(String key) {
        CacheDataEntity cacheData = cacheDataService.getOne(new QueryWrapper<CacheDataEntity>()
                .eq("cache_key", key));
        if (cacheData != null && cacheData.getExpiresAt() != null) {
            // Whole seconds left, the unit expire(key, timeout) reads. Example: 2 seconds left
            // returns 2. An expired key gives a negative value.
            return Duration.between(LocalDateTime.now(), cacheData.getExpiresAt()).toSeconds();
        }
        // The same -1 covers both a missing key and a key that has no expiry.
        return -1;
    }

    @Override
    public Boolean hasKey(String key) {
        // Counts rows without looking at expiresAt, so an expired entry that no getter has read
        // yet still reports true.
        return cacheDataService.count(new QueryWrapper<CacheDataEntity>().eq("cache_key", key)) > 0;
    }

    @Override
    public <T> T getCacheObject(String key) {
        CacheDataEntity cacheData = cacheDataService.getOne(new QueryWrapper<CacheDataEntity>()
                .eq("cache_key", key));
        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                return null;
            }
            try {
                Class<?> clazz = Class.forName(cacheData.getDataType());
                // Example: setCacheObject("n", 5) stored "5" with type java.lang.Integer, so this
                // returns Integer 5. The cast to T is unchecked, so a mismatched T fails at the
                // caller.
                return (T) JSON.parseObject(cacheData.getValue(), clazz);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                // A stored class name that is no longer on the classpath surfaces as a
                // RuntimeException, not as a cache miss.
                throw new RuntimeException("Failed to parse JSON", e);
            }
        }
        return null;
    }

    @Override
    public boolean deleteObject(final String key) {
        return cacheDataService.remove(new QueryWrapper<CacheDataEntity>().eq("cache_key", key));
    }

    @Override
    public boolean deleteObject(final Collection collection) {
        // Deletes every listed key in one IN query. The result tells only whether anything was
        // removed, not how many rows.
        return cacheDataService.remove(
                new QueryWrapper<CacheDataEntity>().in("cache_key", collection));
    }

    @Override
    public <T> long setCacheList(String key, List<T> dataList) {
        CacheDataEntity cacheData = new CacheDataEntity();
        cacheData.setCacheKey(key);
        cacheData.setValue(dataList != null ? JSON.toJSONString(dataList) : null);
        // A null dataList gets past the value step but then throws here. An empty list keeps
        // Object as its dataType, so getCacheList returns an empty list for it.
        String dataType = Object.class.getName();
        if (!dataList.isEmpty()) {
            // The first element's class decides how the whole list is parsed back. Example: [1, 2]
            // stores java.lang.Integer, and getCacheList returns a List<Integer>.
            dataType = dataList.get(0).getClass().getName();
        }
        cacheData.setDataType(dataType);
        cacheDataService.saveOrUpdate(cacheData);
        return dataList.size();
    }

    @Override
    public <T> List<T> getCacheList(final String key) {
        QueryWrapper<CacheDataEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("cache_key", key);
        CacheDataEntity cacheData = cacheDataService.getOne(wrapper);
        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                return null;
            }
            try {
                Class<?> clazz = Class.forName(cacheData.getDataType());
                // parseArray converts each element to the recorded class, so list elements of
                // other classes are coerced or fail to parse.
                return (List<T>) JSON.parseArray(cacheData.getValue(), clazz);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new RuntimeException("Failed to parse JSON", e);
            }
        }
        return null;
    }

    @Override
    public <T> boolean setCacheSet(String key, Set<T> dataSet) {
        CacheDataEntity cacheData = new CacheDataEntity();
        cacheData.setCacheKey(key);
        cacheData.setValue(dataSet != null ? JSON.toJSONString(dataSet) : null);
        // The "Set" label is never read back; getCacheSet always parses to a plain Set.
        cacheData.setDataType("Set");
        return cacheDataService.saveOrUpdate(cacheData);
    }

    @Override
    public <T> Set<T> getCacheSet(final String key) {
        QueryWrapper<CacheDataEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("cache_key", key);
        CacheDataEntity cacheData = cacheDataService.getOne(wrapper);
        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                return null;
            }
            // Element types are not recorded, so elements come back as fastjson's generic values,
            // for example JSONObject for stored beans, not as their original classes.
            return JSON.parseObject(cacheData.getValue(), Set.class);
        }
        return null;
    }

    @Override
    public <T> void setCacheMap(final String key, final Map<String, T> dataMap) {
        CacheDataEntity cacheData = new CacheDataEntity();
        cacheData.setCacheKey(key);
        cacheData.setValue(dataMap != null ? JSON.toJSONString(dataMap) : null);
        // As with sets, the "Map" label is informational only. getCacheMap parses to a raw Map
        // whose values are fastjson's generic types.
        cacheData.setDataType("Map");
        cacheDataService.saveOrUpdate(cacheData);
    }

    @Override
    public <T> Map<String, T> getCacheMap(final String key) {
        QueryWrapper<CacheDataEntity> wrapper = new QueryWrapper<>();
        wrapper.eq("cache_key", key);
        CacheDataEntity cacheData = cacheDataService.getOne(wrapper);
        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                return null;
            }
            return JSON.parseObject(cacheData.getValue(), Map.class);
        }
        return null;
    }

    @Override
    public <T> void setCacheMapValue(String key, String hKey, T value) {
        // 获取缓存数据
        CacheDataEntity cacheData = cacheDataService.getOne(
                new QueryWrapper<CacheDataEntity>().eq("cache_key", key));

        // 判断数据是否存在，不存在则创建一个新的缓存数据
        if (cacheData == null) {
            // A missing key is first inserted as an empty JSON object, so the updateById further
            // down has a row to update. This costs two writes.
            cacheData = new CacheDataEntity();
            cacheData.setCacheKey(key);
            cacheData.setValue("{}");
            cacheDataService.save(cacheData);
        }

        // 获取缓存数据
        JSONObject map = JSON.parseObject(cacheData.getValue());

        // 添加或更新哈希键值对
        map.put(hKey, value);

        // 将修改后的哈希对象转换为JSON字符串并保存到cacheData的value字段
        cacheData.setValue(map.toJSONString());

        // 更新缓存数据
        cacheDataService.updateById(cacheData);
    }

    @Override
    public <T> T getCacheMapValue(String key, String hKey) {
        CacheDataEntity cacheData = cacheDataService.getOne(
                new QueryWrapper<CacheDataEntity>().eq("cache_key", key));
        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                return null;
            }
            JSONObject map = JSON.parseObject(cacheData.getValue());
            // 如果内部map里不存在该key则返回null
            if (!map.containsKey(hKey)) {
                return null;
            }

            Object value = map.get(hKey);

            // 如果value为空则返回null
            if (value == null) {
                return null;
            }

            // 将value转换为泛型T
            return (T) value;
        }
        return null;
    }


    @Override
    public <T> List<T> getMultiCacheMapValue(final String key, final Collection<Object> hKeys) {
        CacheDataEntity cacheData = cacheDataService.getOne(
                new QueryWrapper<CacheDataEntity>().eq("cache_key", key));

        if (cacheData != null && cacheData.getValue() != null) {
            // 判断缓存是否过期
            if (cacheData.getExpiresAt() != null && cacheData.getExpiresAt().isBefore(LocalDateTime.now())) {
                cacheDataService.removeById(key);
                // Unlike the other readers, absence and expiry give an empty list here instead of
                // null.
                return Collections.emptyList();
            }
            JSONObject map = JSON.parseObject(cacheData.getValue());
            List<T> resultList = new ArrayList<>();
            // Missing or null fields are skipped, so the result can be shorter than hKeys and
            // positions do not line up. Example: hKeys [a, b, c] with only a and c set gives [va,
            // vc].
            for (Object hKey : hKeys) {
                if (map.containsKey(hKey)) {
                    Object value = map.get(hKey);
                    if (value != null) {
                        resultList.add((T) value);
                    }
                }
            }
            return resultList;
        }
        return Collections.emptyList();
    }

    @Override
    public boolean deleteCacheMapValue(final String key, final String hKey) {
        CacheDataEntity cacheData = cacheDataService.getOne(new QueryWrapper<CacheDataEntity>()
                .eq("cache_key", key));

        // 如果cacheData和cacheData.getValue()都不为空
        if (cacheData != null && cacheData.getValue() != null) {
            // No expiry check here, so a field can be removed from an expired row. The method
            // returns false when the row, its value or the field is absent.
            JSONObject map = JSON.parseObject(cacheData.getValue());

            // 如果内部map里没有该key则返回false
            if (!map.containsKey(hKey)) {
                return false;
            }

            // 删除内部map里的key和对应的value
            map.remove(hKey);

            // 将更新后的内部map重新设置到cacheData中
            cacheData.setValue(map.toJSONString());

            // 更新cacheData
            cacheDataService.updateById(cacheData);

            return true;
        }

        return false;
    }

    @Override
    public Collection<String> keys(final String pattern) {
        Assert.hasText(pattern, "传入的key不能为空");
        // Only a trailing '*' turns on prefix matching, and every '*' is then stripped. Example:
        // "user:*" becomes LIKE 'user:%', while "a*b" becomes an exact match on "ab".
        boolean isLike = pattern.endsWith("*");
        String newPattern = pattern.replaceAll("\\*", "");
        // A pattern made only of asterisks, such as "*", is empty after stripping and fails this
        // assertion with IllegalArgumentException.
        Assert.hasText(newPattern, "传入的key不能为空");
        List<CacheDataEntity> cacheDatas = cacheDataService.list(Wrappers.<CacheDataEntity>lambdaQuery(CacheDataEntity.class)
                .likeRight(isLike, CacheDataEntity::getCacheKey, newPattern)
                .eq(!isLike, CacheDataEntity::getCacheKey, newPattern));
        // Rows are listed without an expiry check, so expired keys are included.
        return cacheDatas.stream().map(CacheDataEntity::getCacheKey).collect(Collectors.toList());
    }

    private byte[] serialize(Object obj) {
        // Encodes only toString() in the platform default charset. A round trip through
        // deserialize therefore yields a String, not the original object.
        return Base64.getEncoder().encode(obj.toString().getBytes());
    }

    private <T> T deserialize(byte[] bytes) {
        return (T) new String(Base64.getDecoder().decode(bytes));
    }
}
