/*
 * Compensable transaction step that hands a list of records to the purchase finance service's
 * WbPayPlanPayAmount operation and returns the service's answer as a DtxResponse. doExecute
 * validates that the parameter is a non-empty CommonParam and serializes it to JSON. It keys
 * idempotency on a SHA-256 Base64 digest of that JSON, calls the service, and saves an idempotent
 * success record only once a result passes the null check. getIdempotentProperties derives the
 * framework's idempotency settings from the class name and the raw parameter.
 */
package kd.scmc.pm.mservice.kdtx.fi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.helper.IdempotentHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.pm.mservice.PurFiServiceImpl;
import kd.scmc.pm.mservice.helper.DealServiceParamHelper;

public class WbPayPlanPayAmountService extends BaseECService implements IdempotentService {

    private static final Log log = LogFactory.getLog(WbPayPlanPayAmountService.class);
    private static final TrackLogService trackLog = new TrackLogService(WbPayPlanPayAmountService.class, "pm");
    private static final String KEY_LIST = "list";
    private static final String SUCCESS = "success";
    private static final String MESSAGE = "message";

    @Override
    public DtxResponse doExecute(Object param, Object lastReturn) {
        log.info("scmc-pm-WbPayPlanPayAmountService begin：");
        // A non-CommonParam or null parameter fails at once with a localized message, before the
        // tracking start is written.
        if (!(param instanceof CommonParam)) {
            log.info("param exception");
            trackLog.endInfo("param exception");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数异常","WbPayPlanPayAmountService_0", "scmc-pm-mservice",new Object[0]));
        }
        Map<String, Object> paramMap = ((CommonParam) param).getAll();
        // An empty parameter map fails with its own localized message.
        if (paramMap.isEmpty()) {
            log.info("param exception is null");
            trackLog.endInfo("param exception is null");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, ResManager.loadKDString("接口参数为空。","WbPayPlanPayAmountService_1","scmc-pm-mservice",new Object[0]));
        }

        String paramMapStr = SerializationUtils.toJsonString(paramMap);
        // The tracking start records the serialized parameters, and every later exit writes a
        // matching endInfo.
        trackLog.startInfo(paramMapStr);

        // 幂等校验
        String uniquekey = CommonUtils.getSHA256Base64Str(paramMapStr);
        // A refused key returns failure with IdempotentHelper's message, and the finance service
        // is not called.
        if (!IdempotentHelper.idempotentByUniqueKey(this.getClass().getName(), uniquekey)) {
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, IdempotentHelper.getIdempotentMsg(this.getClass().getName(), uniquekey));
        }

        // Unchecked cast: the "list" entry is assumed to be a list of maps. It is null if the key
        // is absent and is passed on as is.
        List<Map<String, Object>> list = (List<Map<String, Object>>) paramMap.get(KEY_LIST);
        log.info("scmc-pm-WbPayPlanPayAmountService param : " + list);
        PurFiServiceImpl fiService = new PurFiServiceImpl("WbPayPlanPayAmount");
        Map<String, Object> result = fiService.WbPayPlanPayAmount(list);

        // Unlike the plain null-or-empty test in WbApQtyAndAmountService, this emptiness check is
        // delegated to DealServiceParamHelper.isNullValue. When the check fires, no idempotent
        // success record is saved.
        if (DealServiceParamHelper.isNullValue(result)) {
            String msg = "execute PurFiServiceImpl.WbPayPlanPayAmount exception：result is null";
            trackLog.endInfo(msg);
            log.info("scmc-pm-WbPayPlanPayAmountService end.");
            return DealServiceParamHelper.buildDtxResult(Boolean.FALSE, msg);
        }

        trackLog.endInfo(SerializationUtils.toJsonString(result));
        log.info("scmc-pm-WbPayPlanPayAmountService end.");

        // 保存幂等记录
        IdempotentHelper.idempotentOp_success(this.getClass().getName(), uniquekey);

        // success and message are cast directly. A missing entry passes null on, and a non-Boolean
        // success value throws ClassCastException.
        return DealServiceParamHelper.buildDtxResult((Boolean) result.get(SUCCESS), (String) result.get(MESSAGE));

    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }
}
