/*
 * Validates and completes the submit operation for an annual investment budget application bill.
 * onPreparePropertys lists the header and investment-list fields to load, so the validator and the
 * transaction step can read them from each bill. The validator checks only bills still in
 * temp-save status. It records a message when a bill flagged for reporting has no report org, when
 * the investment list is empty, when the same org already has a status "C" bill for the same
 * calendar year, or when an entry's proposal is missing or already flagged as quoted. Inside the
 * transaction, each submitted bill is passed to InvestBudgetPlanHelper.syncProjectProposalIsQuote
 * with true.
 */
package kd.pmgt.pmim.opplugin.buget;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmim.business.helper.InvestBudgetPlanHelper;

public class InvestBudgetPlanSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator and the helper in endOperationTransaction read the fields listed here, so
        // they must be listed to be loaded with each bill.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("year");
        fieldKeys.add("billno");
        fieldKeys.add("billname");
        fieldKeys.add("isreport");
        fieldKeys.add("reportorg");
        //投资清单
        fieldKeys.add("inventry");
        fieldKeys.add("inventry_projectproposal");
        fieldKeys.add("inventry_yearfiamt");
        fieldKeys.add("inventry_arrearsamt");
        fieldKeys.add("inventry_yearbugamt");
        fieldKeys.add("inventry_lastyearfiamt");
        fieldKeys.add("inventry_lastyearbugamt");
        fieldKeys.add("inventry_projectproposal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String billStatus = dynamicObject.getString("billstatus");
                    // 只校验暂存状态的单据
                    if (!StringUtils.equals(billStatus, StatusEnum.TEMPSAVE.getValue()))
                        continue;
                    // The report-org check comes first and excludes the others: a reportable bill
                    // with no report org gets only this message, and its investment list is not
                    // examined.
                    if (dynamicObject.getBoolean("isreport")
                            && null == dataEntity.getDataEntity().getDynamicObject("reportorg")) {
                        this.addMessage(dataEntity, ResManager.loadKDString("“上报组织”不可为空，请联系管理者配置上报组织。", "InvestBudgetPlanSubmitOpPlugin_12", "pmgt-pmim-opplugin", new Object[0]));
                    } else {
                        DynamicObjectCollection invEntrys = dynamicObject.getDynamicObjectCollection("inventry");
                        if (invEntrys.isEmpty()) {
                            this.addMessage(dataEntity, ResManager.loadKDString("投资清单不能为空，请检查。", "InvestBudgetPlanSubmitOpPlugin_8", "pmgt-pmim-opplugin", new Object[0]));
                        }else {
                            // The year field holds a date. It is converted in the server's default
                            // time zone and only the calendar year is kept, so a date in 2024
                            // gives 2024, which the query below matches with YEAR(year).
                            LocalDate year = dynamicObject.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                            int yearNum = year.getYear();
                            DynamicObject org = dynamicObject.getDynamicObject("org");
                            long orgId = Long.parseLong(org.getPkValue().toString());
                            // A hit on an existing status "C" bill for the same org and year adds
                            // the message, but the entry checks below still run, so one bill can
                            // collect several messages.
                            if (QueryServiceHelper.exists("pmim_investbugetplan", new QFilter[]{new QFilter("YEAR(year)", "=", yearNum).and("org", "=", orgId).and("billstatus", "=", "C")})) {
                                this.addMessage(dataEntity, ResManager.loadKDString("同组织同年度只能申请一次年度投资预算，请检查。", "InvestBudgetPlanSubmitOpPlugin_13", "pmgt-pmim-opplugin", new Object[0]));
                            }


                            // Each entry is checked on its own, so a bill gets one message for
                            // every missing or already quoted proposal.
                            for (DynamicObject entry : invEntrys){
                                DynamicObject projectProposal = entry.getDynamicObject("inventry_projectproposal");
                                // The continue skips the name read and the quote check, both of
                                // which need a loaded proposal.
                                if (null == projectProposal) {
                                    this.addMessage(dataEntity, ResManager.loadKDString("关联的项目建议书不存在或状态异常，请核实。", "InvestBudgetPlanSubmitOpPlugin_10", "pmgt-pmim-opplugin", new Object[0]));
                                    continue;
                                }
                                String name = projectProposal.getString("name");
                                // 关联的项目建议书已被其他单据引用！
                                if (projectProposal.getBoolean("isquote")) {
                                    this.addMessage(dataEntity, String.format(ResManager.loadKDString("关联的项目建议书“%s”已被引用，请核实。", "InvestBudgetPlanSubmitOpPlugin_14", "pmgt-pmim-opplugin", new Object[0]), name));
                                }
                            }

                        }
                    }
                }
            }
        });

    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // This runs inside the operation transaction for the bills that passed validation, so the
        // helper's changes are committed or rolled back together with the submit.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            //将完成的关联单据更新为已被引用
            InvestBudgetPlanHelper.syncProjectProposalIsQuote(dynamicObject, true);
        }
    }
}
