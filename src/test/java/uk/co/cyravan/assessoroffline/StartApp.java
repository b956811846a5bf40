/*
 * Starts the portfolio server on a free port, opens the login screen with the Live row pointed at
 * it, and prints the server's address and each shown text. It then draws the window into a PNG.
 * Native graphics mode makes that drawing produce real pixels, and the server is stopped whether
 * or not the steps succeed.
 */
package uk.co.cyravan.assessoroffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import portfolioserver.PortfolioServer;
import uk.co.cyravan.assessoroffline.login.LoginActivity;

/**
 * The start command (README): starts the stand-in portfolio server, points the app's Live server
 * row at it, opens the launcher screen, prints its texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getPort.
        PortfolioServer server = PortfolioServer.start(0);
        try {
            LoginActivity activity = AppTestSupport.startLogin();
            AppTestSupport.pointAt(activity, server, NomadConstants.SERVER_LIVE);
            System.out.println("Stand-in portfolio server: https://localhost:" + server.getPort());
            View root = activity.getWindow().getDecorView();
            for (String text : AppTestSupport.texts(root)) {
                System.out.println("screen: " + text);
            }
            // The bitmap takes the decor view's laid-out size; a width or height of zero would
            // make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so the target folder must already
            // exist there.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            // Stopped in finally, so a failure above still frees the port.
            server.stop();
        }
    }
}
