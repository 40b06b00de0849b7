/*
 * Sends two spots through the app's Retrofit NetworkInterface to MainActivity.BASE_URL, checking
 * that the first is sent and that a second from the same sender within a minute is refused, with
 * the wait left in seconds.
 */
package com.ixrevik.qthnow.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixrevik.qthnow.AppTestBase;
import com.ixrevik.qthnow.MainActivity;

import org.junit.Test;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SpotTest extends AppTestBase {
  @Test
  public void sendSpotIsSentThenRefusedForTheSameUserWithinAMinute() throws Exception {
    NetworkInterface network = new Retrofit.Builder().baseUrl(MainActivity.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create()).build().create(NetworkInterface.class);
    SpotResult first = network.sendSpot(new SpotData("R1ABC", "UA3AAA", "14074.0", "FT8")).execute().body();
    assertTrue(first.getSent());
    assertEquals(0, first.getSecondsLeft(), 0);

    // Only the sending user, R1ABC, is the same; the other station and frequency still get the
    // refusal, with between 0 and 60 seconds left.
    SpotResult again = network.sendSpot(new SpotData("R1ABC", "R2BB", "7074.0", "FT8")).execute().body();
    assertFalse(again.getSent());
    assertTrue(again.getSecondsLeft() > 0 && again.getSecondsLeft() <= 60);
    assertEquals("Wait before the next spot", again.getReply());
  }
}
