/*
 * Stand-in for the OpenAPI server's answer, written from the project's calls: status, message,
 * errorCode and data (a new result has status false and no data).
 */
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private boolean status;
    private String message;
    private String errorCode;
    private Object data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
