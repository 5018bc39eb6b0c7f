/*
 * Input for material queries, with code, name, id and a flag for whether an analysis task was
 * created; a small Builder can set only the name.
 */
package kd.scmc.pm.mservice.agent.dto;

import java.io.Serializable;

/**
 * <p>description:方法入参DTO</p>
 */
public class MaterialQueryDTO implements Serializable {


    //物料编码
    private String materialNumber;

    //物料名称
    private String materialName;

    //物料id
    private String materialId;

    //是否创建分析任务
    private Boolean createdAnalyzeTask;

    /**
     * Boolean object, so null means unset rather than false.
     */
    public Boolean getCreatedAnalyzeTask() {
        return createdAnalyzeTask;
    }

    public void setCreatedAnalyzeTask(Boolean createdAnalyzeTask) {
        this.createdAnalyzeTask = createdAnalyzeTask;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialname) {
        this.materialName = materialname;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialnumber) {
        this.materialNumber = materialnumber;
    }

    public String getMaterialId() {
        return materialId;
    }

    public void setMaterialId(String materialid) {
        this.materialId = materialid;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Wraps one instance created in its constructor, and build returns that same instance each
     * time, so later builder calls change objects already returned: b.materialName("x").build()
     * followed by b.materialName("y") leaves the first result with name y.
     */
    public static class Builder {

        private MaterialQueryDTO message;
        public Builder() {
            this.message = new MaterialQueryDTO();
        }

        public MaterialQueryDTO build() {
            return message;
        }

        public Builder materialName(String materialname) {
            message.setMaterialName(materialname);
            return this;
        }
    }
}
