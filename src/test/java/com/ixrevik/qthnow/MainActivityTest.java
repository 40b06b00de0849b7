/*
 * Drives MainActivity with simulated GPS fixes and StandInServer's replies. At start it asks for
 * location, loads the map and registers for updates. Each fix fills the HTML panel with the
 * server's areas, the locator, the coordinates and the altitude, and tells the map script which
 * kinds of area were found. When the server is down, GeoJSON files of the selected regions give
 * the areas. Further tests cover the show-on-map callsign upload, the map buttons, screenshots,
 * the settings badge and back navigation, and check results through preferences, WebView shadows,
 * drawable ids and the requests the server recorded.
 */
package com.ixrevik.qthnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServer;

public class MainActivityTest extends AppTestBase {
  /**
   * The URL last given to loadUrl on the map WebView, or null if it has loaded none.
   */
  private String mapUrl() {
    WebView map = activity.findViewById(R.id.webViewMap);
    return shadowOf(map).getLastLoadedUrl();
  }

  @Test
  public void startAsksLocationLoadsTheMapAndStartsUpdates() throws Exception {
    startMain();
    assertEquals("file:///android_asset/map.html", mapUrl());
    assertEquals(R.drawable.my_button_green, background(R.id.ledGps));
    LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
    // Updates are registered while the activity is resumed and removed again on pause.
    assertFalse(shadowOf(manager).getLocationUpdateListeners().isEmpty());

    controller.pause();
    idle();
    assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
  }

  @Test
  public void withoutPermissionDexterAsksForLocation() {
    // Denying fine location alone is enough for Dexter to start its own activity to ask for it.
    shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    startMain();
    Intent asked = shadowOf(app).getNextStartedActivity();
    assertEquals("com.karumi.dexter.DexterActivity", asked.getComponent().getClassName());
  }

  @Test
  public void locationOffTurnsTheGpsLedRedAndOpensTheLocationSettings() {
    setGps(false);
    startMain();
    assertEquals(R.drawable.my_button_red, background(R.id.ledGps));
    // the resolution is started with the activity's request code
    assertEquals(111, shadowOf(activity).getLastIntentSenderRequest().requestCode);
  }

  @Test
  public void fixShowsTheServersAreaLocatorCoordinatesAndAltitude() throws Exception {
    startMain();
    playFix(55.7558, 37.6173);
    waitFor(() -> panel().contains("MO-01") && panel().contains("ALT"));
    String panel = panel();
    // The area the server names comes first, followed by the second kind and its code in title2
    // and data2.
    assertTrue(panel.contains("<div class=\"data\">MO-01</div><div class=\"title2\">RAFA</div><div class=\"data2\">KQ27</div>"));
    // At 37.6173 E, 55.7558 N the locator works out to KO85TS41. Longitude plus 180 is 217.6173,
    // which gives K, 8 and T; latitude plus 90 is 145.7558, which gives O, 5 and S. The last pair,
    // 4 and 1, goes in its own span.
    assertTrue(panel.contains("KO85TS<span id=\"locator8\">41</span>"));
    // Degrees, minutes and seconds are used while no GPS format is stored: 0.7558 degrees is
    // 45.348 minutes, and 0.348 minutes is 20.88 seconds, shown as 21″.
    assertTrue(panel.contains("N 55° 45′ 21″") && panel.contains("E 37° 37′ 2″"));
    assertTrue(panel.contains("<span class=\"coords_title\">ALT</span>156m"));
    assertEquals(R.drawable.my_button_green, background(R.id.ledServer));
    WebView map = activity.findViewById(R.id.webViewMap);
    // The four numbers passed to updateMap follow the kinds of area reported for the fix; the
    // third fix below changes them.
    assertEquals("updateMap(1, 0, 0, 1);", shadowOf(map).getLastEvaluatedJavascript());

    // "-----" from the server: the locator alone
    playFix(0.5, 0.5);
    // The square for 0.5° N, 0.5° E is JJ00: 180.5 over 20 gives J, 90.5 over 10 gives J, and both
    // remainders fall in the first digit.
    waitFor(() -> !panel().contains("MO-01"));
    assertTrue(panel().contains("<div id=\"only_locator\">JJ00"));
    assertFalse(panel().contains("class=\"data\""));

    // WAIP and WAB keep their kind
    playFix(41.9, 12.5);
    waitFor(() -> panel().contains(">RM<"));
    assertEquals("updateMap(0, 1, 1, 1);", shadowOf(map).getLastEvaluatedJavascript());
  }

  @Test
  public void panelFormatsTimeDecimalDegreesAndFarEastSeconds() throws Exception {
    prefs().edit().putString(MainActivity.APP_PREFERENCES_FORMATGPS, "Numbers").apply();
    startMain();
    playFix(55.7558, 37.6173, 1700000000000L);
    waitFor(() -> panel().contains("MO-01"));
    // Decimal format keeps four places, so the fix's coordinates come back exactly as they were
    // played.
    assertTrue(panel().contains("LAT</span>55.7558<") && panel().contains("LON</span>37.6173<"));
    // the fix's time in UTC, the date from the phone's clock
    SimpleDateFormat date = new SimpleDateFormat("dd MMMM yyyy");
    date.setTimeZone(TimeZone.getTimeZone("UTC"));
    assertEquals("22:13z   " + date.format(new Date()), ((TextView) activity.findViewById(R.id.gpsTimeView)).getText().toString());

    prefs().edit().putString(MainActivity.APP_PREFERENCES_FORMATGPS, "MinSec").apply();
    // Pausing and resuming makes the activity read the format preference again.
    controller.pause().resume();
    playFix(-43.1155, 131.8885);
    waitFor(() -> panel().contains("E 131"));
    // South and east: 0.1155 degrees is 6.93 minutes, and 0.93 minutes is 55.8 seconds, shown as
    // 56″; 0.8885 degrees is 53.31 minutes, and 0.31 minutes is 18.6 seconds, shown as 19″.
    assertTrue(panel(), panel().contains("S 43° 6′ 56″") && panel().contains("E 131° 53′ 19″"));
  }

  @Test
  public void offlineAreaComesFromTheSelectedRegionsMaps() throws Exception {
    // Region maps are read from QTHnowMaps on external storage, one file per region, fetched here
    // from the server while it is still up.
    File maps = new File(Environment.getExternalStorageDirectory(), "QTHnowMaps");
    maps.mkdirs();
    for (String region : new String[] {"mo", "sp"}) {
      Files.write(new File(maps, region + ".geojson").toPath(),
          http("/static/files/maps/" + region + ".geojson", null).getBytes(StandardCharsets.UTF_8));
    }
    // The selected regions are stored as upper-case codes separated by a space, matching the
    // lower-case file names written above.
    prefs().edit().putString(MainActivity.APP_PREFERENCES_SELECTEDRDA, "MO SP").apply();
    startMain();
    // With the server gone, areas can only come from the offline polygons, and the offline label
    // and the red server LED show that.
    StandInServer.stop();

    // 100 m west of the border between MO-01 and MO-02
    playFix(55.75, 37.6985);
    // For a point this close to the border the panel lists both codes on one line.
    waitFor(() -> panel().contains("MO-01 MO-02"));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.textOffline).getVisibility());
    assertEquals(R.drawable.my_button_red, background(R.id.ledServer));

    // in the hole of SP-01, filled by SP-02
    playFix(59.9425, 30.325);
    // The point lies inside a hole of one polygon, so only the polygon filling that hole may
    // match.
    waitFor(() -> panel().contains("SP-02"));
    assertFalse(panel().contains("SP-01"));
  }

  @Test
  public void showMeOnTheMapStoresTheCallsignAndUploadsItOnlyWhileChecked() throws Exception {
    startMain();
    // The callsign is trimmed and upper-cased before it is saved, and the checkbox is saved as the
    // string "1".
    setShowOnMap(" r1abc ", true);
    assertEquals("R1ABC", prefs().getString(MainActivity.APP_PREFERENCES_MAPCALLSIGN, ""));
    assertEquals("1", prefs().getString(MainActivity.APP_PREFERENCES_SHOW_MAPCALLSIGN, ""));
    ImageView marker = activity.findViewById(R.id.iconViewOnMap);
    assertEquals(R.drawable.icon_marker_active, drawableId(marker.getDrawable()));
    // Cleared first, so the wait below only passes on an upload made after this fix.
    StandInServer.lastLocationCallsign = null;
    playFix(55.75, 37.62);
    waitFor(() -> "R1ABC".equals(StandInServer.lastLocationCallsign));

    setShowOnMap("R1ABC", false);
    assertEquals(R.drawable.icon_marker, drawableId(marker.getDrawable()));
    playFix(55.76, 37.62);
    // With the box unchecked, locations are still uploaded, but with an empty callsign.
    waitFor(() -> "".equals(StandInServer.lastLocationCallsign));
  }

  private void setShowOnMap(String callsign, boolean checked) {
    // Opens the dialog from the marker icon, fills in the callsign and checkbox, confirms and
    // drains the looper.
    activity.findViewById(R.id.iconViewOnMap).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.editTextMapCallsign)).setText(callsign);
    ((CheckBox) dialog.findViewById(R.id.checkboxMapCallsign)).setChecked(checked);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void mapControlsHideTheMapStopCentringAndEnlargeTheMap() throws Exception {
    startMain();
    List<String> scripts = new ArrayList<>();
    WebView map = activity.findViewById(R.id.webViewMap);
    // The replacement records scripts instead of running them; isShown is passed on to the real
    // map, since the replacement is never attached to the layout.
    ReflectionHelpers.setField(activity, "webViewMap", new WebView(activity) {
      @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
      }
      @Override public boolean isShown() {
        return map.isShown();
      }
    });
    // With centring off, a fix sends updateViewWithoutCenter; turning it on again sends updateView
    // for the last fix straight away.
    activity.findViewById(R.id.centerMapButton).performClick();
    assertEquals(R.drawable.ic_center_off, background(R.id.centerMapButton));
    playFix(55.75, 37.62);
    waitFor(() -> panel().contains("MO-01"));
    assertTrue(scripts.contains("updateViewWithoutCenter(55.75, 37.62);"));
    assertFalse(scripts.contains("updateView(55.75, 37.62);"));
    activity.findViewById(R.id.centerMapButton).performClick();
    assertEquals("updateView(55.75, 37.62);", scripts.get(scripts.size() - 1));

    // The real map view is put back so the panel and zoom checks see the actual views.
    ReflectionHelpers.setField(activity, "webViewMap", map);
    assertTrue(panel().contains("#locator{color: #ffffff; font-size: 20px"));
    activity.findViewById(R.id.iconViewMap).performClick();
    assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutMap).getVisibility());
    // Hiding the map enlarges the panel's locator font from 20px to 24px.
    assertTrue(panel().contains("#locator{color: #ffffff; font-size: 24px"));

    activity.findViewById(R.id.zoomMapButton).performClick();
    // The enlarged map is kept after a full restart, and the zoom button then shows its min icon.
    assertEquals("file:///android_asset/map_max.html", mapUrl());
    controller.pause().stop().destroy();
    startMain();
    assertEquals("file:///android_asset/map_max.html", mapUrl());
    assertEquals(R.drawable.ic_map_min, background(R.id.zoomMapButton));
  }

  @Test
  public void screenshotSavesAJpegNamedAfterTheArea() throws Exception {
    startMain();
    playFix(55.75, 37.62);
    waitFor(() -> panel().contains("MO-01"));
    activity.findViewById(R.id.iconScreenshot).performClick();
    // Saved under Pictures/Screenshots, named with the area code, a date and a six-digit time.
    File[] shots = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").listFiles();
    assertEquals(1, shots.length);
    assertTrue(shots[0].getName(), shots[0].getName().matches("MO-01_\\d\\d\\S+\\d{4}_\\d{6}\\.jpg"));
    byte[] jpeg = Files.readAllBytes(shots[0].toPath());
    // 0xFF 0xD8 is the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    assertEquals("Screenshot saved", ShadowToast.getTextOfLatestToast());
    // The last broadcast asks the media scanner to index the saved file.
    Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    assertEquals(shots[0].getAbsolutePath(), scan.getData().getPath());
  }

  @Test
  public void settingsIconIsMarkedNewOnlyWhenTheServersMapsDiffer() throws Exception {
    // This stored maps version differs from the server's, so the icon gets the badge; after resume
    // with a version equal to the server's, the badge goes away.
    prefs().edit().putString(MainActivity.APP_PREFERENCES_PHONERDAMAPS, "2025.01.01").apply();
    startMain();
    ImageView icon = activity.findViewById(R.id.iconSettings);
    waitFor(() -> drawableId(icon.getDrawable()) == R.drawable.ic_settings_new);

    prefs().edit().putString(MainActivity.APP_PREFERENCES_PHONERDAMAPS, "2026.12.01").apply();
    controller.pause().resume();
    waitFor(() -> drawableId(icon.getDrawable()) == R.drawable.ic_settings);

    icon.performClick();
    // Tapping the icon opens SettingsActivity.
    assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void backGoesFromTheChatToTheQthTabThenLeavesOnASecondPress() {
    startMain();
    activity.findViewById(R.id.btnChat).performClick();
    // The first back press in the chat returns to the QTH tab and does not finish the activity.
    activity.onBackPressed();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutQthNow).getVisibility());
    assertEquals(View.GONE, activity.findViewById(R.id.layoutChat).getVisibility());
    assertFalse(activity.isFinishing());

    // On the QTH tab the first back press only shows a toast, and a second press finishes the
    // activity.
    activity.onBackPressed();
    assertEquals(activity.getString(R.string.back_button_text), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
