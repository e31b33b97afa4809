/*
 * Checks strategic investment plan operations: blockup fails when any in-use plan exists for an
 * organisation listed in the bill's tree entry, and adjust fails when more than one bill is
 * selected.
 */
package kd.pmgt.pmim.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.pmim.EffectStatusEnum;

public class TacticInvestPlanOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The key is the same on every pass, so each bill in the batch takes the same case;
            // other keys add nothing.
            String key = getOperateKey();
            switch (key) {
                case "blockup":
                    DynamicObjectCollection collection = dataEntity.getDataEntity().getDynamicObjectCollection("treeentryentity");
                    // Organisation ids come from the orgfield of every tree entry row.
                    List<Long> orgIdList = collection.stream().map(dyn -> dyn.getDynamicObject("orgfield").getLong("id")).collect(Collectors.toList());
                    QFilter orgFilter = new QFilter("org", "in", orgIdList);
                    QFilter effectFilter = new QFilter("effectivestatus", "=", EffectStatusEnum.USING.getValue());
                    // Plans are matched on both filters, org in the list and the in-use effect
                    // status; any match fails blockup.
                    DynamicObject[] billList = BusinessDataServiceHelper.load("pmim_tacticinvestplan", "org", new QFilter[]{orgFilter, effectFilter});
                    if (billList.length > 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("下级已引用，无法停用。", "TacticInvestPlanOpValidator_2", "pmgt-pmim-opplugin"));
                    }
                    break;
                case "adjust":
                    // With several bills selected, every one of them gets this error, so adjust
                    // only proceeds for a single bill.
                    if(dataEntities.length > 1) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择要操作的行。", "TacticInvestPlanOpValidator_3", "pmgt-pmim-opplugin"));
                    }
                    break;
            }
        }
    }
}
