/*
 * Plays the platform's operation service for an operation plug-in. execute fires the plug-in's
 * events in the host's order and runs a status check plus any given validators over the bills.
 * Only when no message has the Error level does it move the bills' status and save or delete them.
 * All data goes through BusinessDataServiceHelper and the save and delete helpers, so main and the
 * tests share whatever those store. main seeds base data and builds an investment plan claim with
 * two project rows. It then runs submit twice, audit and unaudit in that order, each step needing
 * the status the one before left, and prints the claim records and fund sources.
 */
package kd.pmgt.pmim.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.ProjectStatusEnum;
import kd.pmgt.pmim.opplugin.claim.InvestPlanClaimOp;

/**
 * The host's part: plays the Cosmic platform's operation service, which fires a plug-in's events and runs the
 * validators on the selected bills. main takes an investment plan claim through submit, audit and unaudit.
 */
public class OperationExample {

    /**
     * Runs an operation and gives its messages, each as its level and text; an error among them means that the
     * operation stopped before its transaction.
     */
    public static List<String> execute(String operationKey, AbstractOperationServicePlugIn plugIn,
            List<AbstractValidator> formValidators, DynamicObject... bills) {
        // Properties are prepared first and validators registered next, as the host does, before
        // any bill is touched; the status check always runs ahead of the caller's validators.
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        List<AbstractValidator> validators = new ArrayList<>();
        validators.add(statusCheck());
        validators.addAll(formValidators);
        // Each validator knows the operation key before the plug-in sees the list in
        // onAddValidators.
        validators.forEach(validator -> validator.setOperateKey(operationKey));
        plugIn.onAddValidators(new AddValidatorsEventArgs(validators));

        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            // A bill with no status gets A, the status that save and unaudit give, so a fresh bill
            // passes the status check for save or submit, which only status C blocks.
            if (bills[i].get("billstatus") == null) {
                bills[i].set("billstatus", "A");
            }
            dataEntities[i] = new ExtendedDataEntity(bills[i]);
        }
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validators) {
            // The key is set again inside the loop so every validator in the list carries it,
            // including any that joined after the earlier forEach.
            validator.setOperateKey(operationKey);
            validator.setDataEntities(dataEntities);
            // Messages are cleared so a validator instance reused across execute calls reports
            // only this run.
            validator.getMessages().clear();
            try {
                validator.validate();
            } catch (KDBizException ex) {
                // A KDBizException thrown by a validator becomes one of its messages with no data
                // entity instead of leaving execute; whether it then stops the operation depends
                // on the level addMessage gives it.
                validator.addMessage(null, ex.getMessage());
            }
            messages.addAll(validator.getMessages());
        }
        messages.forEach(message -> System.out.println("  " + operationKey + " - " + message));
        // Messages are strings that begin with their level and a colon, so any Error message ends
        // the run here: no transaction event fires, no status moves beyond the default A and
        // nothing is saved. Warnings alone never stop it.
        if (messages.stream().anyMatch(message -> message.startsWith(ErrorLevel.Error + ":"))) {
            return messages;
        }

        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, bills));
        // Delete takes the entity type from the first bill, so it needs at least one bill and
        // treats all of them as that type; no status is set for it.
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(bills[0].getDataEntityType(), bills);
        } else {
            // Keys without a new status, such as cancel, keep the bills' status but still save
            // them, and only audit stamps auditdate. Example: submit on a bill in A sets B, and a
            // later audit sees B and sets C.
            String newStatus = newStatus(operationKey);
            if (newStatus != null) {
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", newStatus);
                    if ("audit".equals(operationKey)) {
                        bill.set("auditdate", new Date());
                    }
                }
            }
            SaveServiceHelper.save(bills);
        }
        // The end and after events come only once the save or delete has run, in that order.
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(operationKey, bills));
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, bills));
        return messages;
    }

    /** The platform's own check of the bill status that an operation needs. */
    private static AbstractValidator statusCheck() {
        return new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                for (ExtendedDataEntity dataEntity : getDataEntities()) {
                    String status = dataEntity.getDataEntity().getString("billstatus");
                    // Audit needs B and unaudit needs C; save, submit and delete are refused only
                    // on C; any other key passes. Example: submit on a bill in C adds an error for
                    // that bill naming its billno, status C and submit.
                    boolean allowed = "audit".equals(key) ? "B".equals(status)
                            : "unaudit".equals(key) ? "C".equals(status)
                            : !("save".equals(key) || "submit".equals(key) || "delete".equals(key)) || !"C".equals(status);
                    if (!allowed) {
                        addErrorMessage(dataEntity, String.format("Bill %s: status %s does not allow %s.",
                                dataEntity.getDataEntity().getString("billno"), status, key));
                    }
                }
            }
        };
    }

    /**
     * Status each operation leaves: save and unaudit give A, submit B, audit C; any other key
     * gives null and the status stays as it was.
     */
    private static String newStatus(String operationKey) {
        switch (operationKey) {
            case "save":
            case "unaudit":
                return "A";
            case "submit":
                return "B";
            case "audit":
                return "C";
            default:
                return null;
        }
    }

    /** A new object of the entity with the given property values, in pairs of name and value. */
    private static DynamicObject newObject(String entity, Object... namesAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // Pairs are read two at a time, so the arguments must come in an even count with a String
        // name first; an odd count fails on the missing value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return obj;
    }

    /** A stored object, as base data seeded in the database. */
    private static DynamicObject seed(String entity, Object... namesAndValues) {
        DynamicObject obj = newObject(entity, namesAndValues);
        // Saved at once so later loads and filters in the run can find it.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static void main(String[] args) {
        // Start of day in the system zone, used as the claim's yearperiod and the approval's
        // application date.
        Date year = Date.from(LocalDate.of(2026, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // These two statuses are stored under the ids of ProjectStatusEnum constants so any lookup
        // by those ids finds a row; the running status gets no fixed id.
        seed("bd_projectstatus", "id", ProjectStatusEnum.FINANCIAL_CLOSE.getId(), "number", "FINANCIALCLOSURE_S", "name", "财务关闭");
        seed("bd_projectstatus", "id", ProjectStatusEnum.SUSPEND.getId(), "number", "SUSPEND_S", "name", "暂停");
        DynamicObject running = seed("bd_projectstatus", "number", "RUNNING_S", "name", "进行中");
        DynamicObject org = seed("bos_org", "name", "华东分公司");
        DynamicObject plant = seed("bd_project", "name", "新厂房建设", "prostatus", running);
        DynamicObject line = seed("bd_project", "name", "产线改造", "prostatus", running);
        // A project approval exists for plant only, with a single funding entry of 800, while line
        // has none.
        DynamicObject approval = seed("pmas_pro_approval", "pro", plant, "projectapplydate", year, "currencyfield", "CNY");
        approval.getDynamicObjectCollection("investentry").add(newObject("investentry", "fundsourcetype", "自筹", "entryamt", new BigDecimal("800")));

        // plantRow passes with two funding entries whose scales 60 and 40 add up to 100 and whose
        // amounts 600 and 400 are those shares of 1000; the current amounts are 300 and 200.
        DynamicObject plantRow = newObject("pmim_invesclaimtrecord", "project", plant, "claimtype", "newinvest",
                "conclusion", "pass", "entrycurrency", "CNY", "sourcebilltype", "investplanclaim");
        plantRow.getDynamicObjectCollection("investentry").add(newObject("investentry", "fundsourcetype", "自筹",
                "scale", new BigDecimal("60"), "entryamt", new BigDecimal("600"), "currententryamt", new BigDecimal("300")));
        plantRow.getDynamicObjectCollection("investentry").add(newObject("investentry", "fundsourcetype", "银行贷款",
                "scale", new BigDecimal("40"), "entryamt", new BigDecimal("400"), "currententryamt", new BigDecimal("200")));
        // lineRow has no conclusion, so the first submit is meant to fail on it, as the printed
        // heading says.
        DynamicObject lineRow = newObject("pmim_invesclaimtrecord", "project", line, "claimtype", "newinvest",
                "sourcebilltype", "investplanclaim");
        DynamicObject claim = newObject("pmim_investplanclaim", "billno", "TZSB-2026-001", "org", org,
                "investcycle", "year", "yearperiod", year);
        claim.getDynamicObjectCollection("projectentry").add(plantRow);
        claim.getDynamicObjectCollection("projectentry").add(lineRow);

        InvestPlanClaimOp plugIn = new InvestPlanClaimOp();
        List<AbstractValidator> none = Collections.emptyList();
        System.out.println("submit, the second project's conclusion not filled in:");
        // A failed submit returns before any status change, so the bill keeps the A that execute
        // gave it and can be submitted again.
        execute("submit", plugIn, none, claim);
        // With a reportsup conclusion and a superior org filled in, the second submit can pass,
        // leaving the bill in B so that audit is allowed.
        lineRow.set("conclusion", "reportsup");
        lineRow.set("suporg", org);
        System.out.println("submit again, the second project reported to the superior org:");
        execute("submit", plugIn, none, claim);
        System.out.println("audit:");
        execute("audit", plugIn, none, claim);
        print();
        System.out.println("unaudit:");
        // Unaudit needs the C that audit left; the second print shows how records and fund sources
        // change back.
        execute("unaudit", plugIn, none, claim);
        print();
    }

    private static void print() {
        System.out.println("  records:");
        // A null filter loads every claim record with only the listed fields, the project name
        // coming through the reference.
        for (DynamicObject record : BusinessDataServiceHelper.load("pmim_invesclaimtrecord",
                "project.name, conclusion, finalstate, isvalid, islatest", null)) {
            System.out.printf("    %s (%s): finalstate=%s isvalid=%s islatest=%s%n",
                    record.getDynamicObject("project").getString("name"), record.getString("conclusion"),
                    record.getString("finalstate"), record.getBoolean("isvalid"), record.getBoolean("islatest"));
        }
        System.out.println("  fund sources:");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        // An empty filter array loads every fund source; each is printed with its project, its
        // year in four digits, its source bill type and id, then each fund entry as type=amount.
        for (DynamicObject funSource : BusinessDataServiceHelper.load("pmas_projfundsource",
                "project.name, year, sourcebilltype, sourcebillid, fundentry.fundsourcetype, fundentry.entryamt", new QFilter[0])) {
            StringBuilder amounts = new StringBuilder();
            funSource.getDynamicObjectCollection("fundentry").forEach(entry ->
                    amounts.append(' ').append(entry.getString("fundsourcetype")).append('=').append(entry.getBigDecimal("entryamt")));
            System.out.printf("    %s %s from %s %s:%s%n", funSource.getDynamicObject("project").getString("name"),
                    yearFormat.format(funSource.getDate("year")), funSource.getString("sourcebilltype"),
                    funSource.getString("sourcebillid"), amounts);
        }
    }
}
