/*
 * Stand-in for the OpenAPI server's save answer, written from the project's calls: the error
 * messages of one bill (bill-level) or of one entry row.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class ApiSaveRowErrorData {
    private List<String> rowMsg = new ArrayList<>();

    public ApiSaveRowErrorData() {
    }

    public ApiSaveRowErrorData(List<String> rowMsg) {
        this.rowMsg = rowMsg;
    }

    public List<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(List<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
