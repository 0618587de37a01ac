/*
 * Serves a GET endpoint that returns the pending table changes built by CreateTableService as a
 * list of CreateSqlVO. Its path comes from the property xiaobao.data.mysql.createTable.url, and
 * the class carries a condition on that same property.
 */
package cn.zalriza.data.mysql.controller;

import cn.zalriza.common.annotation.ConditionalOnNotEmptyProperty;
import cn.zalriza.data.mysql.pojo.vo.CreateSqlVO;
import cn.zalriza.data.mysql.service.CreateTableService;

import io.swagger.annotations.Api;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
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

    @Autowired
    private CreateTableService createTableService;

    /**
     * 待执行的表变更
     */
    @GetMapping
    public List<CreateSqlVO> getChangeSql() {
        // Passes the service's list straight through, with no filtering, ordering or paging added
        // here.
        return createTableService.getChangeSql();
    }
}
