package cn.zalriza.data.mysql.config;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Enables binding of MySqlCreateConfig and scans the whole cn.zalriza.data.mysql package, which
 * pulls in the controller and other components.
 */
@Slf4j
@Configuration
@ComponentScan(basePackages = "cn.zalriza.data.mysql")
@EnableConfigurationProperties(MySqlCreateConfig.class)
public class MysqlCreateConfiguration {

}
