package uk.co.cyravan.assessoroffline;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

import portfolioserver.PortfolioServer;
import uk.co.cyravan.assessoroffline.login.LoginActivity;

/**
 * Base of the tests that run the app against the stand-in portfolio server: before each test
 * the server starts and the app opens at its launcher with the Live server row pointed at it.
 */
public abstract class ServerTestBase {

    protected PortfolioServer server;
    protected ActivityController<LoginActivity> loginScreen;
    protected LoginActivity login;

    @Before
    public void startAppAndServer() throws Exception {
        server = PortfolioServer.start(0);
        loginScreen = AppTestSupport.startLoginScreen();
        login = loginScreen.get();
        AppTestSupport.pointAt(login, server, NomadConstants.SERVER_LIVE);
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
