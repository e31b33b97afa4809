/*
 * Tests AunualinvesPlantOpValidator and TacticInvestPlanOpValidator on their own. Each runs under
 * an anonymous operation plug-in that overrides nothing, so every message comes from the
 * validator. The annual and tactic helpers take the operation key and the bills; plan builds and
 * saves an annual plan numbered NT-1 for Y2026, and entry builds its inventry rows. Each test
 * seeds the base data, earlier plans, fund sources or approvals that the validator looks up. It
 * then checks the number of messages and their texts.
 */
package kd.pmgt.pmim.opplugin.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmim.opplugin.OperationTestBase;

class PlanValidatorTest extends OperationTestBase {

    /**
     * The entity of the proposal and project list rows that annual plan rows point at through
     * inventry_investlistid.
     */
    private static final String F7 = "pmim_projectproposal_f7";

    /**
     * The empty anonymous plug-in adds no checks of its own, and the single validator is passed to
     * run beside it.
     */
    private static List<String> annual(String key, DynamicObject bill) {
        return run(key, new AbstractOperationServicePlugIn() {}, Collections.singletonList(new AunualinvesPlantOpValidator()), bill);
    }

    private static List<String> tactic(String key, DynamicObject... bills) {
        return run(key, new AbstractOperationServicePlugIn() {}, Collections.singletonList(new TacticInvestPlanOpValidator()), bills);
    }

    /**
     * The default head is NT-1, named 年度计划, for Y2026. more adds or overrides fields through set
     * before the bill goes to save.
     */
    private static DynamicObject plan(Object... more) {
        return save(set(obj("pmim_aunualinvestplan", "billno", "NT-1", "billname", "年度计划", "year", Y2026), more));
    }

    private static DynamicObject entry(Object... namesAndValues) {
        return obj("inventry", namesAndValues);
    }

    /**
     * An empty plan fails four head and list checks on submit but none on save. Once the bill is
     * marked as in workflow, save is checked as well.
     */
    @Test
    void annualSubmitChecksHeadAndListAlsoInWorkflow() {
        DynamicObject bill = obj("pmim_aunualinvestplan");
        List<String> messages = annual("submit", bill);
        assertHas(messages, "Error", "编号不能为空");
        assertHas(messages, "Error", "单据名称不能为空");
        assertHas(messages, "Error", "申报年度不能为空");
        assertHas(messages, "Error", "投资清单不能为空");
        assertTrue(annual("save", bill).isEmpty());
        // Marking the bill's id as in process turns the save checks on; before that, save returned
        // no message.
        WorkflowServiceHelper.markInProcess(id(bill));
        assertHas(annual("save", bill), "Error", "编号不能为空");
    }

    /**
     * Four rows give one message each: a report conclusion with no organization, an unpass
     * conclusion, and two approved amounts of 200 over declared amounts of 100.
     */
    @Test
    void annualAuditChecksReportOrgUnpassAndBudgetControl() {
        DynamicObject project = seed("bd_project", "name", "厂房", "number", "P-01");
        DynamicObject reminder = seed("bd_projectkind", "name", "提醒类");
        DynamicObject strict = seed("bd_projectkind", "name", "严控类");
        // The two kinds carry different control settings. The reminder row's overrun comes back as
        // a warning, while the strict row's comes back as an error.
        seed("pmbs_prokindctrlsetting", "projectkind", reminder, "investbudgeconamt", "remindercontrol");
        seed("pmbs_prokindctrlsetting", "projectkind", strict, "investbudgeconamt", "strictcontrol");
        BigDecimal declared = new BigDecimal("100");
        BigDecimal approved = new BigDecimal("200");
        DynamicObject bill = plan("billstatus", "B", "inventry", rows(
                entry("inventry_approvalcon", "report"),
                entry("projecttype", "bd_project", "projectno", project, "inventry_approvalcon", "unpass"),
                entry("projectno", project, "inventry_projectkind", reminder, "inventry_approveamt", approved, "inventry_anlinvesdeclamt", declared),
                entry("projectno", project, "inventry_projectkind", strict, "inventry_finanapproveamt", approved, "inventry_anfinaexbuddeamt", declared)));

        List<String> messages = annual("audit", bill);
        // Counting the messages rules out extra ones for the same rows, and the supplier prints
        // the list when the count fails.
        assertEquals(4, messages.size(), messages::toString);
        assertHas(messages, "Error", "投资清单的审批结论为“上报”，上报请填写组织");
        // The unpass entry is the second in the list, so the text says row 2.
        assertHas(messages, "Warning", "第2行的厂房项目年度预算已设置为“不通过”");
        assertHas(messages, "Warning", "NT-1：P-01的年度投资预算批复额已超出年度投资预算申报额");
        assertHas(messages, "Error", "NT-1：P-01的年度财务支出预算批复额已超出年度财务支出预算申报额");
    }

    /**
     * Four entries give four errors: an already quoted proposal, an accepted project, an accepted
     * special proposal, and a proposal whose row sits in the audited declare plan XJ-1.
     */
    @Test
    void annualSubmitRefusesDeclaredProposalOrCancelledSourcePlan() {
        DynamicObject quoted = seed(F7, "number", "JY-1", "datasource", "projectProposal", "isquote", true);
        DynamicObject accepted = seed(F7, "number", "XM-1", "datasource", "project", "accepted", true);
        DynamicObject special = seed(F7, "number", "JY-2", "datasource", "special", "accepted", true);
        DynamicObject cancelled = seed(F7, "number", "JY-3", "datasource", "projectProposal");
        // XJ-1's row id equals the cancelled proposal's pk, and this is what ties JY-3 to that
        // plan.
        seed("pmim_aunualinvestplan", "billno", "XJ-1", "billstatus", "C", "docuimenttype", "declare",
                "inventry", rows(entry("id", cancelled.getPkValue())));
        DynamicObject bill = plan("billstatus", "A", "inventry", rows(
                entry("inventry_investlistid", quoted.getPkValue()), entry("inventry_investlistid", accepted.getPkValue()),
                entry("inventry_investlistid", special.getPkValue()), entry("inventry_investlistid", cancelled.getPkValue())));

        List<String> messages = annual("submit", bill);
        assertEquals(4, messages.size(), messages::toString);
        assertHas(messages, "Error", "项目建议书：“JY-1”已申报预算");
        assertHas(messages, "Error", "项目“XM-1”的预算申报已处理");
        assertHas(messages, "Error", "项目建议书：“JY-2”的预算申报已处理");
        assertHas(messages, "Error", "项目建议书“JY-3”所在的年度投资预算申报“XJ-1”已取消上报");
    }

    /**
     * Unaudit after a real audit gives four errors: the plan is used by approval LX-1, a project
     * status has changed, a fund source has a later year, and a fund source was created after the
     * audit. The suspended project raises none.
     */
    @Test
    void annualUnauditRefusesUsedPlanChangedStatusOrNewerFundSource() {
        DynamicObject running = seed("bd_projectstatus", "name", "进行中");
        // The suspended status takes its id from ProjectStatusEnum.SUSPEND. The unpass row for a
        // project in it draws no message, while the one in running status does.
        DynamicObject suspended = seed("bd_projectstatus", "id", ProjectStatusEnum.SUSPEND.getId(), "name", "暂停");
        DynamicObject changed = project("变更项目", running);
        DynamicObject laterYear = project("跨年项目", running);
        DynamicObject updated = project("更新项目", running);
        // This fund source's year is later than the plan year Y2026.
        seed("pmas_projfundsource", "project", laterYear, "year", date(2027, 1, 1));
        DynamicObject bill = plan("billstatus", "B", "inventry", rows(
                entry("projecttype", "bd_project", "projectno", changed, "inventry_approvalcon", "unpass"),
                entry("projecttype", "bd_project", "projectno", project("暂停项目", suspended), "inventry_approvalcon", "unpass"),
                entry("projecttype", "bd_project", "projectno", laterYear, "inventry_approvalcon", "pass"),
                entry("projecttype", "bd_project", "projectno", updated, "inventry_approvalcon", "pass")));
        // Approval LX-1 refers to a budget base that refers to the bill, and the used-by message
        // reports this chain.
        DynamicObject budgetBase = seed("pmim_budgetbase", "investbudgetplan", bill);
        seed("pmas_pro_approval", "billno", "LX-1", "bugproname", budgetBase);
        // Audit runs first so the bill has an auditdate; its messages are not checked.
        annual("audit", bill);
        // The fund source is created one millisecond after the audit date, so it counts as updated
        // since the audit.
        seed("pmas_projfundsource", "project", updated, "year", Y2026, "createtime", new Date(bill.getDate("auditdate").getTime() + 1));

        List<String> messages = annual("unaudit", bill);
        assertEquals(4, messages.size(), messages::toString);
        assertHas(messages, "Error", "“NT-1”已被项目立项“LX-1”使用");
        assertHas(messages, "Error", "项目“变更项目”的状态已变更为“进行中”");
        assertHas(messages, "Error", "项目“跨年项目”存在大于当前申报年度的资金来源");
        assertHas(messages, "Error", "项目“更新项目”的最新版本资金来源数据已被更新");
    }

    /**
     * Blockup is refused while a plan of an organization in the tree entry is still using. Adjust
     * accepts one bill and objects when two are given.
     */
    @Test
    void tacticBlockupRefusedWhileLowerPlanInUseAndAdjustTakesOneBill() {
        DynamicObject lowerOrg = seed("bos_org", "name", "下级公司");
        DynamicObject lowerPlan = seed("pmim_tacticinvestplan", "org", lowerOrg, "effectivestatus", "using");
        DynamicObject plan = seed("pmim_tacticinvestplan", "treeentryentity", rows(obj("treeentryentity", "orgfield", lowerOrg)));
        assertHas(tactic("blockup", plan), "Error", "下级已引用，无法停用");
        // Setting the same seeded lower plan to disabled clears the refusal.
        lowerPlan.set("effectivestatus", "disabled");
        assertTrue(tactic("blockup", plan).isEmpty());

        // Two bills give two messages, and the request to pick a row is among them; one bill gives
        // none.
        List<String> messages = tactic("adjust", plan, lowerPlan);
        assertEquals(2, messages.size());
        assertHas(messages, "Error", "请选择要操作的行");
        assertTrue(tactic("adjust", plan).isEmpty());
    }
}
