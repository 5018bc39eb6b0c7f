/*
 * Holds the string keys shared by the agent code: task data keys, type codes for each message
 * step, model-code keys, API paths, a header name and value for CBB calls, AI model names and a
 * permission-check path. Some values differ from their constant names; for example
 * MATERIAL_CHOOSE_RESULT holds "CHOOSE_MATERIAL_RESULT", so anything matching on the value must
 * use the value.
 */
package kd.scmc.pm.mservice.agent.constant;

public class Constant {
    /**
     * public
     */
    public static final String TASK_LIST = "TASK_LIST";
    /**
     * Like TASK_LIST, the value is the constant name itself.
     */
    public static final String TASK_RESULT = "TASK_RESULT";
    public static final String TASK_FINISH = "TASK_FINISH";

    /**
     * 1、单据行物料信息  type--materialTable
     */
    public static final String MATERIAL_TABLE = "materialTable";

    /**
        * 2、价格相关信息
        * 2.1 物料单月平均采购价
     */
    public static final String PRICE_HISTORY = "priceHistory";

    /**
     * 2.1 2.4月度平均采购价
     */
    public static final String AVG_PRICE_HISTORY = "avgPriceHistory";
    /**
     * 2.2 供应商采购物料历史价格
     */
    public static final String SUP_PRICE_HISTORY = "supPriceHistory";

    /**
        * 3、创建采购申请
     */
    public static final String CREATE_PUR_APPLY = "createPurApply";
    /**
     * 4、点击保存操作
     */
    public static final String SAVE_PUR_APPLY = "SAVE_PUR_APPLY";
    /**
        * 5、仓库存物料匹配搜索（弹窗搜索）
     */
    public static final String SHOW_CHOOSE_MATERIAL = "showChooseMaterial";
    /**
        * 6、采购申请数据（搜索结果 弹窗搜索）
     */
    public static final String SHOW_PUR_APPLY_DATA = "showPurApplyData";
    /**
     * 7、选择物料确定，保存用户选中的物料
     */
    public static final String MATERIAL_CHOOSE_RESULT = "CHOOSE_MATERIAL_RESULT";
    /**
        * 8、模拟预算操作
        * 8.1 获取工单时的物料推荐信息
     */
    public static final String OP_RECOMMEND = "OP_RECOMMEND";

    /**
     * 8.2 获取物料建议结果
     */
    public static final String SUPPLY_CHAIN_QUESTION = "SUPPLY_CHAIN_QUESTION";

    /**
        * 8.3 根据工单行物料关键字（气动 to气动，SUS to SUS）出来成tips，提醒联想提问
        */
    public static final String TIPS = "tips";

    /**
     * 9、聊天信息查询
     */
    public static final String CHAT = "CHAT";



    /**
     * 模型code
     */
    public static final String PM_PRICE_CLASSIFY_MODEL_CODE = "PM_PRICE_CLASSIFY_MODEL_CODE";
    /**
     * Both model-code keys hold their own names as values, not a model code.
     */
    public static final String PM_PRICE_CALL_MODEL_CODE = "PM_PRICE_CALL_MODEL_CODE";

    /**
     * 接口URL
     */
    public static final String SEARCH_PUR_APPLY_API_URL = "/v2/pm/pm_purapplybill/searchPurApply";
    /**
     * Both paths are relative and sit under the v2 pm_purapplybill resource, while the permission
     * path below starts with /kapi.
     */
    public static final String SAVE_PUR_APPLY_API_URL = "/v2/pm/pm_purapplybill/purApplySaveForAI";

    /**
     * CBB接口请求头key
     */
    public static final String CBB_AI_CODE_KEY = "x-report-sourcecode";
    /**
     * Value sent under the header named by CBB_AI_CODE_KEY.
     */
    public static final String CBB_AI_CODE = "SCMC_PRICE_AI";

    /**
     * 调用AI接口方式
     */
    public static final String QWEN_PLUS = "scmc-ai-qwen-plus";

    /**
     * Second model identifier beside QWEN_PLUS; both share the scmc-ai- prefix.
     */
    public static final String QWEN3_30B = "scmc-ai-qwen3-30b";

    /** 权限查询接口URL **/
    public static final String QUERY_CHECK_HAS_PERMISSION_URL = "/kapi/v2/pm/checkHasPermission";


}
