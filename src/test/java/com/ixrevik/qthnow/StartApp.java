package com.ixrevik.qthnow;

import android.widget.TextView;

import org.junit.Test;

/**
 * The start: MainActivity run in Robolectric, its host here, as a phone would run it. It plays the
 * fix given by -Dlat and -Dlon and prints what the screen shows.
 * mvn -B test -Dtest=StartApp -Dlat=55.7558 -Dlon=37.6173
 */
public class StartApp extends AppTestBase {
  @Test
  public void start() throws Exception {
    startMain();
    playFix(Double.parseDouble(System.getProperty("lat", "55.7558")), Double.parseDouble(System.getProperty("lon", "37.6173")));
    waitForServer();
    String panel = panel().replaceAll("(?s)<style.*</style>", "").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    System.out.println("QTHnow");
    System.out.println(((TextView) activity.findViewById(R.id.gpsTimeView)).getText());
    System.out.println(panel);
    System.out.println("GPS " + led(R.id.ledGps) + "   LOGIN " + led(R.id.ledLogin) + "   SERVER " + led(R.id.ledServer));
  }

  private String led(int id) {
    int background = background(id);
    return background == R.drawable.my_button_green ? "green" : background == R.drawable.my_button_red ? "red" : "grey";
  }
}
