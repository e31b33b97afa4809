/*
 * Keeps project fund sources in step with what they were built from. deleteFunSource removes a
 * project's fund sources for the calendar year of a date. createFunSource stores a new fund source
 * copied from a project approval or from an investment claim record. createFunSource only adds, so
 * a caller replacing a year's data calls deleteFunSource first.
 */
package kd.pmgt.pmbs.common.utils;

import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 项目资金来源（pmas_projfundsource）同步
 */
public class SynFunSourceHelper {

    private static final String FUNSOURCE = "pmas_projfundsource";
    private static final String PRO_APPROVAL = "pmas_pro_approval";

    /**
     * @description 删除项目该年度的资金来源
     */
    public static void deleteFunSource(DynamicObject project, Date year) {
        // Rows match by project key and by the year part of their stored date, so every fund
        // source of that project in that year goes, whatever its month; the year is read in the
        // system zone.
        QFilter qFilter = new QFilter("project", "=", project.getPkValue());
        qFilter.and("YEAR(year)", "=", year.toInstant().atZone(ZoneId.systemDefault()).getYear());
        DeleteServiceHelper.delete(FUNSOURCE, new QFilter[]{qFilter});
    }

    /**
     * @description 按投资申报记录或项目立项生成项目该年度的资金来源
     */
    public static void createFunSource(DynamicObject source, Date year, String sourceEntity) {
        // An approval keeps project and currency in pro and currencyfield; any other source entity
        // is read through project and entrycurrency.
        boolean isApproval = PRO_APPROVAL.equals(sourceEntity);
        DynamicObject funSource = BusinessDataServiceHelper.newDynamicObject(FUNSOURCE);
        funSource.set("project", source.get(isApproval ? "pro" : "project"));
        funSource.set("year", year);
        funSource.set("createtime", new Date());
        funSource.set("currency", source.get(isApproval ? "currencyfield" : "entrycurrency"));
        funSource.set("sourcebilltype", sourceEntity);
        // The source type and key are kept so each fund source can be traced back to the bill that
        // built it.
        funSource.set("sourcebillid", source.getPkValue());
        DynamicObjectCollection fundEntries = funSource.getDynamicObjectCollection("fundentry");
        Object investEntries = source.get("investentry");
        // When the source has no investentry collection, the fund source is still saved, with no
        // entries; otherwise each invest entry gives one fund entry with its four fields copied.
        if (investEntries instanceof DynamicObjectCollection) {
            for (DynamicObject investEntry : (DynamicObjectCollection) investEntries) {
                DynamicObject fundEntry = fundEntries.addNew();
                fundEntry.set("fundsourcetype", investEntry.get("fundsourcetype"));
                fundEntry.set("entryamt", investEntry.get("entryamt"));
                fundEntry.set("currententryamt", investEntry.get("currententryamt"));
                fundEntry.set("comment", investEntry.get("comment"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{funSource});
    }
}
