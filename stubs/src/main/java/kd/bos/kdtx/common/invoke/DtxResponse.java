/*
 * Stand-in for the platform's kdtx response, written from the project's use: what a kdtx service
 * answers, a success flag and a message.
 */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
    private Boolean success;
    private String message;

    public DtxResponse() {
    }

    public DtxResponse(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
