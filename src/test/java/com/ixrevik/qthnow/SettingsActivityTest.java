/*
 * Drives SettingsActivity through Robolectric as a user would: each test seeds shared preferences,
 * opens the screen, taps its controls and checks both the views and the stored preferences.
 * Several tests then go back to MainActivity and play a GPS fix, to show that what Settings saves
 * (login, coordinate format, chosen regions) changes what the main panel shows. The map download
 * tests fetch from StandInServer, which they stop and start to cause errors, and write under the
 * QTHnowMaps folder of external storage. openSettings must run before text or visibility, since
 * both read the activity it stores.
 */
package com.ixrevik.qthnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandInServer;

public class SettingsActivityTest extends AppTestBase {
  /**
   * Set by openSettings; text and visibility read from it, so they fail with a null pointer if
   * called before a screen is opened.
   */
  private SettingsActivity settings;

  /** Opens the settings screen from MainActivity's settings icon, as the user does. */
  private SettingsActivity openSettings() throws Exception {
    startMain();
    activity.findViewById(R.id.iconSettings).performClick();
    // The intent MainActivity fired on the click is taken from its shadow and fed to a new
    // controller; setup().visible() creates, starts and resumes the activity and attaches its
    // window, so clicks and visibility checks work.
    settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
    waitFor(() -> text(R.id.textServerRdaMaps).equals("2026.12.01"));
    return settings;
  }

  private String text(int id) {
    return ((TextView) settings.findViewById(id)).getText().toString();
  }

  private int visibility(int id) {
    return settings.findViewById(id).getVisibility();
  }

  @Test
  public void showsWhatIsStoredAndMarksADifferentServerVersion() throws Exception {
    // The phone's maps version 2025.01.01 differs from the server's 2026.12.01, so the server
    // version must be marked.
    prefs().edit().putString("username", "r1abc").putString("password", "secret").putString("phone_rda_maps", "2025.01.01")
        .putString("selected_rda", "MO SP").putString("format_gps", "Numbers").apply();
    openSettings();
    assertEquals("r1abc", text(R.id.editLogin));
    assertEquals("secret", text(R.id.editPassword));
    assertEquals("2025.01.01", text(R.id.textPhoneRdaMaps));
    assertEquals(View.VISIBLE, visibility(R.id.layoutSelectedBlock));
    assertEquals("MO SP", text(R.id.textSelectedRda));
    assertTrue(((RadioButton) settings.findViewById(R.id.radioNumbers)).isChecked());
    TextView server = settings.findViewById(R.id.textServerRdaMaps);
    // A differing version is shown as red text on a yellow background; the next test shows that an
    // equal version gets no background at all.
    assertEquals(settings.getResources().getColor(R.color.colorRed), server.getCurrentTextColor());
    assertEquals(settings.getResources().getColor(R.color.colorYellow), ((ColorDrawable) server.getBackground()).getColor());
  }

  @Test
  public void noMapsOnThePhoneHidesTheRegionsAndAnEqualVersionIsNotMarked() throws Exception {
    openSettings();
    // With nothing stored under phone_rda_maps the screen shows the dash placeholder and hides the
    // selected-regions block; with no format_gps the minutes-seconds radio is checked.
    assertEquals("- - - - -", text(R.id.textPhoneRdaMaps));
    assertEquals(View.GONE, visibility(R.id.layoutSelectedBlock));
    assertTrue(((RadioButton) settings.findViewById(R.id.radioMinSec)).isChecked());

    // The second openSettings starts MainActivity again and opens a new settings screen, now with
    // the phone holding the server's own version.
    prefs().edit().putString("phone_rda_maps", "2026.12.01").apply();
    openSettings();
    assertEquals(null, ((TextView) settings.findViewById(R.id.textServerRdaMaps)).getBackground());
  }

  @Test
  public void saveTrimsTheLoginAndStoresTheFormatThatThePanelThenUses() throws Exception {
    openSettings();
    ((EditText) settings.findViewById(R.id.editLogin)).setText("  r1abc ");
    ((EditText) settings.findViewById(R.id.editPassword)).setText(" secret  ");
    ((RadioButton) settings.findViewById(R.id.radioNumbers)).setChecked(true);
    // Save trims both fields: "  r1abc " is stored as "r1abc" and " secret  " as "secret".
    settings.findViewById(R.id.buttonSave).performClick();
    assertEquals(settings.getString(R.string.setting_saved), ShadowToast.getTextOfLatestToast());
    assertEquals("r1abc", prefs().getString("username", null));
    assertEquals("secret", prefs().getString("password", null));
    assertEquals("Numbers", prefs().getString("format_gps", null));

    // The back arrow finishes the screen; pausing and resuming MainActivity's controller stands
    // for returning to it, and the green login LED shows the saved credentials were used.
    settings.findViewById(R.id.iconBackArrow).performClick();
    assertTrue(settings.isFinishing());
    controller.pause().resume();
    waitFor(() -> background(R.id.ledLogin) == R.drawable.my_button_green);
    playFix(55.7558, 37.6173);
    waitFor(() -> panel().contains("MO-01"));
    // With the Numbers format the latitude appears as plain decimal degrees, 55.7558, right after
    // the LAT label.
    assertTrue(panel().contains("LAT</span>55.7558<"));
  }

  @Test
  public void clearSettingsEmptiesThem() throws Exception {
    prefs().edit().putString("username", "r1abc").putString("password", "secret").putString("phone_rda_maps", "2026.12.01")
        .putString("selected_rda", "MO").putString("format_gps", "Numbers").apply();
    openSettings();
    settings.findViewById(R.id.buttonClearSettings).performClick();
    assertEquals("Чисто", ShadowToast.getTextOfLatestToast());
    // Clearing writes empty strings rather than removing the keys, and resets the phone's maps
    // version to the dash placeholder, not to an empty string.
    assertEquals("", prefs().getString("username", null));
    assertEquals("", prefs().getString("password", null));
    assertEquals("", prefs().getString("format_gps", null));
    assertEquals("", prefs().getString("selected_rda", null));
    assertEquals("- - - - -", prefs().getString("phone_rda_maps", null));
  }

  @Test
  public void eyeButtonShowsAndHidesThePassword() throws Exception {
    prefs().edit().putString("password", "secret").apply();
    openSettings();
    EditText password = settings.findViewById(R.id.editPassword);
    settings.findViewById(R.id.viewPasswordButton).performClick();
    // The first tap switches to the visible-password input type and the visibility-off icon; the
    // second tap goes back to masked input.
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
    assertEquals(R.drawable.ic_visibility_off, drawableId(((android.widget.ImageView) settings.findViewById(R.id.viewPasswordButton)).getDrawable()));
    settings.findViewById(R.id.viewPasswordButton).performClick();
    assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
  }

  @Test
  public void downloadMapsFetchesAllRegionsThenTakesTheServersVersion() throws Exception {
    openSettings();
    confirmDownload();
    // While downloading, the phone's version field shows a running count out of 85 regions.
    waitFor(() -> text(R.id.textPhoneRdaMaps).endsWith(" из 85"));
    waitForMaps("2026.12.01");
    assertEquals("2026.12.01", prefs().getString("phone_rda_maps", null));
    assertEquals(View.VISIBLE, visibility(R.id.layoutSelectedBlock));
    // One file per region, so a full download leaves 85 files in the folder.
    assertEquals(85, new File(Environment.getExternalStorageDirectory(), "QTHnowMaps").list().length);
    assertTrue(new String(java.nio.file.Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "QTHnowMaps/mo.geojson").toPath())).contains("MO-02"));
  }

  /** Taps the download button and confirms the dialog, as the user does. */
  private void confirmDownload() {
    settings.findViewById(R.id.buttonDownloadRdaMaps).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** The download fetches one file each 500 ms tick, 85 in all. */
  private void waitForMaps(String expected) throws InterruptedException {
    // 6000 rounds of at least 20 ms give over 120 s, against about 42.5 s for 85 files at one per
    // 500 ms.
    for (int i = 0; i < 6000 && !text(R.id.textPhoneRdaMaps).equals(expected); i++) {
      idle();
      Thread.sleep(20);
    }
    assertEquals(expected, text(R.id.textPhoneRdaMaps));
  }

  @Test
  public void downloadWithAFileThatCannotBeWrittenKeepsTheMapsMarkedAbsent() throws Exception {
    openSettings();
    // A directory named ad.geojson stands where that region's file would be written, so its write
    // fails and only 84 of 85 regions count.
    new File(Environment.getExternalStorageDirectory(), "QTHnowMaps/ad.geojson").mkdirs();
    confirmDownload();
    waitForMaps("84 из 85");
    // Another 1.5 s, three more ticks, shows the count stays at 84 and no version is stored for an
    // incomplete set.
    Thread.sleep(1500);
    idle();
    assertEquals("84 из 85", text(R.id.textPhoneRdaMaps));
    assertEquals("- - - - -", prefs().getString("phone_rda_maps", null));
  }

  @Test
  public void downloadMapsWithTheServerDownShowsTheError() throws Exception {
    openSettings();
    // With the server stopped before the dialog is confirmed, the first request fails and the
    // exception's class name reaches errorText.
    StandInServer.stop();
    confirmDownload();
    waitFor(() -> visibility(R.id.errorText) == View.VISIBLE);
    assertTrue(text(R.id.errorText).contains("ConnectException"));
    assertEquals("Ошибка", text(R.id.textPhoneRdaMaps));
    assertEquals("- - - - -", prefs().getString("phone_rda_maps", null));

    // a retry in the same screen starts again from the first region
    StandInServer.start();
    confirmDownload();
    waitFor(() -> text(R.id.textPhoneRdaMaps).equals("1 из 85"));
    StandInServer.stop();
    // ad.geojson is the first region fetched, so its file exists once the count shows one region
    // done.
    assertTrue(new File(Environment.getExternalStorageDirectory(), "QTHnowMaps/ad.geojson").isFile());
    waitFor(() -> text(R.id.textPhoneRdaMaps).equals("Ошибка"));
  }

  @Test
  public void selectRegionsStoresTheListThatTheOfflineSearchLoads() throws Exception {
    // A stored maps version makes the select button usable, and MO starts out selected.
    prefs().edit().putString("phone_rda_maps", "2026.12.01").putString("selected_rda", "MO").apply();
    File maps = new File(Environment.getExternalStorageDirectory(), "QTHnowMaps");
    maps.mkdirs();
    java.nio.file.Files.write(new File(maps, "sp.geojson").toPath(), http("/static/files/maps/sp.geojson", null).getBytes("UTF-8"));
    openSettings();
    settings.findViewById(R.id.buttonSelectRdaMaps).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ViewGroup rows = dialog.findViewById(R.id.layoutRdaButtons);
    // 15 rows whose last holds one button; with 85 regions that fits rows of six, 14 × 6 = 84 plus
    // 1.
    assertEquals(15, rows.getChildCount());
    assertEquals(1, ((ViewGroup) rows.getChildAt(14)).getChildCount());
    // Buttons are found by numeric id; 42 is MO, 64 is SP and 0 is the region stored as AD. The
    // tag 1 goes with MO's yellow, selected look.
    TextView mo = dialog.findViewById(42);
    assertEquals("MO", mo.getText().toString());
    assertEquals(1, mo.getTag());
    assertEquals(R.drawable.my_button_yellow, drawableId(mo.getBackground()));
    mo.performClick();
    assertEquals(R.drawable.my_button_white, drawableId(mo.getBackground()));
    TextView sp = dialog.findViewById(64);
    sp.performClick();
    assertEquals(R.drawable.my_button_yellow, drawableId(sp.getBackground()));
    ((TextView) dialog.findViewById(0)).performClick();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Deselecting MO drops it, so only SP and AD remain, space-separated, both in preferences and
    // on the screen.
    assertEquals("SP AD", prefs().getString("selected_rda", null));
    assertEquals("SP AD", text(R.id.textSelectedRda));

    settings.finish();
    controller.pause().resume();
    // With the server down, SP-01 can only come from the sp.geojson on the phone, so this checks
    // that the offline search loads the stored selection.
    StandInServer.stop();
    playFix(59.95, 30.26);
    waitFor(() -> panel().contains("SP-01"));
  }
}
