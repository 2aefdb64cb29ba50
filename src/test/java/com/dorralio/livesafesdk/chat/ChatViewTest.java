package com.dorralio.livesafesdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.push.ZensaRixPushReceiver;
import com.dorralio.livesafesdk.tip.Tip;
import com.dorralio.livesafesdk.tip.TipType;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class ChatViewTest {
    @Rule
    public final SessionRun run = new SessionRun();
    /**
     * Event id of the tip stored in start; most tests open their chat on it.
     */
    private int tipId;

    @Before
    public void start() throws Exception {
        // Type 2 shows as "Harassment" in the details row, as asserted below.
        tipId = run.tip(2, "followed home");
        run.call("POST", "users/" + ZensaRixSDK.getInstance().user.id + "/events/" + tipId + "/messages",
                "{\"text\":\"Officer here\",\"chatType\":\"Admin\"}");
    }

    /** Opens the chat of a tip known only by its id, as a push gives it, and waits for its rows. */
    private RecyclerView open(int rows) throws Exception {
        // Only the id is set on the tip, as a push would give it, so the type shown later in the
        // details row is not supplied here.
        Intent intent = ChatActivity.createIntent(run.app, new Tip.Builder().setId(tipId).tip);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.chat_message_historyList);
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == rows);
        // Without an explicit measure and a 480 by 2000 layout, no rows are attached and the
        // holder lookups return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The chat upload the app started, if any. */
    private Intent uploadStarted() {
        // Drains the queue of started services, skipping the others, and gives null when no chat
        // upload is found. Each call consumes what it reads.
        for (Intent i; (i = shadowOf(run.app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ChatUploadService.class.getName())) return i;
        }
        return null;
    }

    /**
     * Reads a child view's text in the bound row at that position; the list has to be laid out, or
     * the holder is null.
     */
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
        // Row 0 holds the tip's details; row 1 holds the officer's Admin message, bound by a Left
        // holder.
        assertEquals("Report #" + tipId, text(list, 0, R.id.tvTipId));
        assertEquals("Type: Harassment", text(list, 0, R.id.tvType));
        assertTrue(list.findViewHolderForAdapterPosition(1) instanceof ChatViewHolder.Left);
        assertEquals("Officer here", text(list, 1, R.id.tvChatText));

        // The list sits two parents below the ChatView.
        ChatView view = (ChatView) list.getParent().getParent();
        view.getEditText().setText("Hello officer");
        view.findViewById(R.id.bSendChat).performClick();
        // The click only starts the upload service without running it; its intent carries the tip
        // id as a long extra.
        Intent upload = uploadStarted();
        assertEquals(tipId, upload.getLongExtra("tipIdExtra", -1));
        // The sent chat appears as a third row while queued, before any upload has run.
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 3);
        Robolectric.buildIntentService(ChatUploadService.class, upload).create().handleIntent();
        // The wait ends only once row 2 holds the text at full alpha, the state the test treats as
        // uploaded.
        SdkRun.waitFor(() -> ((ChatAdapter) list.getAdapter()).getItemCount() == 3
                && text(list, 2, R.id.tvChatText).equals("Hello officer")
                && list.findViewHolderForAdapterPosition(2).itemView.getAlpha() == 1.0f);
        assertTrue(list.findViewHolderForAdapterPosition(2) instanceof ChatViewHolder.Right);
        assertEquals("Chat Added", ShadowToast.getTextOfLatestToast());
        JsonArray chats = run.state().getAsJsonObject("chats").getAsJsonArray(String.valueOf(tipId));
        assertEquals("Hello officer", chats.get(1).getAsJsonObject().get("text").getAsString());

        // A chat push as a JSON string: news type 100, chat id 77 on this tip, dated now in
        // seconds since the epoch.
        String push = "{\"source\":\"zensarix\",\"newstypeid\":\"100\",\"eventchatid\":\"77\",\"eventid\":\"" + tipId
                + "\",\"etid\":\"2\",\"message\":\"On our way\",\"senderusername\":\"Officer\",\"userid\":\"999\",\"edatecreated\":\""
                + System.currentTimeMillis() / 1000 + "\"}";
        ZensaRixPushReceiver.handleMessage(run.app, Collections.singletonMap("default", push));
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Laying out again binds the new fourth row.
        list.layout(0, 0, 480, 2000);
        assertEquals("On our way", text(list, 3, R.id.tvChatText));

        // After the reload there are three rows: the details, the officer's message and the sent
        // chat, which still uses a Right holder.
        RecyclerView reloaded = open(3);
        assertTrue(reloaded.findViewHolderForAdapterPosition(2) instanceof ChatViewHolder.Right);
        assertEquals("Hello officer", text(reloaded, 2, R.id.tvChatText));
        // Each chat is stored once, however often the chats are loaded.
        try (Cursor rows = run.app.openOrCreateDatabase("com.dorralio.livesafesdk.chat.db", 0, null)
                .rawQuery("SELECT COUNT(*) FROM chatTable WHERE chat = ?", new String[]{"Officer here"})) {
            // Both opens loaded the officer's message, yet exactly one row in chatTable holds it.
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
        // Whitespace-only text gets this toast and no upload service, and the list keeps its two
        // rows.
        assertEquals("PLACEHOLDER: No chat to add", ShadowToast.getTextOfLatestToast());
        assertNull(uploadStarted());
        assertEquals(2, list.getAdapter().getItemCount());
        // Passing null removes the view's tip, after which canHandleChat is false even for the tip
        // it just showed.
        view.addTip(null);
        assertFalse(view.canHandleChat(tipId));
    }

    /** On their first bind, the officer's and the user's messages show their links as links. */
    @Test
    public void linksAreLinkedOnFirstBind() throws Exception {
        // Two more messages, one Admin and one User, each with one link, bring the chat to four
        // rows.
        String messages = "users/" + ZensaRixSDK.getInstance().user.id + "/events/" + tipId + "/messages";
        run.call("POST", messages, "{\"text\":\"Details at https://example.org/help\",\"chatType\":\"Admin\"}");
        run.call("POST", messages, "{\"text\":\"My photos: https://example.org/p\",\"chatType\":\"User\"}");
        RecyclerView list = open(4);
        List<Class<?>> linked = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView text = row.itemView.findViewById(R.id.tvChatText);
            // The details row has no chat text view, and the first officer message has no link, so
            // both are skipped.
            if (text == null || !text.getText().toString().contains("https://example.org/")) continue;
            // Each linked row needs exactly one URLSpan; the text is the assertion message.
            assertTrue(text.getText().toString(), text.getText() instanceof Spanned
                    && ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length == 1);
            linked.add(row.getClass());
        }
        // Both holder classes must appear, so linking is checked on left and right bindings alike.
        assertTrue(linked.toString(), linked.contains(ChatViewHolder.Left.class) && linked.contains(ChatViewHolder.Right.class));
    }

    /** The downloaded chats are sorted and stored off the main thread, which only gets the list. */
    @Test
    public void chatsAreStoredOffTheMainThread() throws Exception {
        List<List<Chat>> got = new ArrayList<>();
        ChatTable.init(run.app);
        // Calls the web service with no activity; ChatTable is initialised first because the rows
        // counted below land in its database.
        new ChatWebService(run.app).getChats(tipId).subscribe(got::add, Throwable::printStackTrace);
        // The main looper is not run while the chats are stored.
        long stored = 0;
        // Polls for at most 200 × 50 ms = 10 s and stops at the first nonzero count.
        for (int i = 0; i < 200 && stored == 0; i++) {
            Thread.sleep(50);
            try (Cursor rows = run.app.openOrCreateDatabase("com.dorralio.livesafesdk.chat.db", 0, null)
                    .rawQuery("SELECT COUNT(*) FROM chatTable WHERE chat = ?", new String[]{"Officer here"})) {
                rows.moveToFirst();
                stored = rows.getLong(0);
            }
        }
        assertEquals(1, stored);
        // Only now is the looper idled, which delivers the list to the subscriber exactly once.
        SdkRun.waitFor(() -> got.size() == 1);
        assertEquals("Officer here", got.get(0).get(0).getMessage());
    }

    /** Without an organization yet, as before a session loaded one, a chat opens under its own title. */
    @Test
    public void opensWithoutOrganization() {
        // Clearing the organization on the live SDK instance recreates the state before a session
        // loads one; the action bar title must then equal the activity's title.
        ZensaRixSDK.getInstance().organization = null;
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(run.app, new Tip.Builder().setId(tipId).tip)).setup().get();
        assertEquals(activity.getTitle().toString(), activity.getSupportActionBar().getTitle().toString());
    }

    /** A walk's chat with no messages yet shows its empty list, not the progress bar. */
    @Test
    public void emptyWalkChatHidesProgress() throws Exception {
        int walk = run.tip(2, "walk me home");
        // The type's id comes from the safewalk integer resource, which marks the tip as a walk;
        // its other fields are empty strings.
        TipType type = new TipType(run.app.getResources().getInteger(R.integer.tip_type_safewalk), "Safe Walk", "", "", "", "");
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(run.app, new Tip.Builder().setId(walk).setType(type).tip)).setup().get();
        // The progress bar has to go even though the load returns nothing, leaving the list
        // visible and empty.
        SdkRun.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.chat_message_historyList).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.chat_message_historyList)).getAdapter().getItemCount());
    }

    /** A closed chat screen leaves no subscriber on the shared chat table. */
    @Test
    public void closedChatLeavesNoSubscriber() throws Exception {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(run.app, new Tip.Builder().setId(tipId).tip)).setup();
        RecyclerView list = chat.get().findViewById(R.id.chat_message_historyList);
        SdkRun.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        // The screen goes through pause, stop and destroy before the four subjects of the shared
        // chat table are checked for observers.
        chat.pause().stop().destroy();
        for (String subject : new String[]{"onInsertSubject", "uploadStartSubject", "uploadSuccessSubject", "uploadFailSubject"}) {
            // The fields are read by name, so renaming one in ChatTable makes getField fail here.
            PublishSubject<?> table = ReflectionHelpers.getField(ChatTable.getInstance(), subject);
            assertFalse(subject, table.hasObservers());
        }
    }
}
