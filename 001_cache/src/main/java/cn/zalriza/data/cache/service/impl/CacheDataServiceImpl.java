/*
 * A Spring service that ties CacheDataMapper to MyBatis-Plus's ServiceImpl, so the save, update,
 * query and remove calls in CacheServiceImpl run through that mapper.
 */
package cn.zalriza.data.cache.service.impl;

import cn.zalriza.data.cache.dao.CacheDataMapper;
import cn.zalriza.data.cache.entity.CacheDataEntity;
import cn.zalriza.data.cache.service.CacheDataService;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class CacheDataServiceImpl extends ServiceImpl<CacheDataMapper, CacheDataEntity> implements CacheDataService {

}
