package com.lanbevel.bean;

/**
 * A result code (0 for success), a message and the data that was read.
 */
public class JsonResult<T> {
    public int code;
    public String msg;
    public T data;

    public JsonResult(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @Override
    public String toString() {
        return "JsonResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }
}
