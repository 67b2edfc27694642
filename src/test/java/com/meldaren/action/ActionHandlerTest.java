/*
 * Checks that a blocking action the backend refuses does not stall the ActionHandler's queue. An
 * events call for an unknown device, marked as not allowing parallel actions, is committed ahead
 * of an extensions-list call. The test passes once the backend has received that second call.
 */
package com.meldaren.action;

import com.meldaren.App;
import com.meldaren.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Backend;
import standin.Phone;

@RunWith(RobolectricTestRunner.class)
public class ActionHandlerTest {

    @Test
    public void aBlockingCallTheBackendRefusesLetsTheQueueBehindItGoOn() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Phone.idleUntil(() -> Backend.devices.containsKey(App.getUuid()));
        ActionHandler handler = new ActionHandler(app);
        Backend.calls.clear();
        // blocking like a registration; the backend refuses the unknown device
        Action refused = Action.makeAction(C.API.getEventsCall("unknown-device"), null);
        refused.allowParallelActions = false;
        handler.commit(refused);
        handler.commit(Action.makeAction(C.API.getExtensions(App.getUuid()), null));
        Phone.idleUntil(() -> Backend.calls.contains("extensions/get_list"));
        handler.destroy();
    }
}
