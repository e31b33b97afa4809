/*
 * Helpers shared by the operation tests: objects are built from name and value pairs, stored
 * through SaveServiceHelper and run through OperationExample.execute, whose messages assertHas
 * searches. DataStore is emptied before each test, so no data carries over between tests.
 */
package kd.pmgt.pmim.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmim.example.OperationExample;

/** The tests' data builder: each test makes its own small data in emptied tables. */
public abstract class OperationTestBase {

    /**
     * Start of the year in the system zone; tests use it both as a period and as an expected
     * stamped date.
     */
    protected static final Date Y2026 = date(2026, 1, 1);
    protected static final String RECORD = "pmim_invesclaimtrecord";

    @BeforeEach
    protected void clearTables() {
        DataStore.clear();
    }

    protected static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A new object: pairs of name and value; a DynamicObject[] value fills that entry collection. */
    protected static DynamicObject obj(String entity, Object... namesAndValues) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), namesAndValues);
    }

    protected static DynamicObject set(DynamicObject obj, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // A DynamicObject[] value is appended to the named entry collection instead of being
            // set as a property; rows exists so several entries pass as one such value rather than
            // as extra pairs. Pairs must come in an even count.
            if (namesAndValues[i + 1] instanceof DynamicObject[]) {
                obj.getDynamicObjectCollection((String) namesAndValues[i]).addAll(Arrays.asList((DynamicObject[]) namesAndValues[i + 1]));
            } else {
                obj.set((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return obj;
    }

    /** A stored object. */
    protected static DynamicObject seed(String entity, Object... namesAndValues) {
        // Saved at once, so loads and filters in the test find the object.
        return save(obj(entity, namesAndValues));
    }

    protected static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    protected static DynamicObject[] rows(DynamicObject... rows) {
        return rows;
    }

    protected static String id(DynamicObject obj) {
        // Keys are compared as strings, the form that preentryid and sourcebillid hold.
        return obj.getPkValue().toString();
    }

    protected static DynamicObject project(String name, DynamicObject status) {
        return seed("bd_project", "name", name, "prostatus", status);
    }

    protected static List<String> run(String key, AbstractOperationServicePlugIn plugIn, DynamicObject... bills) {
        // No extra validators: only the status check and whatever the plug-in adds run.
        return run(key, plugIn, Collections.emptyList(), bills);
    }

    protected static List<String> run(String key, AbstractOperationServicePlugIn plugIn, List<AbstractValidator> validators, DynamicObject... bills) {
        return OperationExample.execute(key, plugIn, validators, bills);
    }

    protected static void assertHas(List<String> messages, String level, String text) {
        // A message matches when it starts with the level and a colon and contains the text
        // anywhere; on failure the whole message list is printed.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith(level + ":") && m.contains(text)), messages::toString);
    }
}
