package com.logic.common.aidl;

import app.logic.aidl.LogicInterface;

/**
 * Stand-in name of the head unit's logic service interface (a host these machines lack), test
 * side only. Robolectric's ShadowServiceManager attaches a registered service under its
 * interface's class name, so this name equals the descriptor LogicInterface.Stub.asInterface asks
 * for.
 */
public interface ILogicInterface extends LogicInterface {
}
