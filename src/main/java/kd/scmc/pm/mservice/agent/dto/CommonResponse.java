/*
 * Generic serializable envelope with a status flag, an error code, a message and a payload of type
 * T. toString renders the whole object, payload included, as JSON through fastjson.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSON;

/**
 * 描述：通用响应，status / errorCode / message / data
 */
public class CommonResponse<T> implements Serializable {

    /**
     * A primitive, so it is false until it is set.
     */
    private boolean status;

    private String errorCode;

    private String message;

    private T data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // fastjson reads through the getters, so the flag appears as "status" and the payload is
        // serialized in full, whatever its size.
        return JSON.toJSONString(this);
    }
}
