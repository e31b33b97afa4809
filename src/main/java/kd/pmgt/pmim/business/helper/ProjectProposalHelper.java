/*
 * Keeps two F7 lookup entities in step with project proposal bills: the audit path writes one
 * record per bill, and the sync path writes one per entry that is flagged for budget reporting.
 * Both writers go through loadOrNew, which reuses the stored record under the source key or
 * creates a new record with that id. They then copy the bill's number and name onto each record
 * and save the whole list in one batch. A separate query reports whether any annual investment
 * budget plan row points to a given F7 key.
 */
package kd.pmgt.pmim.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 项目建议书帮助类
 */
public class ProjectProposalHelper {

    private static final String PROPOSALBILL_F7 = "pmim_proposalbill_f7";
    private static final String PROJECTPROPOSAL_F7 = "pmim_projectproposal_f7";

    /**
     * @description 审核项目建议书时生成或更新单据级F7数据
     */
    public static void auditProjectProposalF7(DynamicObject[] proposals) {
        List<DynamicObject> f7List = new ArrayList<>(proposals.length);
        for (DynamicObject proposal : proposals) {
            DynamicObject f7 = loadOrNew(PROPOSALBILL_F7, proposal.getPkValue());
            f7.set("number", proposal.getString("billno"));
            f7.set("name", proposal.getString("billname"));
            // Every audited bill's F7 record gets the fixed status C, whatever the bill's own
            // status field holds.
            f7.set("status", "C");
            f7List.add(f7);
        }
        SaveServiceHelper.save(f7List.toArray(new DynamicObject[0]));
    }

    /**
     * @description 上报预算的分录生成或更新项目建议书F7数据
     */
    public static void syncProjectProposalF7(DynamicObject proposal) {
        List<DynamicObject> f7List = new ArrayList<>();
        for (DynamicObject pmsgEntry : proposal.getDynamicObjectCollection("pmsgentry")) {
            // Only entries flagged for budget reporting get a record; other entries are skipped,
            // and records written for them earlier are left in place.
            if (pmsgEntry.getBoolean("pmsg_reportbudget")) {
                // The entry's key, not the bill's, becomes the record's id, so a bill with three
                // reporting entries yields three records that share the bill's number and name.
                DynamicObject f7 = loadOrNew(PROJECTPROPOSAL_F7, pmsgEntry.getPkValue());
                f7.set("number", proposal.getString("billno"));
                f7.set("name", proposal.getString("billname"));
                f7.set("datasource", "projectProposal");
                f7.set("isquote", pmsgEntry.getBoolean("pmsgentry_isquote"));
                f7List.add(f7);
            }
        }
        SaveServiceHelper.save(f7List.toArray(new DynamicObject[0]));
    }

    /**
     * @description 项目建议书F7数据是否已被年度投资预算申请引用
     */
    public static Boolean checkProjectProposalF7IsRefenced(Object pk) {
        // Matches on the investment-list row field, so a single row that links the key is enough
        // for the check to return true.
        return QueryServiceHelper.exists("pmim_investbugetplan",
                new QFilter[]{new QFilter("inventry.inventry_projectproposal", "=", pk)});
    }

    private static DynamicObject loadOrNew(String entity, Object pk) {
        DynamicObject f7 = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (f7 == null) {
            f7 = BusinessDataServiceHelper.newDynamicObject(entity);
            // Using the source key as the id lets the next loadSingle find this record once it is
            // saved, so repeated calls update it instead of adding another.
            f7.set("id", pk);
        }
        return f7;
    }
}
