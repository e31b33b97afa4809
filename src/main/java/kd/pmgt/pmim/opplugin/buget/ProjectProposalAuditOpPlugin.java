/*
 * Completes the audit of a project proposal bill after the audit transaction. onPreparePropertys
 * loads the header amounts and the pmsgentry and sourceentry rows, so the helper calls and the
 * amount copy can read them. After the transaction, all audited bills are passed together to
 * auditProjectProposalF7. Each bill then goes through syncProjectProposalF7, has its warehousing
 * time and approved amounts set, and is saved with its own update call.
 */
package kd.pmgt.pmim.opplugin.buget;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmim.business.helper.ProjectProposalHelper;

/**
 * @Description 单据的审核插件
 */
public class ProjectProposalAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("pmsgentry");
        fieldKeys.add("billname");
        fieldKeys.add("billno");
        fieldKeys.add("projectkind");
        fieldKeys.add("profinexbudappamt");
        fieldKeys.add("proinvestbudappamt");
        fieldKeys.add("reportbudget");
        fieldKeys.add("currency");
        fieldKeys.add("warehoustime");
        fieldKeys.add("yearbugamt");
        fieldKeys.add("projcetbugamt");
        fieldKeys.add("yearbugapprovalamt");
        fieldKeys.add("pmsgentry_projectstatus");
        fieldKeys.add("pmsgentry_year");
        fieldKeys.add("pmsgentry_isquote");
        fieldKeys.add("pmsgentry_yearbugamt");
        fieldKeys.add("pmsgentry_yearfiamt");
        fieldKeys.add("pmsgentry_arrearsamt");
        fieldKeys.add("pmsgentry_lastyearbugamt");
        fieldKeys.add("pmsgentry_lastyearfiamt");
        fieldKeys.add("yearbugappamt");
        fieldKeys.add("yearfiappamt");
        fieldKeys.add("pmsgentry_ownershipstruct");
        fieldKeys.add("pmsgentry_registeredcapit");
        fieldKeys.add("pmsgentry_shareholding");
        fieldKeys.add("pmsgentry_enterpriselevel");
        fieldKeys.add("pmsgentry_ohpartsamt");
        fieldKeys.add("pmsgentry_ohmaterialamt");
        fieldKeys.add("pmsgentry_ohprocessamt");
        fieldKeys.add("pmsgentry_ohoutsourcamt");
        fieldKeys.add("pmsgentry_ohoutpreccamt");
        fieldKeys.add("pmsgentry_ohinprojectamt");
        fieldKeys.add("pmsgentry_ohvehicleamt");
        fieldKeys.add("pmsgentry_ohaddress");
        fieldKeys.add("pmsgentry_equipweight");
        fieldKeys.add("pmsgentry_ohperiod");
        fieldKeys.add("version");
        fieldKeys.add("pmsg_reportorg");
        fieldKeys.add("budgetapplyresult");
        fieldKeys.add("pmsg_reportbudget");
        fieldKeys.add("pmsgentry_attachment");
        fieldKeys.add("sourceentry");
        fieldKeys.add("sourceentry_fundresource");
        fieldKeys.add("sourceentry_currency");
        fieldKeys.add("sourceentry_amount");
        fieldKeys.add("sourceentry_formofinvest");
        fieldKeys.add("currententryamt");
        fieldKeys.add("sourceentry_scale");
        fieldKeys.add("sourceentry_remark");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // 项目建议书F7数据审核
        ProjectProposalHelper.auditProjectProposalF7(e.getDataEntities());
        for (DynamicObject bill : bills) {
            // 项目建议书F7数据同步
            ProjectProposalHelper.syncProjectProposalF7(bill);
            // The warehousing time is the server's current time when this step runs, after the
            // audit transaction has finished.
            bill.set("warehoustime", new Date());
            // The approved amounts are overwritten on every audit, so any value already in them is
            // replaced by the requested amount.
            bill.set("yearbugapprovalamt",
                    bill.getBigDecimal("yearbugamt")); // 年度投资预算批复金额=年度投资预算金额
            bill.set("proinvestbudappamt",
                    bill.getBigDecimal("projcetbugamt")); // 项目投资预算批复金额=项目投资预算金额
            // These fields are set after the operation's own save, so each bill needs this
            // separate update call; without it the new values would stay only in memory.
            SaveServiceHelper.update(bill);
        }
    }
}
