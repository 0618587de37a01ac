/*
 * Lists the kinds of table change, each with a snake_case code, a Chinese display name and a risk
 * level between 0 and 10. Each constant's values are set once by the constructor and read only
 * through the getters.
 */
package cn.zalriza.data.mysql.pojo.enums;

import io.swagger.annotations.ApiModelProperty;

/**
 * 表操作枚举
 *
 */
public enum SqlOperateTypeEnum {


    /**
     * create_table
     */
    CREATE_TABLE("create_table", "创建表",0),

    /**
     * modify_table_comment
     */
    MODIFY_TABLE_COMMENT("modify_table_comment", "修改表注释",0),

    /**
     * modify_column_comment
     */
    MODIFY_COLUMN_COMMENT("modify_column_comment", "修改字段注释",0),

    /**
     * modify_column_type
     */
    MODIFY_COLUMN_TYPE("modify_column_type", "修改表字段类型",3),

    /**
     * modify_column_default
     */
    MODIFY_COLUMN_DEFAULT("modify_column_default", "修改表字段默认值",1),

    /**
     * add_column
     */
    ADD_COLUMN("add_column", "增加表字段",0),

    /**
     * delete_column
     */
    DELETE_COLUMN("delete_column", "删除表字段",9),

    /**
     * delete_table
     */
    DELETE_TABLE("delete_table", "删除表",10),

    /**
     * add_index
     */
    ADD_INDEX("add_index", "新增索引",0),

    /**
     * delete_index
     */
    DELETE_INDEX("delete_index", "删除索引",0),

    /**
     * rename_table
     */
    RENAME_TABLE("rename_table", "重命名表",2),

    /**
     * rename_column
     */
    RENAME_COLUMN("rename_column", "重命名字段",2);



    /**
     * Lower-case form of the constant name, for example ADD_COLUMN gives add_column.
     */
    @ApiModelProperty(value ="code")
    private String code;

    @ApiModelProperty(value ="名称")
    private String name;

    /**
     * Higher means riskier: additive changes such as ADD_COLUMN or ADD_INDEX are 0, a default
     * change 1, renames 2, a type change 3, DELETE_COLUMN 9 and DELETE_TABLE 10.
     */
    @ApiModelProperty(value ="风险等级")
    private Integer riskLevel;

    /**
     * No setters exist, so these values stay fixed for each constant.
     */
    SqlOperateTypeEnum(String code, String name, Integer riskLevel) {
        this.code = code;
        this.name = name;
        this.riskLevel = riskLevel;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Integer getRiskLevel() {
        return riskLevel;
    }
}
