/*
 * Checks annual investment plan bills before an operation runs, adding errors or warnings to each
 * bill. For submit, for audit, or whenever the bill is in a running workflow, it checks the header
 * fields and requires a non-empty investment entry list. Each entry row is then checked for its
 * approval conclusion, for approved amounts against declared amounts under the project kind's
 * control mode, and, on submit, for linked proposal records that were already declared. For
 * unaudit it rejects bills whose budget bases are used by project approvals, or whose linked
 * projects changed status or fund source data afterwards.
 */
package kd.pmgt.pmim.opplugin.validator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.pmgt.pmbs.common.enums.DocuimentTypeEnum;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;

public class AunualinvesPlantOpValidator extends AbstractValidator {

    /**
     * Control mode value from the project kind setting under which an approved amount above the
     * declared amount only raises a warning.
     */
    private static String reminderControl = "remindercontrol";
    /**
     * Control mode value under which the same overrun raises an error instead of a warning.
     */
    private static String strictControl = "strictcontrol";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The operate key is read once and applies to every bill in this batch.
        String key = getOperateKey();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The bill's primary key, as a string, is checked for a running workflow, so the full
            // checks below also run for operations other than submit or audit while the bill is in
            // process.
            boolean isInWorkflow = WorkflowServiceHelper.inProcess(ObjectUtils.nullSafeToString(bill.getPkValue().toString()));

            DynamicObjectCollection investEntry = bill.getDynamicObjectCollection("inventry");
            // Any other operation key, except unaudit, with no running workflow adds no messages.
            if ("submit".equals(key) || "audit".equals(key) || isInWorkflow) {
                if (StringUtils.isEmpty(bill.getString("billno"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("编号不能为空。", "AunualinvesPlantOpValidator_23", "pmgt-pmim-opplugin"));
                }

                if (StringUtils.isEmpty(bill.getString("billname"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单据名称不能为空。", "AunualinvesPlantOpValidator_24", "pmgt-pmim-opplugin"));
                }

                // The declared year must be set; the unaudit branch below also reads it to compare
                // fund source years.
                if (null == bill.getDate("year")) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("申报年度不能为空。", "AunualinvesPlantOpValidator_25", "pmgt-pmim-opplugin"));
                }

                // 投资清单校验
                if (null != investEntry && investEntry.size() > 0) {
                    // An index loop is used so the row number can be reported; the warning shows i
                    // + 1, so the third row is reported as row 3.
                    for (int i = 0; i < investEntry.size(); i++) {
                        DynamicObject entry = investEntry.get(i);
                        DynamicObject projectBill = entry.getDynamicObject("projectno");
                        String approvalCon = entry.getString("inventry_approvalcon");
                        String projectType = entry.getString("projecttype");

                        DynamicObject reportOrg = entry.getDynamicObject("inventry_reportorg");
                        // A row whose conclusion is report must name the organisation it is
                        // reported to.
                        if ("report".equals(approvalCon) && null == reportOrg) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("投资清单的审批结论为“上报”，上报请填写组织。", "AunualinvesPlantOpValidator_26", "pmgt-pmim-opplugin"));
                        }
                        // Only audit warns here, and only for rows of type bd_project with the
                        // conclusion unpass, asking whether that project should be suspended.
                        if ("bd_project".equals(projectType) && "unpass".equals(approvalCon) && "audit".equals(key)) {
                            this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s行的%2$s项目年度预算已设置为“不通过”，是否将该项目暂停？", "AunualinvesPlantOpValidator_28", "pmgt-pmim-opplugin"), i + 1, projectBill.getString("name")));
                        }

                        DynamicObject projectKind = entry.getDynamicObject("inventry_projectkind");
                        if (projectKind != null) {
                            String projectNumber = projectBill.getString("number");
                            // The project kind's control setting is loaded with only the control
                            // mode field; if none exists, no amount checks run for this row.
                            QFilter qFilter = new QFilter("projectkind", "=", Long.parseLong(projectKind.getPkValue().toString()));
                            DynamicObject projectKindSet = BusinessDataServiceHelper.loadSingle("pmbs_prokindctrlsetting", "investbudgeconamt", new QFilter[]{qFilter});
                            if (projectKindSet != null) {
                                String investBudgeConModel = projectKindSet.getString("investbudgeconamt");

                                BigDecimal anlInvestDeclareAmt = entry.getBigDecimal("inventry_anlinvesdeclamt");
                                BigDecimal approveAmt = entry.getBigDecimal("inventry_approveamt");
                                // Only a strictly larger approved amount counts: approved 120
                                // against declared 100 warns under reminder control, errors under
                                // strict control, and adds nothing under any other mode; equal
                                // amounts pass.
                                if (approveAmt.compareTo(anlInvestDeclareAmt) > 0) {
                                    if (reminderControl.equals(investBudgeConModel)) {
                                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：%2$s的年度投资预算批复额已超出年度投资预算申报额。", "AunualinvesPlantOpValidator_37", "pmgt-pmim-opplugin"), bill.getString("billno"), projectNumber));
                                    } else if (strictControl.equals(investBudgeConModel)) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：%2$s的年度投资预算批复额已超出年度投资预算申报额。", "AunualinvesPlantOpValidator_37", "pmgt-pmim-opplugin"), bill.getString("billno"), projectNumber));
                                    }
                                }

                                // The financial expenditure amounts are checked against the same
                                // control mode as the investment amounts.
                                BigDecimal anFinaExBudgeAmt = entry.getBigDecimal("inventry_anfinaexbuddeamt");
                                BigDecimal finaApproveAmt = entry.getBigDecimal("inventry_finanapproveamt");
                                if (finaApproveAmt.compareTo(anFinaExBudgeAmt) > 0) {
                                    if (reminderControl.equals(investBudgeConModel)) {
                                        this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：%2$s的年度财务支出预算批复额已超出年度财务支出预算申报额。", "AunualinvesPlantOpValidator_38", "pmgt-pmim-opplugin"), bill.getString("billno"), projectNumber));
                                    } else if (strictControl.equals(investBudgeConModel)) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s：%2$s的年度财务支出预算批复额已超出年度财务支出预算申报额。", "AunualinvesPlantOpValidator_38", "pmgt-pmim-opplugin"), bill.getString("billno"), projectNumber));
                                    }
                                }
                            }
                        }

                        long investListId = entry.getLong("inventry_investlistid");
                        // A zero id means the row has no linked record, and this
                        // duplicate-declaration check runs only on submit.
                        if (investListId != 0 && "submit".equals(key)) {
                            // 校验项目建议书是否已申报，已申报则不能重复申报
                            boolean isExistF7 = QueryServiceHelper.exists("pmim_projectproposal_f7", investListId);
                            // The record is loaded only after exists confirms it, so a missing id
                            // skips these checks.
                            if (isExistF7) {
                                DynamicObject projectProposal = BusinessDataServiceHelper.loadSingle(investListId, "pmim_projectproposal_f7");
                                // The datasource value decides which flag marks the record as
                                // already used: isquote for proposals, accepted for projects and
                                // any other source.
                                if ("projectProposal".equals(projectProposal.getString("datasource"))) {
                                    // 关联项目建议书F7关联
                                    if (projectProposal.getBoolean("isquote")) {
                                        String errMsg = String.format(ResManager.loadKDString("项目建议书：“%s”已申报预算，请勿重复申报。", "AunualinvesPlantOpValidator_29", "pmgt-pmim-opplugin"), projectProposal.getString("number"));
                                        this.addErrorMessage(dataEntity, errMsg);
                                    }
                                } else if ("project".equals(projectProposal.getString("datasource"))) {
                                    // 关联项目F7关联
                                    if (projectProposal.getBoolean("accepted")) {
                                        String errMsg = String.format(ResManager.loadKDString("项目“%s”的预算申报已处理，请勿重复。", "AunualinvesPlantOpValidator_30", "pmgt-pmim-opplugin"), projectProposal.getString("number"));
                                        this.addErrorMessage(dataEntity, errMsg);
                                    }
                                } else {
                                    // 非关联F7关联项目建议书
                                    if (projectProposal.getBoolean("accepted")) {
                                        String errMsg = String.format(ResManager.loadKDString("项目建议书：“%s”的预算申报已处理，请勿重复。", "AunualinvesPlantOpValidator_7", "pmgt-pmim-opplugin"), projectProposal.getString("number"));
                                        this.addErrorMessage(dataEntity, errMsg);
                                    }
                                }
                                // 校验投资预算申报状态
                                QFilter qFilter = new QFilter("inventry.id", "=", investListId);
                                // Finds the plan bill whose entry row has this id, loading only
                                // its status, number and document type.
                                DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle("pmim_aunualinvestplan", String.join(",", "billstatus", "billno", "docuimenttype"), new QFilter[]{qFilter});
                                // Any status other than D on that source bill is an error; the
                                // document type only chooses whether the message names an annual
                                // declaration or a special declaration.
                                if (sourceBill != null && !sourceBill.getString("billstatus").equals("D")) {
                                    if (DocuimentTypeEnum.DECLARE.getValue().equals(sourceBill.getString("docuimenttype"))) {
                                        String errMsg = String.format(ResManager.loadKDString("项目建议书“%1$s”所在的年度投资预算申报“%2$s”已取消上报，无法提交。", "AunualinvesPlantOpValidator_31", "pmgt-pmim-opplugin"), projectProposal.getString("number"), sourceBill.getString("billno"));
                                        this.addErrorMessage(dataEntity, errMsg);
                                    } else {
                                        String errMsg = String.format(ResManager.loadKDString("项目建议书“%1$s”所在的投资预算专项申报“%2$s”已取消上报，无法提交。", "AunualinvesPlantOpValidator_32", "pmgt-pmim-opplugin"), projectProposal.getString("number"), sourceBill.getString("billno"));
                                        this.addErrorMessage(dataEntity, errMsg);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A null or empty entry list fails submit, audit and in-workflow checks.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("投资清单不能为空。", "AunualinvesPlantOpValidator_27", "pmgt-pmim-opplugin"));
                }
            } else if ("unaudit".equals(key)) {
                if (null != investEntry && investEntry.size() > 0) {
                    // 获取是不是被项目立项使用了
                    QFilter qFilter = new QFilter("investbudgetplan", "=", bill.getPkValue().toString());
                    DynamicObject[] budgetBases = BusinessDataServiceHelper.load("pmim_budgetbase", "id", new QFilter[]{qFilter});
                    // Their ids go into a set, and one error is added for each project approval
                    // whose bugproname is in that set.
                    Set<Long> budgetBaseIds = Arrays.stream(budgetBases).map(it -> Long.parseLong(it.getPkValue().toString())).collect(Collectors.toSet());
                    qFilter = new QFilter("bugproname", "in", budgetBaseIds);
                    DynamicObject[] approvals = BusinessDataServiceHelper.load("pmas_pro_approval", "billno", new QFilter[]{qFilter});
                    for (DynamicObject approval : approvals) {
                        String approvalBillNo = approval.getString("billno");
                        String planBillNo = bill.getString("billno");
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%1$s”已被项目立项“%2$s”使用，请勿反审核。", "AunualinvesPlantOpValidator_33", "pmgt-pmim-opplugin"), planBillNo, approvalBillNo));
                    }
                    for (DynamicObject entry : investEntry) {
                        String approvalCon = entry.getString("inventry_approvalcon");
                        String projectType = entry.getString("projecttype");
                        // Only rows of type bd_project are checked, and only when a project is
                        // linked.
                        if ("bd_project".equals(projectType)) {
                            DynamicObject project = entry.getDynamicObject("projectno");
                            if (project != null) {
                                // The project is reloaded so that its current status is read, not
                                // the value held on the entry row.
                                project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                                DynamicObject proStatus = project.getDynamicObject("prostatus");
                                // Suspended projects and projects without a status pass; any other
                                // status on an unpass row means the project was already changed,
                                // so unaudit is refused.
                                if (proStatus != null && !StringUtils.equals(proStatus.getPkValue().toString(), ProjectStatusEnum.SUSPEND.getId())) {
                                    if ("unpass".equals(approvalCon)) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%1$s”的状态已变更为“%2$s”，请勿反审核。", "AunualinvesPlantOpValidator_34", "pmgt-pmim-opplugin"), project.getString("name"), proStatus.getString("name")));
                                    }
                                }
                                // For pass rows, the project's fund source data must not have
                                // moved on since this bill.
                                if ("pass".equals(approvalCon)) {
                                    qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                                    // Any fund source with a year later than the bill's declared
                                    // year blocks unaudit.
                                    qFilter.and("year", ">", bill.getDate("year"));
                                    DynamicObject[] funSources = BusinessDataServiceHelper.load("pmas_projfundsource", "year", new QFilter[]{qFilter});
                                    if (funSources.length > 0) {
                                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%1$s”存在大于当前申报年度的资金来源，请勿反审核。", "AunualinvesPlantOpValidator_35", "pmgt-pmim-opplugin"), project.getString("name")));
                                    }

                                    qFilter = new QFilter("project", "=", Long.parseLong(project.getPkValue().toString()));
                                    // The declared date is turned into a calendar year in the
                                    // system time zone so that it can be matched against
                                    // YEAR(year).
                                    LocalDate curYear = bill.getDate("year").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                                    qFilter.and("YEAR(year)", "=", curYear.getYear());
                                    // Sorting by creation time descending makes the first record
                                    // the newest fund source for that year.
                                    funSources = BusinessDataServiceHelper.load("pmas_projfundsource", "createtime", new QFilter[]{qFilter}, " createtime desc");
                                    if (funSources.length > 0) {
                                        DynamicObject funSource = funSources[0];
                                        Date createTime = funSource.getDate("createtime");
                                        Date declareAuditDate = bill.getDate("auditdate");
                                        // Only a newest record created strictly after the bill's
                                        // audit date blocks; a missing time on either side skips
                                        // this check.
                                        if (createTime != null && declareAuditDate != null && createTime.after(declareAuditDate)) {
                                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("项目“%1$s”的最新版本资金来源数据已被更新，请勿反审核。", "AunualinvesPlantOpValidator_36", "pmgt-pmim-opplugin"), project.getString("name")));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
