package com.xr.common.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The result that the back end answers with as its JSON body: a message and the data.
 */
@Data
@AllArgsConstructor
public class R {
    private String msg;
    private Object data;

    public static R ok(String msg, Object data) {
        return new R(msg, data);
    }

    public static R ok(String msg) {
        return new R(msg, null);
    }
}
