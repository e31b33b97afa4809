/*
 * Drives the budget plan submit and unaudit plug-ins. Submit must check the report org, the
 * investment list, one plan per org and year, and each linked proposal, then mark the proposals
 * quoted. Unaudit must refuse a plan that is already reported or has projects set up from it, and
 * otherwise release its proposals.
 */
package kd.pmgt.pmim.opplugin.buget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmim.opplugin.OperationTestBase;

class InvestBudgetPlanOpTest extends OperationTestBase {

    private static final String F7 = "pmim_projectproposal_f7";

    private static DynamicObject budgetPlan(DynamicObject org, Object... more) {
        // A plan for org in Y2026, saved after the extra pairs are applied.
        return save(set(obj("pmim_investbugetplan", "org", org, "year", Y2026), more));
    }

    private static DynamicObject[] entries(DynamicObject... proposals) {
        DynamicObject[] entries = new DynamicObject[proposals.length];
        for (int i = 0; i < proposals.length; i++) {
            // One list row per proposal; a null proposal gives a row with no reference, which
            // submit reports as missing.
            entries[i] = obj("inventry", "inventry_projectproposal", proposals[i]);
        }
        return entries;
    }

    @Test
    void submitChecksReportOrgListAndProposalsThenQuotesThem() {
        DynamicObject org = seed("bos_org", "name", "分公司");
        // Each of these plans fails on its own check: the first sets isreport with no report org,
        // the second has no list rows.
        assertHas(run("submit", new InvestBudgetPlanSubmitOpPlugin(), budgetPlan(org, "isreport", true)), "Error", "“上报组织”不可为空");
        assertHas(run("submit", new InvestBudgetPlanSubmitOpPlugin(), budgetPlan(org)), "Error", "投资清单不能为空");

        // An audited plan of the same org dated later in the same year still counts as that year,
        // so the next plan is refused as a second one.
        seed("pmim_investbugetplan", "org", org, "year", date(2026, 7, 1), "billstatus", "C");
        DynamicObject quoted = seed(F7, "name", "建议书甲", "isquote", true);
        List<String> messages = run("submit", new InvestBudgetPlanSubmitOpPlugin(), budgetPlan(org, "inventry", entries(null, quoted)));
        // Exactly three errors: the duplicate year, the empty proposal row and the quoted
        // proposal, each reported without hiding the others.
        assertEquals(3, messages.size(), messages::toString);
        assertHas(messages, "Error", "同组织同年度只能申请一次年度投资预算");
        assertHas(messages, "Error", "关联的项目建议书不存在或状态异常");
        assertHas(messages, "Error", "关联的项目建议书“建议书甲”已被引用");

        DynamicObject first = seed(F7, "name", "建议书乙");
        DynamicObject second = seed(F7, "name", "建议书丙");
        // A new org with two unquoted proposals: submit passes, sets B and marks both proposals
        // quoted.
        DynamicObject bill = budgetPlan(seed("bos_org", "name", "子公司"), "inventry", entries(first, second));
        assertTrue(run("submit", new InvestBudgetPlanSubmitOpPlugin(), bill).isEmpty());
        assertEquals("B", bill.getString("billstatus"));
        assertTrue(first.getBoolean("isquote") && second.getBoolean("isquote"));
    }

    @Test
    void unauditRefusesReportedOrApprovedPlanElseReleasesProposals() {
        DynamicObject proposal = seed(F7, "name", "建议书甲", "isquote", true, "accepted", true);
        DynamicObject bill = budgetPlan(seed("bos_org", "name", "分公司"), "billstatus", "C", "inventry", entries(proposal));
        DynamicObject budgetAudit = seed("pmim_budgetaudit", "yearbugappno", bill);
        // A budget audit that cites the plan blocks unaudit; clearing that reference lifts the
        // block.
        assertHas(run("unaudit", new InvestBudgetPlanUnAuditOpPlugin(), bill), "Error", "投资预算申请单已上报");

        budgetAudit.set("yearbugappno", null);
        // A budget base with one project row counts as set up; once its rows are cleared unaudit
        // passes, sets A, clears both proposal flags and deletes the empty budget base.
        DynamicObject budgetBase = seed("pmim_budgetbase", "investbudgetplan", bill, "projectname", rows(obj("projectname")));
        assertHas(run("unaudit", new InvestBudgetPlanUnAuditOpPlugin(), bill), "Error", "投资预算申请已立项");

        budgetBase.getDynamicObjectCollection("projectname").clear();
        assertTrue(run("unaudit", new InvestBudgetPlanUnAuditOpPlugin(), bill).isEmpty());
        assertEquals("A", bill.getString("billstatus"));
        assertFalse(proposal.getBoolean("isquote"));
        assertFalse(proposal.getBoolean("accepted"));
        assertNull(BusinessDataServiceHelper.loadSingle(budgetBase.getPkValue(), "pmim_budgetbase"));
    }
}
