/*
 * Thin JdbcTemplate wrapper that runs caller-supplied SQL with positional parameters, either
 * returning rows as maps or running statements without a result.
 */
package com.bellerex.mybatis.ty.service;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 通过应用的数据源执行 SQL，参数以 ? 占位
 */
@Repository
public class BaseDao {
  @Resource
  private JdbcTemplate jdbcTemplate;

  /**
   * 查询，每行为按列标签取值的 Map
   *
   * @param isList true 返回全部行的 List，false 只返回第一行（无结果为 null）
   */
  public Object findBySql2Map(boolean isList, String sql, Object[] params) {
    List<Map<String, Object>> rows = jdbcTemplate.queryForList(sql, params);
    if (isList) {
      return rows;
    }
    // With isList false, a query that matches several rows still loads them all and keeps only the
    // first; an empty result gives null rather than an empty map.
    return rows.isEmpty() ? null : rows.get(0);
  }

  public void execNoResultSql(String sql, Object[] params) {
    // The affected-row count from update is dropped, so callers cannot tell whether any row
    // changed.
    jdbcTemplate.update(sql, params);
  }
}
