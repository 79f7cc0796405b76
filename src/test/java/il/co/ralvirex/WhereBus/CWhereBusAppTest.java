/*
 * Checks that a value written to local storage is still there after a second CWhereBusApp is
 * attached to the running application's base context and created, the way a new process would
 * start the app.
 */
package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class CWhereBusAppTest {
    @Test
    public void localStorageValueIsReadBackAfterTheApplicationIsCreatedAgain() {
        CWhereBusApp.localStorageStoreItem("lastSearchText", "Olive Square");

        CWhereBusApp pAgain = new CWhereBusApp();
        // Application.attach is not public, so it is called by reflection; it gives the new
        // instance the running application's base context before onCreate runs.
        ReflectionHelpers.callInstanceMethod(Application.class, pAgain, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        pAgain.onCreate();

        assertEquals("Olive Square", CWhereBusApp.localStorageGetItem("lastSearchText"));
    }
}
