package com.dorralio.livesafesdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.push.ZensaRixPushReceiver;
import com.dorralio.livesafesdk.tip.Tip;
import com.google.gson.JsonArray;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {
    @Rule
    public final SessionRun run = new SessionRun();
    private int tipId;

    @Before
    public void start() throws Exception {
        tipId = run.tip(2, "followed home");
        run.call("POST", "users/" + ZensaRixSDK.getInstance().user.id + "/events/" + tipId + "/messages",
                "{\"text\":\"Officer here\",\"chatType\":\"Admin\"}");
    }

    /** Opens the chat of a tip known only by its id, as a push gives it, and waits for its rows. */
    private RecyclerView open(int rows) throws Exception {
        Intent intent = ChatActivity.createIntent(run.app, new Tip.Builder().setId(tipId).tip);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.chat_message_historyList);
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == rows);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The chat upload the app started, if any. */
    private Intent uploadStarted() {
        for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ChatUploadService.class.getName())) return i;
        }
        return null;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * The tip's details come first, the officer's chat on the left; a chat sent is queued, then
     * shown on the right once uploaded and its sender told; a pushed chat appears; after a reload
     * the sent chat shows.
     */
    @Test
    public void showsSendsAndReceivesChats() throws Exception {
        RecyclerView list = open(2);
        assertEquals("Report #" + tipId, text(list, 0, R.id.tvTipId));
        assertEquals("Type: Harassment", text(list, 0, R.id.tvType));
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof ChatViewHolder.Left);
        assertEquals("Officer here", text(list, 1, R.id.tvChatText));

        ChatView view = (ChatView) list.getParent().getParent();
        view.getEditText().setText("Hello officer");
        view.findViewById(R.id.bSendChat).performClick();
        Intent upload = uploadStarted();
        assertEquals(tipId, upload.getLongExtra("tipIdExtra", -1));
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 3);
        Robolectric.buildIntentService(ChatUploadService.class, upload).create().handleIntent();
        SdkRun.waitFor(() -> ((ChatAdapter) list.getAdapter()).getItemCount() == 3
                && text(list, 2, R.id.tvChatText).equals("Hello officer")
                && list.findViewHolderForAdapterPosition(2).itemView.getAlpha() == 1.0f);
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof ChatViewHolder.Right);
        assertEquals("Chat Added", ShadowToast.getTextOfLatestToast());
        JsonArray chats = run.state().getAsJsonObject("chats").getAsJsonArray(String.valueOf(tipId));
        assertEquals("Hello officer", chats.get(1).getAsJsonObject().get("text").getAsString());

        String push = "{\"source\":\"zensarix\",\"newstypeid\":\"100\",\"eventchatid\":\"77\",\"eventid\":\"" + tipId
                + "\",\"etid\":\"2\",\"message\":\"On our way\",\"senderusername\":\"Officer\",\"userid\":\"999\",\"edatecreated\":\""
                + System.currentTimeMillis() / 1000 + "\"}";
        ZensaRixPushReceiver.handleMessage(run.app, Collections.singletonMap("default", push));
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 4);
        list.layout(0, 0, 480, 2000);
        assertEquals("On our way", text(list, 3, R.id.tvChatText));

        RecyclerView reloaded = open(3);
        assertTrue(reloaded.findViewHolderForAdapterPosition(2) instanceof ChatViewHolder.Right);
        assertEquals("Hello officer", text(reloaded, 2, R.id.tvChatText));
        // Each chat is stored once, however often the chats are loaded.
        try (Cursor rows = run.app.openOrCreateDatabase("com.dorralio.livesafesdk.chat.db", 0, null)
                .rawQuery("SELECT COUNT(*) FROM chatTable WHERE chat = ?", new String[]{"Officer here"})) {
            rows.moveToFirst();
            assertEquals(1, rows.getInt(0));
        }
    }

    /** Blank input is not sent; taking the tip away clears the view's tip. */
    @Test
    public void blankMessageIsNotSent() throws Exception {
        RecyclerView list = open(2);
        ChatView view = (ChatView) list.getParent().getParent();
        view.getEditText().setText("   ");
        view.findViewById(R.id.bSendChat).performClick();
        assertEquals("PLACEHOLDER: No chat to add", ShadowToast.getTextOfLatestToast());
        assertNull(uploadStarted());
        assertEquals(2, list.getAdapter().getItemCount());
        view.addTip(null);
        assertFalse(view.canHandleChat(tipId));
    }
}
