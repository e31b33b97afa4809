// Stand-in for the Cosmic platform class AfterOperationArgs, written from this project's calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The same operation key and bills as at the transaction's begin. */
public class AfterOperationArgs extends BeginOperationTransactionArgs {

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
