/*
 * Pushes flags from an annual investment budget plan onto the project proposal F7 records that its
 * investment-list rows point to. Both public methods share one loader, which gathers the linked
 * proposal keys from the inventry rows and loads the matching records. Each method then sets one
 * boolean field on every loaded record and saves them all back in a single batch call.
 */
package kd.pmgt.pmim.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 年度投资预算申请帮助类
 */
public class InvestBudgetPlanHelper {

    /**
     * @description 同步投资清单关联的项目建议书F7的引用标记
     */
    public static void syncProjectProposalIsQuote(DynamicObject plan, boolean isQuote) {
        DynamicObject[] proposals = loadProjectProposals(plan);
        for (DynamicObject proposal : proposals) {
            proposal.set("isquote", isQuote);
        }
        SaveServiceHelper.save(proposals);
    }

    /**
     * @description 同步投资清单关联的项目建议书F7的预算申报处理标记，反审核时置为未处理
     */
    public void syncBudgetBaseData(DynamicObject plan, String entity, String operationKey) {
        DynamicObject[] proposals = loadProjectProposals(plan);
        for (DynamicObject proposal : proposals) {
            // Any operation key other than unaudit sets accepted to true, so audit gives true and
            // unaudit gives false.
            proposal.set("accepted", !"unaudit".equals(operationKey));
        }
        SaveServiceHelper.save(proposals);
    }

    private static DynamicObject[] loadProjectProposals(DynamicObject plan) {
        List<Object> proposalIds = new ArrayList<>();
        for (DynamicObject entry : plan.getDynamicObjectCollection("inventry")) {
            DynamicObject proposal = entry.getDynamicObject("inventry_projectproposal");
            // Rows with no linked proposal are skipped, so a plan without links builds an empty
            // in-filter.
            if (proposal != null) {
                proposalIds.add(proposal.getPkValue());
            }
        }
        // Only the two flag fields are asked for, since the loaded records are saved straight back
        // after one of those fields is set.
        return BusinessDataServiceHelper.load("pmim_projectproposal_f7", "isquote,accepted",
                new QFilter[]{new QFilter("id", "in", proposalIds)});
    }
}
