/*
 * Base for the Robolectric tests of MainActivity. Before each test it starts StandInServer, clears
 * Dexter's static instance, grants location and storage permissions and turns the GPS provider on,
 * so every subclass begins from the same host state. A test then calls startMain, which fills
 * controller and activity; panel, background and waitForServer read those fields, so they need
 * startMain first. The rest drives the main looper, polls conditions while replies arrive on other
 * threads, plays GPS fixes through the shadow LocationManager, and reads back the panel HTML,
 * drawable resource ids and raw HTTP answers.
 */
package com.ixrevik.qthnow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;

import com.karumi.dexter.Dexter;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** The host's part, as a phone gives it: the stand-in server, granted location, a GPS provider. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;

  @Before
  public void setUpHost() throws Exception {
    StandInServer.start();
    // Dexter keeps its singleton in a static field, which outlives a single test; resetting it
    // keeps one test's permission state from carrying into the next.
    ReflectionHelpers.setStaticField(Dexter.class, "instance", null);
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    setGps(true);
  }

  @After
  public void restartServer() throws Exception {
    // Some tests stop the server or bind their own on its port; starting it again here gives the
    // next test a running server.
    StandInServer.start();
  }

  protected void setGps(boolean on) {
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
  }

  protected SharedPreferences prefs() {
    return app.getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Creates, starts, resumes and shows the activity, then drains the main looper so work posted
   * during startup has already run when the test looks at the views.
   */
  protected MainActivity startMain() {
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    activity = controller.get();
    idle();
    return activity;
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Idles the main looper until the condition holds, as the server's answers arrive. */
  protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds with 20 ms sleeps, roughly ten seconds, before the last check fails with
    // "timed out". The sleep gives OkHttp's threads time to answer, and idle then runs the
    // callbacks they posted to the main looper.
    for (int i = 0; i < 500; i++) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      Thread.sleep(20);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  /** Waits until the calls made with the activity's client (login, location, elevation) are answered. */
  protected void waitForServer() throws InterruptedException {
    // Reads the activity's private okHttpClient field by name, so renaming that field breaks this
    // helper.
    OkHttpClient client = ReflectionHelpers.getField(activity, "okHttpClient");
    waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    // One more drain, so callbacks posted by the last finished call have run before the caller
    // checks.
    idle();
  }

  /** A fix played through LocationManager, as the device's GPS gives it. */
  protected void playFix(double lat, double lon) {
    playFix(lat, lon, System.currentTimeMillis());
  }

  protected void playFix(double lat, double lon, long time) {
    // past the request's interval since the last fix
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // The elapsed-realtime stamp comes from SystemClock, which idleFor has just moved forward, so
    // the fix carries the current uptime; accuracy is fixed at 5 m.
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(5);
    location.setTime(time);
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).simulateLocation(location);
    idle();
  }

  protected String panel() {
    WebView webView = activity.findViewById(R.id.webViewQthData);
    // Gives an empty string while the WebView has loaded no data, so contains checks fail quietly
    // until the panel appears.
    return shadowOf(webView).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(webView).getLastLoadDataWithBaseURL().data;
  }

  protected static int drawableId(Drawable drawable) {
    // A missing drawable counts as 0, so comparing with a resource id fails instead of throwing.
    return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
  }

  protected int background(int viewId) {
    View view = activity.findViewById(viewId);
    return drawableId(view.getBackground());
  }

  /** A request of the test's own to the stand-in, beside the app. */
  protected static String http(String path, String jsonBody) throws Exception {
    // Goes straight to MainActivity.BASE_URL; a non-null body makes the request a POST, otherwise
    // it is a GET. The body is read as UTF-8, and an error status makes getInputStream throw,
    // which fails the test.
    HttpURLConnection connection = (HttpURLConnection) new URL(MainActivity.BASE_URL + path).openConnection();
    if (jsonBody != null) {
      connection.setDoOutput(true);
      connection.setRequestMethod("POST");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      return bytes.toString("UTF-8");
    }
  }
}
