/*
 * MyBatis mapper with three int-returning statements, each taking a raw string argument and, for
 * two of them, a parameter map, named through @Param for the mapped SQL.
 */
package cn.ps1.soar.dao;

import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FlowDao {
    int getActionIdx(@Param("cond") String cond);
    int incrApproveIdx(@Param("table") String table, @Param("map") Map<String, Object> map);
    int skipParallelNodes(@Param("joinTables") String joinTables, @Param("map") Map<String, Object> map);
}
