/*
 * Drives the project proposal audit, cancel and submit plug-ins. Audit must mirror the bill and
 * each reported row into selector records keyed by their own primary keys, and copy the approved
 * amounts. Cancel must refuse several bills at once, a bill not in the needed state, and a bill
 * that is referenced elsewhere or linked onward. Submit must light each index by comparing its
 * declared value with its standard.
 */
package kd.pmgt.pmim.opplugin.buget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmim.opplugin.OperationTestBase;

class ProjectProposalOpTest extends OperationTestBase {

    private static final String PROPOSAL = "pmim_projectproposal";

    private static DynamicObject proposal(String billNo, Object... more) {
        // The defaults give an audited normal bill named after its number; pairs in more are set
        // afterwards and override them.
        return save(set(obj(PROPOSAL, "billno", billNo, "billname", "建议书" + billNo, "bizstatus", "normal", "billstatus", "C"), more));
    }

    @Test
    void auditMakesF7RecordsAndApprovesAmounts() {
        // Only the row flagged pmsg_reportbudget is expected to get a selector record.
        DynamicObject reported = obj("pmsgentry", "pmsg_reportbudget", true, "pmsgentry_isquote", false);
        DynamicObject notReported = obj("pmsgentry");
        DynamicObject bill = proposal("JY-1", "billstatus", "B", "yearbugamt", new BigDecimal("100"),
                "projcetbugamt", new BigDecimal("500"), "pmsgentry", rows(reported, notReported));
        // The bill's selector record exists beforehand with the bill's key and an old name; audit
        // must refresh its name, number and status rather than add another.
        DynamicObject billF7 = seed("pmim_proposalbill_f7", "id", bill.getPkValue(), "name", "旧名称");

        assertTrue(run("audit", new ProjectProposalAuditOpPlugin(), bill).isEmpty());
        assertEquals("建议书JY-1", billF7.getString("name"));
        assertEquals("JY-1", billF7.getString("number"));
        assertEquals("C", billF7.getString("status"));
        DynamicObject rowF7 = BusinessDataServiceHelper.loadSingle(reported.getPkValue(), "pmim_projectproposal_f7");
        assertEquals("projectProposal", rowF7.getString("datasource"));
        assertEquals("JY-1", rowF7.getString("number"));
        assertNull(BusinessDataServiceHelper.loadSingle(notReported.getPkValue(), "pmim_projectproposal_f7"));
        assertNotNull(bill.getDate("warehoustime"));
        // The approved year and project amounts, 100 and 500, are copied from the requested
        // amounts.
        assertEquals(new BigDecimal("100"), bill.getBigDecimal("yearbugapprovalamt"));
        assertEquals(new BigDecimal("500"), bill.getBigDecimal("proinvestbudappamt"));
    }

    @Test
    void cancelRefusesSeveralBillsUnauditedReferencedOrPushedProposals() {
        // Cancel takes only one bill at a time, and a bill in B is refused.
        assertHas(run("cancel", new ProjectProposalCancelOpPlugin(), proposal("JY-1"), proposal("JY-2")), "Error", "请选择要作废的数据");
        assertHas(run("cancel", new ProjectProposalCancelOpPlugin(), proposal("JY-3", "billstatus", "B")), "Error", "单据必须处于“正常”");

        DynamicObject referenced = proposal("JY-4");
        DynamicObject billF7 = seed("pmim_proposalbill_f7", "id", referenced.getPkValue());
        // The display name is set so the error, which cites the referencing entity by name, has
        // known text.
        EntityMetadataCache.getDataEntityType("pmas_pro_approval").setDisplayName("项目立项");
        // The approval references the proposal through the bill's selector record, which shares
        // the bill's key.
        seed("pmas_pro_approval", "entryentity", rows(obj("entryentity", "proposal", billF7)));
        assertHas(run("cancel", new ProjectProposalCancelOpPlugin(), referenced), "Error", "JY-4：单据数据已被“项目立项”引用");

        DynamicObject row = obj("pmsgentry", "pmsg_reportbudget", true);
        DynamicObject declared = proposal("JY-5", "pmsgentry", rows(row));
        DynamicObject rowF7 = seed("pmim_projectproposal_f7", "id", row.getPkValue());
        // A budget plan row quoting a row's selector record also blocks cancel.
        seed("pmim_investbugetplan", "inventry", rows(obj("inventry", "inventry_projectproposal", rowF7)));
        assertHas(run("cancel", new ProjectProposalCancelOpPlugin(), declared), "Error", "JY-5：单据数据已被“年度投资预算申请”引用");

        DynamicObject pushed = proposal("JY-6");
        // A link recorded from the proposal to a project approval with target key 1 blocks cancel
        // even without any stored reference.
        BFTrackerServiceHelper.addLink(PROPOSAL, (Long) pushed.getPkValue(), "pmas_pro_approval", 1L);
        assertHas(run("cancel", new ProjectProposalCancelOpPlugin(), pushed), "Error", "该项目建议书已引用，不允许作废");

        // A normal audited bill with no references or links cancels with no messages.
        assertTrue(run("cancel", new ProjectProposalCancelOpPlugin(), proposal("JY-7")).isEmpty());
    }

    @Test
    void submitLightsEachIndexByDeclaredAgainstStandard() {
        // Declared 12 against standard 10 lights pass and 8 against 10 lights nopass; submit also
        // moves the bill from A to B.
        DynamicObject high = obj("indexentity", "declarevalue", new BigDecimal("12"), "standardindex", new BigDecimal("10"));
        DynamicObject low = obj("indexentity", "declarevalue", new BigDecimal("8"), "standardindex", new BigDecimal("10"));
        DynamicObject bill = proposal("JY-1", "billstatus", "A", "indexentity", rows(high, low));
        assertTrue(run("submit", new ProjectProposalSubmitOpPlugin(), bill).isEmpty());
        assertEquals("pass", high.getString("indexwarnlight"));
        assertEquals("nopass", low.getString("indexwarnlight"));
        assertEquals("B", bill.getString("billstatus"));
    }
}
