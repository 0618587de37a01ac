/*
 * A MyBatis-Plus CRUD service over cache rows, adding no methods of its own.
 */
package cn.zalriza.data.cache.service;

import cn.zalriza.data.cache.entity.CacheDataEntity;

import com.baomidou.mybatisplus.extension.service.IService;

public interface CacheDataService extends IService<CacheDataEntity> {
}
