/*
 * Stand-in for the OpenAPI server's save answer, written from the project's calls: how many
 * bills were saved and one item per bill.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class ApiSaveResult {
    private int successCount;
    private List<ApiSaveItemData> result = new ArrayList<>();

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    public void setResult(List<ApiSaveItemData> result) {
        this.result = result;
    }
}
