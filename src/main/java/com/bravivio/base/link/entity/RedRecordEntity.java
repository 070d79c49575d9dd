/*
 * Empty class: it defines no fields, methods or constructors of its own.
 */
package com.bravivio.base.link.entity;

public class RedRecordEntity {
}
