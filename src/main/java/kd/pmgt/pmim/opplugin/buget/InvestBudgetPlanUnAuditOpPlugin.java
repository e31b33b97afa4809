/*
 * Guards and follows up the unaudit of an annual investment budget bill. The validator refuses a
 * bill whose id appears as yearbugappno on any pmim_budgetaudit record. Otherwise it refuses the
 * bill when its pmim_budgetbase record has a non-empty projectname collection. Inside the
 * transaction, each bill goes to syncProjectProposalIsQuote with false, and bills not flagged
 * isreport also go through syncBudgetBaseData with the operation key. Finally, all pmim_budgetbase
 * records linked to these bills are deleted in one call.
 */
package kd.pmgt.pmim.opplugin.buget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmim.business.helper.InvestBudgetPlanHelper;

public class InvestBudgetPlanUnAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // isreport is read in endOperationTransaction, and the entry fields are listed so they are
        // loaded with each bill passed to the helper calls there.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("year");
        fieldKeys.add("billno");
        fieldKeys.add("billname");
        fieldKeys.add("isreport");
        //投资清单
        fieldKeys.add("inventry");
        fieldKeys.add("reportorg");
        fieldKeys.add("inventry_yearfiamt");
        fieldKeys.add("inventry_arrearsamt");
        fieldKeys.add("inventry_yearbugamt");
        fieldKeys.add("inventry_lastyearfiamt");
        fieldKeys.add("inventry_lastyearbugamt");
        fieldKeys.add("inventry_projectproposal");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    // The lookup runs once per bill, so unauditing many bills costs one query each
                    // here and possibly a second one below.
                    boolean isReport = QueryServiceHelper.exists("pmim_budgetaudit", new QFilter[]
                            {new QFilter("yearbugappno", "=", dynamicObject.get("id"))});
                    if (isReport) {
                        this.addMessage(dataEntity, ResManager.loadKDString("投资预算申请单已上报。", "InvestBudgetPlanUnAuditOpPlugin_4",
                                "pmgt-pmim-opplugin", new Object[0]), ErrorLevel.Error);
                    } else {
                        // This is reached only when no audit record exists. It loads just the
                        // projectname field of the budget base record whose investbudgetplan
                        // matches this bill's primary key.
                        DynamicObject budgetBaseInfo = BusinessDataServiceHelper.loadSingle("pmim_budgetbase",
                                String.join(",", "projectname"), new QFilter[]{new QFilter("investbudgetplan", "=",
                                        dynamicObject.getPkValue().toString())});
                        // A bill with no budget base record, or with an empty projectname
                        // collection, passes the unaudit check.
                        if (null != budgetBaseInfo) {
                            DynamicObjectCollection pjCol = budgetBaseInfo.getDynamicObjectCollection("projectname");
                            if (!pjCol.isEmpty()) {
                                this.addMessage(dataEntity, ResManager.loadKDString("投资预算申请已立项。", "InvestBudgetPlanUnAuditOpPlugin_3",
                                        "pmgt-pmim-opplugin", new Object[0]), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        });
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dynamicObjectCol = e.getDataEntities();
        // The primary keys are collected as strings so the budget base rows of all bills can be
        // removed with a single delete after the loop.
        List<String> investBudgetIds = new ArrayList<>(dynamicObjectCol.length);
        for (DynamicObject dynamicObject : dynamicObjectCol) {
            //将完成的关联单据更新为未被引用
            InvestBudgetPlanHelper.syncProjectProposalIsQuote(dynamicObject, false);
            investBudgetIds.add(dynamicObject.getPkValue().toString());

            // Only bills with isreport false have their budget base data synced here. Reported
            // bills skip this call, but their budget base rows are still deleted below.
            if (!dynamicObject.getBoolean("isreport")) {
                new InvestBudgetPlanHelper().syncBudgetBaseData(dynamicObject, "pmim_investbugetplan", e.getOperationKey());
            }
        }
        // The delete runs after the loop, so syncBudgetBaseData is called while each bill's budget
        // base row still exists.
        DeleteServiceHelper.delete("pmim_budgetbase", new QFilter[]{new QFilter("investbudgetplan", "in", investBudgetIds.toArray())});

    }
}
