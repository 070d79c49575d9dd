package com.bravivio.android.base.entity.red;

import com.bravivio.android.base.entity.BaseEntity;

/**
 * 红包
 */
public class RedEntity extends BaseEntity {
}
