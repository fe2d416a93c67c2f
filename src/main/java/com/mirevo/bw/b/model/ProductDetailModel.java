package com.mirevo.bw.b.model;

/**
 * 商品编辑页的数据（编辑页只创建它）
 */
public class ProductDetailModel {
}
