package com.almetix.uniplugin_iapppdf.entity;

/**
 * Common part of the cloud document server's JSON answers: a result code (0 = success) and a
 * message.
 */
public class BaseEntity {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
