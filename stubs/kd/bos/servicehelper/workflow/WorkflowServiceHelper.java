// Stand-in for the Cosmic platform class WorkflowServiceHelper: a plain stand-in for the workflow engine.
package kd.bos.servicehelper.workflow;

import kd.bos.servicehelper.DataStore;

public class WorkflowServiceHelper {

    /** True only for the business keys that the host marked as in a running process. */
    public static boolean inProcess(String businessKey) {
        return DataStore.inProcess(businessKey);
    }

    /** Host: a process was started for the bill of that business key. */
    public static void markInProcess(String businessKey) {
        DataStore.startProcess(businessKey);
    }
}
