/*
 * Stand-in for the OpenAPI server's save answer, written from the project's calls: one bill's
 * outcome (its id when saved, its number, its errors).
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class ApiSaveItemData {
    private String id;
    private String billNo;
    private List<ApiSaveRowErrorData> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<ApiSaveRowErrorData> errors) {
        this.errors = errors;
    }
}
