/*
 * Adds no members of its own; everything is inherited from BaseEntity.
 */
package com.bravivio.base.link.entity;

import com.bravivio.android.base.entity.BaseEntity;

public class LOrderEntity extends BaseEntity {
}
