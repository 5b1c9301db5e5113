package com.bellerex.util.view;

import java.util.List;

/**
 * 分页：page 从 1 开始，data 为当前页数据，total 为总条数
 */
public class Page {
    public int page;
    public int pageSize;
    public List<?> data;
    public int total;
}
