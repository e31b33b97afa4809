/*
 * Validates and carries out save, submit, audit, unaudit and delete for the pmim_specialapproval
 * bill, keeping each project entry's claim-record chain in pmim_invesclaimtrecord consistent.
 * Entries link back to a predecessor through preentryid and to report-up records through
 * sourceentryid. The islatest, isvalid and finalstate flags on those records are rewritten inside
 * the operation transaction and saved with SaveServiceHelper. Audit and the after-unaudit step
 * also delete and rebuild a project's yearly fund-source data through SynFunSourceHelper.
 * onAddValidators attaches one custom check per operation, onPreparePropertys loads the fields
 * these steps use, and beginOperationTransaction dispatches by operation key.
 */
package kd.pmgt.pmim.opplugin;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmbs.common.utils.SynFunSourceHelper;
import kd.pmgt.pmim.common.enums.InvestConclusionEnum;
import kd.pmgt.pmim.common.enums.InvestCycleEnum;

public class InvestPlanSpecialApprovalOp extends AbstractOperationServicePlugIn {

    /**
     * Form id of this bill; used to load the bill that references a record and to get the entity
     * type for explicit deletion.
     */
    private final static String FORMBILLID = "pmim_specialapproval";
    /**
     * Property list used when loading pmim_invesclaimtrecord records that are changed and saved
     * back here. A record loaded with it carries only these properties, so a field this plugin
     * starts writing on such records should be added here.
     */
    private final static String SELECTOR_All = "project, entryinvesttype, entryinvestcycle, entryinvestperiod, "
        + "entryinvestamt, entrycurinvestamt, specialorg, specialperson, entryclaimdate, "
        + "claimtype, conclusion, suporg, approdescrip, finalstate, "
        + "isvalid, preentryid, sourceentryid, entrycurrency, attachmentfield, "
        + "islatest, sourcebilltype, billid, investentry.id, investentry.fundsourcetype, "
        + "investentry.entryamt, investentry.currententryamt, investentry.comment";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests every header and entry field that the validators and transaction steps below
        // read or set, such as the period and approver fields, the entry flags and the chain ids,
        // so they are present on the data entities.
        List<String> fields = e.getFieldKeys();
        fields.add("subconclusion");
        fields.add("subsuporg");
        fields.add("org");
        fields.add("specapproperson");
        fields.add("specapprodate");
        fields.add("investcycle");
        fields.add("yearperiod");
        fields.add("monthperiod");
        fields.add("showperiod");
        fields.add("projectentry");
        fields.add("project");
        fields.add("conclusion");
        fields.add("finalstate");
        fields.add("specialorg");
        fields.add("specialperson");
        fields.add("entryclaimdate");
        fields.add("conclusion");
        fields.add("suporg");
        fields.add("isvalid");
        fields.add("islatest");
        fields.add("entryinvestcycle");
        fields.add("entryinvestperiod");
        fields.add("preentryid");
        fields.add("sourceentryid");
        fields.add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both lists start empty on each call and are filled only by the branch that runs; each
        // branch saves what it collected before returning.
        List<DynamicObject> preObjList = new ArrayList<>(10);
        List<DynamicObject> srcObjList = new ArrayList<>(10);
        // save and submit share one path; any other operation key leaves the transaction
        // unchanged.
        switch (operationKey) {
            case "save":
            case "submit":
                saveAndSubmitBill(dataEntities, preObjList);
                break;
            case "audit":
                auditBill(dataEntities, srcObjList);
                break;
            case "unaudit":
                unauditBill(dataEntities, srcObjList);

                break;
            case "delete":
                deleteBill(e, dataEntities, preObjList);
                break;
            default:
                break;
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only unaudit has after-transaction work. Fund sources are rebuilt here, once the flags
        // written by unauditBill are in place, so the lookup in afterDoUnAudit sees them.
        switch (operationKey) {
            case "unaudit":
                afterDoUnAudit(dataEntities);
                break;
            default:
                break;
        }

    }

    /**
     * For each passed entry of an unaudited bill, replaces the project's fund-source data for the
     * bill year with data from the next available source. It uses a still-valid passed claim
     * record for that year if one exists, otherwise the project approval in pmas_pro_approval.
     * Entries with any other conclusion are left alone. If neither source exists, the deleted fund
     * source is not recreated.
     */
    private void afterDoUnAudit(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            // yearperiod is read from the header for every bill, including month-cycle ones; only
            // its year is used for the record lookup.
            Date yearPeriod = bill.getDate("yearperiod");
            DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
            proEntryCollection.forEach(proEntryObj -> {
                String conclusion = (String)proEntryObj.get("conclusion");
                if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                    //1、删除资金来源表中所有数据
                    DynamicObject project = proEntryObj.getDynamicObject("project");
                    SynFunSourceHelper.deleteFunSource(project, yearPeriod);

                    //2、然后获取投资计划认领中是否有当前年度关联的项目，有数据，就拿认领的相关数据，重新生成项目资金来源
                    LocalDate localDate = yearPeriod.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    // Example: a yearperiod in 2024 gives the filter value "2024". That matches
                    // the entryinvestperiod written for year-cycle entries by saveAndSubmitBill,
                    // but not a month-cycle value such as "2024-03".
                    QFilter qFilter = new QFilter("entryinvestperiod", "=", String.valueOf(localDate.getYear()));
                    qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                    qFilter.and("finalstate", "=", InvestConclusionEnum.Pass.getValue());
                    // unauditBill has set the reversed entry isvalid false and its last passed
                    // predecessor, if any, isvalid true. The filter therefore skips the reversed
                    // entry and can find that predecessor.
                    qFilter.and("isvalid", "=", true);

                    // Only the id is selected here. The record is then reloaded by primary key so
                    // that createFunSource receives every property.
                    DynamicObject investClaimRecord = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", "id", new QFilter[] {qFilter});
                    if (investClaimRecord != null) {
                        investClaimRecord = BusinessDataServiceHelper.loadSingle(investClaimRecord.getPkValue(), "pmim_invesclaimtrecord");
                        SynFunSourceHelper.createFunSource(investClaimRecord, yearPeriod, "pmim_invesclaimtrecord");
                    } else {
                        //3、当认领中没有相关数据，则检查当前项目的当前年度的立项中是否有相关的数据，有数据，就拿立项的相关数据，重新生成项目资金来源
                        DynamicObject approvePro = BusinessDataServiceHelper.loadSingle("pmas_pro_approval",
                            String.join(",", "pro", "budgetperiod", "budgetproname",
                                "budgetpronumber", "currencyfield"),
                            new QFilter[] {new QFilter("pro", "=", Long.parseLong(project.getPkValue().toString()))});

                        // The approval lookup filters only on the project, not on the year.
                        if (approvePro != null) {
                            approvePro = BusinessDataServiceHelper.loadSingle(approvePro.getPkValue(), "pmas_pro_approval");
                            SynFunSourceHelper.createFunSource(approvePro, yearPeriod, "pmas_pro_approval");
                        }
                    }

                }
            });
        }
    }

    /**
     * Reverses an audit on each entry. Passed or rejected entries lose isvalid and islatest, the
     * report-up records that audit finalized go back to auditing, and the last passed predecessor
     * becomes valid again. Report-up entries only drop islatest. The entries are changed on the
     * bill objects; only the related records are saved here, in two batches.
     */
    private void unauditBill(DynamicObject[] dataEntities, List<DynamicObject> srcObjList) {
        List<DynamicObject> lastObjList = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
            proEntryCollection.forEach(proEntryObj -> {
                String conclusion = (String)proEntryObj.get("conclusion");
                if (InvestConclusionEnum.Pass.getValue().equals(conclusion) || InvestConclusionEnum.NoPass.getValue().equals(conclusion)) {
                    proEntryObj.set("isvalid", Boolean.FALSE);
                    proEntryObj.set("islatest", Boolean.FALSE);
                    //将此投资认领中所有的，上报上级单位的数据要改为审核中
                    String sourceId = (String)proEntryObj.get("sourceentryid");

                    // Selects every report-up record that shares this entry's sourceentryid.
                    // auditBill wrote this entry's conclusion into their finalstate; here they are
                    // reset to auditing.
                    QFilter sourceIdFilter = new QFilter("sourceentryid", "=", sourceId);
                    sourceIdFilter.and("conclusion", "=", "reportsup");
                    DynamicObject[] srcProObjs = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", SELECTOR_All,
                        new QFilter[] {sourceIdFilter});
                    for (DynamicObject srcProObj : srcProObjs) {
                        srcProObj.set("finalstate", "auditing");
                        srcObjList.add(srcProObj);
                    }

                    //将此上一条的出现状态为正确有效
                    String preEntryId = (String)proEntryObj.get("preentryid");
                    // gainLastValidRecord skips predecessors whose finalstate is not pass; the
                    // record it finds is set valid but not latest. A blank preentryid skips the
                    // lookup, so a first record in its chain restores nothing.
                    DynamicObject lastValidRecord = StringUtils.isNotBlank(preEntryId) ? gainLastValidRecord(Long.parseLong(preEntryId)) : null;
                    if (lastValidRecord != null) {
                        lastValidRecord.set("islatest", false);
                        lastValidRecord.set("isvalid", true);
                        lastObjList.add(lastValidRecord);
                    }
                } else if (InvestConclusionEnum.ReportSup.getValue().equals(conclusion)) {
                    // Audit sets islatest true on every entry but changes isvalid only for pass or
                    // nopass, so for report-up entries only islatest is undone.
                    boolean islatest = proEntryObj.getBoolean("islatest");
                    if (islatest) {
                        proEntryObj.set("islatest", Boolean.FALSE);
                    }
                }
            });
        }
        // srcObjList belongs to the caller and is shared across all bills of this call. Both saves
        // run once, after every entry is processed, and receive an empty array when nothing was
        // collected.
        SaveServiceHelper.save(srcObjList.toArray(new DynamicObject[srcObjList.size()]));
        SaveServiceHelper.save(lastObjList.toArray(new DynamicObject[lastObjList.size()]));
    }

    /**
     * Finalizes each entry. The report-up records under the same source take this entry's
     * conclusion as their finalstate and lose islatest, and the entry becomes latest. The entry's
     * validity and that of its last passed predecessor follow the conclusion. A passed entry also
     * replaces the project's fund source for the bill year with one built from its own claim
     * record.
     */
    private void auditBill(DynamicObject[] dataEntities, List<DynamicObject> srcObjList) {
        List<DynamicObject> lastObjList = new ArrayList<>();
        for (DynamicObject bill : dataEntities) {
            Date yearPeriod = bill.getDate("yearperiod");
            DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
            proEntryCollection.forEach(proEntryObj -> {
                String conclusion = (String)proEntryObj.get("conclusion");

                // 将所有上报上级中的 出现状态改为当前操作的conclusion值
                String sourceId = (String)proEntryObj.get("sourceentryid");

                // Runs for every entry whatever its conclusion, so a report-up entry also writes
                // its own conclusion into the matching records' finalstate.
                QFilter sourceIdFilter = new QFilter("sourceentryid", "=", sourceId);
                sourceIdFilter.and("conclusion", "=", "reportsup");
                DynamicObject[] srcProObjs = BusinessDataServiceHelper.load("pmim_invesclaimtrecord", SELECTOR_All,
                    new QFilter[] {sourceIdFilter});
                for (DynamicObject srcProObj : srcProObjs) {
                    srcProObj.set("finalstate", conclusion);
                    srcProObj.set("islatest", false);
                    srcObjList.add(srcProObj);
                }
                String preEntryId = (String)proEntryObj.get("preentryid");
                DynamicObject lastValidRecord = StringUtils.isNotBlank(preEntryId) ? gainLastValidRecord(Long.parseLong(preEntryId)) : null;
                if (lastValidRecord != null) {
                    lastValidRecord.set("islatest", false);
                    // Example: a new pass supersedes the predecessor (isvalid false), while a
                    // nopass keeps it in force (isvalid true). Any other conclusion leaves the
                    // predecessor's isvalid as it was but still clears its islatest.
                    if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                        lastValidRecord.set("isvalid", false);
                    } else if (InvestConclusionEnum.NoPass.getValue().equals(conclusion)) {
                        lastValidRecord.set("isvalid", true);
                    }
                    lastObjList.add(lastValidRecord);
                }
                // Every audited entry becomes latest. unauditBill clears this flag, and
                // deleteValidate refuses deletion while it is set.
                proEntryObj.set("islatest", Boolean.TRUE);

                if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                    proEntryObj.set("isvalid", Boolean.TRUE);
                    //调用资金来源方法，删除后重新创建项目资金来源
                    DynamicObject project = proEntryObj.getDynamicObject("project");
                    // The old fund source for this project and year is deleted before the new one
                    // is built, which is the replacement that auditValidate warns about.
                    SynFunSourceHelper.deleteFunSource(project, yearPeriod);

                    // The entry id is used as a pmim_invesclaimtrecord primary key, so the fund
                    // source is built from the stored claim record of this same entry.
                    Long entryId = proEntryObj.getLong("id");
                    DynamicObject record = BusinessDataServiceHelper.loadSingle(entryId,
                        "pmim_invesclaimtrecord");
                    SynFunSourceHelper.createFunSource(record, yearPeriod, "pmim_invesclaimtrecord");

                } else if (InvestConclusionEnum.NoPass.getValue().equals(conclusion)) {
                    proEntryObj.set("isvalid", Boolean.FALSE);
                }
            });
        }
        SaveServiceHelper.save(srcObjList.toArray(new DynamicObject[srcObjList.size()]));
        SaveServiceHelper.save(lastObjList.toArray(new DynamicObject[lastObjList.size()]));

    }

    /**
     * 获取上一个是最新且是正确的一条投资认领记录
     */
    private DynamicObject gainLastValidRecord(Long pk) {

        // Walks backward along preentryid until it reaches a record whose finalstate is pass, and
        // returns null as soon as a key does not exist. Example: pk 100 with finalstate nopass and
        // preentryid 90, where record 90 is pass, returns record 90.
        DynamicObject record = null;
        if (QueryServiceHelper.exists("pmim_invesclaimtrecord", pk)) {
            record = BusinessDataServiceHelper.loadSingle(pk, "pmim_invesclaimtrecord");
            // Recursion depth equals the number of non-pass records crossed before a pass record
            // or a missing key stops the walk.
            if (!record.getString("finalstate").equals("pass")) {
                record = gainLastValidRecord(record.getLong("preentryid"));
            }
        }
        return record;
    }

    /**
     * Stamps each entry with the bill's org, approving person and date and marks it not latest
     * until audit. It derives the entry's period text from the cycle and clears islatest on the
     * predecessor record the entry follows. Predecessors are collected into preObjList and saved
     * together at the end.
     */
    private void saveAndSubmitBill(DynamicObject[] dataEntities, List<DynamicObject> preObjList) {
        for (DynamicObject bill : dataEntities) {
            DynamicObject org = (DynamicObject)bill.get("org");
            DynamicObject specapproperson = (DynamicObject)bill.get("specapproperson");
            Date specapprodate = (Date)bill.get("specapprodate");
            String investcycle = bill.getString("investcycle");
            DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
            for (DynamicObject proEntryObj : proEntryCollection) {
                proEntryObj.set("specialorg", org);
                proEntryObj.set("specialperson", specapproperson);
                proEntryObj.set("entryclaimdate", specapprodate);
                proEntryObj.set("islatest", Boolean.FALSE);

                // Example: a year cycle with yearperiod in 2024 gives "2024"; a month cycle with
                // monthperiod in March 2024 gives "2024-03". Any other cycle value leaves the
                // entry period fields and showperiod unchanged.
                if (StringUtils.equals(investcycle, InvestCycleEnum.Year.getValue())) {
                    Date yearperiod = (Date)bill.get("yearperiod");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
                    String periodStr = sdf.format(yearperiod);
                    proEntryObj.set("entryinvestcycle", investcycle);
                    proEntryObj.set("entryinvestperiod", periodStr);
                    bill.set("showperiod", periodStr);
                } else if (StringUtils.equals(investcycle, InvestCycleEnum.Month.getValue())) {
                    Date monthperiod = (Date)bill.get("monthperiod");
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
                    String periodStr = sdf.format(monthperiod);
                    proEntryObj.set("entryinvestcycle", investcycle);
                    proEntryObj.set("entryinvestperiod", periodStr);
                    bill.set("showperiod", periodStr);
                }
                String preId = proEntryObj.getString("preentryid");
                // A blank preentryid becomes the filter value 0L, so Long.parseLong is never
                // called on a blank string. When no record matches the filter, preObj is null and
                // nothing is collected.
                QFilter preIdFilter = new QFilter("id", "=", StringUtils.isNotBlank(preId) ? Long.parseLong(preId) : 0L);
                DynamicObject preObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_All,
                    new QFilter[] {preIdFilter});
                if (preObj != null) {
                    preObj.set("islatest", Boolean.FALSE);
                    preObjList.add(preObj);
                }

            }

        }
        SaveServiceHelper.save(preObjList.toArray(new DynamicObject[preObjList.size()]));

    }

    /**
     * Before the bills are deleted, every entry that is not latest hands the latest flag back to
     * its predecessor record. deleteValidate rejects entries that are latest or that have a
     * successor record, so entries that pass it are unreferenced and not latest. The bills are
     * then deleted explicitly by entity type.
     */
    private void deleteBill(BeginOperationTransactionArgs e, DynamicObject[] dataEntities,
        List<DynamicObject> preObjList) {
        List<DynamicObject> deleBillList = new ArrayList<>(10);
        for (DynamicObject bill : dataEntities) {
            DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
            for (DynamicObject proEntryObj : proEntryCollection) {

                boolean islatest = proEntryObj.getBoolean("islatest");
                if (!islatest) {
                    writeBackPreEntryObj(preObjList, proEntryObj);
                }
            }
            deleBillList.add(bill);
        }
        // Runs once for all bills. preObjList was empty when passed from
        // beginOperationTransaction, so it holds only the predecessors gathered here.
        SaveServiceHelper.save(preObjList.toArray(new DynamicObject[preObjList.size()]));
        DynamicObjectType dt = EntityMetadataCache.getDataEntityType(FORMBILLID);
        DeleteServiceHelper.delete(dt, deleBillList.toArray());

    }

    /**
     * Inverse of the predecessor step in saveAndSubmitBill: the record named by preentryid becomes
     * latest again, with a blank id turned into a filter on 0L.
     */
    private void writeBackPreEntryObj(List<DynamicObject> preObjList, DynamicObject proEntryObj) {
        String preId = (String)proEntryObj.get("preentryid");
        QFilter preIdFilter = new QFilter("id", "=", StringUtils.isNotBlank(preId) ? Long.parseLong(preId) : 0L);
        DynamicObject preObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_All,
            new QFilter[] {preIdFilter});
        if (preObj != null) {
            preObj.set("islatest", Boolean.TRUE);
            preObjList.add(preObj);
        }

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Scans the validators already attached to learn which operation is running, then adds
        // exactly one custom validator. The checks are tried in the order save/submit, unaudit,
        // delete, audit, and the method returns after the first match.
        List<AbstractValidator> validators = e.getValidators();
        boolean isSaveAndsubmit = false;
        boolean isUnaudit = false;
        boolean isDelete = false;
        boolean isAudit = false;
        for (AbstractValidator val : validators) {
            String key = val.getOperateKey();
            if ("save".equals(key) || "submit".equals(key)) {
                isSaveAndsubmit = true;
            } else if ("unaudit".equals(key)) {
                isUnaudit = true;
            } else if ("delete".equals(key)) {
                isDelete = true;
            } else if ("audit".equals(key)) {
                isAudit = true;
            }
        }
        if (isSaveAndsubmit) {
            // Each check method returns on its first message, so a bill is reported only for its
            // first failing entry.
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        String errMsg = saveAndSubmitValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            this.addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
            return;
        }
        if (isUnaudit) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        String errMsg = unAuditValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            this.addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
            return;
        }
        if (isDelete) {
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        String errMsg = deleteValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            this.addErrorMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
            return;
        }
        if (isAudit) {
            // The audit check uses addWarningMessage, where the other three use addErrorMessage.
            e.getValidators().add(new AbstractValidator() {
                @Override
                public void validate() {
                    ExtendedDataEntity[] dataEntities = this.getDataEntities();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        String errMsg = auditValidate(dataEntity.getDataEntity());
                        if (errMsg != null) {
                            this.addWarningMessage(dataEntity, errMsg);
                        }
                    }
                }
            });
        }
    }

    /**
     * 审核校验
     */
    private String auditValidate(DynamicObject bill) {
        // Returns a message for the first passed entry whose project already has
        // pmas_projfundsource rows in the year of the bill's yearperiod, or null when none does.
        DynamicObjectCollection projectEntries = bill.getDynamicObjectCollection("projectentry");
        Date yearPeriod = bill.getDate("yearperiod");
        for (DynamicObject proEntryObj : projectEntries) {

            String conclusion = proEntryObj.getString("conclusion");
            if (InvestConclusionEnum.Pass.getValue().equals(conclusion)) {
                LocalDate localDate = yearPeriod.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                // YEAR(year) compares the year part of the fund source's date field with the bill
                // year, for example 2024.
                QFilter qFilter = new QFilter("YEAR(year)", "=", localDate.getYear());
                DynamicObject project = proEntryObj.getDynamicObject("project");
                qFilter.and("project", "=", Long.parseLong(project.getPkValue().toString()));
                DynamicObject[] oldFunSources = BusinessDataServiceHelper.load("pmas_projfundsource", "id",
                    new QFilter[] {qFilter});
                if (oldFunSources.length > 0) {
                    return String.format(ResManager.loadKDString("项目“%1$s”已存在当前年度的资金来源数据，将以最新数据进行替换。",
                        "InvestPlanSpecialApprovalOp_14", "pmgt-pmim-opplugin"), project.getString("name"));
                }
            }
        }
        return null;
    }

    /**
     * 反审核校验
     */
    private String unAuditValidate(DynamicObject bill) {

        // Blocks unaudit when an entry has a successor record, meaning one whose preentryid is
        // this entry's id, that comes from another special approval bill or is an adjust or
        // continue investment. It also blocks when the project's approval status is financial
        // close. A successor from an investplanclaim bill with any other claim type does not
        // block.
        DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
        for (DynamicObject proEntryObj : proEntryCollection) {
            String id = proEntryObj.getPkValue().toString();
            QFilter preIdFilter = new QFilter("preentryid", "=", id);
            DynamicObject proObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_All,
                new QFilter[] {preIdFilter});
            if (proObj != null) {
                String srcBillType = proObj.getString("sourcebilltype");
                StringBuffer billName = new StringBuffer();
                // Any source bill type other than investplanclaim is treated as this special
                // approval form, so the referencing bill is loaded by billid from FORMBILLID.
                if (!"investplanclaim".equals(srcBillType)) {
                    String billId = proObj.getString("billid");
                    DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, FORMBILLID);
                    billName.append(String.format(ResManager.loadKDString("投资计划专项审批单“%s” ",
                        "InvestPlanSpecialApprovalOp_13", "pmgt-pmim-opplugin"), usedBill.getString("name")));

                    return String.format(ResManager.loadKDString("项目“%1$s”的年度投资计划已被“%2$s”引用，无法反审核。",
                        "InvestPlanSpecialApprovalOp_17", "pmgt-pmim-opplugin"),
                        proEntryObj.getDynamicObject("project").get("name"), billName);

                }
                String claimType = proObj.getString("claimtype");
                if ("adjustinvest".equals(claimType)) {
                    return String.format(ResManager.loadKDString("项目“%1$s”的年度投资计划已存在调整投资，无法反审核。",
                        "InvestPlanSpecialApprovalOp_15", "pmgt-pmim-opplugin"),
                        proEntryObj.getDynamicObject("project").get("name"));

                } else if ("continueinvest".equals(claimType)) {
                    return String.format(ResManager.loadKDString("项目“%1$s”的年度投资计划已存在继续投资，无法反审核。",
                        "InvestPlanSpecialApprovalOp_16", "pmgt-pmim-opplugin"),
                        proEntryObj.getDynamicObject("project").get("name"));

                }
            }
            // Checked for every entry, including those that passed the successor check.
            DynamicObject bdProject = proEntryObj.getDynamicObject("project");
            if (bdProject != null) {
                DynamicObject project = BusinessDataServiceHelper.loadSingle("pmas_pro_approval", "prostatus",
                    new QFilter[] {new QFilter("pro", "=", bdProject.getPkValue())});
                if (project != null) {
                    DynamicObject projectStatus = project.getDynamicObject("prostatus");
                    if (projectStatus != null) {
                        String projectStatusId = projectStatus.getPkValue().toString();
                        if (ProjectStatusEnum.FINANCIAL_CLOSE.getId().equals(projectStatusId)) {
                            return String.format(
                                ResManager.loadKDString("项目“%s”已经财务关闭，请勿反审批。",
                                    "InvestPlanSpecialApprovalOp_6", "pmgt-pmim-opplugin"),
                                bdProject.get("name"));
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 保存、提交校验：上一条记录已被其他项目的记录使用时不允许保存
     */
    private String saveAndSubmitValidate(DynamicObject bill) {

        // Rejects save or submit when a record that continues from the same predecessor (same
        // preentryid) belongs to a different project. A match for the same project, such as this
        // entry's own saved record, does not block.
        DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
        for (DynamicObject proEntryObj : proEntryCollection) {

            String preId = proEntryObj.getString("preentryid");
            String curProId = proEntryObj.getDynamicObject("project").getPkValue().toString();
            QFilter preIdFilter = new QFilter("preentryid", "=", preId);
            DynamicObject proObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_All,
                new QFilter[] {preIdFilter});
            // The message names the bill that holds the conflicting record, loaded by its billid.
            if (proObj != null && !curProId.equals(proObj.getDynamicObject("project").getPkValue().toString())) {
                StringBuffer billName =
                    new StringBuffer(ResManager.loadKDString("投资计划审批单", "InvestPlanSpecialApprovalOp_1",
                        "pmgt-pmim-opplugin"));
                String billId = proObj.getString("billid");
                DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, FORMBILLID);
                billName.append('-');
                billName.append(usedBill.getString("name"));
                return String.format(ResManager.loadKDString("项目“%1$s”已被“%2$s”使用，请删除后重新选择。",
                    "InvestPlanSpecialApprovalOp_18", "pmgt-pmim-opplugin"),
                    proEntryObj.getDynamicObject("project").get("name"), billName);
            }

        }
        return null;
    }

    /**
     * 删除校验
     */
    private String deleteValidate(DynamicObject bill) {
        // An entry that a successor record refers to cannot be deleted. The message names the
        // referencing bill: a pmim_investplanclaim bill when sourcebilltype is investplanclaim,
        // otherwise this special approval form. An entry with no successor still blocks deletion
        // while it is latest.
        DynamicObjectCollection proEntryCollection = bill.getDynamicObjectCollection("projectentry");
        for (DynamicObject proEntryObj : proEntryCollection) {
            String id = proEntryObj.getPkValue().toString();
            QFilter proIdFilter = new QFilter("preentryid", "=", id);
            DynamicObject proObj = BusinessDataServiceHelper.loadSingle("pmim_invesclaimtrecord", SELECTOR_All,
                new QFilter[] {proIdFilter});

            if (proObj != null) {
                String srcBillType = proObj.getString("sourcebilltype");
                StringBuilder billName = new StringBuilder();
                if ("investplanclaim".equals(srcBillType)) {
                    billName.append(ResManager.loadKDString("投资计划申报单",
                        "InvestPlanSpecialApprovalOp_0", "pmgt-pmim-opplugin"));
                    String billId = proObj.getString("billid");
                    DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, "pmim_investplanclaim");
                    billName.append('-');
                    billName.append(usedBill.getString("name"));
                } else {
                    billName.append(ResManager.loadKDString("投资计划审批单",
                        "InvestPlanSpecialApprovalOp_1", "pmgt-pmim-opplugin"));
                    String billId = proObj.getString("billid");
                    DynamicObject usedBill = BusinessDataServiceHelper.loadSingle(billId, FORMBILLID);
                    billName.append('-');
                    billName.append(usedBill.getString("name"));
                }
                return String.format(ResManager.loadKDString("项目“%1$s”已被“%2$s”引用，无法删除。",
                    "InvestPlanSpecialApprovalOp_19", "pmgt-pmim-opplugin"),
                    proEntryObj.getDynamicObject("project").get("name"), billName);
            } else {
                // auditBill sets islatest true on every entry and unauditBill clears it, so an
                // audited bill must be unaudited before it can be deleted.
                boolean islatest = proEntryObj.getBoolean("islatest");
                if (islatest) {
                    return String.format(ResManager.loadKDString("请先反审核项目“%s”，再进行删除。",
                        "InvestPlanSpecialApprovalOp_20", "pmgt-pmim-opplugin"),
                        proEntryObj.getDynamicObject("project").get("name"));
                }

            }

        }

        return null;
    }

}
