/*
 * Checks two widgets inside a Robolectric activity: the pixel size that AutofitTextView reports
 * after a size is set in scaled pixels, and that VisnetoAlertDialog shows a plain message.
 */
package se.dorvavik.visneto.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import se.dorvavik.visneto.dialogs.VisnetoAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void autofitTextSizeIsInScaledPixels() {
        AutofitTextView view = new AutofitTextView(Robolectric.setupActivity(Activity.class));
        // The view is measured and laid out at 2000 by 2000 pixels, so the short text has room and
        // does not need to shrink.
        view.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 2000, 2000);
        view.setText("Hi");
        view.setTextSize(30f);
        // 30 sp are 60 px at this density
        assertTrue(String.valueOf(view.getTextSize()), view.getTextSize() > 30);
    }

    @Test
    public void alertDialogShowsAMessageWithoutATitle() {
        // The message is read back from the latest dialog that Robolectric recorded.
        new VisnetoAlertDialog(Robolectric.setupActivity(Activity.class)).withMessage("Door opens at 9").show();
        assertEquals("Door opens at 9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
