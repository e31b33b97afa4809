/*
 * Validates the cancel operation for a project proposal bill and adds no post-step, so it only
 * decides whether cancelling goes ahead. Only one bill may be selected; selecting more than one
 * throws a business exception that stops the whole validation. A bill can pass only with business
 * status NORMAL and bill status "C". It must then not be referenced through the
 * pmim_proposalbill_f7 base data, none of its reported pmsgentry rows may be referenced by an
 * annual budget application, and BOTP tracking must find no downstream bill. Each failing case
 * records an error message against the bill.
 */
package kd.pmgt.pmim.opplugin.buget;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmbs.common.enums.projectProposal.BizStatusEnum;
import kd.pmgt.pmim.business.helper.ProjectProposalHelper;

public class ProjectProposalCancelOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // bizstatus and billstatus are listed because validate calls toString on them directly,
        // and the entry fields feed the reported-entry check.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bizstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("pmsgentry");
        fieldKeys.add("pmsgentry_isquote");
        fieldKeys.add("pmsg_reportbudget");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] bills = this.getDataEntities();
                // 限制用户选择的作废数据
                if (bills.length > 1) {
                    throw new KDBizException(ResManager.loadKDString("请选择要作废的数据。", "ProjectProposalCancelOpPlugin_9",
                            "pmgt-pmim-opplugin", new Object[0]));
                }
                for (ExtendedDataEntity bill : bills) {
                    DynamicObject projectProposal = bill.getDataEntity();
                    // 获取单据业务状态
                    String bizStatus = bill.getDataEntity().get("bizstatus").toString();
                    // 获取单据审核状态
                    String billStatus = bill.getDataEntity().get("billstatus").toString();
                    // 【单据业务状态】为正常，且【单据审核状态】为已审核
                    if (bizStatus.equals(BizStatusEnum.NORMAL.getValue()) && billStatus.equals("C")) {
                        // Checks whether this bill's primary key, as a pmim_proposalbill_f7
                        // record, is referenced anywhere. The returned map is keyed by the primary
                        // keys passed in, here just one.
                        Map<Object, BaseDataCheckRefrenceResult> reFencedMap = BaseDataRefrenceHelper
                                .checkRefrenced("pmim_proposalbill_f7",
                                        new Object[]{projectProposal.getPkValue()},
                                        null, null, null);
                        if (!reFencedMap.isEmpty()) {
                            // The reference result names one referencing entity. Its form id is
                            // resolved through the metadata cache to a display name, which fills
                            // the second placeholder after the bill number.
                            BaseDataCheckRefrenceResult referResult = reFencedMap.get(projectProposal.getPkValue());
                            String refFormId = referResult.getRefenceKey().getRefEntityKey();
                            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                            String billName = refMainType.getDisplayName().toString();
                            // 若选择的项目建议书数据在F7基础资料中被引用，则提示：单据数据已被【billName】引用，无法作废
                            this.addErrorMessage(bill, String.format(
                                    ResManager.loadKDString("%1$s：单据数据已被“%2$s”引用，无法作废。",
                                            "ProjectProposalCancelOpPlugin_10", "pmgt-pmim-opplugin", new Object[0]),
                                    projectProposal.getString("billno"), billName));
                        } else {
                            // 已上报的分录若已被年度投资预算申请引用，则不允许作废
                            DynamicObjectCollection pmsgEntrys = projectProposal.getDynamicObjectCollection("pmsgentry");
                            for (DynamicObject pmsgEntry :pmsgEntrys){
                                boolean isReport = pmsgEntry.getBoolean("pmsg_reportbudget");
                                // Entries without the pmsg_reportbudget flag are skipped with no
                                // reference lookup.
                                if (isReport) {
                                    // Each reported entry is looked up by its own primary key, so
                                    // there is one call per reported entry.
                                    Boolean isRefenced = ProjectProposalHelper.checkProjectProposalF7IsRefenced(pmsgEntry.getPkValue());
                                    if (isRefenced) {
                                        this.addMessage(bill, String.format(
                                                ResManager.loadKDString("%1$s：单据数据已被“年度投资预算申请”引用，无法作废。",
                                                        "ProjectProposalCancelOpPlugin_11", "pmgt-pmim-opplugin", new Object[0]),
                                                projectProposal.getString("billno")), ErrorLevel.Error);
                                    }
                                }
                            }
                            // 若项目建议书已有下游单据，则不允许作废
                            String sourceEntityNumber = bill.getDataEntity().getDataEntityType().getName();
                            // A one-element id array is enough because the selection was already
                            // limited to one bill above.
                            Long[] billIds = new Long[1];
                            Map<String, HashSet<Long>> targetBillIds;
                            billIds[0] = bill.getDataEntity().getLong("id");
                            targetBillIds = BFTrackerServiceHelper.findTargetBills(sourceEntityNumber, billIds);
                            // The result is keyed by target entity number. A null or empty result
                            // both mean there is no downstream bill; a single entry of any target
                            // type counts as referenced.
                            if (null != targetBillIds && !targetBillIds.isEmpty()) {
                                this.addMessage(bill, ResManager.loadKDString("该项目建议书已引用，不允许作废，请检查。",
                                        "ProjectProposalCancelOpPlugin_12", "pmgt-pmim-opplugin", new Object[0]), ErrorLevel.Error);
                            }

                        }
                    } else {
                        // 单据必须处于“正常”且业务状态为“已审核”，才能作废
                        this.addMessage(bill, ResManager.loadKDString("单据必须处于“正常”且业务状态为“已审核”，才能作废。",
                                "ProjectProposalCancelOpPlugin_3", "pmgt-pmim-opplugin", new Object[0]),
                                ErrorLevel.Error);
                    }
                }
            }

        });

    }


}
