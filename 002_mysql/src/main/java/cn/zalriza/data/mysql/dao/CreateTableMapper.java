package cn.zalriza.data.mysql.dao;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 创建表mapper
 *
 */
@Mapper
@InterceptorIgnore(tenantLine = "true")
public interface CreateTableMapper {

	/**
	 * 获取所有数据库表名
	 *
	 * @return List<String>
	 */
	@Select("show tables")
	List<String> getAllTable();

	/**
	 * 查询表sql
	 *
	 * @param tableName 表名
	 */
	@Select("show create table ${tableName}")
	Map<String, String> getTableSql(@Param("tableName") String tableName);

	/**
	 * 执行
	 *
	 * @param changeTableSql changeTableSql
	 */
	@Update("${changeTableSql}")
	void execTableSql(String changeTableSql);

}
