package com.almetix.uniplugin_iapppdf.entity;

/**
 * Answer of the cloud document server; the screen reads only the HTTP status of these answers.
 */
public class BaseEntity {
}
