/*
 * Runs a timed yes/no quiz: each round shows an item's image with a name that is either one of its
 * own names or one borrowed from another item, and the player must say whether they match before
 * the step time runs out. Items are parsed once from an XML asset into allItems, and each game
 * filters and shuffles them into displayItems. Three Handler loops run on the main thread: one
 * advances or ends rounds, one counts elapsed seconds, and one redraws the countdown bar.
 * checkAnswer and endGameDialog stop and restart these loops, and the best score is kept through
 * Utility preferences.
 */
package vn.com.valranex.kids.quizcarlogo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity {

	private StartAppAd startAppAd = new StartAppAd(this);
	/**
	 * Items usable in the current language, rebuilt each game and whenever every item has been
	 * shown; it holds the same QuizItem objects as allItems, so setting question changes both.
	 */
	private List<QuizItem> displayItems = new ArrayList<QuizItem>();
	/**
	 * Every item parsed from the asset, filled once by loadObjects.
	 */
	private List<QuizItem> allItems = new ArrayList<QuizItem>();

	/**
	 * Round loop: shows the next item and, if it fires again with no answer, ends the game.
	 */
	private Handler handlerTimerSelectImage = new Handler();
	Runnable timerTaskSelectImage;

	/**
	 * Ticks once per second to update the elapsed time label.
	 */
	private Handler handlerTimerTotal = new Handler();
	Runnable timerTaskTotal;

	/**
	 * Redraws the countdown bar every 50 ms from lastBeginTime.
	 */
	private Handler handlerTimerProgress = new Handler();
	Runnable timerTaskProgress;

	/**
	 * Milliseconds the player has per item; the later constants shorten it as the score rises (see
	 * checkAnswer).
	 */
	static final int STEP_TIME = 3000;
	static final int STEP_TIME_1 = 2000;
	static final int STEP_TIME_2 = 1500;
	static final int STEP_TIME_3 = 1000;

	/**
	 * Values of lastAnswer; ANSWER_EMPTY marks an item that is on screen and not yet answered,
	 * which is how the round loop detects a timeout.
	 */
	static final int ANSWER_NO = 0;
	static final int ANSWER_YES = 1;
	static final int ANSWER_INVALID = -1;
	static final int ANSWER_EMPTY = 3;

	static final String MAX_SCORE = "MAX_SCORE";

	/**
	 * Index into displayItems of the item on screen.
	 */
	int currentObject = 0;
	int lastAnswer = ANSWER_INVALID;
	String currentLanguage = QuizItem.LANG_EN;
	int currentScore = 0;
	int stepTime = STEP_TIME;

	/**
	 * Seconds since the game started, formatted by Utility.getTimeString.
	 */
	protected int countTotalTime = 0;

	/**
	 * Start of the current round in ms; the progress loop subtracts it from now to get the time
	 * used.
	 */
	long lastBeginTime = System.currentTimeMillis();

	/**
	 * True while the end-game dialog is open; blocks answers and a second dialog.
	 */
	boolean isProcessing = false;

	/**
	 * Set when the player cancels the end dialog; keeps YES/NO inactive until a new game.
	 */
	boolean isSelectedNO = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		StartAppSDK.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
		setContentView(R.layout.activity_main);

		ImageButton buttonYes = findViewById(R.id.buttonYes);
		ImageButton buttonNo = findViewById(R.id.buttonNo);
		ImageButton buttonStart = findViewById(R.id.buttonStart);
		
		setImageBackgound();
		 // Get screen height
		 DisplayMetrics displaymetrics = new DisplayMetrics();
		 getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		 int screenHeight = displaymetrics.heightPixels;
		
		 ImageView imageView = findViewById(R.id.imageViewObject);
		 // The item image takes half the screen height, whatever the layout says.
		 imageView.getLayoutParams().height = screenHeight / 2;
		
		// Hides the play area before the first game starts.
		showImage(View.GONE);

		// Items must be loaded before newGame, which builds displayItems from allItems.
		loadObjects();

		buttonYes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isProcessing && !isSelectedNO) {
					enableButtons(false);
					lastAnswer = ANSWER_YES;
					checkAnswer();
					enableButtons(true);
				}
			}
		});

		buttonNo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isProcessing && !isSelectedNO) {
					enableButtons(false);
					lastAnswer = ANSWER_NO;
					checkAnswer();
					enableButtons(true);
				}
			}
		});

		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newGame();
			}
		});

		timerTaskSelectImage = new Runnable() {
			public void run() {
				// Reaching here with ANSWER_EMPTY means the item shown on the previous run was
				// never answered within stepTime, so all three loops are stopped and the game
				// ends.
				if (lastAnswer == ANSWER_EMPTY) {
					handlerTimerSelectImage.removeCallbacks(this);
					handlerTimerTotal.removeCallbacks(timerTaskTotal);
					handlerTimerProgress.removeCallbacks(timerTaskProgress);
					endGameDialog("TIME OVER!");
				} else {
					ImageView imageView = findViewById(R.id.imageViewObject);
					TextView txtQuestion = findViewById(R.id.texto);

					// A short fade from 80% to full opacity marks the change of item.
					AlphaAnimation alpha = new AlphaAnimation(0.8F, 1.0F);
					alpha.setDuration(500);
					alpha.setFillAfter(true);
					imageView.startAnimation(alpha);
					imageView.setBackgroundColor(Color.WHITE);
					
					imageView.setImageResource(displayItems.get(currentObject).imageId);
					txtQuestion.setText(displayItems.get(currentObject).question);
					// Marks the new item as unanswered and restarts the countdown; the repost
					// below fires after stepTime and ends the game unless checkAnswer removes it
					// first.
					lastAnswer = ANSWER_EMPTY;
					lastBeginTime = System.currentTimeMillis();
					handlerTimerSelectImage.postDelayed(this, stepTime);
				}
			}
		};

		timerTaskTotal = new Runnable() {
			public void run() {

				countTotalTime++;

				TextView txtTotalTime = findViewById(R.id.textViewTotalTime);

				// Example: 75 seconds gives [00:01:15].
				String result = "[" + Utility.getTimeString(countTotalTime) + "]";

				txtTotalTime.setText(result);

				handlerTimerTotal.postDelayed(this, 1000);
			}
		};

		timerTaskProgress = new Runnable() {
			public void run() {
				ProgressBar progressbar = findViewById(R.id.progressbar);
				// Remaining ms, clamped at 0; with stepTime 3000 and 1200 ms elapsed, the bar
				// shows 1800 of a maximum of 3000.
				progressbar.setProgress(Math.max(0, stepTime - (int)(System.currentTimeMillis() - lastBeginTime)));
				handlerTimerProgress.postDelayed(this, 50);
			}
		};

		newGame();

	}

	// ==============================

	private void showToastGood(String value, int gravity, int miliseconds) {

		// The toast is cancelled after the given milliseconds, so it can be shorter than
		// LENGTH_SHORT, such as 400 ms for the +1 hint.
		final Toast toast = Toast.makeText(this, value, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();

		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				toast.cancel();
			}
		}, miliseconds);
	}

	// ==============================

	private void enableButtons(boolean value) {
		ImageButton buttonYes = findViewById(R.id.buttonYes);
		ImageButton buttonNo = findViewById(R.id.buttonNo);

		buttonYes.setEnabled(value);
		buttonNo.setEnabled(value);
	}

	// ======================================
	private void showButtons(boolean value) {
		ImageButton buttonYes = findViewById(R.id.buttonYes);
		ImageButton buttonNo = findViewById(R.id.buttonNo);
		ImageButton buttonStart = findViewById(R.id.buttonStart);

		// YES/NO and Start are never shown together: during play only the answer buttons show, and
		// after a cancelled game only Start shows.
		buttonYes.setVisibility(value ? View.VISIBLE : View.GONE);
		buttonNo.setVisibility(value ? View.VISIBLE : View.GONE);
		buttonStart.setVisibility(value ? View.GONE : View.VISIBLE);
	}

	// ==============================

	private void newGame() {

		isSelectedNO = false;

		// Rebuilds displayItems for currentLanguage and picks a fresh question for each item
		// before any round begins.
		shuffleListObjects();
		
		lastAnswer = ANSWER_INVALID;
		currentObject = 0;
		currentScore = 0;
		stepTime = STEP_TIME;
		countTotalTime = 0;
		lastBeginTime = System.currentTimeMillis();

		ProgressBar progressbar = findViewById(R.id.progressbar);
		// The bar's maximum equals the step time, so its progress reads as remaining milliseconds.
		progressbar.setMax(stepTime);
		progressbar.setProgress(stepTime);

		// Posts all three loops without removing earlier posts, so any running loops must already
		// be stopped; the first item appears after 10 ms.
		handlerTimerSelectImage.postDelayed(timerTaskSelectImage, 10);
		handlerTimerProgress.postDelayed(timerTaskProgress, 100);
		handlerTimerTotal.postDelayed(timerTaskTotal, 1000);

		showButtons(true);

		showImage(View.VISIBLE);

		showToastGood("GO....", Gravity.CENTER, 1000);
	}

	// =====================================

	private void setImageBackgound() {
	    // Get screen width
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int screenWidth = displaymetrics.widthPixels;
	    ImageView imageView = findViewById(R.id.imageViewBackground);

	    // Get the source image's dimensions
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg);
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();
	    // Scales the background to the screen width, keeping its aspect ratio; a 720x1280 image on
	    // a 1080-pixel-wide screen gives a factor of 1.5 and a height of 1920.
	    float scaleFactor = (float) screenWidth / (float) width;
	    int desiredHeight = (int) (height * scaleFactor);
	    bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, desiredHeight, true);
	    imageView.setImageBitmap(bitmap);
	}
	
	
	// =====================================

	private void endGameDialog(String message) {
		// Prevents a second dialog from opening; either button clears the flag.
		if( !isProcessing ) {
			isProcessing = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			if (alertDialog != null) {

				String lastScore = Utility.getPreference(MAX_SCORE, this);
				// A missing best score reads as an empty string and is treated as 0.
				if (lastScore == null || lastScore.length() == 0) {
					lastScore = "0";
				}

				// Only a higher score is written back, so BEST shows the larger of the old best
				// and the current score.
				if (Integer.parseInt(lastScore) < currentScore) {
					Utility.setPreference(MAX_SCORE, "" + currentScore, this);
					lastScore = "" + currentScore;
				}

				// Shows one English name of the item the game ended on, picked at random if it has
				// several.
				String msg = displayItems.get(currentObject).getObjectName(QuizItem.LANG_EN) + "\n\nSCORE: " + currentScore + "\nBEST: " + lastScore;

				alertDialog.setTitle(message);
				alertDialog.setMessage(msg);
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "NEW", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isProcessing = false;
						showImage(View.GONE);
						newGame();
					}
				});

				alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isProcessing = false;
						isSelectedNO = true;
						showButtons(false);
					}
				});

				// Not cancelable, so the player must pick NEW or CANCEL, and each of these clears
				// isProcessing.
				alertDialog.setCancelable(false);

				alertDialog.show();
			}
		}
	}

	// ===================================

	private void showImage(int flag) {
		ImageButton buttonYes = findViewById(R.id.buttonYes);
		ImageButton buttonNo = findViewById(R.id.buttonNo);
		ImageView imageView = findViewById(R.id.imageViewObject);
		TextView txtQuestion = findViewById(R.id.texto);
		TextView txtScore = findViewById(R.id.textViewLevel);
		
		txtQuestion.setVisibility(flag);
		buttonYes.setVisibility(flag);
		buttonNo.setVisibility(flag);

		// Hiding clears the image to transparent; showing sets a gray background until the round
		// loop paints it white with the first item.
		if( flag == View.GONE) {
			imageView.setVisibility(View.INVISIBLE);
			imageView.setImageResource(android.R.color.transparent);
			imageView.setBackgroundColor(Color.WHITE);
		}
		else {
			imageView.setBackgroundColor(Color.GRAY);
		}
			
		imageView.setVisibility(flag);
		// Every show or hide resets the score, time and progress readouts.
		txtScore.setText("[+0]");

		TextView txtTotalTime = findViewById(R.id.textViewTotalTime);
		txtTotalTime.setText("[00:00:00]");

		ProgressBar progressbar = findViewById(R.id.progressbar);
		progressbar.setProgress(0);
	}

	// ===================================

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		// Restarts the game from the menu; the loops are removed first so newGame does not start a
		// second copy of each.
		if (id == R.id.action_settings) {
			handlerTimerSelectImage.removeCallbacks(timerTaskSelectImage);
			handlerTimerTotal.removeCallbacks(timerTaskTotal);
			handlerTimerProgress.removeCallbacks(timerTaskProgress);
			isProcessing = false;
			showImage(View.GONE);
			newGame();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// ====================================
	@Override
	public void onResume() {
		super.onResume();
		startAppAd.onResume();
	}

	// ====================================

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Stops the loops so no runnable touches views after the activity is destroyed.
		handlerTimerSelectImage.removeCallbacks(timerTaskSelectImage);
		handlerTimerTotal.removeCallbacks(timerTaskTotal);
		handlerTimerProgress.removeCallbacks(timerTaskProgress);
		super.onDestroy();
	}

	// ====================================

	private void loadObjects() {
		// Expects objectdata elements whose child named id gives a drawable name and whose other
		// children are tagged by language and hold names separated by ; or ,. Exceptions other
		// than IOException are dropped, leaving allItems with whatever was parsed before the
		// failure.
		try (InputStream input = getAssets().open("objectdata.xml")) {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(input);

			doc.getDocumentElement().normalize();

			// loop for each object
			NodeList listOfObjects = doc.getElementsByTagName("objectdata");
			for (int s = 0; s < listOfObjects.getLength(); s++) {
				Node objectNode = listOfObjects.item(s);
				if (objectNode.hasChildNodes()) {

					QuizItem quizItem = new QuizItem();

					NodeList listAttribute = objectNode.getChildNodes();

					for (int j = 0; j < listAttribute.getLength(); j++) {
						// The id child maps to a drawable through getResId; any other child with
						// text becomes an uppercased name list keyed by its tag. Whitespace-only
						// text nodes are skipped because their trimmed text is empty.
						if (listAttribute.item(j).getNodeName().trim().equals(QuizItem.OBJECT_ID)) {
							quizItem.imageResourceName = listAttribute.item(j).getTextContent().trim();
							quizItem.imageId = getResId(quizItem.imageResourceName, this);
						} else if (listAttribute.item(j).getTextContent().trim().length() > 0) {
							quizItem.addObjectName( listAttribute.item(j).getNodeName().trim(), listAttribute.item(j).getTextContent().trim().toUpperCase(Locale.ENGLISH));
						}
					}
					// Items with no names still enter allItems; shuffleListObjects filters them
					// for each language.
					allItems.add(quizItem);
				}
			}
		} catch (IOException e) {
			Log.e("Error", e.getMessage());
		} catch (Exception e) {
		}
	}

	// ====================================

	private void checkAnswer() {

		// Cancels the pending timeout first, so a right answer cannot be followed by a TIME OVER
		// from the old post.
		handlerTimerSelectImage.removeCallbacks(timerTaskSelectImage);

		// The answer is correct when YES is given for an item whose question is one of its own
		// names, or NO for one whose question is not.
		if ((displayItems.get(currentObject).IsCorrect(currentLanguage) && lastAnswer == ANSWER_YES) || (!displayItems.get(currentObject).IsCorrect(currentLanguage) && lastAnswer == ANSWER_NO)) {

			currentObject++;

			currentScore++;
			
			showToastGood("+1", Gravity.TOP | Gravity.LEFT, 400);
			
			// Difficulty steps: scores 31 to 50 give 2000 ms, 51 to 100 give 1500 ms, and above
			// 100 give 1000 ms; the 31st right answer drops the step from 3000 to 2000.
			if (currentScore > 30 && currentScore <= 50) {
				stepTime = STEP_TIME_1;
			} else if (currentScore > 50 && currentScore <= 100) {
				stepTime = STEP_TIME_2;
			} else if (currentScore > 100) {
				stepTime = STEP_TIME_3;
			}

			TextView textViewLevel = findViewById(R.id.textViewLevel);
			String result = "[+" + String.valueOf(currentScore) + "]";
			textViewLevel.setText(result);

			// After the last item, the list is rebuilt and reshuffled, which gives each item a new
			// question.
			if (currentObject == displayItems.size()) {
				currentObject = 0;
				shuffleListObjects();
			}

			// INVALID rather than EMPTY, so the round loop shows the next item instead of
			// reporting a timeout.
			lastAnswer = ANSWER_INVALID;
			ProgressBar progressbar = findViewById(R.id.progressbar);
			progressbar.setMax(stepTime);
			progressbar.setProgress(stepTime);

			lastBeginTime = System.currentTimeMillis();

			handlerTimerSelectImage.postDelayed(timerTaskSelectImage, 10);
		} else {
			// game over
			handlerTimerTotal.removeCallbacks(timerTaskTotal);
			handlerTimerProgress.removeCallbacks(timerTaskProgress);

			endGameDialog("WRONG!");
		}
	}

	// ===========================================

	private void shuffleListObjects() {
		// Items without a name in currentLanguage are left out, so getObjectName and IsCorrect
		// find a list for every item kept.
		displayItems.clear();

		int i, j;
		for (int k = 0; k < allItems.size(); k++) {
			if (allItems.get(k).getObjectName(currentLanguage) != null) {
				displayItems.add(allItems.get(k));
			}
		}
		
		// Seeded from the clock; each of the 79 passes reshuffles with a new seed drawn from r.
		Random r = new Random(System.currentTimeMillis());
		for (i = 0; i < 79; i++) {
			long seed = r.nextLong();
			Collections.shuffle(displayItems, new Random(seed));
		}

		for (j = 0; j < displayItems.size(); j++) {
			// nextInt(3) > 0 holds for 1 or 2, so about two out of three items ask one of their
			// own names and the rest borrow a name.
			if (r.nextInt(3) > 0) {
				displayItems.get(j).question = displayItems.get(j).getObjectName(currentLanguage);
			} else {
				// If x equals j it is moved to the next index, wrapping to 0 past the end; with 5
				// items and j = 4, an x of 4 becomes 5 and then 0.
				int x = r.nextInt(displayItems.size());
				if (x == j) {
					x++;
				}
				if (x == displayItems.size()) {
					x = 0;
				}
				// IsCorrect decides the answer later, so a borrowed name that also appears in this
				// item's own list still counts as a match.
				displayItems.get(j).question = displayItems.get(x).getObjectName(currentLanguage);
			}
		}
	}

	// ========================================
	private int getResId(String variableName, Context context) {
		// Looks up a drawable by resource name; Resources.getIdentifier returns 0 when none
		// exists.
		return context.getResources().getIdentifier(variableName, "drawable", context.getPackageName());
	}

	// =======================================

	@Override
	public void onBackPressed() {
		handlerTimerSelectImage.removeCallbacks(timerTaskSelectImage);
		handlerTimerTotal.removeCallbacks(timerTaskTotal);
		handlerTimerProgress.removeCallbacks(timerTaskProgress);
		// Passes the back press to the ad object before the activity handles it.
		startAppAd.onBackPressed();
		super.onBackPressed();
	}
}
