/*
 * Holds one pending table change for the API response: table, operation type, risk level, change
 * content and table SQL. Lombok adds accessors, a builder and both constructors.
 */
package cn.zalriza.data.mysql.pojo.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CreateSqlVO {

    /**
     * Runs from 0 to 10, where 0 means no risk.
     */
    @ApiModelProperty(value = "风险等级（0-10,0代表物风险）")
    private Integer riskLevel;

    @ApiModelProperty(value = "表名")
    private String tableName;

    @ApiModelProperty(value = "操作类型")
    private String operateType;

    @ApiModelProperty(value = "操作内容")
    private String operateContent;

    @ApiModelProperty(value = "表SQL")
    private String tableSql;
}
