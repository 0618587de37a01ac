CREATE TABLE cache_data (
    cache_key varchar(255) NOT NULL COMMENT '缓存key',
    value longtext COMMENT '缓存值(JSON)',
    data_type varchar(255) COMMENT '值的类型',
    expires_at datetime COMMENT '过期时间',
    PRIMARY KEY (cache_key)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COMMENT = '缓存数据';
