/*
 * Runs NetworkAdaptor's static API calls against a local server that is started before each test
 * and stopped after it. Each call reports through an APICallback whose success and failure store
 * into AtomicReferences. idleUntilAnswered then polls, draining Robolectric's main looper so that
 * work posted to the main thread can run, until one reference is set or the time runs out. The
 * tests cover a teacher login, a wrong password, a cancelled callback, a refused token ending the
 * Session, and a logout request that outlives the local logout.
 */
package seesaw.shadowpuppet.co.seesaw.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apiserver.StandInApiServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.google.common.eventbus.Subscribe;

import seesaw.shadowpuppet.co.seesaw.model.API.AccountLoginResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.EmptyResponse;
import seesaw.shadowpuppet.co.seesaw.model.API.TeacherDashboardInfoResponse;
import seesaw.shadowpuppet.co.seesaw.utils.AppConfig;
import seesaw.shadowpuppet.co.seesaw.utils.Session;

/** The API client against the stand-in server: answers reach success or failure, or no one once cancelled. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptorTest {
    /**
     * A new server is started for each test, so data changed in one test does not leak into the
     * next.
     */
    private StandInApiServer server;
    /**
     * JUnit creates a new test instance for every test method, so both references start out null
     * in each test. Being atomic, they let a value set on another thread be seen by the polling
     * thread.
     */
    private final AtomicReference<AccountLoginResponse> answer = new AtomicReference<>();
    private final AtomicReference<NetworkAdaptor.Error> error = new AtomicReference<>();

    @Before
    public void startServer() {
        // Port 0 is passed rather than a fixed port, so the endpoints below use the port the
        // server reports.
        server = StandInApiServer.start(0);
        // NetworkAdaptor is a shared instance, so each test must point it at its own server before
        // making any calls.
        NetworkAdaptor.getInstance().setEndpoints("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The shared callback is used both by logIn and by the cancel test. Cancelling it affects only
     * the current test instance.
     */
    private final NetworkAdaptor.APICallback<AccountLoginResponse> callback = new NetworkAdaptor.APICallback<AccountLoginResponse>() {
        @Override public void success(AccountLoginResponse response) { answer.set(response); }
        @Override public void failure(NetworkAdaptor.Error e) { error.set(e); }
    };

    private void logIn(String email, String password) throws InterruptedException {
        NetworkAdaptor.logIn(email, password, "teacher", callback);
        idleUntilAnswered(answer, error);
    }

    /**
     * Runs at most 100 rounds of 50 ms, about five seconds, and stops as soon as either reference
     * is set. If nothing arrives, it returns silently and the test's assertions report the
     * failure. Each round sleeps first to give the request time, then runs whatever has been
     * posted to the main looper.
     */
    private static void idleUntilAnswered(AtomicReference<?> answer, AtomicReference<?> error) throws InterruptedException {
        for (int i = 0; i < 100 && answer.get() == null && error.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void teacherLogInReturnsThePersonAndTheirClasses() throws InterruptedException {
        logIn("teacher@example.com", "teacherpass");

        assertNull(error.get());
        AccountLoginResponse response = answer.get();
        assertNotNull(response.userToken);
        assertEquals("teacher@example.com", response.person.email);
        assertTrue(response.userTeachesClass());
        assertEquals("Room 12", response.person.teachClassList.objects.get(0).name);
        assertEquals(3, response.person.teachClassList.objects.get(0).students.objects.size());
    }

    @Test
    public void wrongPasswordReachesFailureWithTheServersCodeAndMessage() throws InterruptedException {
        logIn("teacher@example.com", "not-the-password");

        assertNull(answer.get());
        NetworkAdaptor.Error e = error.get();
        assertTrue(e.isAPIError());
        assertFalse(e.isNetworkError());
        // The server's numeric code reaches the callback unchanged through apiError.
        assertEquals(Integer.valueOf(601), e.apiError.errorCode);
        assertEquals("The email or password is incorrect.", e.getErrorMessage());
    }

    @Test
    public void aCancelledCallbackHearsNothing() throws InterruptedException {
        NetworkAdaptor.logIn("teacher@example.com", "teacherpass", "teacher", callback);
        // The cancel comes right after sending, before the looper is idled, so any answer arrives
        // after it. Because nothing gets set, the wait runs its full length.
        callback.cancel();
        idleUntilAnswered(answer, error);

        assertTrue(callback.isCancelled());
        assertNull(answer.get());
        assertNull(error.get());
    }

    @Test
    public void aCallWithAnExpiredTokenEndsTheSession() throws InterruptedException {
        logIn("teacher@example.com", "teacherpass");
        // Replacing the real token with one the server refuses makes the next authenticated call
        // fail.
        Session.getInstance().login(answer.get().person, "expired-token", Session.SessionType.TEACHER);
        // Clears any earlier error so that the assertions only see the dashboard call's outcome.
        error.set(null);
        AtomicReference<Session.SessionDidExpireEvent> expired = new AtomicReference<>();
        Object listener = new Object() {
            @Subscribe public void onExpired(Session.SessionDidExpireEvent event) { expired.set(event); }
        };
        // The listener subscribes through Guava's EventBus to the SessionDidExpireEvent that
        // NetworkAdaptor posts.
        AppConfig.getInstance().getEventBus().register(listener);
        AtomicReference<TeacherDashboardInfoResponse> dashboard = new AtomicReference<>();
        NetworkAdaptor.getTeacherDashboardInfo(new NetworkAdaptor.APICallback<TeacherDashboardInfoResponse>() {
            @Override public void success(TeacherDashboardInfoResponse response) { dashboard.set(response); }
            @Override public void failure(NetworkAdaptor.Error e) { error.set(e); }
        });
        idleUntilAnswered(dashboard, error);
        // The listener is unregistered before the assertions, so a failing assertion cannot leave
        // it registered on the shared bus.
        AppConfig.getInstance().getEventBus().unregister(listener);

        assertNull(dashboard.get());
        // Code 610 alone is enough for the adaptor to fail the call, post the expiry event and
        // clear the session token.
        assertEquals(Integer.valueOf(610), error.get().apiError.errorCode);
        assertNotNull(expired.get());
        assertNull(Session.getInstance().getSessionToken());
    }

    @Test
    public void aRequestCarriesTheTokenOfTheMomentItWasMade() throws InterruptedException {
        logIn("teacher@example.com", "teacherpass");
        String token = answer.get().userToken;
        Session.getInstance().login(answer.get().person, token, Session.SessionType.TEACHER);
        AtomicReference<Object> loggedOut = new AtomicReference<>();
        NetworkAdaptor.logout(new NetworkAdaptor.APICallback<EmptyResponse>() {
            @Override public void success(EmptyResponse response) { loggedOut.set(Boolean.TRUE); }
            @Override public void failure(NetworkAdaptor.Error e) { error.set(e); }
        });
        // The local session is cleared right after the request is issued but before the looper
        // runs. The request must therefore already hold the token it was made with.
        Session.getInstance().logout();
        idleUntilAnswered(loggedOut, error);

        assertNull(error.get());
        // The server no longer accepting the old token shows that the logout was sent with it,
        // even though the Session had already forgotten it.
        assertFalse(server.getStore().acceptsToken(token));
    }
}
