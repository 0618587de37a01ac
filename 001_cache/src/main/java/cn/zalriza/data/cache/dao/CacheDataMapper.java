package cn.zalriza.data.cache.dao;

import cn.zalriza.data.cache.entity.CacheDataEntity;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

/**
 * mysql实现缓存服务，
 */
@Mapper
@InterceptorIgnore(tenantLine = "true")
public interface CacheDataMapper extends BaseMapper<CacheDataEntity> {
}
