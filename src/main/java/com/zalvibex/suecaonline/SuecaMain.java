/*
 * Runs a Sueca card game client as a single Android activity. HTTP POSTs handle login and
 * registration, then a socket.io connection carries the table list, game state and chat. A login
 * stores playerId and connectionToken, after which discreteConnect connects, sends vlogin,
 * requests the tables and installs one string callback that dispatches every server message by its
 * s field. Callbacks run off the UI thread, so every view change is posted through handler or
 * runOnUiThread, and layouts are switched with setContentView through changeView. Card images are
 * preloaded into cardImageList, where index 40 is the card back; onPause drops the connection and
 * onResume rebuilds it from the stored credentials.
 */
package com.zalvibex.suecaonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.socketio.Acknowledge;
import com.koushikdutta.async.http.socketio.ConnectCallback;
import com.koushikdutta.async.http.socketio.DisconnectCallback;
import com.koushikdutta.async.http.socketio.ErrorCallback;
import com.koushikdutta.async.http.socketio.ExceptionCallback;
import com.koushikdutta.async.http.socketio.SocketIOClient;
import com.koushikdutta.async.http.socketio.StringCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

 public class SuecaMain extends Activity{
	/**
	 * Holds this activity so that anonymous callbacks can build toasts and the list adapter from
	 * inside their runnables.
	 */
	Context context;
	/**
	 * Base for the HTTP calls; loginConnection and registerConnection append /login and /register
	 * to it.
	 */
	String apiEndpointBase;
	/**
	 * Joined with websocketPort as base, a colon, then port to form the socket.io address used by
	 * discreteConnect.
	 */
	String websocketEndpointBase;
	String websocketPort;
	/**
	 * Session token from a successful login, sent with my_player_id in vlogin; together with
	 * playerId it decides whether onResume reconnects.
	 */
	String connectionToken;
	String playerId;
	String userName;
	/**
	 * Null until the first connection completes; it is set in the connect callback before any
	 * event that reads it is emitted.
	 */
	SocketIOClient socketIOClient;
	ListView tableListView;
	Dialog loginDialog;
	Dialog registerDialog;
	Dialog chatDialog;
	/**
	 * Set from the game_id of a show-game message and read when sending chat messages and place
	 * changes.
	 */
	int currentGameId;


	Socket socket;
	/**
	 * Version number 
	 */
	final String VER = "2.0";
	private GoogleApiClient client;
	
	/**
	 * List of current tables.
	 */
	List<Table> tableList = new ArrayList<Table>();
	/**
	 * Refresh and UI interaction with this class
	 */
	Handler handler = new Handler();
	
	/**
	 * Card bitmaps indexed by card number: entries 0 to 39 are card0 to card39 and entry 40 is the
	 * hidden card back, so views draw index 40 for an unknown or empty card.
	 */
	List<Bitmap> cardImageList = new ArrayList<Bitmap>();
	/**
	 * Card numbers of the current hand as strings, in slot order; setHand fills it and playCard
	 * reads it to name the card being played, with hidden entries kept as "-1".
	 */
	List<String> handList = new ArrayList<String>();
	/**
	 * Seat used by getDirection; the default 4 selects its branch for values above 3.
	 */
	int myID = 4;
	boolean myTurn = false;
	/**
	 * Only "BR" changes behaviour: getDirection swaps Left and Right for it.
	 */
	String language = "PT";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		context = this;
		
		// System properties override the endpoints; without them the built-in defaults are used.
		this.apiEndpointBase = System.getProperty("apiEndpointBase", "https://www.cardtables.example");
		this.websocketEndpointBase = System.getProperty("websocketEndpointBase", "http://www.cardtables.example");
		this.websocketPort = System.getProperty("websocketPort", "9090");
		
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
		
		Display display = getWindowManager().getDefaultDisplay();
	    
		// Each card is a fifth of the display width with a 4:3 height; on a 1080-pixel-wide
		// display x = 216 and y = (int)(216 * 1.33333) = 287.
		int x = display.getWidth()/5;
	    int y = (int) (x * 1.33333);
		Resources res = getResources();
		// Loads drawables card0 to card39 by name into indices 0 to 39, so list position equals
		// card number; the card back must be appended after this loop to land at index 40.
		for(int i=0; i < 40; i++){
			Bitmap bm = BitmapFactory.decodeResource(res, res.getIdentifier("card" + i, "drawable", getPackageName()));
		    Bitmap bm2 = Bitmap.createScaledBitmap(bm, x, y, true);
		    cardImageList.add(bm2);
		}
		Bitmap bm = BitmapFactory.decodeResource(res, res.getIdentifier("hiddencard", "drawable", getPackageName()));
	    Bitmap bm2 = Bitmap.createScaledBitmap(bm, x, y, true);
	    cardImageList.add(bm2);
		
		// Dialogs inflate their own layouts, so they can be built before the activity's content
		// view exists.
		createDialogs();
		
		setContentView(R.layout.activity_sueca_main);
        
		// onCreate already runs on the UI thread, so this runnable executes at once and loads a
		// banner into the adView of the layout set just above.
		runOnUiThread(new Runnable() {
	        
        public void run() {
        	AdView mAdView = (AdView) findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	mAdView.loadAd(adRequest);
        }
		});
	    // App Indexing client; connected in onStart and disconnected in onStop.
	    client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	    
	    // The task runs on the timer's own thread from time zero every 3000 ms and emits ping only
	    // once a socket client exists, so nothing is sent before the first connection.
	    timer = new Timer();
	    // keep-alive timer, cancelled in onDestroy
	    timer.scheduleAtFixedRate(new TimerTask() 
	    {                                   
	    public void run() 
	    {  
	        if (getSocketIOClient() != null) {
				JSONArray ja = new JSONArray();
				getSocketIOClient().emit("ping", ja);
	        }
	    }
	}, 0, 3000);

	}
	
	/**
	 * Called right after the game layout is set: shows the card back in the ten hand slots, the
	 * four played-card slots and the trump slot before the first state update arrives.
	 */
	public void initGame(){
		/*
		 * North card -> 1
		 * East card -> 2
		 * South card -> 3
		 * West card -> 4
		 */
    	ImageView card1 = (ImageView)findViewById(R.id.imageView1);
		ImageView card2 = (ImageView)findViewById(R.id.imageView5);
		ImageView card3 = (ImageView)findViewById(R.id.imageView3);
		ImageView card4 = (ImageView)findViewById(R.id.imageView4);
		ImageView card5 = (ImageView)findViewById(R.id.imageView2);
		ImageView card6 = (ImageView)findViewById(R.id.imageView6);
		ImageView card7 = (ImageView)findViewById(R.id.imageView7);
		ImageView card8 = (ImageView)findViewById(R.id.imageView8);
		ImageView card9 = (ImageView)findViewById(R.id.imageView9);
		ImageView card10 = (ImageView)findViewById(R.id.imageView10);
		card1.setImageBitmap(cardImageList.get(40));
		card2.setImageBitmap(cardImageList.get(40));
		card3.setImageBitmap(cardImageList.get(40));
		card4.setImageBitmap(cardImageList.get(40));
		card5.setImageBitmap(cardImageList.get(40));
		card6.setImageBitmap(cardImageList.get(40));
		card7.setImageBitmap(cardImageList.get(40));
		card8.setImageBitmap(cardImageList.get(40));
		card9.setImageBitmap(cardImageList.get(40));
		card10.setImageBitmap(cardImageList.get(40));
		
		ImageView card11 = (ImageView)findViewById(R.id.imageViewPlayer2);
		ImageView card12 = (ImageView)findViewById(R.id.imageViewPlayer1);
		ImageView card13 = (ImageView)findViewById(R.id.imageViewPlayer4);
		ImageView card14 = (ImageView)findViewById(R.id.imageViewPlayer3);
		// imageView15 is the trump slot that setTrunfo fills later.
		ImageView trunfoCard = (ImageView)findViewById(R.id.imageView15);
		card11.setImageBitmap(cardImageList.get(40));
		card12.setImageBitmap(cardImageList.get(40));
		card13.setImageBitmap(cardImageList.get(40));
		card14.setImageBitmap(cardImageList.get(40));
		trunfoCard.setImageBitmap(cardImageList.get(40));
	}
	
	/**
	 * Posted to the UI thread because it is called from the socket callback thread. Position i of
	 * the server array is drawn in hand slot i.
	 */
	public void setHand(final JSONArray hand){
		handler.post(new Runnable() {

			public void run() {
				// Position-to-view order is imageView1, 5, 3, 4, 2, 6, 7, 8, 9, 10; hideCard uses
				// the same mapping, so both must change together.
				ImageView card1 = (ImageView)findViewById(R.id.imageView1);
				ImageView card2 = (ImageView)findViewById(R.id.imageView5);
				ImageView card3 = (ImageView)findViewById(R.id.imageView3);
				ImageView card4 = (ImageView)findViewById(R.id.imageView4);
				ImageView card5 = (ImageView)findViewById(R.id.imageView2);
				ImageView card6 = (ImageView)findViewById(R.id.imageView6);
				ImageView card7 = (ImageView)findViewById(R.id.imageView7);
				ImageView card8 = (ImageView)findViewById(R.id.imageView8);
				ImageView card9 = (ImageView)findViewById(R.id.imageView9);
				ImageView card10 = (ImageView)findViewById(R.id.imageView10);
				
				// Every slot is made visible again first because the hand is redrawn from scratch
				// on each state update.
				card1.setVisibility(View.VISIBLE);
				card2.setVisibility(View.VISIBLE);
				card3.setVisibility(View.VISIBLE);
				card4.setVisibility(View.VISIBLE);
				card5.setVisibility(View.VISIBLE);
				card6.setVisibility(View.VISIBLE);
				card7.setVisibility(View.VISIBLE);
				card8.setVisibility(View.VISIBLE);
				card9.setVisibility(View.VISIBLE);
				card10.setVisibility(View.VISIBLE);
				// Cleared and rebuilt so handList positions always match the array just received;
				// playCard reads them by the same 0-based position.
				handList.clear();
				for(int i=0; i < hand.length(); i++){
					try {
						
						// Example: [5, -1, 22] shows card5, the card back and card22 in the first
						// three slots and stores "5", "-1", "22" in handList.
						int cardIndex = (Integer) hand.get(i);
						handList.add(Integer.toString(cardIndex));
						if(cardIndex == -1){
							cardIndex = 40;
						}
						
						if(i == 0){
							card1.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 1){
							card2.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 2){
							card3.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 3){
							card4.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 4){
							card5.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 5){
							card6.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 6){
							card7.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 7){
							card8.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 8){
							card9.setImageBitmap(cardImageList.get(cardIndex));
						} else if (i == 9){
							card10.setImageBitmap(cardImageList.get(cardIndex));
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		});

	}
	
	/**
	 * changeView only posts the layout switch, so game-leave is emitted before the tables layout
	 * actually appears.
	 */
	public void leaveTable(View view){
		JSONArray ja = new JSONArray();
		changeView("tables", null);
		getSocketIOClient().emit("game-leave", ja);
	}
	
	/**
	 * Posted to the UI thread; the given text is shown after a fixed Portuguese label.
	 */
	public void setAction(final String content){
		handler.post(new Runnable(){

			public void run() {
				TextView actionTV = (TextView)findViewById(R.id.textGameAction);
				actionTV.setText("Ação em: " + content);
			}
			
		});
	}
	
	/**
	 * Resets all four played-card slots to the card back at index 40.
	 */
	public void clearPlayed(){
		handler.post(new Runnable(){
			public void run() {
				ImageView imageView = (ImageView)findViewById(R.id.imageViewPlayer2);
				imageView.setImageBitmap(cardImageList.get(40));
				
				imageView = (ImageView)findViewById(R.id.imageViewPlayer1);
				imageView.setImageBitmap(cardImageList.get(40));
				
				imageView = (ImageView)findViewById(R.id.imageViewPlayer4);
				imageView.setImageBitmap(cardImageList.get(40));
				
				imageView = (ImageView)findViewById(R.id.imageViewPlayer3);
				imageView.setImageBitmap(cardImageList.get(40));
			}
			
		});
	}
	
	/**
	 * place is the seat number as a string from "1" to "4"; any other value draws nothing. Card -1
	 * and card 40 both show the card back, and other values index a face bitmap.
	 */
	public void setPCard(final String place, final int card){
		handler.post(new Runnable() {

			public void run() {
				ImageView cardImage = null;
				if(place.equals("1")){
					cardImage = (ImageView)findViewById(R.id.imageViewPlayer1);
				} else if(place.equals("2")){
					cardImage = (ImageView)findViewById(R.id.imageViewPlayer2);
				} else if(place.equals("3")){
					cardImage = (ImageView)findViewById(R.id.imageViewPlayer3);
				} else if(place.equals("4")){
					cardImage = (ImageView)findViewById(R.id.imageViewPlayer4);
				} else {
					return;
				}
				
				cardImage.setVisibility(View.VISIBLE);
				
				if(card==-1){
					cardImage.setImageBitmap(cardImageList.get(40));
				} else {
					cardImage.setImageBitmap(cardImageList.get(card));
				}
				
				

			}
		});
	}
	
	/**
	 * card is a decimal card number parsed into a cardImageList index, so "12" shows card12 in the
	 * trump slot.
	 */
	public void setTrunfo(final String card, final String text){
		handler.post(new Runnable() {

			public void run() {
				ImageView img = (ImageView)findViewById(R.id.imageView15);
				
				img.setImageBitmap(cardImageList.get(Integer.parseInt(card)));
				
			}
			
		});
		
	}
	
	/**
	 * Seats "1" to "4" map to the North, East, South and West labels, and the seat's nickname is
	 * shown with its HTML removed.
	 */
	public void setPlayerNickname(final String place, final JSONObject gameJson){
		handler.post(new Runnable(){

			public void run() {
				try {
					JSONArray ready = gameJson.getJSONArray("ready");
					TextView textview = null;
					if(place.equals("2"))
						textview = (TextView)findViewById(R.id.textViewPlayerEast);
					else if(place.equals("1"))
						textview = (TextView)findViewById(R.id.textViewPlayerNorth);
					else if(place.equals("4"))
						textview = (TextView)findViewById(R.id.textViewPlayerWest);
					else if(place.equals("3"))
						textview = (TextView)findViewById(R.id.textViewPlayerSouth);
					else
						return;
					textview.setText(stripHtml(gameJson.getString("game_player_"+place+"_nickname")));
					// ready is indexed from zero, so seat "3" reads ready[2]. Only a Boolean true
					// turns the name green; false or any non-Boolean value, such as 0 or "1",
					// turns it red.
					Object rd = ready.get(Integer.parseInt(place) - 1);
					
					if((rd instanceof Boolean && !(Boolean) rd) || !(rd instanceof Boolean)){
						textview.setTextColor(Color.RED);
					} else if(rd instanceof Boolean){
						textview.setTextColor(Color.GREEN);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			
		});
		
	}
	
	/**
	 * Renders the markup and keeps only its text, so tags vanish and entities such as &amp; become
	 * characters.
	 */
	public String stripHtml(String html){
		return Html.fromHtml(html).toString();
	}
	
	/**
	 * Non-cancellable dialog whose button has an empty handler, so pressing it only dismisses; it
	 * creates and shows a dialog, so it has to run on the UI thread.
	 */
	public void endDialog(String status){
		AlertDialog.Builder builder = new AlertDialog.Builder(SuecaMain.this);
		builder.setMessage(status)
		       .setCancelable(false)
		       .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * cardPosition is 1-based and converted to the 0-based hand index: playCard3 sends card_pos 2
	 * and handList.get(2). The hand is not changed locally; it is redrawn from the next state
	 * update.
	 */
	public void playCard(int cardPosition){
		JSONArray arguments = new JSONArray();

		JSONObject jo = new JSONObject();
		JSONObject details = new JSONObject();
		try {
			Log.d("SUECAONLINE", "card_pos: " + Integer.toString((cardPosition-1)) + ", card:" + handList.get((cardPosition-1)));
			//Send key and value pairs as string
			details.put("card_pos", (cardPosition-1));
			details.put("card", handList.get((cardPosition-1)));
			jo.put("operation", "GamePlay");
			jo.put("details", details);
			arguments.put(jo);
		} catch (JSONException e){
			e.printStackTrace();
			return;
		}

		//if multiple arguments, loop over them and add each call arguments.put() once again.
		getSocketIOClient().emit("triggerSocketEvent", arguments);
	}
	
	/**
	 * One handler per hand slot, each passing its 1-based position to playCard.
	 */
	public void playCard1(View view){
		playCard(1);
	}
	
	public void playCard2(View view){
		playCard(2);
	}
	
	public void playCard3(View view){
		playCard(3);
	}
	
	public void playCard4(View view){
		playCard(4);
	}
	
	public void playCard5(View view){
		playCard(5);
	}
	
	public void playCard6(View view){
		playCard(6);
	}
	
	public void playCard7(View view){
		playCard(7);
	}
	
	public void playCard8(View view){
		playCard(8);
	}
	
	public void playCard9(View view){
		playCard(9);
	}
	
	public void playCard10(View view){
		playCard(10);
	}
	
	/**
	 * Clicking the trump slot only shows an informational toast.
	 */
	public void clickTrunfo(View view){
		runOnUiThread(showToast("Esta carta é o trunfo do jogo."));
	}
	
	/**
	 * The clicked view's tag carries the seat number as text; it is sent with the current game id
	 * through changePlace.
	 */
	public void clickChangePlace(View view){
		int place = Integer.parseInt(view.getTag().toString());
		changePlace(getCurrentGameId(), place);
	}
	
	/**
	 * played is a card number as text; the loop finds its position in handList and shows the card
	 * back in the matching slot, using setHand's view order.
	 */
	public void hideCard(final String played){
		handler.post(new Runnable() {

			public void run() {
				
				int index = 0;
				for(int i=0; i < handList.size(); i++){
					if(handList.get(i).equals(played)){
						index = i;
					}
				}
				ImageView card = null;
				if(index == 0){
					card = (ImageView)findViewById(R.id.imageView1);
				} else if (index == 1){
					card = (ImageView)findViewById(R.id.imageView5);
				} else if (index == 2){
					card = (ImageView)findViewById(R.id.imageView3);
				} else if (index == 3){
					card = (ImageView)findViewById(R.id.imageView4);
				} else if (index == 4){
					card = (ImageView)findViewById(R.id.imageView2);
				} else if (index == 5){
					card = (ImageView)findViewById(R.id.imageView6);
				} else if (index == 6){
					card = (ImageView)findViewById(R.id.imageView7);
				} else if (index == 7){
					card = (ImageView)findViewById(R.id.imageView8);
				} else if (index == 8){
					card = (ImageView)findViewById(R.id.imageView9);
				} else {
					card = (ImageView)findViewById(R.id.imageView10);
				}
				card.setImageBitmap(cardImageList.get(40));
			}
			
		});
	}
	
	public void logIn(View view){
		loginDialog.show();
	}
	
	/**
	 * Posted through handler so the dialog is shown on the UI thread; its OnShowListener then
	 * fills in the chat text.
	 */
	public void clickChat(View view){
		
		handler.post(new Runnable() {

			public void run() {
				chatDialog.show();
			}
		});
	}
	
	public void register(View view){
		registerDialog.show();
	}
	
	/**
	 * The typed table name is checked with validate; a valid name starts a new connection through
	 * discreteConnect, an invalid one shows a toast.
	 */
	public void butCreateTable(View view){
		EditText editT = (EditText)findViewById(R.id.editTextT);
		if(validate(editT.getText().toString())){
		discreteConnect();
		} else {
			callToast("Nome de mesa inválido." , Toast.LENGTH_LONG);
		}
	}
	
	public void butTableDlg(View view){
		setContentView(R.layout.newtable);
	}
	
	/**
	 * Rebuilds the adapter from tableList on the UI thread each time; when the tables layout is
	 * not showing, tabList is not found and nothing happens.
	 */
	public void updateList(){
		handler.post(new Runnable(){
			public void run(){
				final int resID = R.layout.listv;
				tableListView = (ListView)findViewById(R.id.tabList);
				if(tableListView != null){
				// Keep the scroll position across the adapter reset
				int index = tableListView.getFirstVisiblePosition();
			    View v = tableListView.getChildAt(0);
			    // Offset of the first visible row from the top padding: a row scrolled 30 px up
			    // with 8 px of padding gives top = -38, which setSelectionFromTop restores.
			    int top = (v == null) ? 0 : (v.getTop() - tableListView.getPaddingTop());
				ListAdapter listAdapter = new TableListAdapter((Activity)context, resID, tableList);
				tableListView.setAdapter(listAdapter);
				tableListView.setOnItemClickListener(listListener());
				tableListView.setItemsCanFocus(true);
				tableListView.setSelectionFromTop(index, top);
				}
			}
		});
	}
	
   @Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * time is in milliseconds.
	 */
	public void vibration(long time){
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(time);
	}
	
	/**
	 * Maps seat targetID to a screen direction relative to myID for seats 0 to 3. For myID 1,
	 * target 2 is Right, 3 is Up and 0 is Left; a pair with no match leaves the empty string.
	 */
	public String getDirection(final String targetID){
		int target = Integer.parseInt(targetID);
		
		String direction = "";
		
		if(myID == 0){
			if(target == 1){
				direction = "Right";
			} else 
				if (target == 2){
					direction = "Up";
			} else 
				if (target == 3){
					direction = "Left";
			}
		} else if(myID == 1){
			if(target == 2){
				direction = "Right";
			} else 
				if(target == 3){
					direction = "Up";
			} else 
				if(target == 0){
					direction = "Left";
			}
		} else if(myID == 2){
			if(target == 3){
				direction = "Right";
			} else 
				if(target == 0){
					direction = "Up";
			} else 
				if(target == 1){
					direction = "Left";
			}
		} else if(myID == 3){
			if(target == 0){
				direction = "Right";
			} else 
				if(target == 1){
					direction = "Up";
			} else 
				if(target == 2){
					direction = "Left";
			}
		} else 
			if(myID > 3 ){
			if(target == 0){
				direction = "Down";
			} else 
				if(target == 1){
					direction = "Right";
			} else 
				if(target == 2){
					direction = "Up";
			} else 
				if(target == 3){
					direction = "Left";
			}
		} 
		
		// Checked after the lookup so the player's own seat is always Down; for language BR Left
		// and Right swap, so myID 1 and target 2 gives Left.
		if(myID == target){
			direction = "Down";
		} else{
				if(language.equals("BR")){
					if(direction.equals("Left")){
						direction = "Right";
					} else 
						if(direction.equals("Right")){
							direction = "Left";
						}
				}
		}
		return direction;
	}
	
	/**
	 * Emits the message as a plain string through the field directly rather than through
	 * getSocketIOClient.
	 */
	public void sendPacket(String message){
		socketIOClient.emit(message);
	}
	
	/**
	 * Puts a newline before every character, so "abc" becomes "\na\nb\nc" and empty input gives an
	 * empty string.
	 */
	public String transformText(String text){
		String v = "";
		for(int i=0; i < text.length(); i++){
			v += "\n" + text.charAt(i);
		}
		return v;
	}
	

	
	/**
	 * Back-press window: backToExit is true for 2000 ms and then false; the runnable ends by
	 * storing a fresh unstarted thread in backBut.
	 */
	public Runnable doubleTap(){
		return new Runnable(){
			public void run(){
				backToExit = true;
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				backToExit = false;
				backBut = new Thread(doubleTap());
			}
		};
	}
	
	/**
	 * Uses the application context and shows the toast directly, so it must be called on the UI
	 * thread, unlike showToast, which returns a runnable to post.
	 */
	public void callToast(CharSequence text, int duration){
		Context context = getApplicationContext();

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	/**
	 * Listen for back press and double tap terminates the connection.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// A second back press inside the 2-second window closes the socket through terminate and
		// passes the key on to default handling; the first press only opens the window and shows a
		// hint. Every other path returns true, so all other keys are consumed.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(backToExit){
				terminate();
				return super.onKeyDown(keyCode, event);
			} else {
				backBut = new Thread(doubleTap()); // a Thread starts only once
				backBut.start();
				callToast("Toca outra vez para sair.", Toast.LENGTH_SHORT);
			}
		}
		return true;
	}
	/**
	 * Check that ignores case: the text is uppercased and rejected if it contains ':', ';',
	 * "SERVER" or the platform line separator. "Table one" passes; "myServer" fails because it
	 * becomes "MYSERVER".
	 */
	private boolean validate(CharSequence sequence){
		sequence = sequence.toString().toUpperCase();

		if(!sequence.toString().contains(":")
			&& !sequence.toString().contains(";") && 
			!sequence.toString().contains("SERVER") &&
			!sequence.toString().contains(System.getProperty("line.separator"))){
			return true;
		}
		
		return false;
	}
	/**
	 * Reads the table id from the row's listPlayers text, which must contain "Mesa: " followed
	 * only by the number; "... Mesa: 17" joins game 17 through tableConnect.
	 */
	private AdapterView.OnItemClickListener listListener(){
		return new AdapterView.OnItemClickListener(){
			// Clicking on the list...
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String[] temp = ((String) ((TextView) view
						.findViewById(R.id.listPlayers)).getText()).split("Mesa: ");
				tableConnect(Integer.parseInt(temp[1]));
				
			}
		};
	}
	
	/**
	 * Closes the socket field when one is set; an IOException is only logged.
	 */
	public void terminate(){
		if(socket != null){
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
	}
	/**
	 * Change view with code.
	 * @param key - The view to be shown.
	 * @param content - The parameter for this view.
	 */
	public void changeView(final String key, final String content){
		// Posted so callers on the socket thread can switch layouts; keys other than the four
		// handled here are ignored.
		handler.post(new Runnable() {

			public void run(){
				
				if(key.equals("tables")){
					changeList(content);
				} else if (key.equals("main")){
					changeMain(content);
				} else if (key.equals("game")){
					changeGame();
				} else if (key.equals("newtable")){
					changeTable();
				}
			}
		});
	}
	
	public void changeTable(){
		setContentView(R.layout.newtable);
	}
	
	/**
	 * initGame must follow setContentView because it looks up views of the game layout.
	 */
	public void changeGame(){
		setContentView(R.layout.game);
		initGame();
	}
	
	/**
	 * Each layout switch loads a new banner into that layout's own adView.
	 */
	public void changeMain(String content){
		setContentView(R.layout.activity_sueca_main);
		callToast(content, Toast.LENGTH_LONG);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	public void changeList(String content){
		setContentView(R.layout.tables_lay);
		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}
	
	/**
	 * Asks the server for the list of Sueca tables.
	 */
	public void getMoreTables(){
		// Asks for up to 30 sueca games in all states; the server answers with update-game-index
		// messages that the string callback merges into tableList. socketIOClient must already be
		// set.
		JSONArray arguments = new JSONArray();
		JSONArray gameStates = new JSONArray();
		JSONArray gameTypes = new JSONArray();
		JSONObject jo = new JSONObject();
		JSONObject gameListFilters = new JSONObject();
		try {
			gameStates.put("all");
			gameTypes.put("sueca");
			gameListFilters.put("gameMaxNumber", 30);
			gameListFilters.put("gameStates", gameStates);
			gameListFilters.put("gameTypes", gameTypes);
			jo.put("operation", "GameListFilterChange");
			jo.put("gameListFilters", gameListFilters);
			arguments.put(jo);
		} catch (JSONException e){
			e.printStackTrace();
			return;
		}

		getSocketIOClient().emit("triggerSocketEvent", arguments);
	}
	
	
	/**
	 * Discreet connection with the server.
	 */
	public void discreteConnect(){
		        // Opens a new socket.io connection on a background thread each time it runs: after
		        // login, from onResume and from butCreateTable. Everything after the connect
		        // happens in library callbacks off the UI thread, so view work goes through
		        // runOnUiThread, handler or changeView.
		        new Thread()
		        {
		            @Override
		            public void run() {
	               
						try{
							
							SocketIOClient.connect(AsyncHttpClient.getDefaultInstance(), getWebsocketEndpointBase()+":"+getWebsocketPort(), new ConnectCallback() {
								public void onConnectCompleted(Exception ex, SocketIOClient client) {
									// On failure only a toast is shown, and socketIOClient keeps
									// its previous value.
									if (ex != null) {
										ex.printStackTrace();
										runOnUiThread(showToast("Falha a contactar o servidor!"));
										return;
									} else {
										
										JSONObject jo = new JSONObject();
										JSONArray ja = new JSONArray();
										try {
											jo.put("my_player_id", getPlayerId());
											jo.put("conn_token", getConnectionToken());
											ja.put(jo);
										} catch (JSONException e){
											e.printStackTrace();
											return;
										}
										
								        // Stored before vlogin and getMoreTables because
								        // getMoreTables and the ping timer read the client through
								        // getSocketIOClient.
								        setSocketIOClient(client);
										// vlogin carries my_player_id and conn_token from the last
										// login.
										client.emit("vlogin", ja);
										
										getMoreTables();
										
										runOnUiThread(showToast("Obtendo mesas de Sueca"));
							        	
							        	changeView("tables", null);
							        	
								        client.setErrorCallback(new ErrorCallback() {
								            public void onError(String error) {
								            	runOnUiThread(showToast("Erro!" + error));
								            }
								        });
	
								        client.setExceptionCallback(new ExceptionCallback(){
								        	public void onException(Exception e){
								        		runOnUiThread(showToast("Aconteceu um erro interno na tua ligação de Internet. Reinicia o Sueca Online!"));
								        	}
								        });
								        
								        // A disconnect only shows a toast; reconnection happens on
								        // the next onResume.
								        client.setDisconnectCallback(new DisconnectCallback(){
								        	public void onDisconnect(Exception e){
								        		runOnUiThread(showToast("Perdeste a ligação com o servidor."));
								        	}
								        });
								        
								        // Every server message is a JSON object whose s field
								        // names its type; messages without s are ignored, and a
								        // JSONException anywhere drops the rest of that message.
								        client.setStringCallback(new StringCallback() {
								            public void onString(final String jsonStringMessage, final Acknowledge acknowledge) {
								            	JSONObject jsonMessage;
												try {
													jsonMessage = new JSONObject(jsonStringMessage);
												
													if(jsonMessage.has("s")){
														String messageType = jsonMessage.getString("s");
														if(messageType.equals("update-game-index")){
															// A seat counts as taken when its pN value is above
															// 0: p1=7, p2=0, p3=3, p4=0 gives 2 players.
															int players = 0;
															if(jsonMessage.getInt("p1") > 0) players++;
															if(jsonMessage.getInt("p2") > 0) players++;
															if(jsonMessage.getInt("p3") > 0) players++;
															if(jsonMessage.getInt("p4") > 0) players++;
															
															// Tournament tables are dropped; the return also
															// skips updateList for that message.
															if(jsonMessage.getString("game_type_description").contains("Torneio")) return;
															else {
																final Table newTable = new Table(jsonMessage.getString("game_type_description"), players, jsonMessage.getInt("id"));
																// The adapter reads the list on the UI thread, so change it there; rows stay in id order
																handler.post(new Runnable(){
																	public void run(){
																		// Finds the first row whose id is not lower: an
																		// equal id replaces that row, otherwise the new row
																		// is inserted there. With ids 3, 8, 12, an update
																		// for 8 replaces the middle row and a new id 10 goes
																		// before 12.
																		int i = 0;
																		while(i < tableList.size() && tableList.get(i).gameId < newTable.gameId) i++;
																		if(i < tableList.size() && tableList.get(i).gameId == newTable.gameId)
																			tableList.set(i, newTable);
																		else
																			tableList.add(i, newTable);
																	}
																});
															}
															// Posted to the same handler after the insert, so
															// the rebuilt adapter already sees the new row.
															updateList();
															
														} else {
															// Error messages carry their text in r, which is
															// shown as is.
															if(messageType.equals("error")){
																/** Show an error. */
																runOnUiThread(showToast(jsonMessage.getString("r")));
															}
															if(messageType.equals("lost-connection")){
																/** Show an error. */
																runOnUiThread(showToast("Perdeste a sessão, volta a entrar."));
															}
														    // changeView only posts the layout switch, so the id
														    // is stored before the game view appears; that view
														    // shows card backs until the next update-game-state.
														    if(messageType.equals("show-game")){
														    	changeView("game", null);
														    	setCurrentGameId(Integer.parseInt(jsonMessage.getString("game_id")));
														    }
															if(messageType.equals("update-game-state")){
																// The chat text is rebuilt on this thread and then
																// redrawn and scrolled on the UI thread if the chat
																// dialog is open.
																updateGameChatMessages(jsonMessage.getJSONArray("messages"));
																runOnUiThread(new Runnable(){
																	
																	public void run() {
													        			if(chatDialog.isShowing()){
													        				TextView chatMessages = (TextView)chatDialog.findViewById(R.id.chatMessages);
													        				chatMessages.setMovementMethod(new ScrollingMovementMethod());
													        				chatMessages.setText(Html.fromHtml(getGameChatMessages()));
										                	        		
										                	        		// Scrolls so the last line sits at the bottom: text
										                	        		// 900 px tall in a 400 px view scrolls by 500; text
										                	        		// shorter than the view gives a negative value and
										                	        		// scrolls to the top.
										                	        		int scrollAmount = chatMessages.getLayout().getLineTop(chatMessages.getLineCount())-chatMessages.getHeight();
										            	        			if(scrollAmount > 0){
										            	        				chatMessages.scrollTo(0, scrollAmount);
										            	        			} 
										            	        			else{
										            	        				chatMessages.scrollTo(0, 0);
										            	        			}
													        			} 
																	}						
										                });
																// Seat labels, hand and played cards are each posted
																// to the UI thread, so they are drawn in this order
																// after this message is handled.
																setPlayerNickname("1", jsonMessage);
																setPlayerNickname("2", jsonMessage);
																setPlayerNickname("3", jsonMessage);
																setPlayerNickname("4", jsonMessage);
																setHand(jsonMessage.getJSONArray("game_player_cards"));
																displayPlayerCards(jsonMessage);
																
																// game_state is compared as a string: "4" and "1"
																// show the trump and hide the leave and ready
																// buttons, while "0" and any other value show both
																// buttons.
																if(jsonMessage.getString("game_state").equals("4")){
																	setGameStateMessage("Fim da vaza..");
																	setTrunfo(jsonMessage.getString("game_trunfo"), jsonMessage.getString("game_trunfo"));
																	runOnUiThread(new Runnable(){

																		public void run() {						
																			Button leaveGameButton = (Button)findViewById(R.id.button3);
																			Button readyGameButton = (Button)findViewById(R.id.readyButton);
																			leaveGameButton.setVisibility(View.INVISIBLE);
																			readyGameButton.setVisibility(View.INVISIBLE);
													        				
														                }
																	
																	});
																	
																} else if(jsonMessage.getString("game_state").equals("1")){
																	setGameStateMessage("A decorrer..");
																	setTrunfo(jsonMessage.getString("game_trunfo"), jsonMessage.getString("game_trunfo"));
																	// The turn warning is decided only here, by
																	// comparing game_next_player with this player's
																	// seat.
																	if(isMyTurnToPlay(jsonMessage)){
																		setGameWarningMessage("Está na tua vez!");
																	} else {
																		setGameWarningMessage("");
																	}
																	runOnUiThread(new Runnable(){

																		public void run() {						
																			Button leaveGameButton = (Button)findViewById(R.id.button3);
																			Button readyGameButton = (Button)findViewById(R.id.readyButton);
																			leaveGameButton.setVisibility(View.INVISIBLE);
																			readyGameButton.setVisibility(View.INVISIBLE);
														                }
																	
																	});
																} else if(jsonMessage.getString("game_state").equals("0")){
																	setGameStateMessage("Em preparação..");
																	runOnUiThread(new Runnable(){

																		public void run() {						
																			Button leaveGameButton = (Button)findViewById(R.id.button3);
																			Button readyGameButton = (Button)findViewById(R.id.readyButton);
																			leaveGameButton.setVisibility(View.VISIBLE);
																			readyGameButton.setVisibility(View.VISIBLE);
																	}
																});
																} else {
																	setGameStateMessage("");
																	runOnUiThread(new Runnable(){

																		public void run() {						
																			Button leaveGameButton = (Button)findViewById(R.id.button3);
																			Button readyGameButton = (Button)findViewById(R.id.readyButton);
																			leaveGameButton.setVisibility(View.VISIBLE);
																			readyGameButton.setVisibility(View.VISIBLE);
														                }
																	
																	});
																}
																
																// Runs after the state and warning strings were set
																// on this thread; the null checks cover a layout
																// without those views, such as before the game
																// layout is shown.
																runOnUiThread(new Runnable() {

																	public void run() {
																		TextView gameState = (TextView)findViewById(R.id.gameState);
																		if (gameState != null) {
																			gameState.setVisibility(View.VISIBLE);
																			gameState.setText(getGameStateMessage());
																		}
																		
																		TextView gameWarning = (TextView)findViewById(R.id.gameWarning);
																		if (gameWarning != null) {
																			gameWarning.setVisibility(View.VISIBLE);
																			gameWarning.setText(getGameWarningMessage());
																		}
																		
																		}	

																});
																
															}
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
																	

								            }
								        });
									}
								}
								
							});
	        
				} catch (Exception e) {
					e.printStackTrace();
				}
		            } 
		        }.start();

	}

	/**
	 * Each seat's game_player_N_card is a numeric string: 0 is drawn as the card back at index 40
	 * and any other value as that card's face, so "17" shows card17 at seat N.
	 */
	private void displayPlayerCards(JSONObject jsonMessage) throws JSONException {
		if(Integer.parseInt(jsonMessage.getString("game_player_1_card")) == 0)
			setPCard("1", 40);
		else 
			setPCard("1", Integer.parseInt(jsonMessage.getString("game_player_1_card")));
		
		if(Integer.parseInt(jsonMessage.getString("game_player_2_card")) == 0)
			setPCard("2", 40);
		else 
			setPCard("2", Integer.parseInt(jsonMessage.getString("game_player_2_card")));
		
		if(Integer.parseInt(jsonMessage.getString("game_player_3_card")) == 0)
			setPCard("3", 40);
		else 
			setPCard("3", Integer.parseInt(jsonMessage.getString("game_player_3_card")));
		
		if(Integer.parseInt(jsonMessage.getString("game_player_4_card")) == 0)
			setPCard("4", 40);
		else 
			setPCard("4", Integer.parseInt(jsonMessage.getString("game_player_4_card")));
	}
	
	/**
	 * Emits game-enter with only the game id on a new thread; the server's show-game reply
	 * switches the view. If getSocketIOClient is not set yet, the resulting exception is only
	 * logged.
	 */
	public void tableConnect(final int gameId){
			new Thread()
	        {
	            @Override
	            public void run() {
	           	try{
				JSONObject jo = new JSONObject();
				JSONArray ja = new JSONArray();
				try {
					jo.put("game_id", gameId);
					ja.put(jo);
				} catch (JSONException e){
					e.printStackTrace();
					return;
				}
				
				getSocketIOClient().emit("game-enter", ja);
	           	} catch (Exception e){
	           		e.printStackTrace();
	           		
	           	}
	            }
	        }.start();
			
			
	}
	
	/**
	 * One builder is reused for all three dialogs, so each keeps any setting it does not
	 * overwrite: the chat dialog inherits the register positive button, which its OnShowListener
	 * relabels and rewires, and setIcon affects only the chat dialog because it comes after the
	 * other two are created.
	 */
	public void createDialogs(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Get the layout inflater
	    LayoutInflater inflater = getLayoutInflater();
	    
	    builder.setView(inflater.inflate(R.layout.login_dialog, null))
	    // Add action buttons
	           .setPositiveButton("Entrar", new DialogInterface.OnClickListener() {
	               // Field values are read on the UI thread, then the login runs on a new thread
	               // because Android does not allow network calls on the main thread.
	               public void onClick(DialogInterface dialogInterface, int id) {
	            	   
	            	    final String user = ((EditText)loginDialog.findViewById(R.id.usernameLogin)).getText().toString();
	            	    final String pass = ((EditText)loginDialog.findViewById(R.id.passwordLogin)).getText().toString();
	            	    
	            	    new Thread() {
		                    public void run() {
		                    	try {
									doLogin(user, pass);
								} catch (Exception e) {
									e.printStackTrace();
								}
		                    }
		                }.start();
	                 
	               }
	           })
	           .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialogInterface, int id) {
	            	   loginDialog.cancel();
	               }
	           });
	    
	    loginDialog = builder.create();
	    
	    builder.setView(inflater.inflate(R.layout.register_dialog, null))
	    // Add action buttons
	           .setPositiveButton("Registar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	            	   // All form values are captured before the thread starts, and the thread
	            	   // only uses these final copies.
	            	   final String user = ((EditText)registerDialog.findViewById(R.id.usernameRegister)).getText().toString();
		        	   final String email = ((EditText)registerDialog.findViewById(R.id.emailRegister)).getText().toString();
	            	   final String pass = ((EditText)registerDialog.findViewById(R.id.passwordRegister)).getText().toString();
	            	   final String passconfirm = ((EditText)registerDialog.findViewById(R.id.passwordconfimRegister)).getText().toString();
	            	   final boolean tosAgree = ((CheckBox)registerDialog.findViewById(R.id.checkBoxRegister)).isChecked();
		        	   
	            	   new Thread() {
		                    public void run() {
		                    	try {
									doRegister(user,email,pass,passconfirm,tosAgree);
								} catch (Exception e) {
									e.printStackTrace();
								}
		                    	
		                    	
		                    }
		                }.start();
		        	   
	                    
	               }
	           })
	           .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                   registerDialog.cancel();
	               }
	           });
	    
	    registerDialog = builder.create();
	    
	    builder.setView(inflater.inflate(R.layout.game_chat, null))
	    // Add action buttons
	           .setNegativeButton("Fechar", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
	                	chatDialog.cancel();
	               }
	           });
	    
	    builder.setIcon(android.R.drawable.ic_dialog_info);
	    
	    chatDialog = builder.create();
	    
	    chatDialog.setOnShowListener(new DialogInterface.OnShowListener(){
	    	
	    
	        
	        // Each time the dialog opens it renders the stored chat HTML and scrolls to the end,
	        // the same steps the string callback runs on chat updates.
	        public void onShow(final DialogInterface dialog) {
	        	TextView chatMessages = (TextView)chatDialog.findViewById(R.id.chatMessages);
        		chatMessages.setMovementMethod(new ScrollingMovementMethod());
        		chatMessages.setText(Html.fromHtml(getGameChatMessages()));
        		
        		int scrollAmount = chatMessages.getLayout().getLineTop(chatMessages.getLineCount())-chatMessages.getHeight();
    			if(scrollAmount > 0){
    				chatMessages.scrollTo(0, scrollAmount);
    			} 
    			else{
    				chatMessages.scrollTo(0, 0);
    			}

	        	// The positive button is reused as the send button
	        	((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText("Enviar mensagem");
	            Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
	            // Setting a listener on the button itself replaces the dialog's own click
	            // handling, so sending a message does not close the dialog.
	            b.setOnClickListener(new View.OnClickListener() {

					public void onClick(View view) {
						JSONArray arguments = new JSONArray();
						JSONObject jo = new JSONObject();
						
						TextView chatMessage = (TextView)chatDialog.findViewById(R.id.chatMessage);
						try {
							// Add key/value pairs
							jo.put("game_id", getCurrentGameId());
							jo.put("msg", chatMessage.getText());
							arguments.put(jo);
						} catch (JSONException e){
							e.printStackTrace();
							return;
						}

						//if multiple arguments, loop over them and add each call arguments.put() once again.
						getSocketIOClient().emit("game-message", arguments);						
					}
	            });
	        }
	    });
	}

	
	/**
	 * Runs on a background thread. A reply whose r equals ok, ignoring case, stores nickname,
	 * token and player id, then postLogin connects; an errors field is shown as a toast, a null or
	 * empty body gives a generic failure, and any other reply does nothing.
	 */
	public void doLogin(String user, String pass) throws Exception{
		
		String result = loginConnection(user,pass);

		if(result != null && result.length() > 0){
			JSONObject jso = new JSONObject(result);
			if(jso.has("r") && jso.getString("r").toLowerCase().equals("ok")){
				setUserName(jso.getString("nickname"));
				setConnectionToken(jso.getString("connectionToken"));
				setPlayerId(jso.getString("playerId"));
				
				postLogin(true);
				
				
			} else if(jso.has("errors")){
				runOnUiThread(showToast("Erro: " + jso.getString("errors")));
			}
		} else {
			runOnUiThread(showToast("Erro a entrar.\nTente novamente mais tarde."));
		}
		
	}
	/**
	 * The stored nickname must pass validate before discreteConnect starts; otherwise only a
	 * failure toast appears.
	 */
	public void postLogin(Boolean isLogin){
		if(!validate(userName)){
			runOnUiThread(showToast("Login falhado"));
			return;
		} 
		
            	discreteConnect();
	}
	
	/**
	 * On success it chains into doLogin with the same user and password on the same thread, so a
	 * new account is connected at once.
	 */
	public void doRegister(String user, String email, String pass, String passConfirm, boolean tosAgree) throws Exception {
		runOnUiThread(showToast("A criar a tua conta, espera alguns segundos!"));
    
    	String result = registerConnection(user,email,pass,passConfirm,tosAgree);

		if(result != null && result.length() > 0){
			JSONObject jso = new JSONObject(result);
			if(jso.has("r") && jso.getString("r").toLowerCase().equals("ok")){
				runOnUiThread(showToast("Registo completado com sucesso. Podes agora começar a jogar!"));
				
				// Trigger immediate login after registration
				doLogin(user, pass);
				
			} else if(jso.has("errors")){
				runOnUiThread(showToast("Erro: " + jso.getString("errors")));
			}
		} else {
			runOnUiThread(showToast("Erro a registar, tente novamente mais tarde."));
		}
		
	}
	
	/**
	 * Blocking POST of the form to apiEndpointBase plus /register. The body is read line by line
	 * with a newline after each line, so a one-line reply comes back ending in "\n"; an
	 * IOException shows a toast and returns null, which callers treat as failure.
	 */
	public String registerConnection(String user, String email, String pass, String passconfirm, boolean tosAgree) throws Exception{
		String s;
	try {
		// Create Sueca connection
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(getApiEndpointBase()+"/register");

    	//Post Data
    	List<NameValuePair> postData = new ArrayList<NameValuePair>();
    	postData.add(new BasicNameValuePair("nickname", user));
    	postData.add(new BasicNameValuePair("email", email));
    	postData.add(new BasicNameValuePair("password", pass));
    	postData.add(new BasicNameValuePair("password_confirm", passconfirm));
    	// tos_agree is sent only when the box is checked, and then as "true".
    	if(tosAgree)
    		postData.add(new BasicNameValuePair("tos_agree", "" + tosAgree));
    	postData.add(new BasicNameValuePair("is_mobile", "true"));
    	postData.add(new BasicNameValuePair("action", "create-account"));

    	//Encoding POST data
    	httpPost.setEntity(new UrlEncodedFormEntity(postData));

    	 //making POST request.
    	HttpResponse response = httpClient.execute(httpPost); 

			//Getting JSON payload.
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(inputStream));
			String tmp;
			
			s = "";
			while((tmp=in.readLine())!=null){
			    s += tmp + "\n";
			}
			in.close();
			
		} catch(IOException e){
			runOnUiThread(showToast("Falha a contactar o servidor!"));
			return null;
		}
		return s;
		
		
	}

	
	/**
	 * Same request and reading pattern as registerConnection, against /login, with user sent in
	 * the player_email field.
	 */
	public String loginConnection(String user, String pass) throws Exception {

		String s;
		try {
		// Create Sueca connection
    	HttpClient httpClient = new DefaultHttpClient();
    	HttpPost httpPost = new HttpPost(getApiEndpointBase()+"/login");

    	//Post Data
    	List<NameValuePair> postData = new ArrayList<NameValuePair>();
    	postData.add(new BasicNameValuePair("player_email", user));
    	postData.add(new BasicNameValuePair("player_password", pass));
    	postData.add(new BasicNameValuePair("is_mobile", "true"));
    	postData.add(new BasicNameValuePair("action", "login"));

    	//Encoding POST data
    	httpPost.setEntity(new UrlEncodedFormEntity(postData));

    	 //making POST request.
    	HttpResponse response = httpClient.execute(httpPost); 

			//Getting JSON payload.
			InputStream inputStream = response.getEntity().getContent();
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(inputStream));
			String tmp;
			
			s = "";
			while((tmp=in.readLine())!=null){
			    s += tmp + "\n";
			}
			in.close();
			
		} catch(IOException e){
			runOnUiThread(showToast("Falha a contactar o servidor!"));
			return null;
		}
		return s;
		
		
	}
	
	/**
	 * Returns a runnable instead of showing the toast, so any thread can hand it to runOnUiThread.
	 */
	public Runnable showToast(final String text){
		return new Runnable(){

			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();			
			}
			
		};
	}

	
	
  /**
   * Builds the App Indexing view action for this page.
   */
  public Action getIndexApiAction() {
    Thing object = new Thing.Builder()
        .setName("SuecaMain Page")
        .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
        .build();
    return new Action.Builder(Action.TYPE_VIEW)
        .setObject(object)
        .setActionStatus(Action.STATUS_TYPE_COMPLETED)
        .build();
  }

  @Override
  public void onStart() {
    super.onStart();

    // Connects before starting the indexing view; onStop ends the view before disconnecting.
    client.connect();
    AppIndex.AppIndexApi.start(client, getIndexApiAction());
  }

  @Override
  public void onStop() {
    super.onStop();

    AppIndex.AppIndexApi.end(client, getIndexApiAction());
    client.disconnect();
  }

public String getApiEndpointBase() {
	return apiEndpointBase;
}

public String getWebsocketEndpointBase() {
	return websocketEndpointBase;
}

public String getPlayerId() {
	return playerId;
}

public void setPlayerId(String playerId) {
	this.playerId = playerId;
}

public String getConnectionToken() {
	return connectionToken;
}

public void setConnectionToken(String connectionToken) {
	this.connectionToken = connectionToken;
}

public String getUserName() {
	return userName;
}

public void setUserName(String userName) {
	this.userName = userName;
}

public SocketIOClient getSocketIOClient() {
	return socketIOClient;
}

public void setSocketIOClient(SocketIOClient socketIOClient) {
	this.socketIOClient = socketIOClient;
}

/**
 * Compares each seat's game_player_N_real_id with playerId and returns the first matching seat
 * from 1 to 4, or -1 when this player is not seated.
 */
public int getGamePlace(JSONObject gameJson) throws JSONException {
	return gameJson.getString("game_player_1_real_id").equals(getPlayerId()) ? 1 : (gameJson.getString("game_player_2_real_id").equals(getPlayerId()) ? 2 : ( gameJson.getString("game_player_3_real_id").equals(getPlayerId()) ? 3 : (gameJson.getString("game_player_4_real_id").equals(getPlayerId()) ? 4 : -1 ) ) );
}

/**
 * True when game_next_player equals this player's seat from getGamePlace.
 */
public Boolean isMyTurnToPlay(JSONObject gameJson) throws JSONException {
	return Integer.parseInt(gameJson.getString("game_next_player")) == getGamePlace(gameJson);
}

/**
 * Uses game-enter with both values as strings, so game 42 and place 3 send
 * {"game_id":"42","place":"3"}, while tableConnect sends the id alone as a number.
 */
public void changePlace(final int gameId, final int place) {
	JSONArray arguments = new JSONArray();
	JSONObject jo = new JSONObject();
	

	try {
		// Add key/value pairs
		jo.put("game_id", Integer.toString(gameId));
		jo.put("place", Integer.toString(place));
		
		arguments.put(jo);
	} catch (JSONException e){
		e.printStackTrace();
		return;
	}

	getSocketIOClient().emit("game-enter", arguments);			
}

public int getCurrentGameId() {
	return currentGameId;
}

public void setCurrentGameId(int currentGameId) {
	this.currentGameId = currentGameId;
}

/**
 * Written on the socket callback thread during update-game-state and read in the runnable posted
 * right after.
 */
String gameStateMessage = "";
String gameWarningMessage = "";

public String getGameStateMessage() {
	return gameStateMessage;
}

public String getGameWarningMessage() {
	return gameWarningMessage;
}

public void setGameWarningMessage(String gameWarningMessage) {
	this.gameWarningMessage = gameWarningMessage;
}

public void setGameStateMessage(String gameStateMessage) {
	this.gameStateMessage = gameStateMessage;
}

/**
 * Initial unstarted thread; onKeyDown replaces it before each start.
 */
Thread backBut = new Thread(doubleTap());
boolean backToExit = false;
Timer timer;

@Override
protected void onDestroy() {
    super.onDestroy();
    timer.cancel();
}

@Override
protected void onPause() {
    super.onPause();  // Always call the superclass method first
    // Disconnecting here means every return to the foreground needs a fresh connection, which
    // onResume starts.
    MyApplication.activityPaused();
    if (getSocketIOClient() != null) {
    	getSocketIOClient().disconnect();
    }

    Log.d("SUECAONLINE","onPause");
}

@Override
protected void onResume() {
    super.onResume();  // Always call the superclass method first
    MyApplication.activityResumed();
    
    // Only after a login has stored both values; the reconnect sends vlogin again, reloads the
    // tables and switches to the tables view.
    if(getPlayerId() != null && getConnectionToken() != null)
    	discreteConnect();
    
    Log.d("SUECAONLINE","onResume");

}

/**
 * Sends the same game-message payload as the chat dialog's send button, but reads chatMessage from
 * the activity layout.
 */
public void clickSendMessage() {
	JSONArray arguments = new JSONArray();
	JSONObject jo = new JSONObject();
	
	TextView chatMessage = (TextView)findViewById(R.id.chatMessage);
	try {
		// Add key/value pairs
		jo.put("game_id", getCurrentGameId());
		jo.put("msg", chatMessage.getText());
		arguments.put(jo);
	} catch (JSONException e){
		e.printStackTrace();
		return;
	}

	//if multiple arguments, loop over them and add each call arguments.put() once again.
	getSocketIOClient().emit("game-message", arguments);	
}

String gameChatMessages = "";

public void setGameChatMessages(String gameChatMessages) {
	this.gameChatMessages = gameChatMessages;
}

public String getGameChatMessages() {
	return gameChatMessages;
}

/**
 * Replaces the whole chat text with the given list as HTML lines: {from: "p1", message: "hi"}
 * becomes "p1: hi<br>", and an entry without from shows only its message.
 */
public void updateGameChatMessages(JSONArray messages) throws JSONException {
	String gameChatMessages = "";
	for(int i = 0; i < messages.length(); i++){
		JSONObject message = messages.getJSONObject(i);
		if (message.has("from")) {
			gameChatMessages += message.getString("from") + ": ";
		}
		gameChatMessages += message.getString("message") + "<br>";
	}
	setGameChatMessages(gameChatMessages);
}

public String getWebsocketPort() {
	return websocketPort;
}

/**
 * Emits ready with no arguments; the new ready state comes back in the next update-game-state,
 * which colours the seat names.
 */
public void clickReadyButton(View view) {
	getSocketIOClient().emit("ready", new JSONArray());
}
}
