package kd.scmc.pm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * AI 助手使用的基础资料服务：物料、组织、库存、权限、用户
 */
public interface BaseDataForAIService {

    /**
     * 根据物料id（materialId）、编码（materialNumber）或名称（materialName）查询物料
     */
    List<Map<String, Object>> queryMaterial(Map<String, Object> parameter) throws Exception;

    /**
     * 根据组织id（orgId）、编码（orgNumber）或名称（orgName）查询组织；都未传时取当前组织
     */
    List<Map<String, Object>> queryOrg(Map<String, Object> parameter);

    /**
     * 根据组织（orgId, fromViewType, toViewType）获取下级组织
     */
    List<Map<String, Object>> getOrgRelation(Map<String, Object> parameter) throws Exception;

    /**
     * 根据物料id（materialId）和创建组织（createOrgId）获取物料库存信息
     */
    List<Map<String, Object>> queryMaterialInvInfo(Map<String, Object> parameter) throws Exception;

    /**
     * 根据物料id（materialId）和库存组织（createOrgId）获取实时库存汇总
     */
    List<Map<String, Object>> queryMaterialInventoryQty(Map<String, Object> parameter) throws Exception;

    /**
     * 物料库存信息、实时库存和是否建议下单（materialId, orgId, invOrgId）
     */
    List<Map<String, Object>> getMaterialInvInfoAndInvQty(Map<String, Object> parameter) throws Exception;

    /**
     * 校验用户是否拥有单据的查看或新增权限（userId, orgId, billNo, checkType）
     */
    List<Map<String, Object>> checkHasPermission(Map<String, Object> parameter);

    /**
     * 获取当前用户信息
     */
    List<Map<String, Object>> getUserInfo(Map<String, Object> params);
}
