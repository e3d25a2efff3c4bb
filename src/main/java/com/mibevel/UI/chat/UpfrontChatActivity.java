/*
 * Runs a live chat room for the currently selected creator over a Socket.IO connection and shows
 * its messages in a list. The socket is opened from onResume, and every server event it delivers
 * is rebroadcast through LocalBroadcastManager to mMessageReceiver. That receiver updates the
 * message list, the room labels and whether the input bar or a waiting banner is shown, while
 * sending posts the typed text together with the payload from authData. Once connected, a
 * one-second Timer checks the socket and, if it has dropped, tears it down and reconnects while a
 * loading screen is shown. onStop and onDestroy stop the timer and disconnect the socket, and
 * onBackPressed disconnects it as well.
 */
package com.mibevel.UI.chat;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.mibevel.Constants;
import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;
import com.mibevel.data.UPChatMessage;
import com.mibevel.data.UPCreator;
import com.mibevel.global.UpfrontTopNav;
import com.mibevel.utils.VTUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UpfrontChatActivity extends UpfrontBaseActivity {

    /**
     * Messages shown in the list; chatMessageAdded trims it to at most 60 entries, and startChat
     * replaces it with an empty list on every (re)connect.
     */
    private ArrayList<UPChatMessage> items;
    private UpfrontChatAdapter adapter;
    private UPCreator creator;
    private ListView listView;
    private AQuery aq;
    private EditText inputAddComment;
    private Button btnPost;
    private BitmapAjaxCallback bitmapAjaxCallback;
    private ImageView chatCreatorImage;
    private TextView textInOutOfRoom;
    /**
     * Current connection; null before the first startChat, after onDestroy or onBackPressed, or
     * when the endpoint URL fails to parse.
     */
    private SocketIO socket = null;
    /**
     * Only set to false in this class, so the "update" event always takes the plain total branch
     * here.
     */
    private Boolean isCreator = false;
    private Boolean isPaid = false;
    private FrameLayout loadingScreen;
    private TextView totalInChat;
    /**
     * Last "val" received with a "picking4" event; it keeps its previous value when the payload
     * has no such boolean.
     */
    private Boolean picking4 = false;
    private LinearLayout frameInput;
    private LinearLayout frameUpgrade;
    private TextView upgradeLine1;
    private TextView upgradeLine2;
    /**
     * Periodic connection check; non-null only between startPolling and a cancel in doReconnect,
     * onStop or onDestroy, which is also what lets pending doReconnect runs act.
     */
    public Timer reconnectTimer;
    private FrameLayout chatTopBar;
    private Boolean justSent = false;
    /**
     * True while the user is within three rows of the end of the list or has just posted, so
     * chatMessageAdded jumps to the newest message instead of keeping the scroll position.
     */
    private Boolean scrollToBottom = true;


    /**
     * Builds the screen only; no socket is opened here, since onResume starts the chat after a
     * short delay.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_chat);

        UpfrontTopNav topNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);

        loadingScreen = (FrameLayout) findViewById(R.id.loadingScreen);

        loadingScreen.setVisibility(View.GONE);

        topNav.colorizeWithCurrentCreator();

        topNav.backBtn.setVisibility(View.INVISIBLE);

        topNav.topNavBtnClose.setVisibility(View.VISIBLE);

        topNav.topNavBtnClose.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                UpfrontChatActivity.this.onBackPressed();

            }

        });

        aq = new AQuery(this);

        // Used for every avatar load: a status code below 200 shows the default avatar, otherwise
        // the bitmap is shown after VTUtils.getCroppedBitmap.
        bitmapAjaxCallback = new BitmapAjaxCallback() {

            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status){

                if (status.getCode() < 200){

                    iv.setImageResource(R.drawable.default_avatar);

                }
                else{

                    iv.setImageBitmap(VTUtils.getCroppedBitmap(bm));

                }

            }

        };

        // The creator whose room this is; its name feeds the banner and dialog texts set by later
        // socket events.
        creator = UpfrontAppController.getInstance().selectedCreator;

        inputAddComment = (EditText) findViewById(R.id.inputAddComment);

        btnPost = (Button) findViewById(R.id.btnPost);

        chatCreatorImage = (ImageView) findViewById(R.id.chatCreatorImage);

        textInOutOfRoom = (TextView) findViewById(R.id.textInOutOfRoom);

        totalInChat = (TextView) findViewById(R.id.totalInChat);

        upgradeLine1 = (TextView) findViewById(R.id.upgradeLine1);

        upgradeLine2 = (TextView) findViewById(R.id.upgradeLine2);

        chatTopBar = (FrameLayout) findViewById(R.id.chatTopBar);

        frameUpgrade = (LinearLayout) findViewById(R.id.frameUpgrade);

        frameInput = (LinearLayout) findViewById(R.id.frameInput);

        listView = (ListView) findViewById(R.id.listView);

        // Colors come from the shared theme so the chat bar, input and upgrade banner match the
        // selected creator.
        inputAddComment.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        inputAddComment.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);

        inputAddComment.setHintTextColor(UpfrontAppController.getInstance().theme.highlightColor);

        btnPost.setBackgroundColor(UpfrontAppController.getInstance().theme.highlightColor);

        btnPost.setTextColor(UpfrontAppController.getInstance().theme.baseColor);

        chatTopBar.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        frameInput.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        frameUpgrade.setBackgroundColor(UpfrontAppController.getInstance().theme.baseColor);

        totalInChat.setTextColor(UpfrontAppController.getInstance().theme.highlightColor);

        if (UpfrontAppController.getInstance().theme.isWhite){

            upgradeLine1.setTextColor(Color.BLACK);

            upgradeLine2.setTextColor(Color.BLACK);

        }

        isCreator = false;

        // Paid access decides whether the input bar or the upgrade banner shows; unpaid users can
        // read but get the prompt instead of a text box.
        isPaid = UpfrontAppController.getInstance().hasAccessToSelectedCreator;

        if (!isPaid){

            frameInput.setVisibility(View.GONE);

            frameUpgrade.setVisibility(View.VISIBLE);

            frameUpgrade.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    UpfrontAppController.getInstance().showAllAccessOnlyPrompt(v.getContext(), "CHAT");

                }

            });

        }
        else{

            frameInput.setVisibility(View.VISIBLE);

            frameUpgrade.setVisibility(View.GONE);

        }

        // Memory cache off, file cache on, no target width, with the default avatar as fallback
        // and the callback above for cropping.
        aq.id(chatCreatorImage)
                .image(creator.fullImage, false, true, 0, R.drawable.default_avatar, bitmapAjaxCallback);

        // Initial labels until the server sends "creatorInOrOutOfRoom" and "update" events.
        creatorInChatRoom(false);

        updateChatRoomInformation();

        // One receiver is registered under four actions; the single unregister call in onDestroy
        // removes all of them.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_CHAT_MESSAGE));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_CHAT_ROW_CLICKED));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_CHAT_SHOW_LOADING));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(Constants.NOTIFICATION_CHAT_HIDE_LOADING));
        
        // Starts empty; chatMessageAdded at the end of onCreate binds a fresh adapter to it.
        items = new ArrayList<UPChatMessage>();

        adapter = new UpfrontChatAdapter(UpfrontChatActivity.this, items);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Counts rows below the last visible one; with 50 rows, the first visible at 40
                // and 8 visible, 50 - 48 = 2 is under 3, so new messages will still scroll to the
                // bottom.
                if (((totalItemCount - (firstVisibleItem + visibleItemCount)) < 3)){

                    scrollToBottom = true;

                }
                else{

                    scrollToBottom = false;

                }

            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // Tapping a message adds an @mention of its author to the input, after a space when
            // text is already there.
            final UPChatMessage msg = (UPChatMessage) parent.getItemAtPosition(position);

            try {

                if (inputAddComment.getText().toString().length() == 0) {

                    inputAddComment.setText("@" + msg.userName + " ");

                } else {

                    inputAddComment.setText(inputAddComment.getText().toString() + " @" + msg.userName + " ");

                }
            } catch (Exception e) {

                e.printStackTrace();

            }
            }
        });

        final View activityRootView = findViewById(R.id.activityRoot);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(

                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                        if (heightDiff > 100) {


                        }

                    }

                });

        // Keeps the keyboard hidden when the screen first opens.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(inputAddComment.getWindowToken(), 0);

        btnPost.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // The outgoing payload is the same object sent for "hello", with the text added
                // beside the "a" object.
                JSONObject params = authData();

                try {

                    // An empty input sends nothing and leaves the field untouched.
                    if (inputAddComment.getText().length() == 0){

                        return;

                    }

                    // Posting forces the next incoming message, usually the echo of this one, to
                    // scroll into view.
                    scrollToBottom = true;

                    params.put("message", "" + inputAddComment.getText());

                    // Nothing is added to items here; the message appears only when the server
                    // sends it back as a chat event.
                    socket.emit("chat", params);

                    JSONObject xTrackingObject = new JSONObject();

                    UpfrontAppController.getInstance().trackUserEvent("Chat Room Comment", xTrackingObject);

                    UpfrontAppController.getInstance().mixpanelIncrement("Chat Room Comment Total");

                }
                catch (JSONException e){

                    e.printStackTrace();

                }

                // Cleared only after the emit and tracking, and also when they throw a
                // JSONException.
                inputAddComment.setText("");

            }

        });


        // Tracking failures are swallowed so they cannot stop the screen from opening.
        try{

            JSONObject xTrackingObject = new JSONObject();

            UpfrontAppController.getInstance().trackUserEvent("Chat Room View", xTrackingObject);

        }
        catch (Exception e){

        }

        // Binds the empty list to a new adapter and scrolls to its end.
        chatMessageAdded();

    }
    /**
     * Connects on every resume, including after onStop disconnected the socket, with a 400 ms
     * delay on the UI thread's Handler.
     */
    @Override
    public void onResume(){

        super.onResume();

        System.out.println("!!!!!onResume");

        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

              @Override
              public void run() {

                    startChat();

              }

        }, 400);

    }

    /**
     * Called from onConnect and onError; any running timer is cancelled first, so at most one
     * check runs each second, starting one second after the call.
     */
    public void startPolling(){

        if (reconnectTimer != null){

            reconnectTimer.cancel();

            reconnectTimer = null;

        }

        reconnectTimer = new Timer();

        reconnectTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // On the UI thread, where the socket and items are also changed.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        doReconnect();

                    }

                });

            }

        }, 1000, 1000);

    }

    /**
     * Shows in red when the creator is present and in white otherwise.
     */
    private void creatorInChatRoom(Boolean val){

        if (val){

            textInOutOfRoom.setText("IN THE CHAT ROOM");

            textInOutOfRoom.setTextColor(Color.RED);

        }
        else{

            textInOutOfRoom.setText("NOT IN THE CHAT ROOM");

            textInOutOfRoom.setTextColor(Color.WHITE);

        }

    }

    /**
     * Placeholder count until the first "update" event arrives.
     */
    private void updateChatRoomInformation(){

        totalInChat.setText("0 TOTAL IN CHAT");

    }

    private void doReconnect(){

        System.out.println("check TO RECONNECT");

        // Skips the check once onStop, onDestroy or onBackPressed has cleared the timer or the
        // socket, so stale timer ticks do nothing.
        if (socket != null && reconnectTimer != null){

            if (!socket.isConnected()){

                System.out.println("NOT CONNECTED");

                // No checks while the new socket handshakes: its onConnect or onError polls again.
                reconnectTimer.cancel();

                reconnectTimer = null;

                // The old socket is disconnected before startChat drops the reference and creates
                // a new one, which also clears the message list.
                socket.disconnect();

                startChat();

                // The loading screen stays up until the new socket's onConnect broadcasts the hide
                // action.
                Intent intent = new Intent(Constants.NOTIFICATION_CHAT_SHOW_LOADING);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            }
            else{

                System.out.println("IS~~~ CONNECTED");

            }

        }

    }

    private void checkIfConnected(){


    }

    /**
     * Each call discards the previous socket reference and message history; the caller must have
     * disconnected the old socket, as doReconnect and onStop do.
     */
    private void startChat(){

        socket = null;

        items = new ArrayList<UPChatMessage>();

        try {

            socket = new SocketIO(Constants.CHAT_ENDPOINT);

            // The callback methods below forward work to the UI through broadcasts instead of
            // touching views directly.
            socket.connect(new IOCallback() {



                @Override
                public void on(String event, IOAcknowledge ack, Object... args) {

                    // Forward each server event to the local receiver

                    System.out.println("!!!!!SOCK on + SOCK ON " + args.toString());

                    System.out.println("!!!!!SOCK on + SOCK ON EVENT " + event);

                    Intent intent = new Intent(Constants.NOTIFICATION_CHAT_MESSAGE);

                    intent.putExtra("EVENT", event);

                    // The first argument is parsed and re-serialized as a JSON object; if it is
                    // not a JSON object the intent carries no "JSON" extra and the receiver ends
                    // up with a null json.
                    if (args.length > 0) {

                        try {

                            intent.putExtra("JSON", new JSONObject(args[0].toString()).toString());

                        } catch (JSONException e) {

                            e.printStackTrace();

                        }

                    }

                    // LocalBroadcastManager delivers this on the main thread, where
                    // mMessageReceiver can change items and views.
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }

                @Override
                public void onMessage(JSONObject json, IOAcknowledge ack) {

                    System.out.println("!!!!!SocketIO + onMessage" + json.toString());

                }

                @Override
                public void onMessage(String data, IOAcknowledge ack) {

                    System.out.println("!!!!!SocketIO + onMessage2" + data);

                }

                @Override

                public void onError(SocketIOException socketIOException) {

                    System.out.println("!!!!!SocketIO + onError" + socketIOException.toString());

                    // Starting the timer here makes a failed connection be retried by doReconnect
                    // on the next one-second tick.
                    startPolling();

                }

                @Override
                public void onDisconnect() {

                    System.out.println("!!!!!SocketIO + onDisconnect");

                }

                @Override
                public void onConnect() {

                    System.out.println("!!!!!SocketIO + onConnect");

                    // Hides the loading screen shown by doReconnect, then resumes the one-second
                    // connection check.
                    Intent intent = new Intent(Constants.NOTIFICATION_CHAT_HIDE_LOADING);

                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    startPolling();

                }

            });

        } catch (MalformedURLException e) {

            System.out.println(e.toString());

            e.printStackTrace();

        }

    }

    /**
     * Stops the checks before disconnecting so a tick cannot see the socket as dropped and
     * reconnect it; the socket reference is kept and replaced on the next onResume.
     */
    @Override
    protected void onStop() {

        System.out.println("------------->>> onStop ");

        if (reconnectTimer != null){

            reconnectTimer.cancel();

            reconnectTimer = null;

        }

        if (socket != null){

            socket.disconnect();

        }

        super.onStop();

    }

    /**
     * Tears down in the order receiver, socket, timer, so no broadcast from the closing socket
     * reaches the activity's views.
     */
    @Override
    protected void onDestroy() {

        // Unregister since the activity is no longer visible

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        System.out.println("------------->>> onDestroy ");

        if (socket != null){

            socket.disconnect();

        }

        socket = null;

        if (reconnectTimer != null){

            reconnectTimer.cancel();

            reconnectTimer = null;

        }

        super.onDestroy();

    }

    /**
     * Refreshes the list after each appended message; one removal per call is enough because each
     * call follows a single add, so a 61st message drops the oldest and the size returns to 60.
     */
    public void chatMessageAdded(){

        if (items.size() > 60){

            items.remove(0);

        }

        // A new adapter is built from the current items field, so a list that startChat replaced
        // is picked up here.
        adapter = new UpfrontChatAdapter(UpfrontChatActivity.this, items);

        adapter.notifyDataSetChanged();

        System.out.println("scrollToBottom: " + scrollToBottom);

        if (scrollToBottom){

            // Rebinding the adapter resets the scroll, so the view then jumps to the last row.
            listView.setAdapter(adapter);

            listView.setSelection(adapter.getCount() - 1);

        }
        else{

            // save index and top position
            Parcelable state = listView.onSaveInstanceState();

            // The saved state is restored after rebinding so a reader scrolled up stays on the
            // same rows when a message arrives.
            listView.setAdapter(adapter);

            listView.onRestoreInstanceState(state);

        }

        adapter.notifyDataSetChanged();

    }

    /**
     * Builds the identity object sent with "hello" and "chat": three platform flags set to "true"
     * and an "a" object holding the user id, name, paid flag, "rc", room id and image URL.
     */
    private JSONObject authData(){

        JSONObject objFinal = new JSONObject();

        try {

            JSONObject obj = new JSONObject();

            obj.put("id", UpfrontAppController.getInstance().currentUser.userId);

            obj.put("name", UpfrontAppController.getInstance().currentUser.name);

            // "Y" or "N" from isPaid; "rc" below is always "N".
            obj.put("pd", isPaid ? "Y" : "N");

            obj.put("rc", "N");

            obj.put("room", UpfrontAppController.getInstance().selectedCreator.creatorId);

            obj.put("img", UpfrontAppController.getInstance().currentUser.imageURL);

            objFinal.put("ios", "true");

            objFinal.put("iosapp", "true");

            objFinal.put("androidapp", "true");

            objFinal.put("a", obj);

        }
        catch (JSONException e) {

            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();

        }

        return objFinal;

    }

    // Handles loading, row-click and chat socket event broadcasts.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {


        // Runs on the main thread; the three local actions are checked first, and anything else is
        // treated as a forwarded socket event.
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(Constants.NOTIFICATION_CHAT_HIDE_LOADING)) {

                loadingScreen.setVisibility(View.GONE);

            }
            else if (intent.getAction().equals(Constants.NOTIFICATION_CHAT_SHOW_LOADING)) {

                loadingScreen.setVisibility(View.VISIBLE);

            }
            else if (intent.getAction().equals(Constants.NOTIFICATION_CHAT_ROW_CLICKED)) {

                try {

                    // The tag text is appended with spaces on both sides, or set alone followed by
                    // a space when the input is empty.
                    String tag = intent.getStringExtra("TAG");

                    if (inputAddComment.getText().toString().length() == 0) {

                        inputAddComment.setText(tag + " ");

                    } else {

                        inputAddComment.setText(inputAddComment.getText().toString() + " " + tag + " ");

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                }

            }
            else {

                String event = intent.getStringExtra("EVENT");

                // "gnchat" is handled exactly like "ioschat".
                if (event.equals("gnchat")) {

                    event = "ioschat";

                }

                JSONObject json = null;

                try {

                    // A missing or invalid "JSON" extra leaves json null, so the branches below
                    // that read it fail inside their own try blocks and change nothing.
                    json = new JSONObject(intent.getStringExtra("JSON"));

                } catch (Exception e) {

                    e.printStackTrace();

                }

                if (event.equals("ioschat")) {

                    try {

                        // Each chat event becomes one row; a payload UPChatMessage cannot build is
                        // logged and skipped.
                        UPChatMessage chatMessage = new UPChatMessage(json);

                        items.add(chatMessage);

                        UpfrontChatActivity.this.chatMessageAdded();

                    }
                    catch (Exception e) {

                        System.out.println("ERROR>> " + e.toString());

                    }


                } else if (event.equals("announce")) {

                    // Answers the server's announce with this user's identity.
                    socket.emit("hello", authData());

                } else if (event.equals("creatorInOrOutOfRoom")) {

                    try {

                        // A payload without a boolean "val" leaves the label as it was.
                        Boolean val = json.getBoolean("val");

                        UpfrontChatActivity.this.creatorInChatRoom(val);

                    } catch (Exception e) {
                    }

                } else if (event.equals("update")) {

                    try {

                        // Both counts arrive as strings; a non-numeric value is swallowed and the
                        // label keeps its previous text.
                        int total = Integer.parseInt(json.getString("total"));

                        if (UpfrontChatActivity.this.isCreator) {

                            int ct = Integer.parseInt(json.getString("p"));

                            UpfrontChatActivity.this.totalInChat.setText(total + " TOTAL IN CHAT | Paid " + ct);

                        } else {

                            UpfrontChatActivity.this.totalInChat.setText(total + " TOTAL IN CHAT");

                        }

                    } catch (Exception e) {
                    }

                } else if (event.equals("picking4")) {

                    // Picking state matters only to paid users; unpaid users keep the upgrade
                    // banner set in onCreate.
                    if (UpfrontChatActivity.this.isPaid) {

                        try {

                            picking4 = json.getBoolean("val");

                        } catch (Exception e) {
                        }

                        // While picking is on, the banner replaces the input and the keyboard is
                        // closed; when it turns off, the input returns.
                        if (picking4) {

                            frameInput.setVisibility(View.GONE);

                            frameUpgrade.setVisibility(View.VISIBLE);

                            upgradeLine1.setText(creator.name + " will randomly pick members");

                            upgradeLine2.setText("WAITING TO BE PICKED");

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                            imm.hideSoftInputFromWindow(inputAddComment.getWindowToken(), 0);

                        } else {

                            frameInput.setVisibility(View.VISIBLE);

                            frameUpgrade.setVisibility(View.GONE);

                        }

                    }
                } else if (event.equals("upk")) {

                    if (UpfrontChatActivity.this.isPaid) {

                        try {

                            String id = json.getString("id");

                            // Only the user whose id matches is told they were picked and gets the
                            // input bar back.
                            if (UpfrontAppController.getInstance().currentUser.userId.equals(id)) {

                                new AlertDialog.Builder(UpfrontChatActivity.this)
                                        .setTitle("PICKED!")
                                        .setMessage("You've been picked to chat with " + creator.name)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }

                                        }).show();

                                frameInput.setVisibility(View.VISIBLE);

                                frameUpgrade.setVisibility(View.GONE);

                            }

                        } catch (JSONException e) {

                        }

                    }
                } else if (event.equals("upkn")) {

                } else if (event.equals("chatWideClosed")) {

                    // Closing the chat hides the input for paid users and shows a waiting banner
                    // in its place.
                    if (UpfrontChatActivity.this.isPaid) {

                        frameInput.setVisibility(View.GONE);

                        frameUpgrade.setVisibility(View.VISIBLE);

                        upgradeLine1.setText(creator.name + " closed the chat");

                        upgradeLine2.setText("WAITING");

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                        imm.hideSoftInputFromWindow(inputAddComment.getWindowToken(), 0);

                    }
                } else if (event.equals("chatWideOpen")) {

                    // Reopening restores the input for paid users; the banner text set earlier
                    // stays but is hidden.
                    if (UpfrontChatActivity.this.isPaid) {

                        frameInput.setVisibility(View.VISIBLE);

                        frameUpgrade.setVisibility(View.GONE);

                    }
                }

            }

        }

    };

    /**
     * Adds a slide-down exit animation and disconnects the socket; nulling the reference also
     * makes any pending doReconnect tick do nothing.
     */
    @Override
    public void onBackPressed(){

        super.onBackPressed();

        overridePendingTransition(R.anim.none, R.anim.slide_out_down);

        if (socket != null) {

            socket.disconnect();

        }

        socket = null;

    }

}
