/*
 * Drives the special approval plug-in through save, submit, audit, unaudit and delete with
 * execute, checking the messages and the changes to claim records and fund sources. Each case
 * chains records: reported builds a record reported to the superior org inside a stored claim
 * bill. row builds a special approval row that points back to such a record through preentryid and
 * shares its sourceentryid, and approval stores the bill holding the rows. The project status and
 * both projects are built anew for each test instance.
 */
package kd.pmgt.pmim.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

class InvestPlanSpecialApprovalOpTest extends OperationTestBase {

    private final DynamicObject running = seed("bd_projectstatus", "number", "RUNNING_S", "name", "进行中");
    private final DynamicObject plant = project("厂房", running);
    private final DynamicObject line = project("产线", running);

    /** A claim record reported to the superior org, still being approved. */
    private static DynamicObject reported(DynamicObject project, String sourceId, Object... more) {
        // Pairs in more are applied after the defaults, so a caller can override finalstate,
        // conclusion or islatest; the record is stored as the project entry of a claim bill
        // numbered from its source id.
        DynamicObject record = set(obj(RECORD, "project", project, "conclusion", "reportsup", "finalstate", "auditing",
                "sourceentryid", sourceId, "sourcebilltype", "investplanclaim", "islatest", true), more);
        seed("pmim_investplanclaim", "billno", "TZ-" + sourceId, "projectentry", rows(record));
        return record;
    }

    private static DynamicObject row(DynamicObject project, String conclusion, DynamicObject previous, Object... more) {
        // preentryid holds the previous record's key as a string and sourceentryid is copied from
        // it, the link the plug-in's checks follow in these tests.
        return set(obj(RECORD, "project", project, "conclusion", conclusion, "preentryid", id(previous),
                "sourceentryid", previous.getString("sourceentryid"), "sourcebilltype", "specicalapproval"), more);
    }

    private static DynamicObject approval(String name, String status, DynamicObject... rows) {
        // The bill's name doubles as its number, with a yearly cycle on Y2026, so messages that
        // cite the bill show that name.
        return seed("pmim_specialapproval", "name", name, "billno", name, "billstatus", status, "investcycle", "year",
                "yearperiod", Y2026, "projectentry", rows);
    }

    private static DynamicObject[] fundSources() {
        // A null filter gives every stored fund source, id only; the tests count them and read
        // sourcebillid and project.
        return BusinessDataServiceHelper.load("pmas_projfundsource", "id", null);
    }

    @Test
    void saveStampsRowsOrRefusesPreviousRecordOfAnotherProject() {
        // taken is already the previous record of a row in 审批-1, so saving 审批-2 with a row that
        // follows the same record must fail, naming plant and 审批-1.
        DynamicObject taken = reported(plant, "S1");
        approval("审批-1", "A", row(line, null, taken));
        assertHas(run("save", new InvestPlanSpecialApprovalOp(), approval("审批-2", "A", row(plant, null, taken))),
                "Error", "项目“厂房”已被“投资计划审批单-审批-1”使用");

        DynamicObject previous = reported(plant, "S2");
        // A row with no conclusion; submit must copy the bill's org, approver and date onto it,
        // along with the cycle and the year as text, and clear islatest on the record it follows.
        DynamicObject row = row(plant, null, previous);
        DynamicObject org = seed("bos_org", "name", "集团");
        DynamicObject person = seed("bos_user", "name", "张三");
        DynamicObject bill = set(approval("审批-3", "A", row), "org", org, "specapproperson", person, "specapprodate", Y2026);
        assertTrue(run("submit", new InvestPlanSpecialApprovalOp(), bill).isEmpty());
        assertEquals(org, row.get("specialorg"));
        assertEquals(person, row.get("specialperson"));
        assertEquals(Y2026, row.get("entryclaimdate"));
        assertEquals("year", row.get("entryinvestcycle"));
        assertEquals("2026", row.get("entryinvestperiod"));
        assertEquals("2026", bill.get("showperiod"));
        assertFalse(previous.getBoolean("islatest"));

        // A row with no previous record on a monthly bill: saving alone fills the period as year
        // and month, both on the row and in showperiod.
        DynamicObject monthRow = obj(RECORD, "project", plant);
        DynamicObject monthBill = set(approval("审批-4", "A", monthRow), "investcycle", "month", "monthperiod", date(2026, 3, 1));
        assertTrue(run("save", new InvestPlanSpecialApprovalOp(), monthBill).isEmpty());
        assertEquals("2026-03", monthRow.get("entryinvestperiod"));
        assertEquals("2026-03", monthBill.get("showperiod"));
    }

    @Test
    void auditPassesConclusionToReportedRecordsAndReplacesFundSource() {
        DynamicObject plantReported = reported(plant, "S1");
        DynamicObject lineReported = reported(line, "S2");
        // An existing fund source for plant makes audit warn, not fail, and is replaced: one
        // seeded, one deleted, one built from the pass row and none from the nopass row, so
        // exactly one remains.
        seed("pmas_projfundsource", "project", plant, "year", Y2026);
        DynamicObject pass = row(plant, "pass", plantReported);
        DynamicObject noPass = row(line, "nopass", lineReported);

        List<String> messages = run("audit", new InvestPlanSpecialApprovalOp(), approval("审批-1", "B", pass, noPass));
        assertHas(messages, "Warning", "项目“厂房”已存在当前年度的资金来源数据");
        // Each reported record takes its row's conclusion as finalstate and stops being valid and
        // latest; both rows become latest, and only the passing row is valid.
        assertEquals("pass", plantReported.getString("finalstate"));
        assertFalse(plantReported.getBoolean("isvalid"));
        assertFalse(plantReported.getBoolean("islatest"));
        assertEquals("nopass", lineReported.getString("finalstate"));
        assertFalse(lineReported.getBoolean("isvalid"));
        assertTrue(pass.getBoolean("islatest") && noPass.getBoolean("islatest"));
        assertTrue(pass.getBoolean("isvalid"));
        assertFalse(noPass.getBoolean("isvalid"));
        DynamicObject[] fundSources = fundSources();
        assertEquals(1, fundSources.length);
        assertEquals(id(pass), fundSources[0].getString("sourcebillid"));
    }

    @Test
    void unauditRefusesLaterRecordOrClosedProject() {
        // row follows a record already passed, and later follows row: first as a row of another
        // special approval, then as a claim record of each follow-up type, and each link blocks
        // unaudit with its own error.
        DynamicObject row = row(plant, "pass", reported(plant, "S1", "finalstate", "pass"));
        DynamicObject bill = approval("审批-1", "C", row);
        DynamicObject later = row(plant, "pass", row);
        approval("审批-2", "C", later);
        assertHas(run("unaudit", new InvestPlanSpecialApprovalOp(), bill), "Error", "已被“投资计划专项审批单“审批-2”");
        set(later, "sourcebilltype", "investplanclaim", "claimtype", "adjustinvest");
        assertHas(run("unaudit", new InvestPlanSpecialApprovalOp(), bill), "Error", "已存在调整投资");
        later.set("claimtype", "continueinvest");
        assertHas(run("unaudit", new InvestPlanSpecialApprovalOp(), bill), "Error", "已存在继续投资");

        // With the link gone, the error comes from the financial close status on a project
        // approval for plant, since plant's own status is still running.
        later.set("preentryid", null);
        DynamicObject closed = seed("bd_projectstatus", "id", ProjectStatusEnum.FINANCIAL_CLOSE.getId());
        seed("pmas_pro_approval", "pro", plant, "prostatus", closed);
        assertHas(run("unaudit", new InvestPlanSpecialApprovalOp(), bill), "Error", "项目“厂房”已经财务关闭");
    }

    @Test
    void unauditInvalidatesRowsAndRebuildsFundSourceFromClaimOrApproval() {
        // validClaim is an earlier passed claim that plantReported follows; lineReported follows
        // nothing, and line has a project approval.
        DynamicObject validClaim = reported(plant, "S0", "conclusion", "pass", "finalstate", "pass", "entryinvestperiod", "2026");
        DynamicObject plantReported = reported(plant, "S1", "finalstate", "pass", "preentryid", id(validClaim));
        DynamicObject lineReported = reported(line, "S2", "finalstate", "pass");
        DynamicObject approval = seed("pmas_pro_approval", "pro", line, "currencyfield", "CNY");
        DynamicObject plantRow = row(plant, "pass", plantReported, "isvalid", true, "islatest", true);
        DynamicObject lineRow = row(line, "pass", lineReported, "isvalid", true, "islatest", true);
        seed("pmas_projfundsource", "project", plant, "year", Y2026);

        // The seeded plant fund source is replaced and each project gets one again: plant's from
        // validClaim, the record before its reported one, and line's from its project approval
        // since no earlier claim exists; the assertions expect them in that order.
        assertTrue(run("unaudit", new InvestPlanSpecialApprovalOp(), approval("审批-1", "C", plantRow, lineRow)).isEmpty());
        for (DynamicObject row : new DynamicObject[]{plantRow, lineRow}) {
            assertFalse(row.getBoolean("isvalid"));
            assertFalse(row.getBoolean("islatest"));
        }
        // Unaudit returns reported records to auditing and makes validClaim valid again, while
        // plantReported stays invalid.
        assertEquals("auditing", plantReported.getString("finalstate"));
        assertEquals("auditing", lineReported.getString("finalstate"));
        assertFalse(plantReported.getBoolean("isvalid"));
        assertTrue(validClaim.getBoolean("isvalid"));
        DynamicObject[] fundSources = fundSources();
        assertEquals(2, fundSources.length);
        assertEquals(id(validClaim), fundSources[0].getString("sourcebillid"));
        assertEquals(id(approval), fundSources[1].getString("sourcebillid"));
        assertEquals(line, fundSources[1].getDynamicObject("project"));
    }

    @Test
    void deleteRefusesUsedOrLatestRowsElseRestoresPreviousRecord() {
        // previous starts out not latest, as a record is once a later row follows it; a successful
        // delete must make it latest again.
        DynamicObject previous = reported(plant, "S1", "islatest", false);
        DynamicObject row = row(plant, "pass", previous);
        DynamicObject bill = approval("审批-1", "A", row);
        // A claim record whose preentryid points at row blocks delete with an error naming its
        // bill.
        DynamicObject later = set(obj(RECORD, "project", plant, "preentryid", id(row), "sourcebilltype", "investplanclaim"));
        seed("pmim_investplanclaim", "name", "申报单Z", "projectentry", rows(later));
        assertHas(run("delete", new InvestPlanSpecialApprovalOp(), bill), "Error", "项目“厂房”已被“投资计划申报单-申报单Z”引用");

        later.set("preentryid", null);
        // A row still marked latest must be unaudited before delete.
        row.set("islatest", true);
        assertHas(run("delete", new InvestPlanSpecialApprovalOp(), bill), "Error", "请先反审核项目“厂房”");

        row.set("islatest", false);
        // With neither block left, delete removes the bill and its row from the store and gives
        // islatest back to previous.
        assertTrue(run("delete", new InvestPlanSpecialApprovalOp(), bill).isEmpty());
        assertTrue(previous.getBoolean("islatest"));
        assertNull(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "pmim_specialapproval"));
        assertNull(BusinessDataServiceHelper.loadSingle(row.getPkValue(), RECORD));
    }
}
