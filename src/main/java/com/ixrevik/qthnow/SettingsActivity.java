/*
 * Manages the app's settings screen: the login, the password and the GPS format are loaded from
 * the "QTHnow_settings" preferences and written back on save. It also lets the user pick map
 * regions from a grid of toggle buttons and download one map file per region name. A repeating
 * timer starts one download each time the previous response has been handled. The timer and the
 * network callbacks share counter, readyForNextFile, file and filesDownloaded. The phone's map
 * version is set to the server's version only after all 85 files are saved, and the server's
 * version comes from a request made at the end of onCreate.
 */
package com.ixrevik.qthnow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixrevik.qthnow.network.NetworkInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Tracks whether the password is shown in clear text; toggleViewPassword flips it and changes
     * the field's input type to match.
     */
    public boolean viewPasswordStatus = false;

    private static final String TAG = "QTHnow";

    /**
     * Read from a system property at class load, falling back to the built-in address; both
     * Retrofit builders use it as the base URL.
     */
    private static final String BASE_URL  = System.getProperty("qthnow.maps_server", "https://maps-server.example");

    private SharedPreferences       appSettings;
    private SharedPreferences.Editor editor;
    private EditText                 editLoginText, editPasswordText;
    private ImageView                 viewPasswordButton;
    private RadioButton radioNumbers, radioMinSec;
    private TextView textPhoneRdaMaps, textServerRdaMaps, textSelectedRda;
    private ImageView  redRoundMark;
    private LinearLayout layoutSelectedBlock;

    /**
     * "- - - - -" is the placeholder that means no complete map set is on the phone.
     * serverMapsVersion stays empty until the version request returns a body, and the download
     * finish check needs it to be non-empty.
     */
    private String phoneMapsVersion = "", serverMapsVersion = "";

    private String formatGps;
    private String selectedRda = "";
    private Gson gson;

    /**
     * Static, so it is shared by every instance of this screen; onCreate replaces it with a new
     * list built from the saved "selected_rda" string. It holds upper-case region names.
     */
    private static ArrayList<String> selectedRdaArray;

    private float screenScale;
    private TextView errorText;

    private Timer timer;
    /**
     * Counts files written to disk, not requests started; only it is compared with
     * rdaFileNames.length to decide that the whole set is present.
     */
    private Integer filesDownloaded = 0;

    /**
     * 85 region names, each both the stem of a ".geojson" file and the label of a grid button; a
     * button's view id is its index here.
     */
    private final String[] rdaFileNames = {
            "ad",  "al",  "am",  "ao",  "ar",  "ba",  "bo",  "br",  "bu",  "cb",
            "ck",  "cn",  "cu",  "da",  "ea",  "ga",  "ha",  "hk",  "hm",  "in",
            "ir",  "iv",  "ka",  "kb",  "kc",  "ke",  "kg",  "ki",  "kk",  "kl",
            "km",  "kn",  "ko",  "kr",  "ks",  "kt",  "ku",  "lo",  "lp",  "ma",
            "md",  "mg",  "mo",  "mr",  "mu",  "nn",  "no",  "ns",  "nv",  "ob",
            "om",  "or",  "pe",  "pk",  "pm",  "ps",  "ra",  "rk",  "ro",  "sa",
            "se",  "sl",  "sm",  "so",  "sp",  "sr",  "st",  "sv",  "ta",  "tb",
            "tl",  "tn",  "to",  "tu",  "tv",  "ud",  "ul",  "vg",  "vl",  "vo",
            "vr",  "ya",  "yn",  "yr",  "zk"
    };

    /**
     * Index of the next name to request; the timer task raises it as soon as a request is started.
     */
    private Integer counter = 0;
    /**
     * Acts as a gate between the timer and the network callbacks: the timer clears it when it
     * starts a request, and both callbacks set it again, so only one download is in flight at a
     * time.
     */
    private boolean readyForNextFile = true;
    /**
     * Target of the download in progress; it is set just before each request, and
     * writeResponseBodyToDisk writes to it when the response arrives.
     */
    private File file;

    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow()
                    .setNavigationBarColor(getResources().getColor(android.R.color.black));
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // определяем объекты активити
        errorText          = this.findViewById(R.id.errorText);
        ImageView backArrow = this.findViewById(R.id.iconBackArrow);
        Button clearButton = this.findViewById(R.id.buttonClearSettings);
        editLoginText      = this.findViewById(R.id.editLogin);
        editPasswordText   = this.findViewById(R.id.editPassword);
        viewPasswordButton = this.findViewById(R.id.viewPasswordButton);
        textPhoneRdaMaps   = this.findViewById(R.id.textPhoneRdaMaps);
        textServerRdaMaps  = this.findViewById(R.id.textServerRdaMaps);
        textSelectedRda    = this.findViewById(R.id.textSelectedRda);
        Button buttonDownloadRdaMaps = this.findViewById(R.id.buttonDownloadRdaMaps);
        Button buttonSelectRdaMaps = this.findViewById(R.id.buttonSelectRdaMaps);
        Button buttonSave       = this.findViewById(R.id.buttonSave);
        radioNumbers = this.findViewById(R.id.radioNumbers);
        radioMinSec = this.findViewById(R.id.radioMinSec);
        redRoundMark = this.findViewById(R.id.redRoundMark);
        layoutSelectedBlock = this.findViewById(R.id.layoutSelectedBlock);

        // инициализация настроек программы
        appSettings = getApplicationContext().getSharedPreferences("QTHnow_settings", MODE_PRIVATE);
        // This editor is kept and reused by the clear and save handlers and by the region dialog.
        // The download code replaces it with a fresh edit() before writing.
        editor           = appSettings.edit();
        editLoginText.setText(appSettings.getString("username", ""));
        editPasswordText.setText(appSettings.getString("password", ""));
        // если версия карт в телефоне не пуста - показываем блок выбранных областей
        phoneMapsVersion = appSettings.getString("phone_rda_maps", "- - - - -");
        textPhoneRdaMaps.setText(phoneMapsVersion);
        if (!phoneMapsVersion.equals("- - - - -")) {
            layoutSelectedBlock.setVisibility(LinearLayout.VISIBLE);
        }
        selectedRda = appSettings.getString("selected_rda", "");
        textSelectedRda.setText(appSettings.getString("selected_rda", ""));
        // по сохранённому формату GPS отмечаем нужную радио-кнопку
        formatGps = appSettings.getString("format_gps", "MinSec");
        // The clear handler stores an empty "format_gps", so this empty check is what brings a
        // cleared setting back to "MinSec" on the next load.
        if (formatGps == null) {
            formatGps = "MinSec";
        }
        if (formatGps.length() == 0) {
            formatGps = "MinSec";
        }
        if (formatGps.equals("Numbers")) {
            radioNumbers.setChecked(true);
            radioMinSec.setChecked(false);
        } else {
            radioMinSec.setChecked(true);
            radioNumbers.setChecked(false);
        }
        // Splitting the saved string on single spaces turns "AD KB" into AD and KB; an empty
        // string gives one empty element, which the OK handler later drops with trim().
        selectedRdaArray = new ArrayList<>();
        // парсим выбранные области в массив
        String[] rdaParts = selectedRda.split(" ");
        Collections.addAll(selectedRdaArray, rdaParts);

        // настраиваем сетевые настройки
        gson = new GsonBuilder().setLenient().create();

        // задаём настройки SSL
        MainActivity.initializeSSLContext(this.getApplicationContext());

        // обработчик нажатия на кнопку Очистить настройки
        clearButton.setOnClickListener(v -> {
            // Only the stored values are reset here; the text fields, radio buttons and labels on
            // screen keep what they show until the screen is opened again.
            editor.putString("password", "");
            editor.putString("username", "");
            editor.putString("format_gps", "");
            editor.putString("phone_rda_maps", "- - - - -");
            editor.putString("selected_rda", "");
            editor.apply();
            Toast.makeText(
                            this,
                            "Чисто",
                            Toast.LENGTH_LONG
                    )
                    .show();
        });

        // обработчик нажатия на кнопку СОХРАНИТЬ
        buttonSave.setOnClickListener(v -> saveSettings());

        // обработчик нажатия на картинку Назад (стрелка)
        backArrow.setOnClickListener(v -> onBackPressed());

        // обработчик скачивания карт РДА (с подтверждением в диалоге)
        buttonDownloadRdaMaps.setOnClickListener(v -> {
            View dialogView = View.inflate(this, R.layout.dialog_download_maps, null);
            AlertDialog.Builder downloadMapsDialog = new AlertDialog.Builder(SettingsActivity.this);
            downloadMapsDialog.setView(dialogView);
            downloadMapsDialog.setPositiveButton(getResources().getString(R.string.download_ru), (dialog, which) -> {
                // проверка наличия папки на карте памяти
                File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "QTHnowMaps");
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // устанавливаем версию карт телефона в пустое значение (сюда запишем актуальный номер в конце скачивания)
                phoneMapsVersion = "- - - - -";
                editor = appSettings.edit();
                editor.putString("phone_rda_maps", phoneMapsVersion);
                editor.apply();
                textPhoneRdaMaps.setText("0 of 85 maps");
                // each session starts again from the first name
                counter = 0;
                filesDownloaded = 0;
                // запускаем проверку конца сеанса скачивания файлов
                startFileEndChecker();
            });
            downloadMapsDialog.setNegativeButton(getResources().getString(R.string.cancel_ru), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) { }
            });
            downloadMapsDialog.setCancelable(true);
            downloadMapsDialog.setOnCancelListener(dialog -> {});
            downloadMapsDialog.show();
        });

        // обработчик выбора карт РДА
        buttonSelectRdaMaps.setOnClickListener(v -> {
            // The dialog layout is inflated anew on each click, so the grid is rebuilt each time
            // from the current contents of selectedRdaArray.
            View dialogView = View.inflate(this, R.layout.dialog_select_maps, null);
            LinearLayout layoutRdaButtons = dialogView.findViewById(R.id.layoutRdaButtons);
            // строим кнопки 15x6
            buildRdaButtons(layoutRdaButtons);
            AlertDialog.Builder setMapsDialog = new AlertDialog.Builder(SettingsActivity.this);
            setMapsDialog.setView(dialogView);
            setMapsDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The string is rebuilt from the list each time OK is pressed. For example,
                    // the list with an empty item, AD and KB gives " AD KB ", and trimming gives
                    // "AD KB". Cancelling keeps the list changes but does not save them.
                    selectedRda = "";
                    for(String rda : selectedRdaArray) {
                        selectedRda +=  rda + " ";
                    }
                    selectedRda = selectedRda.trim();
                    textSelectedRda.setText(selectedRda);
                    editor.putString("selected_rda", selectedRda);
                    editor.apply();
                }
            });
            setMapsDialog.setCancelable(true);
            setMapsDialog.setOnCancelListener(dialog -> {});
            setMapsDialog.show();
        });

        // Runs asynchronously; until it answers, the download finish check cannot mark the maps
        // current, because serverMapsVersion is still empty.
        GetRdaMapsInfo();
    }

    @SuppressLint("SetTextI18n")
    private void buildRdaButtons(LinearLayout layoutRdaButtons) {
        // count is the index into rdaFileNames across the whole grid. With 6 per row, rows 0 to 13
        // hold 84 buttons, and row 14 holds only index 84.
        Integer count = 0;
        // Add 6x15 buttons programmatically
        for (int y = 0; y < 15; y++) {
            TableRow tableRow = new TableRow(this);
            TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT,
                    TableRow.LayoutParams.WRAP_CONTENT
            );
            tableRow.setLayoutParams(tableParams);
            tableRow.setGravity(Gravity.CENTER);
            // задаём отступ между рядами кнопок
            int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
            tableRow.setPadding(0, 0, 0, marginBottom);
            for (int x = 0; x < 6; x++) {
                // add button programmatically
                TextView rdaButton = new TextView(this);
                // The id doubles as the index into rdaFileNames, which the click listener uses to
                // find the name to add or remove.
                rdaButton.setId(count);
                rdaButton.setText(rdaFileNames[count].toUpperCase());
                rdaButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                rdaButton.setBackgroundResource(R.drawable.my_button_white);
                // задаём ширину кнопки (35dp)
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, this.getResources().getDisplayMetrics());
                rdaButton.setWidth(width);
                // задаём отступ внутри кнопки (5dp)
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
                rdaButton.setPadding(0, padding, 0, padding);
                rdaButton.setGravity(Gravity.CENTER_HORIZONTAL);
                // задаём свойства лэйаута кнопки
                TableRow.LayoutParams params = new TableRow.LayoutParams(
                        TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                );
                // задаём отступ между кнопками (5dp)
                int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, this.getResources().getDisplayMetrics());
                params.setMargins(0, 0, margin, 0);
                // если в массиве выбранных кнопок найдена текущая - перекрашиваем
                if (selectedRdaArray.contains(rdaFileNames[count].toUpperCase())) {
                    // A tag of 1 marks a selected button and a null tag marks an unselected one;
                    // the click listener reads only whether the tag is null.
                    rdaButton.setTag(1);
                    rdaButton.setBackgroundResource(R.drawable.my_button_yellow);
                }
                // add button's click listener
                rdaButton.setOnClickListener(v -> {
                    // если была нажата ВЫБРАННАЯ ранее кнопка - перекрашиваем в белый, тэг делаем null
                    if(v.getTag() != null) {
                        // Removing by value drops the first matching name; the name is matched in
                        // upper case, as it is stored.
                        v.setTag(null);
                        v.setBackgroundResource(R.drawable.my_button_white);
                        // удаляем имя из массива выбранных регионов
                        selectedRdaArray.remove(rdaFileNames[v.getId()].toUpperCase());
                    } else { // иначе - перекрашиваем в жёлтый, тэг делаем 1
                        // Adding does not check for an existing entry; the tag is null only when
                        // the name was not selected, so one press adds the name once.
                        v.setTag(1);
                        v.setBackgroundResource(R.drawable.my_button_yellow);
                        // добавляем имя в массив выбранных регионов
                        selectedRdaArray.add(rdaFileNames[v.getId()].toUpperCase());
                    }
                });
                tableRow.addView(rdaButton, params);
                count++;
                // After index 84, count is 85 and x is set to 6 to end the row, so no button reads
                // past the end of the array. The outer loop has already reached its last row at
                // that point.
                if (count == rdaFileNames.length) {
                    x = 6;
                }
            }
            // Rows are added at position y, so they appear in the same order as the names.
            layoutRdaButtons.addView(tableRow, y);
        }
    }

    private void startFileEndChecker() {
        // Cancelling an earlier timer keeps two download sessions from starting requests at the
        // same time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs at once and then every 500 ms. On a tick when a request is still pending
        // (readyForNextFile false) it does nothing, so the rate depends on the server's speed
        // rather than the period.
        timer.schedule(
                new TimerTask() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if (readyForNextFile) {
                            // если есть непрочитанные имена областей - продолжаем скачку файлов
                            if (counter < rdaFileNames.length) {
                                readyForNextFile = false;
                                // файл, в который запишем скачанную карту
                                file = new File(Environment.getExternalStorageDirectory() + File.separator + "QTHnowMaps" + File.separator + rdaFileNames[counter] + ".geojson");
                                DownloadRdaFile(rdaFileNames[counter]);
                                // counter counts requests started, not files saved. A file whose
                                // write fails is still skipped over and the chain moves on, and the
                                // maps are then not marked current at the end.
                                counter++;
                            } else if (filesDownloaded == rdaFileNames.length && serverMapsVersion.length() > 0) {
                                // это конец цикла скачки всех файлов для карт РДА, надо остановить таймер
                                runOnUiThread(() -> {
                                    textPhoneRdaMaps.setText(serverMapsVersion);
                                    redRoundMark.setVisibility(ImageView.GONE);
                                    layoutSelectedBlock.setVisibility(LinearLayout.VISIBLE);
                                    textServerRdaMaps.setTextColor(MainActivity.context.getResources().getColor(R.color.colorWhite));
                                    textServerRdaMaps.setBackgroundColor(MainActivity.context.getResources().getColor(R.color.colorPrimary));
                                });
                                // The phone version is set to the server version only after every
                                // file has been saved and the server's version is known. Otherwise
                                // the saved value stays at the placeholder written when the
                                // download started.
                                phoneMapsVersion = serverMapsVersion;
                                editor = appSettings.edit();
                                editor.putString("phone_rda_maps", phoneMapsVersion);
                                editor.apply();
                                timer.cancel();
                            } else {
                                // Reached when all 85 requests have been started but not every
                                // file was saved, or when the server version is still unknown; the
                                // timer stops and the saved version stays at the placeholder.
                                timer.cancel();
                            }
                        }
                    }
                },
                0,
                500
        );
    }

    // метод скачивания одного файла карты из списка rdaFileNames
    private void DownloadRdaFile(final String fileName) {
        // No converter is added, so the response is handed over as a raw ResponseBody and streamed
        // to disk unchanged.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).build();
        final NetworkInterface networkInterface = retrofit.create(NetworkInterface.class);
        Call<ResponseBody> call = networkInterface.downloadMap(fileName+".geojson");
        call.enqueue(
                new Callback<ResponseBody>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // For a successful response, the count and the progress text go up only if
                        // the write succeeds. A failed write still lets the chain move on to the
                        // next name.
                        if (response.isSuccessful()) {
                            // код если успешно
                            if (writeResponseBodyToDisk(response.body())) {
                                filesDownloaded++;
                                textPhoneRdaMaps.setText(filesDownloaded + " из 85");
                            }
                        } else {
                            // код если не успешно
                            timer.cancel();
                        }
                        // Set in every case, so the next tick can start a request. After an HTTP
                        // error the timer has already been cancelled, so no further request
                        // starts.
                        readyForNextFile = true;
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // код если ошибка
                        timer.cancel();
                        // A transport failure stops the chain, writes the placeholder again and
                        // shows the error text on screen.
                        readyForNextFile = true;
                        textPhoneRdaMaps.setText("Ошибка");
                        editor = appSettings.edit();
                        editor.putString("phone_rda_maps", "- - - - -");
                        editor.apply();
                        t.printStackTrace();
                        errorText.setVisibility(View.VISIBLE);
                        errorText.setText(t.toString());
                    }
                }
        );
    }

    /**
     * Copies the body to the shared file field in 4096-byte chunks and returns true only if both
     * the copy and the closing of the streams succeed.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] fileReader = new byte[4096];
            // Used only in the log line; OkHttp gives -1 here when the length is not known in
            // advance.
            long fileSize = body.contentLength();
            long fileSizeDownloaded = 0;
            inputStream = body.byteStream();
            outputStream = new FileOutputStream(file);
            while(true) {
                int read = inputStream.read(fileReader);
                if (read == -1) {
                    break;
                }
                outputStream.write(fileReader, 0, read);
                fileSizeDownloaded += read;
                Log.i(TAG, "file download: " + fileSizeDownloaded + " of " + fileSize);
            }
            outputStream.flush();
            // The return value is held while the finally block runs; if closing a stream then
            // throws, the false returned there replaces this true.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    // запрос и получение последнего номера версии файлов РДА с сервера через retrofit
    private void GetRdaMapsInfo() {
        // Unlike the download client, this one uses the lenient Gson converter, so the body is
        // parsed as a single string: the version label.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create(gson)).build();
        final NetworkInterface networkInterface = retrofit.create(NetworkInterface.class);
        Call<String> call = networkInterface.getMapsInfo();
        call.enqueue(
                new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        // A null body leaves serverMapsVersion empty. A download finished in that
                        // state keeps the maps marked absent.
                        if (response.body() != null) {
                            serverMapsVersion = response.body();
                            textServerRdaMaps.setText(serverMapsVersion);
                            // A mismatch, including a phone that still holds the placeholder, is
                            // shown in red on yellow; the end of a full download sets the label
                            // back to white on the primary color.
                            if (!phoneMapsVersion.equals(serverMapsVersion)) {
                                textServerRdaMaps.setTextColor(MainActivity.context.getResources().getColor(R.color.colorRed));
                                textServerRdaMaps.setBackgroundColor(MainActivity.context.getResources().getColor(R.color.colorYellow));
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // A failure is only logged, and serverMapsVersion stays empty.
                        Log.i("QTHnow_getMapInfo_error", t.toString());
                    }
                }
        );
    }

    // сохранение настроек в SharedPreferences
    public void saveSettings() {
        // Values are trimmed before storing, so leading or trailing spaces typed in the fields are
        // not saved.
        String login    = editLoginText.getText().toString().trim();
        String password = editPasswordText.getText().toString().trim();
        // The radio buttons are checked one after the other, so if both were checked, "Numbers"
        // would win; if neither is checked, the value loaded in onCreate is kept.
        if (radioMinSec.isChecked()) {
            formatGps = "MinSec";
        }
        if (radioNumbers.isChecked()) {
            formatGps = "Numbers";
        }

        // Only login, password and GPS format are written here; the selected regions are saved by
        // the region dialog's OK handler.
        editor.putString("password", password);
        editor.putString("username", login);
        editor.putString("format_gps", formatGps);
        editor.apply();
        // Информируем пользователя
        Toast.makeText(
                        this,
                        getResources().getString(R.string.setting_saved),
                        Toast.LENGTH_LONG
                )
                .show();
    }

    /**
     * Static, so any Activity can call it.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A new View gives a window token to pass when nothing has focus.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Its View parameter is unused; the signature matches that of a click handler.
     */
    public void toggleViewPassword(View view) {
        if (viewPasswordStatus) {
            viewPasswordStatus = false;
            viewPasswordButton.setImageResource(R.drawable.ic_visibility_on);
            // The password variation hides the characters and the visible-password variation shows
            // them; both keep the text class.
            editPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            viewPasswordStatus = true;
            viewPasswordButton.setImageResource(R.drawable.ic_visibility_off);
            editPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            // Showing an empty field reloads the saved value; a password typed since the last save
            // is kept.
            if (editPasswordText.getText().length() == 0) {
                editPasswordText.setText(appSettings.getString("password", ""));
            }
        }
    }
}
