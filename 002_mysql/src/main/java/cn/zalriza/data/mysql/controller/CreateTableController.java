package cn.zalriza.data.mysql.controller;

import cn.zalriza.common.annotation.ConditionalOnNotEmptyProperty;

import io.swagger.annotations.Api;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 数据表创建任务
 *
 */
@Api(tags ="登录管理")
@RestController
@ConditionalOnNotEmptyProperty(name = "xiaobao.data.mysql.createTable.url")
@RequestMapping("${xiaobao.data.mysql.createTable.url}")
public class CreateTableController {

}
