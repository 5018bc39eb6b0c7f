/*
 * Records write-back flows as pm_writebackflow data objects and saves them together in one batch.
 * A caller sets the bill, entry, field and flow values through the chained setters and calls build
 * once per write-back with a scene name. It may then call fail to mark every record built so far
 * as failed. Closing the instance, for example through try-with-resources, hands the whole list to
 * the SCMC_TRACKLOG task thread for saving. User name, trace ID and operation date are read once
 * at construction and shared by every record of the instance.
 */
package kd.scmc.pm.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.scmc.threadpool.SCMCTaskType;
import kd.bos.ext.scmc.threadpool.SCMCThread;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.pm.helper.PmDbParamServiceHelper;

/**
 * flow service tool class
 */
public class WriteBackFlowService implements AutoCloseable {

	/**
	 * Parameter read once per instance; when its value is "1", build adds no records.
	 */
	private static final String CANCELRECORD = "flow_cancelrecord";
	private static final String FLOWENTITY = "pm_writebackflow";

	private String userName;

	private String billSign;
	private String entrySign;

	private long billid;
	private String billNumber;
	private long billEntryId;
	private int billSeq;
	private String field;
	private BigDecimal flow;

	private long settleOrgId;

	private String traceID;
	private Date opdate;

	private boolean isCancelRecord;

	/**
	 * Records built so far, written only by close; getWriteBackFlows hands out this same list, so
	 * changes made through it are what gets saved.
	 */
	private List<DynamicObject> writeBackFlows;

	public WriteBackFlowService() {
		this.userName = RequestContext.get().getUserName();
		this.billSign = " ";
		this.entrySign = " ";
		this.billid = 0L;
		this.billNumber = "";
		this.billEntryId = 0L;
		this.billSeq = 0;
		this.traceID = RequestContext.get().getTraceId();
		this.opdate = TimeServiceHelper.now();
		// Read only here, so a parameter change made after construction does not affect this
		// instance.
		this.isCancelRecord = "1".equals(PmDbParamServiceHelper.getValue(CANCELRECORD));
		this.writeBackFlows = new ArrayList<>();
	}

	public static WriteBackFlowService createInstance() {
		return new WriteBackFlowService();
	}

	public WriteBackFlowService setBillSign(final String sign) {
		this.billSign = sign;
		return this;
	}

	public WriteBackFlowService setEntrySign(final String sign) {
		this.entrySign = sign;
		return this;
	}

	public WriteBackFlowService setBillid(final long billid) {
		this.billid = billid;
		return this;
	}

	public WriteBackFlowService setBillEntryId(final long billentryid) {
		this.billEntryId = billentryid;
		return this;
	}

	public WriteBackFlowService setBillNumber(final String billnumber) {
		this.billNumber = billnumber;
		return this;
	}

	public WriteBackFlowService setBillSeq(final int billseq) {
		this.billSeq = billseq;
		return this;
	}

	public WriteBackFlowService setField(final String field) {
		this.field = field;
		return this;
	}

	public WriteBackFlowService setFlow(final BigDecimal flow) {
		this.flow = flow;
		return this;
	}

	public WriteBackFlowService setSettleOrgId(final long orgid) {
		this.settleOrgId = orgid;
		return this;
	}

	public List<DynamicObject> getWriteBackFlows() {
		return this.writeBackFlows;
	}

	/**
	 * Copies the current settings into a new record. Field, flow and the ids keep their values for
	 * the next call, but billSeq goes back to 0, so setBillSeq(3), build("a"), build("b") gives
	 * billseq 3 and then 0; when recording is off, billSeq is not reset either.
	 */
	public void build(final String scene) {

		if (!this.isCancelRecord) {

			DynamicObject writebackFlow = BusinessDataServiceHelper.newDynamicObject(FLOWENTITY);
			writebackFlow.set("scene", scene);
			writebackFlow.set("billSign", this.billSign);
			writebackFlow.set("entrySign", this.entrySign);
			writebackFlow.set("billid", this.billid);
			writebackFlow.set("billnumber", this.billNumber);
			writebackFlow.set("billentryid", this.billEntryId);
			writebackFlow.set("billseq", this.billSeq);
			writebackFlow.set("field", this.field);
			writebackFlow.set("flow", this.flow);
			writebackFlow.set("settleorg", this.settleOrgId);
			writebackFlow.set("traceid", this.traceID);
			writebackFlow.set("username", this.userName);
			writebackFlow.set("opname", "writeback");
			writebackFlow.set("opdesc", "writeback purorder");
			writebackFlow.set("opdate", this.opdate);
			writebackFlow.set("result", "1");
			this.writeBackFlows.add(writebackFlow);
			this.billSeq = 0;
		}

	}

	/**
	 * With an empty list nothing is submitted. Otherwise the lambda passed to the task thread
	 * reads the list when it runs, not when close is called.
	 */
	@Override
	public void close() {
		if (this.getWriteBackFlows().size() > 0) {
			SCMCThread trackLogThread = SCMCThread.get(SCMCTaskType.SCMC_TRACKLOG);
			trackLogThread.execute(() -> SaveServiceHelper.save(this.getWriteBackFlows()
					.toArray(new DynamicObject[this.getWriteBackFlows().size()])));

		}
	}

	/**
	 * Only records already built get "0"; call it after the last build and before close so the
	 * saved batch carries the failure.
	 */
	public void fail() {
		this.getWriteBackFlows().forEach((flow) -> flow.set("result", "0"));
	}

}
