/*
 * Checks that LogicHelper routes source ids, key events and focus events through the logic service
 * that LogicStandIn.install puts in place. A key listener and a source listener for id 17 record,
 * in order, what reaches them.
 */
package app.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static zenvira.service.connector.ServiceConnectorTest.runConnectorRetries;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.LogicStandIn;

@RunWith(RobolectricTestRunner.class)
public class LogicHelperTest {
    @Test
    public void sourceIdKeysAndSourceEventsThroughLogicService() {
        LogicHelper helper = new LogicHelper();
        List<String> heard = new ArrayList<>();
        helper.keyListeners.add((key, action) -> heard.add("key " + key + " " + action));
        helper.sourceListeners.add(new LogicHelper.SourceListener() {
            public int getSourceId() {
                return 17;
            }

            public void onFocusChanged(int focusState) {
                heard.add("focus " + focusState);
            }

            public void onSourceChanged(int sourceId, int extra) {
                heard.add("source " + sourceId + " " + extra);
            }
        });
        // With no logic service found yet, getSourceId returns 4096.
        assertEquals(4096, helper.getSourceId());
        LogicStandIn logic = LogicStandIn.install();
        // Lets the ServiceConnector's retry find the service installed just before.
        runConnectorRetries();
        int before = helper.getSourceId();
        assertTrue(helper.setSourceId(17));
        assertEquals(17, helper.getSourceId());
        logic.event(3, "onKeyEvent", "24", "1");
        logic.event(2, "onFoucsStateChanged", "1", "17");
        // onSourceChanged receives the previous id as its extra. The focus event names id 17,
        // which is the id the source listener returns from getSourceId.
        assertEquals(Arrays.asList("source 17 " + before, "key 24 1", "focus 1"), heard);
    }

}
