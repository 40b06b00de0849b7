/*
 * Runs the chat screen end to end against StandInServer. The stored login decides whether the
 * station chat is offered next to the public talks. The list reloads from its button and from a
 * swipe, and posts appear as escaped HTML with highlights, greyed addresses and smiley images. The
 * send form checks its fields, posts, reloads and remembers the sender. The helpers lay the
 * RecyclerView out at a fixed size so its rows exist, find a row by the HTML its WebView last
 * loaded, and poll until that row appears.
 */
package com.ixrevik.qthnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixrevik.qthnow.chat.ChatAdapter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ChatTest extends AppTestBase {
  /**
   * MainActivity reads the stored login and password at start; the login LED turning green marks a
   * login the server accepted.
   */
  private void signIn() throws Exception {
    prefs().edit().putString(MainActivity.APP_PREFERENCES_LOGIN, "r1abc").putString(MainActivity.APP_PREFERENCES_PASSWORD, "secret").apply();
    startMain();
    waitFor(() -> background(R.id.ledLogin) == R.drawable.my_button_green);
  }

  /** The list's items, laid out as the screen shows them. */
  private List<View> items() {
    RecyclerView list = activity.findViewById(R.id.chatRecyclerView);
    // The test never gets a real layout pass, so the list is measured at 320 by 5000 pixels and
    // laid out by hand; only rows bound by that layout are returned, and 5000 pixels is tall
    // enough for the short lists used here.
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 320, 5000);
    List<View> items = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      items.add(list.getChildAt(i));
    }
    return items;
  }

  private static String html(View item) {
    WebView text = item.findViewById(R.id.webViewText);
    // Post text is HTML loaded into a WebView, so rows are matched on that markup, not on plain
    // text.
    return shadowOf(text).getLastLoadDataWithBaseURL().data;
  }

  private static String text(View item, int id) {
    return ((TextView) item.findViewById(id)).getText().toString();
  }

  private View itemWith(String text) {
    for (View item : items()) {
      // Returns the first row whose markup holds the text, in on-screen order; every call lays the
      // list out again, so it also sees rows bound since the last call.
      if (html(item).contains(text)) {
        return item;
      }
    }
    return null;
  }

  private void waitForPost(String text) throws InterruptedException {
    waitFor(() -> itemWith(text) != null);
  }

  @Test
  public void signInShowsTheStationAndAWrongPasswordOffersTheTalksOnly() throws Exception {
    signIn();
    // The station label shows the stored login upper-cased with /P appended.
    assertEquals("R1ABC/P", ((TextView) activity.findViewById(R.id.textChatStation)).getText().toString());
    activity.findViewById(R.id.btnChat).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonChat).getVisibility());
    // getCurrentChat is static and holds "chat" for the station feed and "talks" for the public
    // feed, so the test reads it from the class.
    assertEquals("chat", MainActivity.getCurrentChat());
    waitForPost("Station on air");
    activity.findViewById(R.id.buttonTalks).performClick();
    assertEquals("talks", MainActivity.getCurrentChat());
    waitForPost("Good morning all");
    activity.findViewById(R.id.buttonChat).performClick();
    waitForPost("Station on air");

    // The first activity is torn down completely before the password changes, so the next
    // startMain logs in again with the new value.
    controller.pause().stop().destroy();
    prefs().edit().putString(MainActivity.APP_PREFERENCES_PASSWORD, "wrong").apply();
    startMain();
    waitFor(() -> background(R.id.ledLogin) == R.drawable.my_button_red);
    activity.findViewById(R.id.btnChat).performClick();
    // After a failed login the station chat button is gone and the screen opens on the talks.
    assertEquals(View.GONE, activity.findViewById(R.id.buttonChat).getVisibility());
    assertEquals("talks", MainActivity.getCurrentChat());
    waitForPost("Good morning all");

    // a server that answers a wrong login with a body but no token
    controller.pause().stop().destroy();
    // This HttpServer binds the port named by the qthnow.port property, so StandInServer must let
    // go of it first; restartServer starts it again afterwards.
    StandInServer.stop();
    HttpServer noToken = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("qthnow.port"))), 0);
    noToken.createContext("/aiohttp/login", exchange -> {
      // A content length of 2 matches the two bytes of "{}": a 200 reply with an empty object, so
      // the login fails only because the token is missing.
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
      exchange.close();
    });
    noToken.start();
    try {
      startMain();
      waitFor(() -> background(R.id.ledLogin) == R.drawable.my_button_red);
      activity.findViewById(R.id.btnChat).performClick();
      assertEquals(View.GONE, activity.findViewById(R.id.buttonChat).getVisibility());
    } finally {
      // Stopped even when an assertion fails, so the port is free for restartServer.
      noToken.stop(0);
    }
  }

  @Test
  public void refreshButtonAndSwipeReloadTheList() throws Exception {
    startMain();
    activity.findViewById(R.id.btnChat).performClick();
    waitForPost("Good morning all");
    // The test posts straight to the server, so the app only shows this post after a reload.
    http("/aiohttp/chat", "{\"from\": \"R2BB\", \"name\": \"Petr\", \"text\": \"first refresh\"}");
    activity.findViewById(R.id.buttonUpdateChat).performClick();
    waitForPost("first refresh");
    http("/aiohttp/chat", "{\"from\": \"R2BB\", \"name\": \"Petr\", \"text\": \"second refresh\"}");
    // Robolectric offers no swipe gesture here, so the layout's private mListener is taken out by
    // reflection and called the way a swipe would call it.
    SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
    ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    waitForPost("second refresh");
    // Once the reload has finished, the handler must have turned the spinner off.
    assertFalse(swipe.isRefreshing());
  }

  @Test
  public void postsAreEscapedAddressedAnnouncedAndSmiling() throws Exception {
    // Posted before the activity starts, with a tag and an ampersand that must come out escaped as
    // entities in the row's HTML.
    http("/aiohttp/chat", "{\"from\": \"R2BB\", \"name\": \"Petr\", \"text\": \"<b>loud</b> & clear\"}");
    // The stored chat callsign is the one the yellow highlight is checked against; the row holding
    // "73!" must carry that span.
    prefs().edit().putString(MainActivity.APP_PREFERENCES_CHATCALL, "UA3AAA").apply();
    signIn();
    activity.findViewById(R.id.buttonChat).performClick();
    activity.findViewById(R.id.buttonTalks).performClick();
    waitForPost("loud");

    assertTrue(html(itemWith("loud")).contains("&lt;b&gt;loud&lt;/b&gt; &amp; clear"));
    View addressed = itemWith("73!");
    assertTrue(html(addressed).contains("<span style=\"background-color: #ffff77; color: #000;\">"));
    assertEquals("R2BB", text(addressed, R.id.userTextView));
    assertEquals("Petr", text(addressed, R.id.nameTextView));
    // Date and time share one view, separated by a space.
    assertEquals("16.12.2026 10:02", text(addressed, R.id.dateTextView));
    http("/aiohttp/chat", "{\"from\": \"R2BB\", \"name\": \"Petr\", \"text\": \"⇒ R3CC hi\"}");
    activity.findViewById(R.id.buttonUpdateChat).performClick();
    waitForPost("hi");
    // A leading ⇒ and callsign are wrapped in a grey span as the address, and the rest of the text
    // stays plain.
    assertTrue(html(itemWith("hi")).contains("<span style=\"color: #bbb;\">⇒ R3CC</span> hi"));
    // The seeded morning post holds a smiley code, which must come back as an img tag pointing
    // into the server's smiles folder.
    assertTrue(html(itemWith("morning")).contains("<img src='https://chat.example/static/images/smiles/05.gif' />"));

    activity.findViewById(R.id.buttonChat).performClick();
    waitForPost("Station on air");
    View announcement = itemWith("Station on air");
    assertTrue(html(announcement).contains("<span style=\"color: #333;\">Station on air from 10z</span>"));
    // In the station chat an admin post gets the admin_line background, and its admin label shows
    // the station callsign.
    assertEquals(R.drawable.admin_line, drawableId(announcement.findViewById(R.id.layoutChatItem).getBackground()));
    assertEquals("R1ABC", text(announcement, R.id.adminTextView));

    // the announcement's row, recycled for an ordinary post, loses the admin colours
    ChatAdapter.ChatViewHolder row = (ChatAdapter.ChatViewHolder) ((RecyclerView) activity.findViewById(R.id.chatRecyclerView)).getChildViewHolder(announcement);
    // Switching to the talks rebinds the list; the row kept from the station chat is then bound by
    // hand to position 0, as a scroll would reuse it. It must lose the admin background and show
    // its text on white.
    activity.findViewById(R.id.buttonTalks).performClick();
    waitForPost("morning");
    ((ChatAdapter) ((RecyclerView) activity.findViewById(R.id.chatRecyclerView)).getAdapter()).onBindViewHolder(row, 0);
    assertEquals(0, drawableId(row.itemView.findViewById(R.id.layoutChatItem).getBackground()));
    assertEquals(Color.WHITE, shadowOf((WebView) row.itemView.findViewById(R.id.webViewText)).getBackgroundColor());
  }

  /**
   * Fills the most recent dialog, which is the send form the caller has just opened, presses its
   * positive button and drains the looper; the dialog is returned for further checks.
   */
  private AlertDialog fillForm(String callsign, String name, String message) {
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.chatCallsignEditText)).setText(callsign);
    ((EditText) dialog.findViewById(R.id.chatNameEditText)).setText(name);
    ((EditText) dialog.findViewById(R.id.chatMessageEditText)).setText(message);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    return dialog;
  }

  @Test
  public void sendMessageChecksTheFormPostsReloadsAndKeepsTheSender() throws Exception {
    startMain();
    activity.findViewById(R.id.btnChat).performClick();
    waitForPost("Good morning all");
    activity.findViewById(R.id.buttonViewChatForm).performClick();
    // A two-character callsign is refused, and so is a name made only of spaces; each leaves the
    // same toast and posts nothing, which the talks.json check below confirms.
    fillForm("12", "Ivan", "never sent");
    assertEquals("All fields must be filled", ShadowToast.getTextOfLatestToast());
    activity.findViewById(R.id.buttonViewChatForm).performClick();
    fillForm("UA3AAA", " ", "never sent");
    assertEquals("All fields must be filled", ShadowToast.getTextOfLatestToast());

    activity.findViewById(R.id.buttonViewChatForm).performClick();
    fillForm("ua3aaa ", " Ivan ", "line one\nline two");
    waitForPost("line one");
    assertFalse(http("/static/js/talks.json", null).contains("never sent"));
    assertTrue(http("/static/js/talks.json", null).contains("\"user\":\"UA3AAA\",\"date\""));
    assertTrue(http("/static/js/talks.json", null).contains("line one\\u003cbr/\\u003eline two"));
    // The trimmed, upper-cased callsign is saved, and the long-press form below reads it back.
    assertEquals("UA3AAA", prefs().getString(MainActivity.APP_PREFERENCES_CHATCALL, ""));

    // a long press on a callsign opens the form addressed to it, the sender kept
    items().get(0).findViewById(R.id.userTextView).performLongClick();
    AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
    // The message field is prefilled with the ⇒ address and a trailing space, the form the
    // renderer greys out, while callsign and name keep the sender's last values.
    assertEquals("⇒ UA3AAA ", ((EditText) form.findViewById(R.id.chatMessageEditText)).getText().toString());
    assertEquals("UA3AAA", ((EditText) form.findViewById(R.id.chatCallsignEditText)).getText().toString());
    assertEquals("Ivan", ((EditText) form.findViewById(R.id.chatNameEditText)).getText().toString());
  }

  @Test
  public void signedInPostsGoToTheStationChat() throws Exception {
    signIn();
    activity.findViewById(R.id.btnChat).performClick();
    activity.findViewById(R.id.buttonViewChatForm).performClick();
    fillForm("R1ABC", "Sergey", "station news");
    waitForPost("station news");
    // Signed in, the form posts to the station's feed, the login lower-cased with -p, and the post
    // is stored with admin set to true.
    assertTrue(http("/r1abc-p/chat.json", null).contains("station news\",\"admin\":true"));
    assertFalse(http("/static/js/talks.json", null).contains("station news"));
  }
}
