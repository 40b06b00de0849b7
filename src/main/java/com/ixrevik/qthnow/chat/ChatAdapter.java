/*
 * Binds chat posts from a list into RecyclerView rows and renders each message body as HTML in a
 * WebView. onBindViewHolder escapes the text, highlights the address to the callsign from
 * MainActivity, greys other addresses, styles admin announcements and turns smiley codes into
 * images. Long-pressing a sender's callsign opens MainActivity's message form addressed to that
 * sender. The list is held by reference, so getItemCount and each bind read its current contents.
 */
package com.ixrevik.qthnow.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevik.qthnow.MainActivity;
import com.ixrevik.qthnow.R;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ChatViewHolder> {
    private Context context;
    private ArrayList<ChatPostToView> chatPostToViews;


    public ChatAdapter(Context context, ArrayList<ChatPostToView> chatPostToViews) {
        this.context = context;
        this.chatPostToViews = chatPostToViews;
    }

    @Override
    public ChatAdapter.ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same HTML item layout; viewType is not consulted.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_item_html, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatAdapter.ChatViewHolder holder, int position) {
        ChatPostToView currentItem = chatPostToViews.get(position);

        String name = currentItem.getName();
        String user = currentItem.getUser();
        String date = currentItem.getDate();
        String time = currentItem.getTime();
        Boolean admin = currentItem.getAdmin();
        // Escaping first makes any markup inside the message show as text, so only the spans and
        // image tags added below become HTML.
        String text = TextUtils.htmlEncode(currentItem.getText());

        // Uses the same '⇒ user ' form that the long-press handlers below write, here with the
        // current callsign.
        String preceding = "⇒ " + MainActivity.getChatCallsign() + " ";

        // highlight messages addressed to the current callsign
        if (currentItem.getText().contains(preceding)) {
            // The trailing space moves outside the span, so for callsign ABC the highlight covers
            // '⇒ ABC' and the space follows it.
            text = text.replace(preceding, "<span style=\"background-color: #ffff77; color: #000;\">" + preceding.substring(0, preceding.length() - 1) + "</span> ");
        }

        // Greys every "⇒ " address whose token has a digit after optional word characters, up to
        // the next space, except the highlighted one.
        text = text.replaceAll("(?<!color: #000;\">)(⇒ \\w*\\d[^ ]*)", "<span style=\"color: #bbb;\">$1</span>");

        // An admin's callsign goes in the admin view only in the channel named 'chat'. Both views
        // are set on every bind, so a recycled row keeps no stale callsign.
        if (admin && MainActivity.getCurrentChat().equals("chat")) {
            holder.adminTextView.setText(user);
            holder.userTextView.setText(" ");
        } else {
            holder.adminTextView.setText(" ");
            holder.userTextView.setText(user);
        }

        // An admin post that starts with '*** ' is an announcement. The four-character prefix is
        // cut, the text is drawn dark and the row gets admin colours.
        if (text.length()>=4 && admin && text.startsWith("*** ")) {
            text = "<span style=\"color: #333;\">" + text.substring(4) + "</span>";
            holder.layoutChatItem.setBackground(ContextCompat.getDrawable(context, R.drawable.admin_line));
            holder.webViewText.setBackgroundColor(context.getResources().getColor(R.color.colorAdminChat));
        } else {
            // a recycled row may still carry an announcement's colours
            holder.layoutChatItem.setBackground(null);
            holder.webViewText.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }
        holder.nameTextView.setText(name);
        holder.dateTextView.setText(date + " " + time);

        // Two-digit codes such as :07: become image tags that load the matching GIF from the chat
        // server; other colon pairs stay as text.
        text = text.replaceAll(":(\\d\\d):", "<img src='https://chat.example/static/images/smiles/$1.gif' />");

        // Rebuilt on every bind; the field holds only the last bound row's page.
        htmlChatText =
                "<html>" +
                    "<head></head>" +
                    "<body>" +
                        text +
                    "</body>" +
                "</html>";
        holder.webViewText.loadDataWithBaseURL(null, htmlChatText, "text/html", "UTF-8", null);

        // A long press starts a reply: the form opens prefilled with '⇒ sender '. The position
        // captured at bind time picks the sender.
        holder.userTextView.setOnLongClickListener(v -> {
            MainActivity.ViewChatMessageForm("⇒ " + chatPostToViews.get(position).getUser() + " ");
            return true;
        });

        holder.adminTextView.setOnLongClickListener(v -> {
            MainActivity.ViewChatMessageForm("⇒ " + chatPostToViews.get(position).getUser() + " ");
            return true;
        });

    }

    private String htmlChatText;

    @Override
    public int getItemCount() {
        return chatPostToViews.size();
    }


    /**
     * Looks up each row's views once. It is an inner class, so its constructor can reach the
     * adapter's context for the grey colours.
     */
    public class ChatViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout callsignHolder;
        LinearLayout layoutChatItem;
        WebView webViewText;
        TextView userTextView;
        TextView adminTextView;
        TextView nameTextView;
        TextView dateTextView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            callsignHolder = itemView.findViewById(R.id.callsignHolder);
            layoutChatItem = itemView.findViewById(R.id.layoutChatItem);
            webViewText = itemView.findViewById(R.id.webViewText);
            nameTextView = itemView.findViewById(R.id.nameTextView);
            userTextView = itemView.findViewById(R.id.userTextView);
            dateTextView = itemView.findViewById(R.id.dateTextView);
            adminTextView = itemView.findViewById(R.id.adminTextView);

            nameTextView.setTextColor(context.getResources().getColor(R.color.colorGrey));
            dateTextView.setTextColor(context.getResources().getColor(R.color.colorGrey));
        }
    }
}
