package il.co.ralvirex.WhereBus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program in its host, Robolectric, on the server stand-in: prints the texts of the home screen and
 * saves it as target/wherebus-home.png. Run with: mvn -q test -Dtest=CStartWhereBus
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CStartWhereBus {
    @Test
    public void start() throws Exception {
        CStandInHost pHost = new CStandInHost();
        pHost.start();
        try {
            View pScreen = pHost.launchMainActivity().getWindow().getDecorView();
            for (String sText : CStandInHost.texts(pScreen, 0))
                System.out.println(sText);
            Bitmap pBitmap = Bitmap.createBitmap(pScreen.getWidth(), pScreen.getHeight(), Bitmap.Config.ARGB_8888);
            pScreen.draw(new Canvas(pBitmap));
            try (FileOutputStream pOut = new FileOutputStream("target/wherebus-home.png")) {
                pBitmap.compress(Bitmap.CompressFormat.PNG, 100, pOut);
            }
        } finally {
            pHost.stop();
        }
    }
}
