/*
 * Works out how the MySQL tables declared by every TableInitService bean differ from the tables
 * already in the database, and applies those differences at startup. getChangeSql parses each
 * bean's declared SQL and each existing table's create text with Druid's MySQL parser. It keys
 * both sides by lower-case table name without backticks, and sorts them into tables to create, to
 * drop, and to compare column by column. Comparing columns yields add, modify and drop statements.
 * autoCreateTable keeps only the change kinds the config flags allow, executes them through the
 * mapper, and then calls initTable and later initData on every bean.
 */
package cn.zalriza.data.mysql.service.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;
import cn.zalriza.data.mysql.config.MySqlCreateConfig;
import cn.zalriza.data.mysql.dao.CreateTableMapper;
import cn.zalriza.data.mysql.pojo.enums.SqlOperateTypeEnum;
import cn.zalriza.data.mysql.pojo.vo.CreateSqlVO;
import cn.zalriza.data.mysql.service.CreateTableService;
import cn.zalriza.data.mysql.service.TableInitService;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLDataType;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLAlterTableStatement;
import com.alibaba.druid.sql.ast.statement.SQLColumnDefinition;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlAlterTableChangeColumn;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlCreateTableStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 自动建表
 */
@Service
public class CreateTableServiceImpl implements CreateTableService {

    /**
     * Every TableInitService bean is injected here; each supplies declared SQL through
     * getCreateTableSql and takes part in both init passes at the end of autoCreateTable.
     */
    @Autowired
    private List<TableInitService> tableInitServices;

    /**
     * The mapper lists the database's tables, returns a map per table whose "Create Table" entry
     * holds its create text, and executes each generated statement.
     */
    @Autowired
    private CreateTableMapper createTableMapper;

    /**
     * Its three flags decide which change kinds autoCreateTable runs; getChangeSql itself ignores
     * them and always reports every difference.
     */
    @Autowired
    private MySqlCreateConfig mySqlCreateConfig;

    /**
     * Runs once after injection. The diff runs only if at least one flag is on, but the initTable
     * and initData passes below run either way.
     */
    @PostConstruct
    public void autoCreateTable() {
        if (mySqlCreateConfig.getIsAutoUpdateTable() || mySqlCreateConfig.getIsAutoCreateTable() || mySqlCreateConfig.getIsAutoDeleteTable()) {
            List<CreateSqlVO> changeSql = getChangeSql();
            // Each filter removes a kind whose flag is off. Example: create on, update and delete
            // off. This filter drops DELETE_TABLE, and the update filter then keeps only
            // DELETE_TABLE or CREATE_TABLE items, so only CREATE_TABLE items remain.
            if (!mySqlCreateConfig.getIsAutoDeleteTable()) {
                changeSql = changeSql.stream()
                        .filter(item -> !item.getOperateType().equals(SqlOperateTypeEnum.DELETE_TABLE.getCode()))
                        .collect(Collectors.toList());
            }

            if (!mySqlCreateConfig.getIsAutoCreateTable()) {
                changeSql = changeSql.stream()
                        .filter(item -> !item.getOperateType().equals(SqlOperateTypeEnum.CREATE_TABLE.getCode()))
                        .collect(Collectors.toList());
            }

            // The update flag governs everything that is neither a table create nor a table drop,
            // that is column adds, modifications and drops.
            if (!mySqlCreateConfig.getIsAutoUpdateTable()) {
                changeSql = changeSql.stream()
                        .filter(item -> item.getOperateType().equals(SqlOperateTypeEnum.DELETE_TABLE.getCode()) || item.getOperateType().equals(SqlOperateTypeEnum.CREATE_TABLE.getCode()))
                        .collect(Collectors.toList());
            }

            /** 执行变更的sql */
            if (changeSql.size() > 0) {
                List<String> changeTableSql = changeSql.stream()
                        .map(CreateSqlVO::getTableSql)
                        .collect(Collectors.toList());
                // Statements run one at a time in getChangeSql's order: column changes on existing
                // tables, then new tables, then dropped tables. A statement that throws ends the
                // loop, and the init passes after it are not reached.
                for (String s : changeTableSql) {
                    createTableMapper.execTableSql(s);
                }
            }
        }

        // Every bean's initTable finishes before any bean's initData starts.
        for (TableInitService tableInitService : tableInitServices) {
            tableInitService.initTable();
        }

        for (TableInitService tableInitService : tableInitServices) {
            tableInitService.initData();
        }
    }


    /**
     * Because both maps use lower-case names without backticks, a declared `User` matches a
     * database table user. Example: declared user and user_log against database user and old_log
     * gives newTable [user_log], deleteTable [old_log], modifyTable [user].
     */
    @Override
    public List<CreateSqlVO> getChangeSql() {
        /** 获取所有配置的sql  */
        List<SQLStatement> sqlStatements = getNewSql();
        /**  所有新建表  */
        Map<String, MySqlCreateTableStatement> allNewCreateSql = getNewCreateSql(sqlStatements);
        /**  获取所有数据库内的表  */
        Map<String, MySqlCreateTableStatement> dbSql = getDbSql();
        /** 新增的表  */
        List<String> newTable = allNewCreateSql.keySet().stream().filter(x -> !dbSql.containsKey(x)).collect(Collectors.toList());
        /** 需要删除的表   */
        List<String> deleteTable = dbSql.keySet().stream().filter(x -> !allNewCreateSql.containsKey(x)).map(x -> dbSql.get(x).getTableName().replaceAll("`", "")).collect(Collectors.toList());
        /** 需要修改的表   */
        List<String> modifyTable = dbSql.keySet().stream().filter(x -> allNewCreateSql.containsKey(x)).collect(Collectors.toList());
        // Column changes come first, then table creates, then table drops. Within each group the
        // order follows map iteration, not declaration order.
        List<CreateSqlVO> tableUpdateSql = getTableUpdateSql(modifyTable, allNewCreateSql, dbSql);
        List<CreateSqlVO> allSql = new ArrayList<>();
        allSql.addAll(tableUpdateSql);
        allSql.addAll(getAddTableSql(newTable, allNewCreateSql));
        allSql.addAll(getDelSql(deleteTable));
        return allSql;
    }

    /**
     * Builds one DELETE_TABLE item per name. These names are the database's own spelling with
     * backticks removed, not the lower-case map keys.
     */
    private Collection<? extends CreateSqlVO> getDelSql(List<String> deleteTable) {
        return deleteTable.stream()
                .map(tableName -> CreateSqlVO.builder()
                        .tableName(tableName)
                        .operateType(SqlOperateTypeEnum.DELETE_TABLE.getCode())
                        .operateContent(SqlOperateTypeEnum.DELETE_TABLE.getName())
                        .riskLevel(SqlOperateTypeEnum.DELETE_TABLE.getRiskLevel())
                        .tableSql(getDelSqlByTableName(tableName)).build())
                .collect(Collectors.toList());
    }

    private String getDelSqlByTableName(String tableName) {
        // The name is the one the database writes, without backticks, so a mixed-case table is
        // found on a case-sensitive server.
        return StrUtil.format("drop table {}", tableName);
    }

    /**
     * Builds one CREATE_TABLE item per new table. Its SQL is the declared statement re-rendered by
     * Druid, and its table name is written as in the declaration, backticks included.
     */
    private Collection<? extends CreateSqlVO> getAddTableSql(List<String> newTable, Map<String, MySqlCreateTableStatement> allNewCreateSql) {

        return newTable.stream()
                .map(allNewCreateSql::get)
                .map(newCreateSql -> CreateSqlVO.builder()
                        .tableName(newCreateSql.getTableName())
                        .operateType(SqlOperateTypeEnum.CREATE_TABLE.getCode())
                        .operateContent(SqlOperateTypeEnum.CREATE_TABLE.getName())
                        .riskLevel(SqlOperateTypeEnum.CREATE_TABLE.getRiskLevel())
                        .tableSql(newCreateSql.toString()).build())
                .collect(Collectors.toList());
    }

    /**
     * The name passed down is the database's spelling without backticks, so every ALTER statement
     * for the table uses that spelling.
     */
    private List<CreateSqlVO> getTableUpdateSql(List<String> modifyTable, Map<String, MySqlCreateTableStatement> allNewCreateSql, Map<String, MySqlCreateTableStatement> dbSql) {
        List<CreateSqlVO> allSql = new ArrayList<>();
        for (String tableName : modifyTable) {
            /** 获取表 修改的sql  */
            MySqlCreateTableStatement newCreateSql = allNewCreateSql.get(tableName);
            MySqlCreateTableStatement dbCreateSql = dbSql.get(tableName);
            List<CreateSqlVO> changeSql = getUpdateTableSql(dbCreateSql.getTableName().replaceAll("`", ""), newCreateSql, dbCreateSql);
            allSql.addAll(changeSql);
        }
        return allSql;
    }

    /**
     * Returns an empty list if either statement is missing. Otherwise it returns add-column, then
     * modify-column, then drop-column items.
     */
    private List<CreateSqlVO> getUpdateTableSql(String tableName, MySqlCreateTableStatement newCreateSql, MySqlCreateTableStatement dbCreateSql) {
        List<CreateSqlVO> changeSql = new ArrayList<>();
        if (newCreateSql == null || dbCreateSql == null) {
            return changeSql;
        }
        // Columns are keyed by lower-case name without backticks, so `Name` and name match. If a
        // name appears twice in one statement, the later definition wins.
        Map<String, SQLColumnDefinition> newColumnMap = newCreateSql.getColumnDefinitions().stream()
                .collect(Collectors.toMap(e -> e.getColumnName().toLowerCase(Locale.ROOT).replaceAll("`", ""), item -> item, (oldValue, newValue)->newValue));
        Map<String, SQLColumnDefinition> dbColumnMap = dbCreateSql.getColumnDefinitions().stream()
                .collect(Collectors.toMap(e -> e.getColumnName().toLowerCase(Locale.ROOT).replaceAll("`", ""), item -> item, (oldValue, newValue)->newValue));

        /**   处理新增字段 */
        List<SQLColumnDefinition> addColumnList = newColumnMap.keySet().stream().filter(item -> !dbColumnMap.containsKey(item))
                .map(newColumnMap::get)
                .collect(Collectors.toList());
        List<CreateSqlVO> addColumnSql = getAddColumnSql(tableName, addColumnList);
        /**   处理删除字段 */
        List<SQLColumnDefinition> deleteColumnList = dbColumnMap.keySet().stream().filter(item -> !newColumnMap.containsKey(item))
                .map(dbColumnMap::get)
                .collect(Collectors.toList());
        List<CreateSqlVO> deleteColumnSql = getDeleteColumnSql(tableName, deleteColumnList);
        /**   处理修改字段 */
        List<String> updateColumnName = newColumnMap.keySet().stream().filter(dbColumnMap::containsKey).collect(Collectors.toList());
        List<CreateSqlVO> updateColumnSql = getUpdateColumnSql(tableName, updateColumnName, newColumnMap, dbColumnMap);

        List<CreateSqlVO> allSql = new ArrayList<>();
        allSql.addAll(addColumnSql);
        allSql.addAll(updateColumnSql);
        allSql.addAll(deleteColumnSql);
        return allSql;
    }

    /**
     * One ALTER is issued per changed column. It restates the type, and NOT NULL, the comment, a
     * DEFAULT, ON UPDATE and AUTO_INCREMENT where the declared column has them, so an existing
     * default that is not redeclared is not kept by this statement.
     */
    private List<CreateSqlVO> getUpdateColumnSql(String tableName, List<String> updateColumnName, Map<String, SQLColumnDefinition> newColumnMap, Map<String, SQLColumnDefinition> dbColumnMap) {
        List<CreateSqlVO> updateColumnSql = new ArrayList<>();
        for (String columnName : updateColumnName) {
            SQLColumnDefinition newColumn = newColumnMap.get(columnName);
            SQLColumnDefinition dbColumn = dbColumnMap.get(columnName);
            // Columns whose Druid definitions are equal produce nothing; any other pair goes on to
            // the finer checks below.
            if (newColumn.equals(dbColumn)) {
                continue;
            }

            SqlOperateTypeEnum sqlOperateType = null;
            // The column is named by its normalized key, so the MODIFY statement spells it in
            // lower case without backticks.
            String sql = "ALTER TABLE " + tableName + " MODIFY COLUMN " + columnName + " " + newColumn.getDataType();
            // The type is checked first, so it outranks a comment or default difference. Example:
            // int to bigint with a new comment gives MODIFY_COLUMN_TYPE.
            if (!this.sqlColumnTypeEquals(newColumn.getDataType(), dbColumn.getDataType())) {
                sqlOperateType = SqlOperateTypeEnum.MODIFY_COLUMN_TYPE;
            }
            if (newColumn.containsNotNullConstaint()) {
                sql = sql + " NOT NULL";
            }
            // The comment is appended only when the declared column has one.
            if (newColumn.getComment() != null) {
                sql = sql + " COMMENT " + newColumn.getComment();
            }
            // Comments are compared through sqlEquals, so a missing comment and the text NULL
            // count as the same; a comment difference is recorded only if the type already
            // matched.
            if (!sqlEquals(newColumn.getComment(), dbColumn.getComment()) && sqlOperateType == null) {
                sqlOperateType = SqlOperateTypeEnum.MODIFY_COLUMN_COMMENT;
            }
            if (newColumn.getDefaultExpr() != null) {
                sql = sql + " DEFAULT " + newColumn.getDefaultExpr();
            }
            // A default difference counts only when neither the type nor the comment differed;
            // Druid expressions are compared by their rendered text.
            if (!sqlEquals(newColumn.getDefaultExpr(), dbColumn.getDefaultExpr()) && sqlOperateType == null) {
                sqlOperateType = SqlOperateTypeEnum.MODIFY_COLUMN_DEFAULT;
            }
            if (newColumn.getOnUpdate() != null) {
                sql = sql + " ON UPDATE " + newColumn.getOnUpdate();
            }
            if (newColumn.isAutoIncrement()) {
                sql = sql + " AUTO_INCREMENT";
            }

            // The statement text is built either way, but it is recorded only when the type,
            // comment or default differs. A column differing in none of these produces no item.
            if (sqlOperateType != null) {

                CreateSqlVO createSqlVO = CreateSqlVO.builder()
                        .tableSql(sql)
                        .operateType(sqlOperateType.getCode())
                        .operateContent(sqlOperateType.getName())
                        .riskLevel(sqlOperateType.getRiskLevel())
                        .tableName(tableName)
                        .build();
                updateColumnSql.add(createSqlVO);
            }
        }

        return updateColumnSql;

    }


    /**
     * Types with the same name (ignoring case) count as equal if either has no arguments, or if
     * all their arguments match. So int and int(11) are equal, and decimal(10,2) and decimal(10,4)
     * are not.
     */
    private boolean sqlColumnTypeEquals(SQLDataType dataType1, SQLDataType dataType2) {
        if (dataType1.equals(dataType2)) {
            return true;
        }
        if (dataType1.getName().equalsIgnoreCase(dataType2.getName())) {

            if (dataType1.getArguments().isEmpty() || dataType2.getArguments().isEmpty()) {
                return true;
            }

            // Both types take arguments here, so their argument lists are compared as rendered
            // text, ignoring case.
            return dataType1.getArguments().toString().equalsIgnoreCase(dataType2.getArguments().toString());
        }
        return false;
    }

    /**
     * Builds one DELETE_COLUMN item for each column that exists in the database but is no longer
     * declared.
     */
    private List<CreateSqlVO> getDeleteColumnSql(String tableName, List<SQLColumnDefinition> deleteColumnList) {

        return deleteColumnList.stream()
                .map(column -> {
                    CreateSqlVO createSqlVO = new CreateSqlVO();
                    createSqlVO.setTableName(tableName);
                    createSqlVO.setOperateType(SqlOperateTypeEnum.DELETE_COLUMN.getCode());
                    createSqlVO.setOperateContent(SqlOperateTypeEnum.DELETE_COLUMN.getName());
                    createSqlVO.setTableSql(getDeleteColumnSqlStr(tableName, column));
                    createSqlVO.setRiskLevel(SqlOperateTypeEnum.DELETE_COLUMN.getRiskLevel());
                    return createSqlVO;
                }).collect(Collectors.toList());
    }

    private String getDeleteColumnSqlStr(String tableName, SQLColumnDefinition column) {
        // The database column's name is used as Druid renders it, so any backticks it carries stay
        // in the statement.
        return "ALTER TABLE " + tableName + " DROP COLUMN " + column.getNameAsString();
    }

    /**
     * Builds one ADD_COLUMN item for each declared column that the table does not yet have.
     */
    private List<CreateSqlVO> getAddColumnSql(String tableName, List<SQLColumnDefinition> addColumnList) {
        return addColumnList.stream()
                .map(column -> {
                    CreateSqlVO createSqlVO = new CreateSqlVO();
                    SqlOperateTypeEnum operateTypeEnum = SqlOperateTypeEnum.ADD_COLUMN;
                    createSqlVO.setTableName(tableName);
                    createSqlVO.setOperateType(operateTypeEnum.getCode());
                    createSqlVO.setOperateContent(operateTypeEnum.getName());
                    createSqlVO.setTableSql(getAddColumnSqlStr(tableName, column));
                    createSqlVO.setRiskLevel(operateTypeEnum.getRiskLevel());
                    return createSqlVO;
                }).collect(Collectors.toList());
    }

    private String getAddColumnSqlStr(String tableName, SQLColumnDefinition column) {
        StringBuilder sb = new StringBuilder();
        // Clauses go in the order type, DEFAULT, NOT NULL, COMMENT, then a trailing semicolon.
        // This differs from the MODIFY statement, and ON UPDATE and AUTO_INCREMENT are not written
        // here.
        sb.append("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(column.getNameAsString());
        if (column.getDataType() != null) {
            sb.append(" ").append(column.getDataType().toString());
        }
        if (column.getDefaultExpr() != null) {
            sb.append(" DEFAULT ").append(column.getDefaultExpr().toString());
        }
        if (column.containsNotNullConstaint()) {
            sb.append(" NOT NULL");
        }
        if (column.getComment() != null) {
            sb.append(" COMMENT ").append(column.getComment());
        }
        sb.append(";");
        return sb.toString();

    }

    private List<SQLAlterTableStatement> getNewRenameColumnSql(List<SQLStatement> sqlStatements) {
        return sqlStatements.stream()
                .filter(e -> e instanceof SQLAlterTableStatement)
                .map(e -> (SQLAlterTableStatement) e)
                .filter(e -> e.getItems().stream()
                        .anyMatch(item -> item instanceof MySqlAlterTableChangeColumn)
                ).collect(Collectors.toList());

    }

    /**
     * Keys by lower-case name without backticks. Two declarations of the same table, even in
     * different case or quoting, throw a RuntimeException, and at startup that stops
     * autoCreateTable.
     */
    private Map<String, MySqlCreateTableStatement> getNewCreateSql(List<SQLStatement> sqlStatements) {
        return sqlStatements.stream()
                .filter(e -> e instanceof MySqlCreateTableStatement)
                .map(e -> (MySqlCreateTableStatement) e)
                .collect(Collectors.toMap(e -> e.getTableName().toLowerCase(Locale.ROOT).replaceAll("`", ""), e -> e, (e1, e2) -> {
                    throw new RuntimeException("重复的建表语句,表名：" + e1.getTableName() );
                }));

    }

    /**
     * A table whose create text comes back null or blank is left out of the map, so it is neither
     * compared nor dropped. Parsed statements that are not CREATE TABLE are discarded.
     */
    private Map<String, MySqlCreateTableStatement> getDbSql() {
        List<String> allTable = createTableMapper.getAllTable();
        List<String> allSql = allTable.stream()
                .map(e -> createTableMapper.getTableSql(e))
                .filter(Objects::nonNull)
                .map(e -> e.get("Create Table"))
                .filter(CharSequenceUtil::isNotBlank)
                .collect(Collectors.toList());
        return allSql.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .map(e -> SQLUtils.parseStatements(e, DbType.mysql))
                .flatMap(Collection::stream)
                .filter(e -> e instanceof MySqlCreateTableStatement)
                .map(e -> (MySqlCreateTableStatement) e)
                .collect(Collectors.toMap(e -> e.getTableName().toLowerCase(Locale.ROOT).replaceAll("`", ""), e -> e, (e1, e2) -> {
                    throw new RuntimeException("数据库重复的表,表名：" + e1.getTableName() );
                }));
    }

    /**
     * Skips blank SQL from any bean. One bean's SQL may hold several statements; all are parsed
     * with the MySQL dialect, and later steps use only the CREATE TABLE ones.
     */
    private List<SQLStatement> getNewSql() {
        List<String> sqlList = new ArrayList<>();
        for (TableInitService tableInitService : tableInitServices) {
            String sql = tableInitService.getCreateTableSql();
            if (StrUtil.isNotBlank(sql)) {
                sqlList.add(sql);
            }
        }
        return sqlList.stream()
                .filter(CharSequenceUtil::isNotBlank)
                .map(e -> SQLUtils.parseStatements(e, DbType.mysql))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Treats null and the text "null" (any case) as equal, so a missing comment or default matches
     * an explicit NULL. Two non-null values are equal if equals says so, or if their text matches
     * ignoring case after trimming and removing backticks. For example, 'Abc' and 'abc' are equal.
     */
    public boolean sqlEquals(Object o1, Object o2) {
        String str1 = o1 == null ? null : o1.toString();
        String str2 = o2 == null ? null : o2.toString();
        if (str1 == null) {
            if (str2 != null && !str2.equalsIgnoreCase("null")) {
                return false;
            }
        } else {
            if (str2 == null) {
                if (str1 != null && !str1.equalsIgnoreCase("null")) {
                    return false;
                }
            } else {
                if (o1.equals(o2)) {
                    return true;
                } else {
                    str1 = str1.trim().replaceAll("`", "");
                    str2 = str2.trim().replaceAll("`", "");
                    return str1.equalsIgnoreCase(str2);
                }
            }
        }

        // Reached when both values are null, or when exactly one is null and the other's text is
        // "null".
        return true;
    }


}
