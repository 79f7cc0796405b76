/*
 * Inflates the home layout under AppTheme so the layout's theme attributes resolve. It then checks
 * that the pager and tab ids map to ViewPager2 and TabLayout and that the nearby label reads
 * "Nearby".
 */
package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;


import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void homeLayoutInflatesUnderTheAppThemeByRJavaIds() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // With a null parent and attachToRoot false, inflate returns the layout's own root view.
        View root = LayoutInflater.from(context).inflate(R.layout.fragment_main, null, false);
        assertTrue(root.findViewById(R.id.main_pager) instanceof ViewPager2);
        assertTrue(root.findViewById(R.id.main_tabs) instanceof TabLayout);
        assertEquals("Nearby", context.getString(R.string.nearby));
    }
}
