package cn.zalriza.data.mysql.service;

import cn.hutool.core.io.resource.ResourceUtil;

import org.springframework.stereotype.Component;

/**
 * 读取 classpath 下的sql文件
 */
@Component
public class SqlFileReader {

    /**
     * @param path classpath 下的路径，如 mysql/init/init.sql
     * @return 文件内容（UTF-8）
     */
    public String readSqlFile(String path) {
        // The path is resolved on the classpath, not against the working directory.
        return ResourceUtil.readUtf8Str(path);
    }
}
