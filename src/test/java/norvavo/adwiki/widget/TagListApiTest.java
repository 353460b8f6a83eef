/*
 * Checks that TagListApi, with the stub server running, fetches the tag lists of types 0 to 2 and
 * tells a registered observer, and then that each list holds the expected seed entries.
 */
package norvavo.adwiki.widget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import norvavo.adwiki.TestSupport;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TagListApiTest extends TestSupport {

    @Test
    public void tagListsReachObserver() throws Exception {
        TestSupport.startServer();
        final List<Integer> updates = new ArrayList<>();
        final TagListApi api = TagListApi.getInstance();
        // The observer is registered before any request, so no update can arrive unheard.
        api.registerObserver(new Pattern.Observer() {
            @Override
            public void update(int type) {
                updates.add(type);
            }
        });
        for (int type = 0; type <= 2; type++) {
            api.get(RuntimeEnvironment.getApplication(), type);
        }
        // Waits until three updates, one expected per requested type, have arrived before the
        // lists are read.
        TestSupport.waitFor(() -> updates.size() == 3);

        assertEquals("台灣", ((TagListItem) api.getDataList(0).get(0)).getTagName());
        assertEquals(6, api.getDataList(1).size());
        TagListItem category = (TagListItem) api.getDataList(2).get(1);
        assertEquals(22, category.getTagId());
        assertEquals("搞笑", category.getTagName());
    }
}
