/*
 * Handles the investment plan claim bill's operations by loading extra fields, adding one
 * validator suited to the running operation, and updating claim records and project fund sources
 * on audit and unaudit. The platform calls onPreparePropertys first so the fields read later are
 * loaded, then onAddValidators, then beginOperationTransaction for the bills that passed. Audit
 * marks passed entries valid, invalidates older records with the same source entry, flags each
 * entry's record as latest and replaces that year's fund source. Unaudit restores the previous
 * version as valid and latest and rebuilds fund source from it or from the project approval.
 */
package kd.pmgt.pmim.opplugin.claim;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.SynFunSourceHelper;
import kd.pmgt.pmim.common.enums.ClaimTypeEnum;
import kd.pmgt.pmim.common.enums.InvestConclusionEnum;
import kd.pmgt.pmim.common.enums.InvestCycleEnum;

/**
 * @description: 投资计划申报单操作插件
 */
public class InvestPlanClaimOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Each key read later by the validators and transaction methods is listed so it is loaded
        // on the data entities; keys such as preentryid, conclusion and project sit on the
        // projectentry rows, and scale sits on the nested investentry rows.
        List<String> fields = e.getFieldKeys();
        fields.add("investcycle");
        fields.add("yearperiod");
        fields.add("monthperiod");
        fields.add("projectentry");
        fields.add("entryinvesttype");
        fields.add("preentryid");
        fields.add("sourceentryid");
        fields.add("isvalid");
        fields.add("finalstate");
        fields.add("entryinvesttype");
        fields.add("project");
        fields.add("conclusion");
        fields.add("claimtype");
        fields.add("suporg");
        fields.add("islatest");
        fields.add("investentry");
        fields.add("scale");
    }

    /**
     * Runs inside the operation's database transaction, so the record and fund source writes made
     * by audit and unaudit commit or roll back together with the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the audit and unaudit keys do work here; any other operation key that reaches this
        // plugin, such as save or submit, falls through with no data change.
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            case "audit":
                audit(dataEntities);
                break;
            case "unaudit":
                unaudit(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * @description 反审核操作
     */
    private void unaudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection projectEntryCol = bill.getDynamicObjectCollection("projectentry");
            // The bill's year period picks which year of fund source data is deleted and rebuilt
            // for each passed entry.
            Date yearPeriod = bill.getDate("yearperiod");
            projectEntryCol.forEach(projectEntryObj -> {
                // 前置分录id
                String preEntryId = projectEntryObj.getString("preentryid");
                // 如果反审核，将当前分录数据置为无效。
                projectEntryObj.set("isvalid", Boolean.FALSE);
                // 同时取消当前分录的最新标记
                projectEntryObj.set("islatest", Boolean.FALSE);

                // 将上一版本记录恢复为有效且最新
                if (preEntryId != null && StringUtils.isNotEmpty(preEntryId) && QueryServiceHelper.exists("pmim_invesclaimtrecord", preEntryId)) {
                    // The previous version is loaded by its own id from the claim record entity,
                    // made valid and latest again, and saved at once, so each entry with a
                    // predecessor costs its own save.
                    DynamicObject preProEntry = BusinessDataServiceHelper.loadSingle(Long.parseLong(preEntryId), "pmim_invesclaimtrecord");
                    preProEntry.set("isvalid", Boolean.TRUE);
                    preProEntry.set("islatest", Boolean.TRUE);
                    SaveServiceHelper.save(new DynamicObject[]{preProEntry});
                }

                // Fund source is only touched for entries whose conclusion was Pass, matching
                // audit, which only writes fund source for entries whose final state became pass.
                String conclusion = (String) projectEntryObj.get("conclusion");
                if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                    // The project's fund source for this year is deleted before any replacement is
                    // made, so an entry with no predecessor and no same-year approval ends with no
                    // fund source for that year.
                    DynamicObject project = projectEntryObj.getDynamicObject("project");
                    // 删除项目资金来源数据
                    SynFunSourceHelper.deleteFunSource(project, yearPeriod);
                    // 1、前置分录id不为空，说明是调整或继续投资，数据源反写为上个版本的记录
                    if (preEntryId != null && StringUtils.isNotEmpty(preEntryId) && QueryServiceHelper.exists("pmim_invesclaimtrecord", preEntryId)) {
                        // The predecessor record is loaded again after its save above and used as
                        // the source of the year's fund source, passed with its entity key.
                        DynamicObject investClaimRecord = BusinessDataServiceHelper.loadSingle(Long.parseLong(preEntryId), "pmim_invesclaimtrecord");
                        SynFunSourceHelper.createFunSource(investClaimRecord, yearPeriod, "pmim_invesclaimtrecord");
                    } else {
                        // 否则按项目立项数据重建同年度的资金来源
                        DynamicObject approvePro = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "id", new QFilter[]{new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()))});
                        if (approvePro != null) {
                            approvePro = BusinessDataServiceHelper.loadSingle(approvePro.getPkValue(), "pmas_pro_approval");
                            // When projectapplydate is empty, the approval's creation time stands
                            // in as the application date.
                            Date applyDate = approvePro.getDate("projectapplydate");
                            if (applyDate == null) {
                                applyDate = approvePro.getDate("createtime");
                            }

                            // Both dates are converted to the server's default time zone before
                            // their years are compared; for example an approval applied one year
                            // before the period year rebuilds nothing, leaving that year without
                            // fund source.
                            LocalDate localApplyDate = applyDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                            LocalDate localPeriodDate = yearPeriod.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                            if (localApplyDate != null && localApplyDate.getYear() == localPeriodDate.getYear()) {
                                SynFunSourceHelper.createFunSource(approvePro, yearPeriod, "pmas_pro_approval");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * @description 审核操作
     */
    private void audit(DynamicObject[] dataEntities) {
        // Each bill takes two passes: the first sets validity and final state on the entries in
        // memory and invalidates sibling records in the database, the second loads each entry's
        // stored claim record, flags it latest and syncs fund source.
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection projectEntryCol = bill.getDynamicObjectCollection("projectentry");
            projectEntryCol.forEach(projectEntryObj -> {
                // Only a Pass conclusion changes an entry here; any other conclusion leaves
                // isvalid and finalstate as they were.
                String claimType = projectEntryObj.getString("claimtype");
                String conclusion = projectEntryObj.getString("conclusion");
                String sourceEntryId = projectEntryObj.getString("sourceentryid");
                // 初次申报审批通过后直接置为有效
                if (ClaimTypeEnum.NewInvest.getValue().equals(claimType) && InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                    projectEntryObj.set("isvalid", Boolean.TRUE);
                    // 终审状态置为通过
                    projectEntryObj.set("finalstate", "pass");
                }

                // 调整投资或继续投资，将之前版本的数据置为无效。
                if (ClaimTypeEnum.AdjustInvest.getValue().equals(claimType) || ClaimTypeEnum.ContinueInvest.getValue().equals(claimType)) {
                    if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                        projectEntryObj.set("isvalid", Boolean.TRUE);
                        // 终审状态置为通过
                        projectEntryObj.set("finalstate", "pass");

                        // 根据来源分录id筛选，排除当前分录
                        Long curEntryId = projectEntryObj.getLong("id");
                        // Records sharing this entry's source entry id, other than the entry
                        // itself, are the earlier versions of the same claim line, and each of
                        // them is set invalid.
                        QFilter entryIdFilter = new QFilter("id", "!=", curEntryId);
                        QFilter sourceEntryFilter = new QFilter("sourceentryid", "=", sourceEntryId);
                        // Only sourceentryid and isvalid are loaded, which is enough to flip the
                        // flag and save; the query and save run once per adjust or continue entry.
                        DynamicObject[] entryCol = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", "sourceentryid,isvalid", new QFilter[]{entryIdFilter, sourceEntryFilter});
                        // 置为无效
                        if (entryCol.length > 0) {
                            for (DynamicObject entryObj : entryCol) {
                                entryObj.set("isvalid", Boolean.FALSE);
                            }
                        }
                        SaveServiceHelper.save(entryCol);
                    }
                }
            });

            // An empty entry collection skips the second pass, so no record is flagged and no fund
            // source is synced.
            if (!projectEntryCol.isEmpty()) {
                int size = projectEntryCol.size();
                DynamicObject[] investClaimRecordArr = new DynamicObject[size];
                Date yearPeriod = bill.getDate("yearperiod");
                for (int i = 0; i < size; i++) {
                    DynamicObject proEntryObj = projectEntryCol.get(i);
                    Long entryId = proEntryObj.getLong("id");
                    // The claim record is loaded by the entry's own id, so each project entry must
                    // have a pmim_invesclaimtrecord row with that id; that record, not the bill
                    // entry, gets the latest flag and feeds the fund source.
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(entryId, "pmim_invesclaimtrecord");
                    record.set("islatest", Boolean.TRUE);
                    investClaimRecordArr[i] = record;
                    // 当分录的终审状态为通过，才进行项目资金来源同步操作
                    String finalState = proEntryObj.getString("finalstate");
                    if ("pass".equals(finalState)) {
                        DynamicObject project = proEntryObj.getDynamicObject("project");
                        // 删除项目资金来源本年度数据，增加投资申报的项目资金来源数据
                        SynFunSourceHelper.deleteFunSource(project, yearPeriod);
                        SynFunSourceHelper.createFunSource(record, yearPeriod, "pmim_invesclaimtrecord");
                    }
                }
                // All records of the bill are saved together after the loop, which is what commits
                // their islatest flags.
                SaveServiceHelper.save(investClaimRecordArr);
            }
        }
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The operation's existing validators are scanned to learn which operation is running;
        // each validator's operate key sets the matching flag.
        List<AbstractValidator> validators = e.getValidators();
        boolean isSubmit = false;
        boolean isUnaudit = false;
        boolean isSave = false;
        boolean isAudit = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("submit".equals(key)) {
                isSubmit = true;
                continue;
            }
            if ("unaudit".equals(key)) {
                isUnaudit = true;
                continue;
            }
            if ("save".equals(key)) {
                isSave = true;
                continue;
            }
            if ("audit".equals(key)) {
                isAudit = true;
            }
        }
        // At most one validator is added, chosen in the order save, submit, unaudit, audit; for
        // example, if both save and submit keys appear, only the save check is added.
        if (isSave) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Save only checks that no other bill already claims the project or the
                        // same predecessor entry.
                        String errMsg = isProjectExistValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
        } else if (isSubmit) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Each bill's checks run in order and stop at its first error: required
                        // period and conclusions, then project references; the 100 total check
                        // comes last and is reported as a warning, not an error.
                        String errMsg = submitValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addErrorMessage(dataEntity, errMsg);
                            continue;
                        }
                        errMsg = isProjectExistValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addErrorMessage(dataEntity, errMsg);
                            continue;
                        }
                        errMsg = hundredScaleValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addWarningMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
        } else if (isUnaudit) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // Any unaudit failure is added as an error, which blocks that bill.
                        String errMsg = unAuditValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
        } else if (isAudit) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // The audit check only warns that the year's existing fund source will be
                        // replaced; it is added as a warning, not an error.
                        String errMsg = auditValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            addWarningMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * @description 校验项目是否存在已有的资金来源数据。
     */
    private String auditValidate(DynamicObject bill) {
        // Returns a warning for the first passed entry whose project already has fund source rows
        // for the bill's year; once one is found, later entries are not checked.
        DynamicObjectCollection projectEntries = bill.getDynamicObjectCollection("projectentry");
        Date yearPeriod = bill.getDate("yearperiod");
        for (DynamicObject proEntryObj : projectEntries) {
            String conclusion = proEntryObj.getString("conclusion");
            if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                // 判断资金来源已有数据情况下，直接返回警告提示，用最新的替换原有数据
                LocalDate localDate = yearPeriod.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // The year comes from the year period in the server's time zone and is matched
                // against the YEAR of the fund source's year field.
                QFilter qFilter = new QFilter("YEAR(year)", "=", localDate.getYear());
                DynamicObject project = proEntryObj.getDynamicObject("project");
                // The project id is parsed from the string form of the project's primary key.
                qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                DynamicObject[] oldFunSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id", new QFilter[] {qFilter});
                if (oldFunSources.length > 0) {
                    return String.format(ResManager.loadKDString(
                            "项目“%1$s“已存在当前年度的资金来源数据，将以最新数据进行替换。",
                            "InvestPlanClaimOp_37",
                            "pmgt-pmim-opplugin", new Object[0]), project.getString("name"));
                }
            }
        }
        return null;
    }

    /**
     * @description 判断投资明细投资类型占比合计是否等于100
     */
    private String hundredScaleValidate(DynamicObject dataEntity) {
        // For each project entry, the scale values of its investment detail rows are summed and
        // compared with 100; for example rows of 60 and 30 total 90, so that project's name is
        // collected.
        DynamicObjectCollection projectEntries = dataEntity.getDynamicObjectCollection("projectentry");
        StringBuilder scaleStrBuf = new StringBuilder();
        for (DynamicObject projectEntryObj : projectEntries) {
            DynamicObject project = projectEntryObj.getDynamicObject("project");
            // 占比合计
            BigDecimal totalScale = BigDecimal.ZERO;
            // 投资详情分录
            DynamicObjectCollection investEntries = projectEntryObj.getDynamicObjectCollection("investentry");
            for (DynamicObject investEntry : investEntries) {
                totalScale = totalScale.add(investEntry.getBigDecimal("scale"));
            }
            // An entry with no detail rows totals zero and is therefore also collected.
            if (NumberHelper.compareValue(100, totalScale) != 0) {
                // Entries without a project are skipped when names are collected, so on their own
                // they never produce the message.
                if (null != project) {
                    scaleStrBuf.append(project.getString("name")).append(',');
                }
            }
        }
        // The names are joined with a trailing comma that is cut off before formatting; the second
        // placeholder is filled with a percent sign.
        if (scaleStrBuf.length() > 1) {
            String errMsg = scaleStrBuf.substring(0, scaleStrBuf.length() - 1);
            return String.format(ResManager.loadKDString(
                    "项目“%1$s”的“项目投资详情”占比合计为“%2$s”，应等于100。",
                    "InvestPlanClaimOp_38",
                    "pmgt-pmim-opplugin", new Object[0]), errMsg, "%");
        }
        return null;
    }

    /**
     * @description 如果投资类型为初次申报，则判断项目是否已存在投资申报单据中。如果类型为调整或继续申报，则判断项目前置id是否已存在申报单据中。
     */
    private String isProjectExistValidate(DynamicObject bill) {
        // Stops at the first entry that conflicts and returns its message; null means no entry of
        // the bill conflicts.
        DynamicObjectCollection projectEntryCol = bill.getDynamicObjectCollection("projectentry");
        Long billId = bill.getLong("id");
        for (DynamicObject projectEntryObj : projectEntryCol) {
            String claimType = projectEntryObj.getString("claimtype");
            DynamicObject project = projectEntryObj.getDynamicObject("project");
            // The project is read with no null check, so every entry must have a project when
            // saving or submitting.
            String projectName = project.getString("name");
            Long projectId = project.getLong("id");

            // A new investment entry conflicts when any claim record belonging to another bill
            // already has this project.
            if (StringUtils.isNotEmpty(claimType) && claimType.equals(ClaimTypeEnum.NewInvest.getValue())) {
                QFilter billIdFilter = new QFilter("billid", "!=", billId);
                QFilter projectFilter = new QFilter("project", "=", projectId);
                DynamicObject[] investRecord = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", "project", new QFilter[]{billIdFilter, projectFilter});
                if (investRecord.length > 0) {
                    return String.format(ResManager.loadKDString(
                            "项目“%s”已被其他投资申报单引用，请核实。",
                            "InvestPlanClaimOp_39",
                            "pmgt-pmim-opplugin", new Object[]{}), projectName);
                }
            } else {
                // Adjust and continue entries, and any entry with an empty claim type, conflict
                // when another bill's record points at the same predecessor entry, meaning the
                // same version is being adjusted twice.
                String preId = projectEntryObj.getString("preentryid");
                QFilter preEntryFilter = new QFilter("preentryid", "=", preId);
                QFilter billIdFilter = new QFilter("billid", "!=", billId);
                DynamicObject[] preProEntries = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", "id,billid,sourcebilltype", new QFilter[]{preEntryFilter, billIdFilter});
                // 前置分录已被其他单据引用
                if (preProEntries.length > 0) {
                    DynamicObject preProEntry = preProEntries[0];
                    String sourceBillType = preProEntry.getString("sourcebilltype");
                    // From here billId holds the other bill's id and is used only to load that
                    // bill for its number.
                    billId = preProEntry.getLong("billid");
                    String errorMsg = "";
                    // The other record's source bill type picks the entity holding its number:
                    // investplanclaim means another claim bill, and any other value is loaded as a
                    // special approval bill.
                    if ("investplanclaim".equals(sourceBillType)) {
                        DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, "pmim_investplanclaim");
                        errorMsg = String.format(ResManager.loadKDString(
                                "项目%1$s已被投资计划申报单编码为：%2$s调整投资或继续投资，请检查。",
                                "InvestPlanClaimOp_35",
                                "pmgt-pmim-opplugin", new Object[0]), projectName, usedBill.getString("billno"));
                    } else {
                        DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, "pmim_specialapproval");
                        errorMsg = String.format(ResManager.loadKDString(
                                "项目%1$s已被投资计划审批单编码为：%2$s调整投资或继续投资，请检查。",
                                "InvestPlanClaimOp_36",
                                "pmgt-pmim-opplugin", new Object[0]), projectName, usedBill.getString("billno"));
                    }
                    return errorMsg;
                }
            }
        }

        return null;
    }

    /**
     * @description 校验当前分录是否已被后续单据引用、项目是否已财务关闭或已被上级组织审批，如是则不能进行反审核操作。
     */
    private String unAuditValidate(DynamicObject bill) {
        // Each entry is checked in three steps, returning the first failure: a later record naming
        // this entry as its predecessor, a project in financial closure, and a report to a
        // superior organization already approved there.
        DynamicObjectCollection projectEntryCol = bill.getDynamicObjectCollection("projectentry");
        for (DynamicObject projectEntryObj : projectEntryCol) {
            DynamicObject entryProject = projectEntryObj.getDynamicObject("project");
            String curEntryId = projectEntryObj.getString("id");
            QFilter preEntryFilter = new QFilter("preentryid", "=", curEntryId);
            // Only the first successor record found is examined.
            DynamicObject[] preProEntries = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", "id,billid,sourcebilltype,claimtype", new QFilter[]{preEntryFilter});
            if (preProEntries.length > 0) {
                String projectName = entryProject.getString("name");
                String billName = "";
                DynamicObject preProEntry = preProEntries[0];
                String sourceBillType = preProEntry.getString("sourcebilltype");
                Long billId = preProEntry.getLong("billid");
                // A successor from a claim bill blocks only when its claim type is adjust or
                // continue; any other type falls through to the status checks below.
                if ("investplanclaim".equals(sourceBillType)) {
                    String claimType = preProEntry.getString("claimtype");
                    if("adjustinvest".equals(claimType)){
                        return String.format(ResManager.loadKDString(
                                "项目“%1$s”的年度投资计划已存在调整投资，无法反审核。",
                                "InvestPlanClaimOp_40",
                                "pmgt-pmim-opplugin", new Object[0]), projectName);
                    }
                    if("continueinvest".equals(claimType)){
                        return String.format(ResManager.loadKDString(
                                "项目“%1$s”的年度投资计划已存在继续投资，无法反审核。",
                                "InvestPlanClaimOp_41",
                                "pmgt-pmim-opplugin", new Object[0]), projectName);
                    }
                } else {
                    // A successor from any other bill type is looked up as a special approval
                    // bill, and its number is quoted in the message after the text's trailing
                    // space is cut off.
                    DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, "pmim_specialapproval");
                    billName = billName + String.format(ResManager.loadKDString(
                            "投资计划专项审批单“%s” ",
                            "InvestPlanClaimOp_29",
                            "pmgt-pmim-opplugin", new Object[0]), usedBill.getString("billno"));
                    return String.format(ResManager.loadKDString(
                            "项目“%1$s”的年度投资计划已被“%2$s”引用，无法反审核。",
                            "InvestPlanClaimOp_42",
                            "pmgt-pmim-opplugin", new Object[0]), projectName, billName.substring(0, billName.length() - 1));
                }
            }


            Long projectId = entryProject.getLong("id");
            // Only name and prostatus are loaded from bd_project; the status number decides the
            // financial closure check.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project", "name,prostatus");
            String statusNum = project.getDynamicObject("prostatus").getString("number");
            // 财务关闭状态不能反审核
            if ("FINANCIALCLOSURE_S".equals(statusNum)) {
                return String.format(ResManager.loadKDString(
                        "项目“%s”的状态为“财务关闭”，请勿反审批。",
                        "InvestPlanClaimOp_43",
                        "pmgt-pmim-opplugin", new Object[0]), project.getString("name"));
            }
            //判断该项目是否存在有效的上报上级组织申报单，存在则不能反审批
            String conclusion = projectEntryObj.getString("conclusion");
            if (InvestConclusionEnum.ReportSup.getValue().equals(conclusion)) {
                // A match is a claim record with this entry's id whose source bill type is
                // specicalapproval, which is taken as approval by the superior organization.
                QFilter entryIdFilter = new QFilter("id", "=", projectEntryObj.getLong("id"));
                QFilter sourceBillTypeFilter = new QFilter("sourcebilltype", "=", "specicalapproval");
                DynamicObject[] specialEntries = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", "id", new QFilter[] {entryIdFilter, sourceBillTypeFilter});
                if (specialEntries.length > 0) {
                    return String.format(ResManager.loadKDString(
                            "项目“%s”的投资计划已被上级组织审批，请勿反审批。",
                            "InvestPlanClaimOp_44",
                            "pmgt-pmim-opplugin", new Object[0]), project.getString("name"));
                }
            }

        }
        return null;
    }

    /**
     * @description 提交操作校验。
     */
    private String submitValidate(DynamicObject bill) {
        // The invest cycle picks the required period: the year cycle needs yearperiod, and any
        // other cycle needs monthperiod.
        String investCycle = bill.getString("investcycle");
        Date investPeriod;
        if (InvestCycleEnum.Year.getValue().equals(investCycle)) {
            investPeriod = bill.getDate("yearperiod");
        } else {
            investPeriod = bill.getDate("monthperiod");
        }
        if (investPeriod == null) {
            return ResManager.loadKDString("投资期间不能为空。",
                    "InvestPlanClaimOp_45",
                    "pmgt-pmim-opplugin", new Object[0]);
        }

        DynamicObjectCollection projectEntries = bill.getDynamicObjectCollection("projectentry");
        // A bill with no project entries fails before any per-entry check runs.
        if (projectEntries.size() == 0) {
            return ResManager.loadKDString("投资项目分录不能为空。",
                    "InvestPlanClaimOp_46",
                    "pmgt-pmim-opplugin", new Object[0]);
        }
        StringBuilder conclusionStrBuf = new StringBuilder();
        StringBuilder supOrgStrBuf = new StringBuilder();
        // Entries with no conclusion, and report-to-superior entries with no superior
        // organization, are collected by project name; when both lists have names, only the
        // missing-conclusion message is returned.
        for (DynamicObject projectEntryObj : projectEntries) {
            // 审批结论未填写
            if (projectEntryObj.getString("conclusion") == null) {
                conclusionStrBuf.append(projectEntryObj.getDynamicObject("project").getString("name")).append(',');
                // 上报上级时须填写上级组织
            } else if (InvestConclusionEnum.ReportSup.getValue().equals(projectEntryObj.getString("conclusion"))) {
                if (projectEntryObj.getDynamicObject("suporg") == null) {
                    supOrgStrBuf.append(projectEntryObj.getDynamicObject("project").getString("name")).append(',');
                }
            }

        }
        if (conclusionStrBuf.length() > 1) {
            String errMsg = conclusionStrBuf.substring(0, conclusionStrBuf.length() - 1);
            return String.format(ResManager.loadKDString("请检查项目“%s”的投资详情分录中的审批结论是否已填写。",
                    "InvestPlanClaimOp_47",
                    "pmgt-pmim-opplugin", new Object[0]), errMsg);
        }
        if (supOrgStrBuf.length() > 1) {
            String errMsg = supOrgStrBuf.substring(0, supOrgStrBuf.length() - 1);
            return String.format(ResManager.loadKDString("项目“%s”的审批结论为“上报上级”，上报请填写组织。",
                    "InvestPlanClaimOp_48",
                    "pmgt-pmim-opplugin", new Object[0]), errMsg);
        }
        return null;
    }

}
