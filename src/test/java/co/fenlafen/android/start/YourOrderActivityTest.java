/*
 * Checks only that YourOrderActivity gets through setup and that its layout contains the
 * your_order_root view.
 */
package co.fenlafen.android.start;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import co.fenlafen.android.R;

@RunWith(RobolectricTestRunner.class)
public class YourOrderActivityTest {

    @Test
    public void showsTheOrderLayout() {
        YourOrderActivity activity = Robolectric.buildActivity(YourOrderActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.your_order_root));
    }
}
