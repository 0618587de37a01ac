package cn.zalriza.data.cache.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 缓存数据，一个key一行（表 cache_data，见 mysql/init/init.sql）；更新时空值也写入，覆盖旧值与旧过期时间
 */
@Data
@TableName("cache_data")
public class CacheDataEntity {

    /**
     * 缓存key（主键）
     */
    @TableId(type = IdType.INPUT)
    private String cacheKey;

    /**
     * 缓存值（JSON）
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String value;

    /**
     * 值的类型
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private String dataType;

    /**
     * 过期时间，为空表示永不过期
     */
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private LocalDateTime expiresAt;
}
