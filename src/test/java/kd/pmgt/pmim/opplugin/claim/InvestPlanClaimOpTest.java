/*
 * Drives InvestPlanClaimOp through its save, submit, audit and unaudit operations, then checks the
 * messages that run returns and the fields the operation writes back. Each test seeds claim bills
 * and related data with helpers inherited from OperationTestBase, then runs the operation on one
 * or more bills. Bills that are seeded but not run act as earlier claims, and the operation's own
 * lookups find them. The claim and record helpers build a bill head and its project entry rows.
 * fundSources reads back the pmas_projfundsource data that audit and unaudit rebuild.
 */
package kd.pmgt.pmim.opplugin.claim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvestPlanClaimOpTest extends kd.pmgt.pmim.opplugin.OperationTestBase {

    /**
     * This is an instance field, so under JUnit's default of one instance per test method each
     * test seeds its own status. Projects given it pass the unaudit status check, unlike those
     * given the FINANCIALCLOSURE_S status.
     */
    private final DynamicObject running = seed("bd_projectstatus", "number", "RUNNING_S", "name", "进行中");

    /**
     * Seeds a bill with a year investment cycle for Y2026, with the given rows as its
     * projectentry. The status may be null, as for TZ-5, which save then sets to A.
     */
    private static DynamicObject claim(String billNo, String status, DynamicObject... rows) {
        return seed("pmim_investplanclaim", "billno", billNo, "billstatus", status, "investcycle", "year",
                "yearperiod", Y2026, "projectentry", rows);
    }

    /**
     * Builds a row of type RECORD marked as sourced from investplanclaim. more holds extra name
     * and value pairs that are handed to set. A null conclusion is the unfilled state that submit
     * rejects.
     */
    private static DynamicObject record(DynamicObject project, String claimType, String conclusion, Object... more) {
        return set(obj(RECORD, "project", project, "claimtype", claimType, "conclusion", conclusion,
                "sourcebilltype", "investplanclaim"), more);
    }

    /**
     * One fund row whose scale and entryamt are equal. The submit test expects a single row of 50
     * to draw a warning naming 占比合计, while rows of 60 and 40 draw none.
     */
    private static DynamicObject investEntry(String scale) {
        return obj("investentry", "fundsourcetype", "自筹", "scale", new BigDecimal(scale), "entryamt", new BigDecimal(scale));
    }

    /**
     * Loads every pmas_projfundsource with no filter. The tests read the result by index, so they
     * rely on the order the load gives.
     */
    private static DynamicObject[] fundSources() {
        return BusinessDataServiceHelper.load("pmas_projfundsource", "id", null);
    }

    /**
     * Save fails in two cases: when the project already sits in another bill (TZ-1), or when
     * another adjust or continue claim (TZ-3) already takes the previous record named by
     * preentryid. A bill free of both saves with no message.
     */
    @Test
    void saveRefusesProjectOrPreviousRecordUsedByAnotherBill() {
        DynamicObject project = project("厂房", running);
        claim("TZ-1", "C", record(project, "newinvest", "pass"));
        // TZ-2 carries the same project as the seeded TZ-1, so save reports the project as
        // referenced by another bill.
        List<String> messages = run("save", new InvestPlanClaimOp(), claim("TZ-2", "A", record(project, "newinvest", null)));
        assertHas(messages, "Error", "项目“厂房”已被其他投资申报单引用");

        // TZ-3 holds an adjustinvest row on previous record 77, so TZ-4, which continues from 77,
        // is refused with TZ-3's number in the text.
        claim("TZ-3", "A", record(project, "adjustinvest", null, "preentryid", "77"));
        messages = run("save", new InvestPlanClaimOp(), claim("TZ-4", "A", record(project, "continueinvest", null, "preentryid", "77")));
        assertHas(messages, "Error", "已被投资计划申报单编码为：TZ-3调整投资或继续投资");

        // A new project and a null status give no message from save, and the status is set to A.
        DynamicObject fresh = claim("TZ-5", null, record(project("仓库", running), "newinvest", null));
        assertTrue(run("save", new InvestPlanClaimOp(), fresh).isEmpty());
        assertEquals("A", fresh.getString("billstatus"));
    }

    /**
     * Submit checks the investment period, that entries exist, each row's approval conclusion and
     * the fund share. A warning alone still lets the status move from A to B.
     */
    @Test
    void submitChecksPeriodEntriesConclusionAndScale() {
        DynamicObject project = project("厂房", running);
        DynamicObject noPeriod = claim("TZ-1", "A", record(project, "newinvest", "pass"));
        noPeriod.set("yearperiod", null);
        assertHas(run("submit", new InvestPlanClaimOp(), noPeriod), "Error", "投资期间不能为空");
        // Three bills go through one run, each failing one rule: TZ-2 has no project rows, TZ-3
        // has a row with no conclusion, and TZ-4 has a conclusion of reportsup. The messages of
        // all three come back in one list.
        List<String> messages = run("submit", new InvestPlanClaimOp(), claim("TZ-2", "A"),
                claim("TZ-3", "A", record(project, null, null)), claim("TZ-4", "A", record(project, null, "reportsup")));
        assertHas(messages, "Error", "投资项目分录不能为空");
        assertHas(messages, "Error", "请检查项目“厂房”的投资详情分录中的审批结论是否已填写");
        assertHas(messages, "Error", "项目“厂房”的审批结论为“上报上级”");

        // A share total of 50 only warns: the bill is still submitted and its status becomes B.
        DynamicObject half = claim("TZ-5", "A", record(project, null, "pass", "investentry", rows(investEntry("50"))));
        assertHas(run("submit", new InvestPlanClaimOp(), half), "Warning", "占比合计");
        assertEquals("B", half.getString("billstatus"));
        // Rows of 60 and 40 add up to 100, so submit passes with no message at all.
        DynamicObject good = claim("TZ-6", "A", record(project, null, "pass", "investentry", rows(investEntry("60"), investEntry("40"))));
        assertTrue(run("submit", new InvestPlanClaimOp(), good).isEmpty());
        assertEquals("B", good.getString("billstatus"));
    }

    /**
     * Audits TZ-2 with three rows: adjust replaces the seeded oldVersion, newInvest is a first
     * claim for another project, and reported carries a reportsup conclusion.
     */
    @Test
    void auditValidatesPassedRecordsAndReplacesFundSource() {
        DynamicObject plant = project("厂房", running);
        DynamicObject line = project("产线", running);
        DynamicObject oldVersion = record(plant, "newinvest", "pass", "isvalid", true, "sourceentryid", "S1");
        claim("TZ-1", "C", oldVersion);
        // A fund source already exists for the plant in the plan year, so audit warns, yet the
        // bill still reaches status C.
        seed("pmas_projfundsource", "project", plant, "year", date(2026, 6, 1));
        // adjust points at oldVersion through preentryid and shares its sourceentryid S1.
        DynamicObject adjust = record(plant, "adjustinvest", "pass", "sourceentryid", "S1", "preentryid", id(oldVersion),
                "investentry", rows(investEntry("100")));
        DynamicObject newInvest = record(line, "newinvest", "pass");
        DynamicObject reported = record(line, "newinvest", "reportsup");
        DynamicObject bill = claim("TZ-2", "B", adjust, newInvest, reported);

        List<String> messages = run("audit", new InvestPlanClaimOp(), bill);
        assertHas(messages, "Warning", "项目“厂房“已存在当前年度的资金来源数据");
        assertEquals("C", bill.getString("billstatus"));
        // Audit takes the valid flag off the previous version named by preentryid.
        assertFalse(oldVersion.getBoolean("isvalid"));
        for (DynamicObject row : new DynamicObject[]{adjust, newInvest}) {
            assertTrue(row.getBoolean("isvalid"));
            assertEquals("pass", row.getString("finalstate"));
        }
        // The reportsup row is not made valid and gets no fund source. Even so, every projectentry
        // row, this one included, ends up marked latest.
        assertFalse(reported.getBoolean("isvalid"));
        bill.getDynamicObjectCollection("projectentry").forEach(row -> assertTrue(row.getBoolean("islatest")));
        DynamicObject[] fundSources = fundSources();
        // The count is two, not three. The seeded plant fund source is replaced by one built from
        // adjust, whose single investentry row gives one fundentry row, and newInvest adds the
        // second.
        assertEquals(2, fundSources.length);
        assertEquals(id(adjust), fundSources[0].getString("sourcebillid"));
        assertEquals(1, fundSources[0].getDynamicObjectCollection("fundentry").size());
        assertEquals(id(newInvest), fundSources[1].getString("sourcebillid"));
    }

    /**
     * Unaudit is refused in two cases. One is a later audited record that points back at this row
     * through preentryid; the message names that record's claim type. The other is a project whose
     * status is financial closure.
     */
    @Test
    void unauditRefusesLaterVersionOrClosedProject() {
        DynamicObject project = project("厂房", running);
        DynamicObject row = record(project, "newinvest", "pass");
        DynamicObject bill = claim("TZ-1", "C", row);
        DynamicObject later = record(project, "adjustinvest", "pass", "preentryid", id(row));
        claim("TZ-2", "C", later);
        assertHas(run("unaudit", new InvestPlanClaimOp(), bill), "Error", "已存在调整投资，无法反审核");
        // later is the same object held in the seeded TZ-2, so the next run sees the changed claim
        // type without seeding again.
        later.set("claimtype", "continueinvest");
        assertHas(run("unaudit", new InvestPlanClaimOp(), bill), "Error", "已存在继续投资，无法反审核");

        // The seeded status has only a number, yet the message quotes 财务关闭, so the text comes from
        // the status number rather than a stored name.
        DynamicObject closed = seed("bd_projectstatus", "number", "FINANCIALCLOSURE_S");
        DynamicObject closedBill = claim("TZ-3", "C", record(project("仓库", closed), "newinvest", "pass"));
        assertHas(run("unaudit", new InvestPlanClaimOp(), closedBill), "Error", "项目“仓库”的状态为“财务关闭”");
    }

    /**
     * Unaudit of TZ-2 undoes both rows and hands validity back to previous, the version that
     * adjust replaced; newInvest has no previous version.
     */
    @Test
    void unauditRestoresPreviousVersionAndRebuildsFundSource() {
        DynamicObject plant = project("厂房", running);
        DynamicObject line = project("产线", running);
        DynamicObject previous = record(plant, "newinvest", "pass", "investentry", rows(investEntry("100")));
        claim("TZ-1", "C", previous);
        DynamicObject adjust = record(plant, "adjustinvest", "pass", "preentryid", id(previous), "isvalid", true, "islatest", true);
        DynamicObject newInvest = record(line, "newinvest", "pass");
        // This approval is for line, with currency CNY, and after unaudit the fund source for line
        // is built from it.
        DynamicObject approval = seed("pmas_pro_approval", "pro", line, "projectapplydate", date(2026, 3, 1), "currencyfield", "CNY");
        // A plant fund source for the plan year is seeded here; two sources afterwards show that
        // unaudit replaced it rather than adding one.
        seed("pmas_projfundsource", "project", plant, "year", Y2026);
        DynamicObject bill = claim("TZ-2", "C", adjust, newInvest);

        assertTrue(run("unaudit", new InvestPlanClaimOp(), bill).isEmpty());
        for (DynamicObject row : new DynamicObject[]{adjust, newInvest}) {
            assertFalse(row.getBoolean("isvalid"));
            assertFalse(row.getBoolean("islatest"));
        }
        assertTrue(previous.getBoolean("isvalid"));
        assertTrue(previous.getBoolean("islatest"));
        // The first entry is rebuilt from previous for the plant. The second comes from the
        // approval and carries its id and CNY currency.
        DynamicObject[] fundSources = fundSources();
        assertEquals(2, fundSources.length);
        assertEquals(id(previous), fundSources[0].getString("sourcebillid"));
        assertEquals(plant, fundSources[0].getDynamicObject("project"));
        assertEquals("pmas_pro_approval", fundSources[1].getString("sourcebilltype"));
        assertEquals(id(approval), fundSources[1].getString("sourcebillid"));
        assertEquals("CNY", fundSources[1].getString("currency"));
    }
}
