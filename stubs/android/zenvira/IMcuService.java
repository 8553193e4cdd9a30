package android.zenvira;

import app.settings.McuService;

/**
 * Stand-in name of the head unit's MCU service interface (a host these machines lack), test side
 * only. Robolectric's ShadowServiceManager attaches a registered service under its interface's
 * class name, so this name equals the descriptor McuService.Stub.asInterface asks for.
 */
public interface IMcuService extends McuService {
}
