/*
 * Runs the app's main screen. It takes fused GPS fixes, turns each fix into coordinate strings, a
 * grid locator and a UTC time, and sends the position to the app's server, which answers with
 * district values titled RDA, WAIP or WAB. Those values are shown in an HTML panel and passed to a
 * JavaScript map page. When the server gives no usable answer, districts are found locally by
 * testing points against polygons loaded from GeoJSON files on external storage. A second tab
 * shows a chat loaded from and posted to the server through Retrofit, switching between a public
 * talks feed and a per-station chat that needs a login token. Most state lives in fields shared by
 * the callbacks: onResume reloads settings, rebuilds the polygons, logs in and starts location
 * updates, onPause stops them, and each location result starts the elevation lookup, the display
 * update and the upload in turn.
 */
package com.ixrevik.qthnow;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.snatik.polygon.Point;
import com.snatik.polygon.Polygon;
import com.ixrevik.qthnow.chat.ChatAdapter;
import com.ixrevik.qthnow.chat.ChatMessageData;
import com.ixrevik.qthnow.chat.ChatMessageDataTalks;
import com.ixrevik.qthnow.chat.ChatPost;
import com.ixrevik.qthnow.chat.ChatPostToView;
import com.ixrevik.qthnow.geodesy.Ellipsoid;
import com.ixrevik.qthnow.geodesy.GeodeticCalculator;
import com.ixrevik.qthnow.geodesy.GlobalCoordinates;
import com.ixrevik.qthnow.network.ElevationResult;
import com.ixrevik.qthnow.network.LocationData;
import com.ixrevik.qthnow.network.LocationResult;
import com.ixrevik.qthnow.network.LoginData;
import com.ixrevik.qthnow.network.LoginResult;
import com.ixrevik.qthnow.network.NetworkInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The static fields (context, settings, chat state, token and station) let the static chat methods
 * and the dialog in ViewChatMessageForm reach state that onCreate and the login callback fill in,
 * so those methods need onCreate to have run first.
 */
public class MainActivity extends AppCompatActivity {
  /**
   * Name of the private SharedPreferences file. The key constants below are its entries, read in
   * ReadSharedPreferences and written by the dialogs in this class.
   */
  public static final String APP_PREFERENCES = "QTHnow_settings";
  public static final String APP_PREFERENCES_MAPCALLSIGN = "map_callsign";
  public static final String APP_PREFERENCES_MAPCOMMENT = "map_comment";
  public static final String APP_PREFERENCES_SHOW_MAPCALLSIGN = "show_mapcallsign";
  public static final String APP_PREFERENCES_LOGIN = "username";
  public static final String APP_PREFERENCES_PASSWORD = "password";
  public static final String APP_PREFERENCES_LANGUAGE = "language";
  public static final String APP_PREFERENCES_CHATCALL = "chat_call";
  public static final String APP_PREFERENCES_CHATNAME = "chat_name";
  public static final String APP_PREFERENCES_SELECTEDRDA = "selected_rda";
  public static final String APP_PREFERENCES_FORMATGPS = "format_gps";
  public static final String APP_PREFERENCES_PHONERDAMAPS = "phone_rda_maps";
  public static final String APP_PREFERENCES_MAPINFO_READED = "mapinfo_readed";
  public static final String APP_PREFERENCES_MAXMAP = "max_map";

  /**
   * Server roots can be overridden through JVM system properties. getChat adds the trailing slash
   * and the station path itself.
   */
  public static final String BASE_URL = System.getProperty("qthnow.server", "https://ixrevik.com");
  /**
   * Base for the elevation lookup in GetElevation. It ends with a slash, as Retrofit requires of a
   * base URL.
   */
  public static final String BASE_URL_ELEVATION = System.getProperty("qthnow.elevation_server", "https://api.open-elevation.com/");

  private static final String TAG = "QTH_now";
  /**
   * Request code passed to startResolutionForResult when the location settings need the user's
   * consent.
   */
  private static final int CHECK_SETTINGS_CODE = 111;

  //============================================
  private TextView btnQthNow;
  private TextView btnChat;

  private ImageView iconScreenshot;
  private ImageView iconSettings;

  private RelativeLayout layoutQthNow;
  private RelativeLayout layoutChat;
  private LinearLayout layoutLeds;
  private RelativeLayout layoutMap;

  private TextView gpsTimeView;
  private TextView textOffline;

  private LinearLayout buttonChat;
  private TextView buttonTalks;

  private ImageView iconViewOnMap;
  private ImageView iconViewMap;

  private TextView ledGps;
  private TextView ledLogin;
  private TextView ledServer;

  /**
   * Colour names understood by setLed. Any other string shows grey.
   */
  private final String RED = "RED";
  private final String GREEN = "GREEN";
  private final String GREY = "GREY";

  //----------------------------------
  public static Context context;

  /**
   * Shared with the static ViewChatMessageForm, which saves the chat callsign and name through it.
   */
  private static SharedPreferences appSettings;
  private SharedPreferences.Editor editor;
  private static ChatAdapter chatAdapter;

  /**
   * Set by the first back press and cleared two seconds later. A second press while it is set
   * leaves the activity.
   */
  private boolean backPressToExit = false;

  /**
   * Either "talks" for the public feed or "chat" for the logged-in station's chat. getChat and
   * sendMessageToServer pick their endpoint from it.
   */
  private static String currentChat = "talks";
  public static String chatCallsign;
  public static String chatName;
  /**
   * Text of the message being sent, with line breaks already replaced by <br/> tags.
   */
  private static String chatMessage;

  /**
   * First and second title/value pairs for the QTH panel, filled from the server answer or by
   * OfflineRdaDetection. The first title decides which layout UpdateQthDataWebView builds.
   */
  private String qthTitle1 = "";
  private String qthTitle2 = "";
  private String qthValue1 = "";
  private String qthValue2 = "";

  /**
   * Six-character grid square and its two extra digits, both written by CoordsToLocator.
   */
  private String locator = "";
  private String locator8 = "";

  /**
   * Last fix from the fused provider, null until the first result arrives. It is read without a
   * null check only in methods reached from the location callback.
   */
  private Location currentLocation;

  /**
   * Display strings in the format chosen by formatGps. elevation stays empty until GetElevation
   * gets an answer, and while it is empty ALT is left out of the panel.
   */
  private String longitude = "";
  private String latitude = "";
  private String elevation = "";
  private String longitudeMinSec = "";
  private String latitudeMinSec = "";

  private String gpsDate;
  private String gpsTime;

  //--------------------------------------
  private FusedLocationProviderClient fusedLocationClient;
  private SettingsClient settingsClient;
  private LocationRequest locationRequest;
  private LocationCallback locationCallback;
  private LocationSettingsRequest locationSettingsRequest;

  /**
   * Update intervals in milliseconds, set in buildLocationRequest.
   */
  private int intervalMain;
  private int intervalShort;

  /**
   * True from startLocationUpdates until removal completes in stopLocationUpdates, so a pause
   * without running updates does nothing.
   */
  private boolean isLocationUpdatesActive;

  //------------------------------------------
  private boolean centerMap = true;
  /**
   * "1" shows the enlarged map page and "0" the normal one. The choice is persisted under
   * APP_PREFERENCES_MAXMAP.
   */
  private String maxMap = "0";

  private ImageView centerMapButton;
  private ImageView zoomMapButton;

  //------------------------------------------
  private WebView webViewMap;
  /**
   * Holds the QTH panel HTML built in UpdateQthDataWebView.
   */
  private WebView webViewQthData;

  /**
   * "0"/"1" flags passed, in this order, as the arguments of the map page's updateMap function.
   * viewOnMapLocator stays "1" after onCreate.
   */
  private String viewOnMapRdaRafa;
  private String viewOnMapWaip;
  private String viewOnMapWab;
  private String viewOnMapLocator;

  /**
   * Callsign edited in the dialog behind iconViewOnMap. It goes with each upload unless
   * showMapCallsign is "0".
   */
  private String mapCallsign;
  private String mapComment;

  /**
   * Server credentials from settings. loginToServerForToken is called only when both are
   * non-empty.
   */
  private String login = "";
  private String password = "";
  private String language;
  /**
   * Space-separated district codes, each naming a GeoJSON file. MakeSelectedRdaMaps splits it into
   * geoJsonFiles.
   */
  private String selectedRda = "";
  private ArrayList<String> geoJsonFiles = new ArrayList<>();

  /**
   * "1" when the callsign should be published with the position, "0" otherwise.
   */
  private String showMapCallsign;
  /**
   * "MinSec" gives hemisphere letters with degrees, minutes and seconds. Any other value prints
   * plain decimal degrees.
   */
  public static String formatGps;

  /**
   * Polygons loaded from the selected GeoJSON files and searched by FindRdaByLocation.
   */
  private ArrayList<RdaObject> rdaObjects;
  /**
   * Result of the latest Polygon.Builder.build call in MakeRdaObjectFromJsonString, handed on to
   * the RdaObject being filled.
   */
  private Polygon poly;
  /**
   * Distance of the sample points from the fix and the azimuth step between them.
   * OfflineRdaDetection uses both through GetRadiusCoords.
   */
  private final double rdaDistance = 250.0;
  private final double rdaAngleStep = 30.0;

  private static RecyclerView recyclerView;
  /**
   * Rebuilt by each getChat call and handed to a new ChatAdapter.
   */
  private static ArrayList<ChatPostToView> chatPostsInRecyclerView;

  /**
   * Login token and the station callsign returned with it. With either one empty, opening the chat
   * tab selects the talks feed. onResume clears the token before logging in again.
   */
  private static String token = "";
  private static String station = "";

  private ImageView buttonUpdateChat;
  private static SwipeRefreshLayout swipeContainer;
  private TextView textChatStation;
  private TextView textChatChat;

  /**
   * "- - - - -" marks an unknown version. CheckRdaMaps flags an update only when the phone has a
   * real version that differs from the server's.
   */
  private String phoneMapsVersion = "- - - - -";
  private String serverMapsVersion = "- - - - -";
  /**
   * Screen density in pixels per dp, taken in onCreate.
   */
  public float scale;

  /**
   * Lenient Gson shared by all the Retrofit builders. The retrofit and networkInterface fields are
   * rebuilt by each request method for its own base URL and converters.
   */
  private static Gson gson;
  private static Retrofit retrofit;
  private static NetworkInterface networkInterface;

  private OkHttpClient okHttpClient;
  private ImageView buttonViewChatForm;

  /**
   * Binds views, creates the clients and location requests, reads settings and wires the click
   * listeners. Updates, login and polygon loading start later, in onResume.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    //---------------------------------------
    context = getApplicationContext();

    //------------------------------------------------
    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    scale = context.getResources().getDisplayMetrics().density;

    //------------------------------------------------
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setNavigationBarColor(getResources().getColor(android.R.color.black));
    }

    //------------------------------------
    appSettings = getApplicationContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

    //------------------------------------------------------
    layoutQthNow = findViewById(R.id.layoutQthNow);
    layoutChat = findViewById(R.id.layoutChat);
    layoutLeds = findViewById(R.id.layoutLeds);

    btnQthNow = findViewById(R.id.btnQthNow);
    btnChat = findViewById(R.id.btnChat);

    iconScreenshot = findViewById(R.id.iconScreenshot);

    layoutMap = findViewById(R.id.layoutMap);

    webViewQthData = findViewById(R.id.webViewQthData);
    webViewQthData.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

    centerMapButton = findViewById(R.id.centerMapButton);
    zoomMapButton = findViewById(R.id.zoomMapButton);

    webViewMap = findViewById(R.id.webViewMap);
    webViewMap.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

    iconViewOnMap = findViewById(R.id.iconViewOnMap);
    iconViewMap = findViewById(R.id.iconViewMap);

    iconSettings = findViewById(R.id.iconSettings);

    gpsTimeView = findViewById(R.id.gpsTimeView);

    ledGps = findViewById(R.id.ledGps);
    ledLogin = findViewById(R.id.ledLogin);
    ledServer = findViewById(R.id.ledServer);

    textOffline = findViewById(R.id.textOffline);

    buttonUpdateChat = findViewById(R.id.buttonUpdateChat);
    buttonChat = findViewById(R.id.buttonChat);
    buttonTalks = findViewById(R.id.buttonTalks);
    buttonViewChatForm = findViewById(R.id.buttonViewChatForm);

    swipeContainer = findViewById(R.id.swipeContainer);
    textChatStation = findViewById(R.id.textChatStation);
    textChatChat = findViewById(R.id.textChatChat);
    recyclerView = findViewById(R.id.chatRecyclerView);
    recyclerView.hasFixedSize();
    recyclerView.setLayoutManager(new LinearLayoutManager(context));
    chatPostsInRecyclerView = new ArrayList<>();

    rdaObjects = new ArrayList<>();

    //------------------------------
    Dexter.withContext(this)
            .withPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            .withListener(new MultiplePermissionsListener() {
              // Permission results are not acted on here. startLocationUpdates checks the location
              // permission itself before requesting updates.
              @Override public void onPermissionsChecked(MultiplePermissionsReport report) {}
              @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {}
            }).check();


    //=====================================
    gson = new GsonBuilder()
            .setLenient()
            .create();

    //=====================================
    fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    settingsClient = LocationServices.getSettingsClient(this);

    //--------------------------------
    okHttpClient = new OkHttpClient.Builder().build();

    //==================================================

    webViewMap.getSettings().setJavaScriptEnabled(true);

    // All map layers start switched on. UpdateQthDataWebView resets the first three on each
    // redraw.
    viewOnMapRdaRafa = "1";
    viewOnMapWaip = "1";
    viewOnMapWab = "1";
    viewOnMapLocator = "1";

    //--------------------------------------------------
    ReadSharedPreferences();

    //===================================================
    SwitchMap();

    //==============================================

    initializeSSLContext(getApplicationContext());

    // The settings request wraps locationRequest, so buildLocationRequest has to run before
    // buildLocationSettingsRequest.
    buildLocationRequest();
    buildLocationCallback();
    buildLocationSettingsRequest();

    //===============================================

    btnQthNow.setOnClickListener(view -> {
      layoutQthNow.setVisibility(View.VISIBLE);
      layoutChat.setVisibility(View.GONE);
      btnQthNow.setTextColor(context.getResources().getColor(R.color.colorWhite));
      btnChat.setTextColor(context.getResources().getColor(R.color.colorGrey));
    });

    // Opening the chat tab selects the station chat when a login gave both a token and a station.
    // Otherwise it selects the public talks feed and hides the station button. Either way it then
    // loads the feed.
    btnChat.setOnClickListener(view -> {
      layoutQthNow.setVisibility(View.GONE);
      layoutChat.setVisibility(View.VISIBLE);
      btnQthNow.setTextColor(context.getResources().getColor(R.color.colorGrey));
      btnChat.setTextColor(context.getResources().getColor(R.color.colorWhite));

      if(token.length() == 0 || station.length() == 0){
        currentChat = "talks";
        buttonChat.setVisibility(View.GONE);
        textChatStation.setTextColor(getResources().getColor(R.color.colorGrey));
        textChatChat.setTextColor(getResources().getColor(R.color.colorGrey));
        buttonTalks.setTextColor(getResources().getColor(R.color.colorWhite));
      } else {
        currentChat = "chat";
        buttonChat.setVisibility(View.VISIBLE);
        textChatStation.setTextColor(getResources().getColor(R.color.colorWhite));
        textChatChat.setTextColor(getResources().getColor(R.color.colorWhite));
        buttonTalks.setTextColor(getResources().getColor(R.color.colorGrey));
      }

      getChat();
    });

    // A manual refresh and a swipe both reload the current feed.
    buttonUpdateChat.setOnClickListener(view -> getChat());
    swipeContainer.setOnRefreshListener(() -> getChat());

    // Switches the feed to the station chat, brightens its headings and greys the talks button.
    buttonChat.setOnClickListener(view -> {
      currentChat = "chat";
      textChatStation.setTextColor(getResources().getColor(R.color.colorWhite));
      textChatChat.setTextColor(getResources().getColor(R.color.colorWhite));
      buttonTalks.setTextColor(getResources().getColor(R.color.colorGrey));
      getChat();
    });

    // Switches back to the public feed and greys the station headings.
    buttonTalks.setOnClickListener(view -> {
      currentChat = "talks";
      textChatStation.setTextColor(getResources().getColor(R.color.colorGrey));
      textChatChat.setTextColor(getResources().getColor(R.color.colorGrey));
      buttonTalks.setTextColor(getResources().getColor(R.color.colorWhite));
      getChat();
    });

    //====================================================================
    iconScreenshot.setOnClickListener(view -> takeScreenshot());

    //=====================================================================
    iconViewOnMap.setOnClickListener(view -> {
      // Dialog that sets the published map callsign and whether it is sent with the position.
      View dialogView = View.inflate(MainActivity.this, R.layout.dialog_show_on_map, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
      builder.setView(dialogView);

      final EditText editTextMapCallsign = dialogView.findViewById(R.id.editTextMapCallsign);
      editTextMapCallsign.setText(mapCallsign);

      final CheckBox checkboxMapCallsign = dialogView.findViewById(R.id.checkboxMapCallsign);
      // The checkbox mirrors showMapCallsign, where "1" means on.
      checkboxMapCallsign.setChecked(showMapCallsign.equals("1"));

      builder.setPositiveButton(getResources().getString(R.string.save), (DialogInterface dialogInterface, int i) -> {
                if(checkboxMapCallsign.isChecked()){
                  showMapCallsign = "1";
                  iconViewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.icon_marker_active));
                } else {
                  showMapCallsign = "0";
                  iconViewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.icon_marker));
                }
                // The callsign is stored trimmed and upper-case, so " r1abc " becomes "R1ABC".
                mapCallsign = editTextMapCallsign.getText().toString().trim().toUpperCase();

                editor = appSettings.edit();
                editor.putString(APP_PREFERENCES_MAPCALLSIGN, mapCallsign);
                editor.putString(APP_PREFERENCES_SHOW_MAPCALLSIGN, showMapCallsign);
                editor.apply();
              }
      );

      builder.setNegativeButton(getResources().getString(R.string.cancel), (DialogInterface dialog, int i) -> {});

      builder.setCancelable(true);
      builder.setOnCancelListener(dialog -> {});

      builder.show();
    });

    iconViewMap.setOnClickListener(view -> {
      // Toggles the map, then redraws the panel, because UpdateQthDataWebView picks its layout
      // from webViewMap.isShown() and must see the new visibility.
      if(webViewMap.isShown()){
        layoutMap.setVisibility(View.INVISIBLE);
        UpdateQthDataWebView();
      } else {
        layoutMap.setVisibility(View.VISIBLE);
        UpdateQthDataWebView();
      }
    });

    centerMapButton.setOnClickListener(view -> {
              // Turning centring back on moves the map to the current fix at once instead of
              // waiting for the next update.
              if(centerMap){
                centerMap = false;
                centerMapButton.setBackground(context.getResources().getDrawable(R.drawable.ic_center_off));
              } else {
                centerMap = true;
                centerMapButton.setBackground(context.getResources().getDrawable(R.drawable.ic_center_on));

                if(currentLocation != null) {
                  String javaScriptCode = "updateView(" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ");";
                  webViewMap.evaluateJavascript(javaScriptCode, null);
                }
              }
            }
    );

    zoomMapButton.setOnClickListener(view -> {
      // Flips between the enlarged and normal map, reloads the page through SwitchMap and stores
      // the choice.
      if(maxMap.equals("0")){
        maxMap = "1";
      } else {
        maxMap = "0";
      }

      SwitchMap();

      editor = appSettings.edit();
      editor.putString(APP_PREFERENCES_MAXMAP, maxMap);
      editor.apply();
    });

    // Settings may change stored preferences. onResume reads them again on return.
    iconSettings.setOnClickListener(view -> {
      Intent intentSettings = new Intent(context, SettingsActivity.class);
      startActivity(intentSettings);
    });

    //=========================================================================
    buttonViewChatForm.setOnClickListener(view -> {
      // An empty string opens a blank message form.
      ViewChatMessageForm("");
    });
  }

  //=================================================

  private void SwitchMap() {
    // Sets the map frame's top margin by size: 20 dp when enlarged and 230 dp otherwise, with a
    // 120 dp bottom margin in both. At density 2, 230 dp becomes 460 px.
    RelativeLayout.LayoutParams layoutMapParams = (RelativeLayout.LayoutParams) layoutMap.getLayoutParams();
    int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

    if(maxMap.equals("1")){
      zoomMapButton.setBackground(context.getResources().getDrawable(R.drawable.ic_map_min));

      int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

      layoutMapParams.setMargins(0, marginTop, 0, marginBottom);
      webViewMap.loadUrl("file:///android_asset/map_max.html");
    } else {
      zoomMapButton.setBackground(context.getResources().getDrawable(R.drawable.ic_map_max));

      int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());
      layoutMapParams.setMargins(0, marginTop, 0, marginBottom);
      webViewMap.loadUrl("file:///android_asset/map.html");
    }

    // The params are set back so the new margins take effect.
    layoutMap.setLayoutParams(layoutMapParams);

    // Recentres on the last known fix after switching pages, when there is one.
    if (currentLocation != null) {
      String javaScriptCode = "updateView(" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ");";
      webViewMap.evaluateJavascript(javaScriptCode, null);
    }
  }

  //====================================================================================
  private void OfflineRdaDetection(){
    // Shown while the panel uses local polygons. A later server answer hides it again.
    textOffline.setVisibility(View.VISIBLE);

    // Old server values are cleared, so with no matching polygon the panel falls back to the
    // locator alone.
    qthTitle1 = "";
    qthTitle2 = "";
    qthValue1 = "";
    qthValue2 = "";

    // Starts with the district that contains the fix itself, then adds districts found at points
    // around it.
    Point center = new Point(currentLocation.getLatitude(), currentLocation.getLongitude());
    String rdaList = FindRdaByLocation(center);

    // Sample angles are i times rdaAngleStep. A code is appended, space-separated, only if rdaList
    // does not already contain it. An empty code from a point outside all polygons is always
    // contained, so it is never added.
    for(int i = 0; i < 360; i++){
      Point point = GetRadiusCoords(i * rdaAngleStep);

      String rda = FindRdaByLocation(point);

      if(!rdaList.contains(rda)){
        rdaList += " " + rda;
      }
    }

    // Any found code makes the panel use the RDA layout.
    if(rdaList.length() != 0){
      qthTitle1 = "RDA";
      qthValue1 = rdaList;
    }
  }

  //=============================================================================
  private Point GetRadiusCoords(double alpha){
    // The destination lies rdaDistance from the fix along azimuth alpha, computed on the WGS84
    // ellipsoid.
    GeodeticCalculator geoCalc = new GeodeticCalculator();
    Ellipsoid reference = Ellipsoid.WGS84;

    GlobalCoordinates source = new GlobalCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());

    GlobalCoordinates dest = geoCalc.calculateEndingGlobalCoordinates(reference, source, alpha, rdaDistance, new double[1]);

    return new Point(dest.getLatitude(), dest.getLongitude());
  }

  //===============================================================
  private void MakeSelectedRdaMaps() {
    // Both lists are cleared so polygons from a previous selection do not linger.
    geoJsonFiles.clear();
    rdaObjects.clear();

    // A setting of "MO ZK" loads mo.geojson and zk.geojson.
    String[] codes = selectedRda.split(" ");
    for(int i = 0; i < codes.length; i++) {
      geoJsonFiles.add(codes[i].toLowerCase());
    }

    // A JSONException in one file leaves the loop, so the files after it are not loaded. A file
    // that cannot be read is skipped inside the converter instead.
    try {
        for (int i=0; i < geoJsonFiles.size(); i++) {
          ConvertGeoFilesToRdaPolygons(geoJsonFiles.get(i));
        }
      } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  //==========================================================================================================
  private void ConvertGeoFilesToRdaPolygons(String rda) throws JSONException {
    String json = "";

    try {
      // Reads QTHnowMaps/<code>.geojson from the external storage root. A read error is logged and
      // the method returns, leaving rdaObjects without that file.
      File file = new File(Environment.getExternalStorageDirectory() + "/QTHnowMaps/" + rda + ".geojson");
      InputStream inputStream = new FileInputStream(file);
      // available() is taken as the file length, and one read fills a buffer of that size.
      int size = inputStream.available();
      byte[] buffer = new byte[size];
      inputStream.read(buffer);
      inputStream.close();
      json = new String(buffer, StandardCharsets.UTF_8);
    } catch (IOException ex) {
      ex.printStackTrace();
      return;
    }

    JSONObject geoJson = new JSONObject(json);
    // The RDA string in each feature's properties becomes the code for all of that feature's
    // polygons.
    int featureCount = geoJson.getJSONArray("features").length();

    for(int i = 0; i < featureCount; i++){
      JSONObject feature = new JSONObject(geoJson.getJSONArray("features").get(i).toString());
      JSONObject properties = new JSONObject(feature.getJSONObject("properties").toString());
      String rdaS = properties.getString("RDA");

      JSONObject geometry = new JSONObject(feature.getJSONObject("geometry").toString());
      String type = geometry.getString("type");

      JSONArray coordinates = geometry.getJSONArray("coordinates");

      // A Polygon geometry holds one list of rings, and a MultiPolygon holds several, each turned
      // into its own RdaObject. Other geometry types are ignored.
      if(type.equals("Polygon")){
        MakeRdaObjectFromJsonString(rdaS, coordinates);
      }

      if(type.equals("MultiPolygon")){
        int polygonCount = coordinates.length();

        for(int ii = 0; ii < polygonCount; ii++){
          MakeRdaObjectFromJsonString(rdaS, coordinates.getJSONArray(ii));
        }
      }
    }
  }

  //========================================================================
  private void MakeRdaObjectFromJsonString(String rdaS, JSONArray jsonArray){
    // jsonArray is one GeoJSON polygon: a list of rings, each a list of [longitude, latitude]
    // pairs.
    RdaObject rdaObject = new RdaObject();
    rdaObject.setRda(rdaS);

    Polygon.Builder polygonBuilder = new Polygon.Builder();

    int count = jsonArray.length();

    for(int i = 0; i < count; i++){
      JSONArray ring = null;

      try {
        ring = jsonArray.getJSONArray(i);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      int c = ring.length();

      for(int ii = 0; ii < c; ii++){
        try {
          JSONArray jsonCoord = ring.getJSONArray(ii);

          // GeoJSON stores longitude first, so the pair is swapped into a (latitude, longitude)
          // point, matching the points built from the fix.
          String lon = jsonCoord.get(0).toString();
          String lat = jsonCoord.get(1).toString();

          Point p1 = new Point(Double.parseDouble(lat), Double.parseDouble(lon));
          polygonBuilder.addVertex(p1);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // The builder is closed after every ring except the last and built after the last one. With
      // a single ring, that is just build.
      if(i == count - 1) {
        poly = polygonBuilder.build();
      }
      else {
        polygonBuilder.close();
      }
    }

    rdaObject.setPolygon(poly);

    rdaObjects.add(rdaObject);
  }

  //=============================================================
  private String FindRdaByLocation(Point point){
    // Checks all polygons. If several contain the point, the last one in the list wins. The result
    // is empty when none do.
    String rda = "";

    for(int i = 0; i < rdaObjects.size(); i++){
      String rdaLoc = CheckPointInPolygon(rdaObjects.get(i), point);

      if(rdaLoc.length() != 0){
        rda = rdaLoc;
      }
    }

    return rda.trim();
  }

  //=========================================================
  private String CheckPointInPolygon(RdaObject rdaObject, Point point){
    Polygon polygon = rdaObject.getPolygon();
    String rda = "";

    // A null polygon counts as no match.
    if(polygon != null && polygon.contains(point))
    {
      rda = rdaObject.getRda();
    }

    return rda;
  }

  //================================================================
  public static void ViewChatMessageForm(String qsl){
    // The dialog uses the swipe container's context, since this method is static.
    View dialogView = View.inflate(swipeContainer.getContext(), R.layout.dialog_send_message, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(swipeContainer.getContext());
    builder.setView(dialogView);

    final EditText editTextChatCallsign = dialogView.findViewById(R.id.chatCallsignEditText);
    // Callsign and name are prefilled with the last saved values.
    editTextChatCallsign.setText(chatCallsign);

    final EditText editTextChatName = dialogView.findViewById(R.id.chatNameEditText);
    editTextChatName.setText(chatName);

    final EditText editTextChatMessage = dialogView.findViewById(R.id.chatMessageEditText);
    editTextChatMessage.setText(qsl);

    builder.setPositiveButton("Send", (DialogInterface dialogInterface, int i) -> {
              chatCallsign = editTextChatCallsign.getText().toString().trim().toUpperCase();
              chatName = editTextChatName.getText().toString().trim();
              chatMessage = editTextChatMessage.getText().toString().trim();

              // The callsign must match the pattern, for example "R1ABC" or "UA3ABC/P", and a name
              // must be given. Otherwise a toast appears and nothing is sent or saved. The dialog
              // closes either way.
              if(!chatCallsign.matches("[A-Z]*\\d?\\S?[A-Z]{1,2}\\d{1,3}[A-Z]{1,4}\\S?\\w?")
                  || chatName.length() == 0){
                Toast.makeText(context, "All fields must be filled", Toast.LENGTH_LONG).show();
              } else {
                // A typed line break becomes a <br/> tag before upload.
                chatMessage = chatMessage.replace("\n", "<br/>");

                // An empty message is not sent, but the callsign and name are still saved.
                if(chatMessage.length() != 0){
                  sendMessageToServer();
                }

                SharedPreferences.Editor editor = appSettings.edit();
                editor.putString(APP_PREFERENCES_CHATCALL, chatCallsign);
                editor.putString(APP_PREFERENCES_CHATNAME, chatName);
                editor.apply();
              }
            }
    );

    builder.setNegativeButton("Cancel", (DialogInterface dialog, int i) -> {});

    builder.setCancelable(true);
    builder.setOnCancelListener(dialog -> {} );

    builder.show();
  }

  //==========================================================================================
  private static void getChat(){
    // A fresh list is made on each call. The adapter is replaced only when the response has a
    // body.
    chatPostsInRecyclerView = new ArrayList<>();
    String baseUrl = BASE_URL + "/";

    // The station chat sits under a path made from the station callsign, lower-cased with slashes
    // turned into dashes, so "R1ABC/P" gives the base plus "r1abc-p/".
    if(currentChat.equals("chat") && station != null){
      baseUrl += station.toLowerCase().replace("/", "-") + "/";
    }

    retrofit = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    networkInterface = retrofit.create(NetworkInterface.class);

    // The station chat and the talks feed use different endpoints of the same interface.
    Call<List<ChatPost>> call = currentChat.equals("chat") ? networkInterface.getStationChat() : networkInterface.getTalks();
    call.enqueue(new Callback<List<ChatPost>>() {
      @Override
      public void onResponse(Call<List<ChatPost>> call, Response<List<ChatPost>> response) {
        // Posts are copied field by field into view objects and shown through a new adapter. A
        // null body leaves the list on screen unchanged.
        if(response.body() != null){
          List<ChatPost> posts = response.body();

          for(int i=0; i< posts.size(); i++)
          {
            String name = posts.get(i).getName();
            String user = posts.get(i).getUser();
            String date = posts.get(i).getDate();
            String time = posts.get(i).getTime();
            String text = posts.get(i).getText();
            Boolean admin = posts.get(i).getAdmin();

            ChatPostToView chatPostToView = new ChatPostToView();
            chatPostToView.setName(name);
            chatPostToView.setUser(user);
            chatPostToView.setDate(date);
            chatPostToView.setTime(time);
            chatPostToView.setText(text);
            chatPostToView.setAdmin(admin);

            chatPostsInRecyclerView.add(chatPostToView);
          }

          chatAdapter = new ChatAdapter(context, chatPostsInRecyclerView);
          recyclerView.setAdapter(chatAdapter);
        }
      }

      @Override
      public void onFailure(Call<List<ChatPost>> call, Throwable t) {
        Log.i("QTH_now_getchat_error", t.toString());
      }
    });

    // Stops the swipe spinner as soon as the request is queued, without waiting for the answer.
    swipeContainer.setRefreshing(false);
  }

  //============================
  public static String getCurrentChat() {
    return currentChat;
  }

  public static String getChatCallsign() {
    return chatCallsign;
  }

  //================================================================
  private static void sendMessageToServer() {
    retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())
            .build();

    networkInterface = retrofit.create(NetworkInterface.class);

    Call<String> call;
    // Station chat posts carry the token and station. Otherwise the message goes to talks with
    // only the callsign, name and text.
    if(currentChat.equals("chat") && !"".equals(station)){
      call = networkInterface.sendMessage(new ChatMessageData(token, chatCallsign, chatName, chatMessage, station));
    } else {
      call = networkInterface.sendMessage(new ChatMessageDataTalks(chatCallsign, chatName, chatMessage));
    }
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(Call<String> call, Response<String> response) {
        // Any non-null reply body counts as success and reloads the current feed.
        if(response.body() != null){
          getChat();
        } else {
          Toast.makeText(context, "No answer from the server", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t) {
        Log.i("QTH_now_upload_error", t.toString());

        Toast.makeText(context, "Error of uploading message to the server", Toast.LENGTH_LONG).show();
      }
    });
  }

  //===============================================================================
  public void loginToServerForToken(){
    // The login LED is grey while the request runs. It turns green only when a token comes back,
    // and red when there is no body or token, or the call fails.
    setLed(ledLogin, GREY);

    // Uses the shared OkHttp client, as do the upload and the elevation lookup.
    retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .client(okHttpClient)
            .build();

    networkInterface = retrofit.create(NetworkInterface.class);

    Call<LoginResult> call = networkInterface.login(new LoginData(login, password));
    call.enqueue(new Callback<LoginResult>() {
      @Override
      public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
        // The token is cleared before the answer is read, so a rejected login also drops an
        // earlier token.
        token = "";

        if(response.body() != null && response.body().getToken() != null){
          token = response.body().getToken();
          setLed(ledLogin, GREEN);

          // The station callsign is read from the login answer's settings and shown as the chat
          // heading. getChat and sendMessageToServer then use it.
          station = response.body().getSettings().getStation().getCallsign();
          textChatStation.setText(station);
        } else {
          setLed(ledLogin, RED);
        }
      }

      @Override
      public void onFailure(Call<LoginResult> call, Throwable t) {
        setLed(ledLogin, RED);

        Log.i("QTH_now_login_error", t.toString());
      }
    });
  }

  //============================================================================
  private void SendLocationDataToServer() {
      // The server LED goes grey while the upload runs. Any HTTP response turns it green, and then
      // a null body or a failure turns it red.
      setLed(ledServer, GREY);

      retrofit = new Retrofit.Builder()
              .baseUrl(BASE_URL)
              .addConverterFactory(GsonConverterFactory.create(gson))
              .addConverterFactory(ScalarsConverterFactory.create())
              .client(okHttpClient)
              .build();

      networkInterface = retrofit.create(NetworkInterface.class);

      Double[] coords = {currentLocation.getLatitude(), currentLocation.getLongitude()};

      // The callsign is withheld unless showMapCallsign differs from "0". The comment field is
      // sent empty.
      String callsign = "";
      if(!showMapCallsign.equals("0")){
        callsign = mapCallsign;
      }

      // The token goes along too and is empty when there is no login.
      Call<LocationResult> call = networkInterface.sendLocation(new LocationData(token, callsign, "", coords));
      call.enqueue(new Callback<LocationResult>() {
        @Override
        public void onResponse(Call<LocationResult> call, Response<LocationResult> response) {
          // A response from the server hides the offline label that OfflineRdaDetection shows.
          setLed(ledServer, GREEN);
          textOffline.setVisibility(View.INVISIBLE);

          // A body without a qth part leaves the panel as it was.
          if(response.body() != null){
            if(response.body().getQth() != null){
              qthTitle1 = "";
              qthTitle2 = "";
              qthValue1 = "";
              qthValue2 = "";

              List<String> titles = response.body().getQth().getFields().getTitles();
              List<String> values = response.body().getQth().getFields().getValues();

              // With a non-empty list, indexes 0 and 1 are read from both titles and values, so
              // the server has to send at least two entries. Nulls become empty strings.
              if(titles.size() != 0)
              {
                qthTitle1 = titles.get(0);
                qthTitle2 = titles.get(1);
                qthValue1 = values.get(0);
                qthValue2 = values.get(1);

                if(qthTitle1 == null) qthTitle1 = "";
                if(qthTitle2 == null) qthTitle2 = "";
                if(qthValue1 == null) qthValue1 = "";
                if(qthValue2 == null) qthValue2 = "";
              }

              // "-----" as the first value means no district. The first pair is blanked, so the
              // panel shows the locator-only layout.
              if(qthValue1.equals("-----"))
              {
                qthTitle1 = "";
                qthValue1 = "";
              }

              UpdateQthDataWebView();
            }
          } else {
            Log.i(TAG, "QTH = null");
            setLed(ledServer, RED);
            // Without a server body, districts come from the local polygons instead, as they do on
            // failure.
            OfflineRdaDetection();
            UpdateQthDataWebView();
          }
        }

        @Override
        public void onFailure(Call<LocationResult> call, Throwable t) {
          setLed(ledServer, RED);
          OfflineRdaDetection();
          UpdateQthDataWebView();
          Log.i(TAG, "_upload_error" + t.toString());
        }
      });
  }

  //============================================================================
  private void GetElevation() {
    // Clears the old altitude first, so the panel omits ALT until a new value arrives, and redraws
    // the panel once it does. The query has the form "lat,lon", for example "55.75,37.61". Only
    // the first result is used.
    setLed(ledServer, GREY);
    elevation = "";

    retrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL_ELEVATION)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addConverterFactory(ScalarsConverterFactory.create())
            .client(okHttpClient)
            .build();

    networkInterface = retrofit.create(NetworkInterface.class);

    String location = "" + currentLocation.getLatitude() + ",";
    location += currentLocation.getLongitude();

    Call<ElevationResult> call = networkInterface.getElevation(location);
    call.enqueue(new Callback<ElevationResult>() {
      @Override
      public void onResponse(Call<ElevationResult> call, Response<ElevationResult> response) {
        setLed(ledServer, GREEN);

        // A null body clears the altitude, and the panel is redrawn either way. A failure leaves
        // ALT out until the next fix.
        if(response != null){
          if(response.body() != null){
            elevation = response.body().getResults().get(0).getElevation();
          } else {
            elevation = "";
          }
        }else {
          elevation = "";
        }

        UpdateQthDataWebView();
      }

      @Override
      public void onFailure(Call<ElevationResult> call, Throwable t) {
        setLed(ledServer, RED);

        Log.i(TAG, "_ElevationResult_error" + t.toString());
      }
    });
  }

  //=========================================
  private void UpdateQthDataWebView() {
    // Each redraw retries the login while there is no token but credentials exist.
    if(token.length() == 0 && login.length() != 0 && password.length() != 0){
      loginToServerForToken();
    }

    // The layer flags start off and are switched on below according to the first title.
    viewOnMapRdaRafa = "0";
    viewOnMapWaip = "0";
    viewOnMapWab = "0";

    // s is the HTML for the first value. The branches below may rebuild it with line breaks.
    String s = TextUtils.htmlEncode(qthValue1);

    // Sizes are CSS pixels. fontSize1 and mt1 style the first value, mt2 the RAFA title, mt3 the
    // locator and coordsPaddingTop the coordinate row.
    int fontSize1 = 40;
    int fontSize2 = 20;
    int mt1;
    int mt2;
    int mt3;

    int coordsPaddingTop;

    // Compact layout while the map is visible, roomier when it is hidden.
    if(webViewMap.isShown()){
      // Values longer than five characters get 36 px instead of 40.
      int fontSizeShort = qthValue1.length() > 5 ? 36 : 40;

      mt1 = 5;
      mt2 = 10;

      // A single long value of more than 12 characters is split by replacing the character at
      // index 11 with <br/>, so "MO-12 MO-13 MO-14" becomes "MO-12 MO-13<br/>MO-14".
      if(qthValue1.length() > 12 && qthValue2.length() == 0){
        s = "";
        coordsPaddingTop = 5;
        fontSize1 = 20;
        mt3 = 20;

        for(int i = 0; i < qthValue1.toCharArray().length; i++){
          char c = qthValue1.toCharArray()[i];

          if(i == 11) {
            s += "<br/>";
          } else {
            s += TextUtils.htmlEncode(String.valueOf(c));
          }
        }
      } else {
        coordsPaddingTop = 10;
        mt3 = 40;
      }

      // A second value sets 20 here, which the else branch below turns into the top margin. For
      // "MO-12" with a RAFA value, mt1 ends as 20, mt3 as 20 and the font as 40.
      if(qthValue2.length() != 0){
        mt3 = 20;
        fontSize1 = 20;
      }

      // A long first value with a second value is also split at index 11, in a 36 px font with
      // tight 5 px margins.
      if(qthValue1.length() > 12 && qthValue2.length() != 0){
        coordsPaddingTop = 5;

        s = "";
        for(int i = 0; i < qthValue1.toCharArray().length; i++){
          char c = qthValue1.toCharArray()[i];

          s += i == 11 ? "<br/>" : TextUtils.htmlEncode(String.valueOf(c));
        }

        fontSize1 = 36;
        mt2 = 5;
        mt3 = 5;
      } else {
        // The value's top margin takes the font size chosen above
        mt1 = fontSize1;
        fontSize1 = fontSizeShort;
      }

      // Without a district title only the larger locator block is shown, so the coordinate row
      // moves down to 50 px.
      if(!qthTitle1.equals("RDA") && !qthTitle1.equals("WAIP") && !qthTitle1.equals("WAB")) {
        coordsPaddingTop = 50;
      }

      fontSize2 = 16;
    } else {
      // With the map hidden, a value longer than five characters puts each space-separated code on
      // its own line, so "MO-12 MO-13" becomes "MO-12<br/>MO-13".
      if (qthValue1.length() > 5) {
        s = "";
        for (int i = 0; i < qthValue1.toCharArray().length; i++) {
          char c = qthValue1.toCharArray()[i];
          s += c == ' ' ? "<br/>" : TextUtils.htmlEncode(String.valueOf(c));
        }
      }

      // Only the coordinate padding differs: 15 px for a long first value with a second value, 40
      // px otherwise.
      if(qthValue1.length() > 12 && qthValue2.length() != 0){
        coordsPaddingTop = 15;
        mt1 = 40;
        mt2 = 40;
        mt3 = 40;
      } else {
        coordsPaddingTop = 40;
        mt1 = 40;
        mt2 = 40;
        mt3 = 40;
      }
    }

    // The whole page is rebuilt and reloaded on each call. The QTH values and the elevation are
    // HTML-escaped. The locator and coordinate strings come from this class's own formatting.
    String html = "<html><head><style type=\"text/css\">";
    html += "body{color: #fff; text-align: center;}\n"
            + ".data{color: #ffffff; font-size: " + fontSize1 + "px; font-weight: bold; margin-top: " + mt1 + "px;}\n"
            + ".title2{color: #919191; font-size: 8px; font-style: italic; margin-top: " + mt2 + "px;}\n"
            + ".data2{color: #bbbbbb;  font-weight: " + (webViewMap.isShown() ? "normal" : "bold") + "; font-size: " + fontSize2 + "px; }\n"
            + "#locator{color: #ffffff; font-size: " + (webViewMap.isShown() ? "20" : "24") + "px; font-weight: bold; margin-top: " + mt3 + "px;}\n"
            + "#locator8{color: #bbbbbb; font-size: 14px; margin-left: 5px; }\n"
            + "#coords{color: #FAEF92; font-size: 14px;  display: block; margin-top:" + coordsPaddingTop + "px; }\n"
            + ".coords_title{color: #777; font-size: 10px; margin: 0 5px 0 20px;}\n"
            + "#only_locator{color: #ffffff; font-size: 36px; font-weight: bold; margin-top: 50px; }\n"
            + "#only_locator8{color: #bbbbbb; font-size: 16px; margin-left: 5px; }\n"
            + "</style></head><body>";

    // WAIP and WAB show the value with the locator and enable both of those map layers. RDA adds
    // the RAFA line when a second value exists and enables the RDA/RAFA layer. Any other title
    // shows only the locator.
    switch (qthTitle1)
    {
      case("WAIP"):
      case("WAB"):
        html += "<div class=\"data\">" + TextUtils.htmlEncode(qthValue1) + "</div><div id=\"locator\">" + locator + "<span id=\"locator8\">" + locator8 + "</span></div>";

        viewOnMapWaip = "1";
        viewOnMapWab = "1";
        break;
      case("RDA"):
        if(qthValue2.length() != 0){
          html += "<div class=\"data\">" + s + "</div><div class=\"title2\">RAFA</div><div class=\"data2\">" + TextUtils.htmlEncode(qthValue2) + "</div>\n"
                  + "<div id=\"locator\">" + locator + "<span id=\"locator8\">" + locator8 + "</span></div>";
        } else {
          html += "<div class=\"data\">" + s + "</div>\n"
                  + "<div id=\"locator\">" + locator + "<span id=\"locator8\">" + locator8 + "</span></div>";
        }

        viewOnMapRdaRafa = "1";
        break;
      default:
        html += "<div id=\"only_locator\">" + locator + "<span id=\"only_locator8\"> " + locator8 + "</span></div>";
    }

    html += "<div id=\"coords\">"
            + "<span class=\"coords_title\">LAT</span>" + latitude
            + "<span class=\"coords_title\">LON</span>"  + longitude;

    // ALT is appended only once GetElevation has a value, for example "ALT 152m".
    if(elevation.length() != 0) {
      html += "<span class=\"coords_title\">ALT</span>"  + TextUtils.htmlEncode(elevation) + "m";
    }

    html += "</div></body></html>";

    webViewQthData.loadDataWithBaseURL(null, html,"text/html", "en_US", null);

    if (currentLocation != null) {
      String javaScriptCode;

      // Map calls need a fix. The position goes first, then the layer flags set above reach the
      // page through updateMap.
      if(centerMap){
        javaScriptCode = "updateView(" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ");";
      } else {
        javaScriptCode = "updateViewWithoutCenter(" + currentLocation.getLatitude() + ", " + currentLocation.getLongitude() + ");";
      }

      webViewMap.evaluateJavascript(javaScriptCode, null);

      javaScriptCode = "updateMap(" + viewOnMapRdaRafa + ", " + viewOnMapWaip + ", " + viewOnMapWab + ", " + viewOnMapLocator + ");";
      webViewMap.evaluateJavascript(javaScriptCode, null);
    }
  }

  //===========================================================================
  private void buildLocationCallback() {
    // Each fix starts the elevation lookup and the upload, both asynchronous, and updates the
    // display strings in between. The panel is redrawn when their answers arrive.
    locationCallback = new LocationCallback() {
      @Override
      public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
        super.onLocationResult(locationResult);

        currentLocation = locationResult.getLastLocation();

        GetElevation();

        // Retrofit answers are delivered later on the main thread, so the redraws they trigger see
        // the new coordinates and locator set here.
        UpdateLocationUi();

        //-----------------------------------------------
        SendLocationDataToServer();
      }
    };
  }

  //==========================================================
  private void UpdateLocationUi() {
    // Builds the time line, locator and coordinate strings from currentLocation. A null fix leaves
    // them as they were.
    if (currentLocation != null)  {
      latitudeMinSec = convertLatitude(currentLocation.getLatitude());
      longitudeMinSec = convertLongitude(currentLocation.getLongitude());

      // The time comes from the fix and the date from the device clock, both in GMT, for example
      // "14:05z" followed by the day, the month name and the year.
      SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      gpsTime = sdf.format(currentLocation.getTime());

      sdf = new SimpleDateFormat("dd MMMM yyyy");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      gpsDate = sdf.format(new Date());

      String s = gpsTime + "z   " + gpsDate;

      gpsTimeView.setText(s);

      CoordsToLocator(currentLocation);

      // Displayed decimal coordinates are capped at 12 characters. For example, "55.755123456789"
      // is shown as "55.755123456".
      latitude = convertLatitude(currentLocation.getLatitude());
      if(!formatGps.equals("MinSec") && latitude.length() > 12) {
        latitude = latitude.substring(0,12);
      }

      longitude = convertLongitude(currentLocation.getLongitude());
      if(!formatGps.equals("MinSec") && longitude.length() > 12) {
        longitude = longitude.substring(0,12);
      }
    }
  }

  //=====================================================================
  private void buildLocationSettingsRequest() {
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
    builder.addLocationRequest(locationRequest);

    locationSettingsRequest = builder.build();
  }

  private void buildLocationRequest() {
    // GPS update interval
    intervalMain = 1000*10;
    // Fastest update interval
    intervalShort = 1000*8;

    locationRequest = LocationRequest.create();
    locationRequest.setInterval(intervalMain);
    locationRequest.setFastestInterval(intervalShort);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }

  //========================================================================
  private void stopLocationUpdates() {
    // There is nothing to remove unless startLocationUpdates ran. The flag clears only when
    // removal completes.
    if (!isLocationUpdatesActive) {
      return;
    }

    fusedLocationClient.removeLocationUpdates(locationCallback)
      .addOnCompleteListener(this, new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          isLocationUpdatesActive = false;
        }
      });
  }

  //===========================================================================================
  @SuppressLint("MissingPermission")
  private void startLocationUpdates() {
    isLocationUpdatesActive = true;

    setLed(ledGps, GREY);

    // The GPS LED follows the settings check: grey while pending, green when the settings allow
    // the request and red when they do not.
    settingsClient.checkLocationSettings(locationSettingsRequest)
      .addOnSuccessListener(this, locationSettingsResponse -> {
        setLed(ledGps, GREEN);

        // Without fine or coarse location permission, no updates are requested and no message is
        // shown, although the LED is already green.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          return;
        }

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
      })
      .addOnFailureListener(this, e -> {
        setLed(ledGps, RED);

        // A settings failure is cast to ApiException. Its status code chooses between asking the
        // user to change settings and giving up with a toast.
        int statusCode = ((ApiException) e).getStatusCode();

        switch (statusCode) {
          case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:

            // Location settings are not satisfied, but this can be fixed by showing the user a dialog
            try {

              // Show the dialog by calling startResolutionForResult()
              ResolvableApiException rae = (ResolvableApiException) e;
              rae.startResolutionForResult(MainActivity.this, CHECK_SETTINGS_CODE);
            }
            catch (IntentSender.SendIntentException sie) {
              sie.printStackTrace();
            }
            break;

          case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            String errorMessage = "Ajust location settings on your device";
            Toast.makeText(MainActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            // Clearing the flag here makes a later stopLocationUpdates return early.
            isLocationUpdatesActive = false;
        }

        // Refreshes the display strings from any earlier fix after a failed check.
        UpdateLocationUi();
      });
  }

  //==========================================================
  private void ReadSharedPreferences() {
    // Defaults are empty for the callsign, comment, credentials, chat identity and district
    // selection, "0" for the callsign flag and map size, "en" for language and "MinSec" for the
    // GPS format.
    mapCallsign = appSettings.getString(APP_PREFERENCES_MAPCALLSIGN, "");
    mapComment = appSettings.getString(APP_PREFERENCES_MAPCOMMENT, "");

    showMapCallsign = appSettings.getString(APP_PREFERENCES_SHOW_MAPCALLSIGN, "0");

    login = appSettings.getString(APP_PREFERENCES_LOGIN, "");
    password = appSettings.getString(APP_PREFERENCES_PASSWORD, "");

    language = appSettings.getString(APP_PREFERENCES_LANGUAGE, "en");

    chatCallsign = appSettings.getString(APP_PREFERENCES_CHATCALL, "");
    chatName = appSettings.getString(APP_PREFERENCES_CHATNAME, "");

    selectedRda = appSettings.getString(APP_PREFERENCES_SELECTEDRDA, "");
    formatGps = appSettings.getString(APP_PREFERENCES_FORMATGPS, "MinSec");
    maxMap = appSettings.getString(APP_PREFERENCES_MAXMAP, "0");

    // A stored null or empty format falls back to "MinSec", because the converters compare it with
    // equals.
    if(formatGps == null){
      formatGps = "MinSec";
    }

    if(formatGps.length() == 0){
      formatGps = "MinSec";
    }

    phoneMapsVersion = appSettings.getString(APP_PREFERENCES_PHONERDAMAPS, "- - - - -");
  }

  //===========================================
  private void setLed(TextView ledTextView, String color) {
    // Only GREEN and RED pick coloured drawables. Any other value, GREY included, picks grey.
    switch (color){
      case (GREEN):
        ledTextView.setBackgroundResource(R.drawable.my_button_green);
        break;
      case (RED):
        ledTextView.setBackgroundResource(R.drawable.my_button_red);
        break;
      default:
        ledTextView.setBackgroundResource(R.drawable.my_button_grey);
        break;
    }
  }

  //---------------------------------
  /* Convert decimal longitude to EAST-WEST degree\min\sec string */
  private String convertLongitude(double longitude) {
    // With MinSec, E or W comes from the sign and the magnitude goes to doubleToDegree, so -37.6
    // gives "W 37° 36′ 0″". Otherwise Java's double text is used, for example "-37.6".
    StringBuilder builder = new StringBuilder();

    if (formatGps.equals("MinSec")) {
      if (longitude < 0) { builder.append("W "); }
      else { builder.append("E "); }

      builder.append(doubleToDegree(longitude));
    } else {
      builder.append(longitude);
    }

    return builder.toString();
  }

  //----------------------------------
  /* Convert decimal latitude to NORTH-SOUTH degree\min\sec string */
  private String convertLatitude(double latitude) {
    // Works like convertLongitude with N or S, so 55.755 gives "N 55° 45′ 18″".
    StringBuilder builder = new StringBuilder();

    if (formatGps.equals("MinSec")) {
      if (latitude < 0) { builder.append("S "); }
      else { builder.append("N "); }

      builder.append(doubleToDegree(latitude));
    } else {
      builder.append(latitude);
    }

    return builder.toString();
  }

  //---------------------------------
  /* Convert double to degree, min, sec string */
  private static String doubleToDegree(double coord) {
    // coord % 1 keeps the sign in Java, so the absolute value is taken after scaling to minutes.
    int deg = (int) Math.abs(coord);
    double tempMin = Math.abs((coord%1)*60);
    int min = (int) tempMin;
    // Seconds are rounded, not truncated. 55.755 gives 45.3 minutes, so 45′ and round(0.3 × 60) =
    // 18″.
    int sec = (int) Math.round(((tempMin % 1) * 60));
    // 59.5 seconds and more round up to the next minute
    if(sec == 60) { sec = 0; min++; }
    // A carry can roll over twice. 10.99999 gives 59′ 60″, which becomes 60′ 0″ and then 11° 0′
    // 0″.
    if(min == 60) { min = 0; deg++; }

    return String.format("%d\u00B0 %d\u2032 %d\u2033", deg, min, sec);
  }

  //----------------------------------------------
  private void CoordsToLocator(Location loc) {
    // Builds a Maidenhead locator: 20° × 10° fields as letters, 2° × 1° squares as digits and
    // subsquares in 24ths as letters, then two finer digits in locator8.
    locator = "";
    locator8 = "";

    // Shifting by 180 and 90 makes both values non-negative. Longitude comes first in each pair.
    float lon = (float) loc.getLongitude() + 180;
    float lat = (float) loc.getLatitude() + 90;

    // For 55.76 N, 37.61 E, 217.61/20 = 10.88 gives K and 145.76/10 = 14.58 gives O. The fractions
    // times 10 give 8 and 5, times 24 give about 19.3 (T) and 18.2 (S), and times 10 give 3 and 2.
    // The result is KO85TS with 32.
    float xx1 = lon / 20;
    float yy1 = lat / 10;
    locator += "ABCDEFGHIJKLMNOPQRSTUVWX".charAt((int) xx1);
    locator += "ABCDEFGHIJKLMNOPQRSTUVWX".charAt((int) yy1);

    xx1 = (xx1 - (int) xx1) * 10;
    yy1 = (yy1 - (int) yy1) * 10;
    locator += (int) xx1;
    locator += (int) yy1;

    xx1 = (xx1 - ((int) xx1)) * 24;
    yy1 = (yy1 - ((int) yy1)) * 24;
    locator += "ABCDEFGHIJKLMNOPQRSTUVWX".charAt((int) xx1);
    locator += "ABCDEFGHIJKLMNOPQRSTUVWX".charAt((int) yy1);

    xx1 = (xx1 - ((int) xx1)) * 10;
    yy1 = (yy1 - ((int) yy1)) * 10;
    locator8 += (int) xx1;
    locator8 += (int) yy1;
  }

  //========================================================================================================
  //============================ SCREENSHOT ================================================================
  //========================================================================================================
  public void takeScreenshot() {
    // Draws the whole window into an RGB_565 bitmap, so the image has 16-bit colour and no alpha.
    View rootView = findViewById(android.R.id.content).getRootView();
    Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.RGB_565);
    Canvas canvas = new Canvas(bitmap);
    rootView.draw(canvas);

    // Saves under Pictures/Screenshots on external storage and creates the folder when it is
    // missing.
    String path = Environment.getExternalStorageDirectory() + "/Pictures/Screenshots/";
    File folder = new File(path);

    if (!folder.exists()) {
      folder.mkdirs();
    }

    DateFormat dateFormat = new SimpleDateFormat("ddMMMMyyyy_HHmmss");
    String date = dateFormat.format(new Date());

    String imageName = "";

    // The name starts with the first QTH value when there is one, so "MO-12 MO-13" gives
    // "MO-12_MO-13_" followed by the timestamp and ".jpg".
    if(!"".equals(qthValue1)){
      imageName = qthValue1.replace(" ", "_") + "_" + (date + ".jpg");
    } else {
      imageName = date + ".jpg";
    }

    File imageFile = new File(path, imageName);

    OutputStream fout;
    try {
      fout = new FileOutputStream(imageFile);
      // Writes a JPEG at quality 100. Any exception, including a failed write, is shown as a toast
      // with its text.
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
      fout.flush();
      fout.close();

      Toast.makeText(MainActivity.this, "Screenshot saved", Toast.LENGTH_SHORT).show();

      // Announces the file so gallery apps can list it.
      galleryAddPic(imageFile.getAbsolutePath());
    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the media scanner, through a broadcast carrying the file's URI, to index the saved image.
   */
  private void galleryAddPic(String imagePath) {
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    File file = new File(imagePath);
    Uri contentUri = Uri.fromFile(file);
    mediaScanIntent.setData(contentUri);
    this.sendBroadcast(mediaScanIntent);
  }

  //===============================================================
  private void ClearLocationData() {
    // Resets the visible state on resume: empty time and panel, talks feed selected and all three
    // LEDs grey until new results arrive.
    gpsTimeView.setText("");
    webViewQthData.loadDataWithBaseURL(null, "","text/html", "en_US", null);

    currentChat = "talks";

    setLed(ledGps, GREY);
    setLed(ledLogin, GREY);
    setLed(ledServer, GREY);
  }

  //===============================================================================
  private void CheckRdaMaps(){
    // Uses its own Retrofit instance and leaves the shared fields of the other requests alone.
    Retrofit retrofitMaps = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

    NetworkInterface mapsInterface = retrofitMaps.create(NetworkInterface.class);

    Call<String> call = mapsInterface.getMapsInfo();
    call.enqueue(new Callback<String>() {
      @Override
      public void onResponse(Call<String> call, Response<String> response) {
        if (response.body() != null){
          serverMapsVersion = response.body();

          // Marks the settings icon when the phone has a recorded maps version that differs from
          // the server's answer. An unknown phone version never marks it.
          if(!phoneMapsVersion.equals("- - - - -") && !phoneMapsVersion.equals(serverMapsVersion)){
            iconSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings_new));
          } else {
            iconSettings.setImageDrawable(getResources().getDrawable(R.drawable.ic_settings));
          }
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t) {
        Log.i(TAG, "getMapInfo_error " + t.toString());
      }
    });
  }

  //==============================================
  @Override
  protected void onPause() {
    super.onPause();

    // Location updates stop while the activity is paused and restart in onResume.
    stopLocationUpdates();
  }

  /**
   * Reloads settings first, because SetIconViewOnMap, MakeSelectedRdaMaps and SwitchMap read the
   * values ReadSharedPreferences loads.
   */
  @Override
  protected void onResume() {
    super.onResume();

    ReadSharedPreferences();

    SetIconViewOnMap();

    MakeSelectedRdaMaps();

    ClearLocationData();

    SwitchMap();

    // Asynchronous. Its answer only changes the settings icon.
    CheckRdaMaps();

    // The token is dropped on each resume and fetched again when credentials exist, so changed
    // credentials take effect.
    token = "";
    if(login.length() != 0 && password.length() != 0){
      loginToServerForToken();
    }

    // Started last, after the polygons are loaded and the login is queued.
    startLocationUpdates();
  }

  /**
   * Shows the active marker icon when showMapCallsign is "1", the plain one otherwise.
   */
  private void SetIconViewOnMap() {
    if(showMapCallsign.equals("1")) {
      iconViewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.icon_marker_active));
    } else {
      iconViewOnMap.setImageDrawable(getResources().getDrawable(R.drawable.icon_marker));
    }
  }

  @Override
  public void onBackPressed() {
    if(backPressToExit) {
      super.onBackPressed();
      return;
    } else {
      // On the chat tab, back returns to the QTH tab instead of arming exit.
      if(layoutChat.getVisibility() == View.VISIBLE)
      {
        layoutQthNow.setVisibility(View.VISIBLE);
        layoutChat.setVisibility(View.GONE);
        btnQthNow.setTextColor(context.getResources().getColor(R.color.colorWhite));
        btnChat.setTextColor(context.getResources().getColor(R.color.colorGrey));
      } else {
        this.pressBackTwice();
      }
    }
  }

  /**
   * Arms exit for 2000 ms. A second back press within that time calls the default handler.
   */
  private void pressBackTwice() {
    this.backPressToExit = true;

    Toast.makeText(this, getResources().getString(R.string.back_button_text), Toast.LENGTH_SHORT).show();

    // Handler() with no argument binds to the current thread's looper, here the main thread.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        backPressToExit = false;
      }
    }, 2000);
  }

  //======================================
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(newBase);

    // Copies the base configuration with fontScale set to 1.0, so the system font-size setting
    // does not scale the app's text. The override has to be applied before the activity's
    // resources are first used.
    Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
    configuration.fontScale = 1.0f;

    applyOverrideConfiguration(configuration);
  }


  /**
   * The SSLContext lookup only tests whether TLS 1.2 is available. ProviderInstaller asks Google
   * Play services to install an up-to-date security provider. Failures are only logged.
   */
  public static void initializeSSLContext(Context mContext){
    try {
      SSLContext.getInstance("TLSv1.2");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    try {
      ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
    } catch (GooglePlayServicesRepairableException e) {
      e.printStackTrace();
    } catch (GooglePlayServicesNotAvailableException e) {
      e.printStackTrace();
    }
  }
}
