/*
 * At the start of the submit transaction, sets the pass or no-pass warning light on each indicator
 * row of the project proposals. Each indexentity row compares declarevalue with standardindex, and
 * the chosen light is written back onto the row so it goes with the submitted bill.
 */
package kd.pmgt.pmim.opplugin.buget;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmgt.pmbs.common.enums.IndexWarnLightEnum;

public class ProjectProposalSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("declarevalue");
        fieldKeys.add("standardindex");
        fieldKeys.add("indexwarnlight");
        fieldKeys.add("reportbudget");
        fieldKeys.add("pmsgentry_isquote");
        fieldKeys.add("pmsgentry");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObjectCollection indexEntry = bill.getDynamicObjectCollection("indexentity");
            for (DynamicObject index : indexEntry) {
                BigDecimal declareValue = index.getBigDecimal("declarevalue");
                BigDecimal standardIndex = index.getBigDecimal("standardindex");
                // For example, declared 10 against standard 10 gives PASS, and 9.5 against 10
                // gives NO_PASS. compareTo ignores scale, so 10.0 counts as equal to 10.
                if (declareValue.compareTo(standardIndex) >= 0) {
                    index.set("indexwarnlight", IndexWarnLightEnum.PASS.getValue());
                } else {
                    index.set("indexwarnlight", IndexWarnLightEnum.NO_PASS.getValue());
                }
            }
        }
    }

}
