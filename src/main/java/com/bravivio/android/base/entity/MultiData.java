package com.bravivio.android.base.entity;

/**
 * 两种数据组合在一起的返回结果
 */
public class MultiData<A, B> {
}
