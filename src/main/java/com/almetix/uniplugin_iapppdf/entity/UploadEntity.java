package com.almetix.uniplugin_iapppdf.entity;

/**
 * Answer to an upload: data.id is the id the server stored the document under.
 */
public class UploadEntity extends BaseEntity {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String id;

        public String getId() {
            return id;
        }
    }
}
