/*
 * Robolectric tests that drive MainActivity through a paused main looper, so timers fire only when
 * a test advances the clock. Each test starts from a freshly built and resumed activity. It
 * answers rounds by reading the displayed QuizItem from a private list through reflection and then
 * clicking Yes or No to match the wanted outcome. It then checks toasts, the score and time
 * labels, the progress bar's maximum, and the game-over dialog, and also covers the Utility
 * helpers and QuizItem name parsing.
 */
package vn.com.valranex.kids.quizcarlogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void launch() {
		// Runs before every test, and the best-score test calls it again in the middle to act as a
		// second launch of the app.
		Utility.htPreferences.clear();
		// setup() runs create, start and resume, so the first round is already posted when a test
		// body begins.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * idleFor moves the looper clock ahead and runs the delayed tasks that fall due in that span,
	 * without any real waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Zero-length idle runs only the tasks that the click posted for right now.
		idle(0);
	}

	@SuppressWarnings("unchecked")
	private QuizItem shownItem() throws Exception {
		// Reads the private displayItems list and indexes it by the public currentObject, so
		// renaming either one breaks every answering test.
		Field field = MainActivity.class.getDeclaredField("displayItems");
		field.setAccessible(true);
		return ((List<QuizItem>) field.get(activity)).get(activity.currentObject);
	}

	// Waits for the round to show, then answers from the shown name and the shown item.
	private void answer(boolean right) throws Exception {
		// The first round appears only after a short posted delay: the launch test sees the GO
		// toast first and the image only after 10 ms.
		idle(10);
		QuizItem item = shownItem();
		assertEquals(item.question, text(R.id.texto));
		// Clicks Yes when the item's correctness matches the wanted result; for example,
		// right=true on an item whose name is wrong clicks No.
		click(item.IsCorrect(QuizItem.LANG_EN) == right ? R.id.buttonYes : R.id.buttonNo);
	}

	private static AlertDialog dialog() {
		// Returns null when no dialog has been shown in the current test.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String dialogText() {
		ShadowAlertDialog shadow = shadowOf(dialog());
		// Joins title and message with a pipe so tests can split them; the message's own lines are
		// separated by newlines.
		return shadow.getTitle() + "|" + shadow.getMessage();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle(0);
	}

	@Test
	public void launchShowsTheFirstRound() throws Exception {
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		ImageView background = activity.findViewById(R.id.imageViewBackground);
		// The background bitmap is scaled to the screen width, and the object image is half the
		// screen height.
		assertEquals(width, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
		ImageView object = activity.findViewById(R.id.imageViewObject);
		assertEquals(height / 2, object.getLayoutParams().height);
		assertEquals("GO....", ShadowToast.getTextOfLatestToast());

		idle(10);
		QuizItem item = shownItem();
		assertEquals(activity.getResources().getIdentifier(item.imageResourceName, "drawable", activity.getPackageName()),
				shadowOf(object.getDrawable()).getCreatedFromResId());
		assertTrue(Arrays.asList("TOYOTA", "HONDA", "BMW", "FORD", "VOLKSWAGEN", "VW").contains(text(R.id.texto)));
		assertTrue(shown(R.id.buttonYes) && shown(R.id.buttonNo) && !shown(R.id.buttonStart));
	}

	@Test
	public void quizDataSplitsNamesAndRoundsWrapAfterTheLastItem() throws Exception {
		idle(10);
		// Five right answers bring currentObject back to 0, so the rounds run through the list and
		// wrap around to the start.
		for (int round = 0; round < 5; round++) {
			if ("volkswagen".equals(shownItem().imageResourceName)) {
				assertEquals(Arrays.asList("VOLKSWAGEN", "VW"), shownItem().objectNames.get(QuizItem.LANG_EN));
			}
			answer(true);
		}
		assertEquals(0, activity.currentObject);
		idle(10);
		assertEquals(shownItem().question, text(R.id.texto));

		ProgressBar progress = activity.findViewById(R.id.progressbar);
		Thread.sleep(300);
		idle(100);
		// The bar must have moved, yet still be at or under 2700, below the first level's 3000
		// maximum.
		assertTrue(progress.getProgress() > 0 && progress.getProgress() <= 2700);
	}

	@Test
	public void rightAnswersScoreAndStartTheNextRound() throws Exception {
		answer(true);
		assertEquals("+1", ShadowToast.getTextOfLatestToast());
		answer(true);
		assertEquals("[+2]", text(R.id.textViewLevel));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void roundTimeShortensAtEachLevel() throws Exception {
		ProgressBar progress = activity.findViewById(R.id.progressbar);
		// Each pair holds the score reached and the expected bar maximum; setting one less and
		// then answering right lands exactly on it. The limits are 3000 up to 30, 2000 up to 50,
		// 1500 up to 100, and 1000 above that.
		int[][] levels = { { 30, 3000 }, { 31, 2000 }, { 50, 2000 }, { 51, 1500 }, { 100, 1500 }, { 101, 1000 } };
		for (int[] level : levels) {
			activity.currentScore = level[0] - 1;
			answer(true);
			assertEquals("score " + level[0], level[1], progress.getMax());
		}
	}

	@Test
	public void wrongAnswerEndsTheGame() throws Exception {
		answer(true);
		answer(false);
		String[] message = dialogText().split("\\|")[1].split("\n");
		assertTrue(shownItem().objectNames.get(QuizItem.LANG_EN).contains(message[0]));
		assertTrue(dialogText().startsWith("WRONG!"));
		assertEquals("SCORE: 1", message[2]);
		assertEquals("BEST: 1", message[3]);
	}

	@Test
	public void noAnswerWithinTheRoundTimeEndsTheGame() throws Exception {
		answer(true);
		// At score 1 the round lasts 3000 ms, so there is no dialog at 2900 ms and there is one
		// once 3100 ms have passed.
		idle(2900);
		assertNull(ShadowAlertDialog.getLatestDialog());
		idle(200);
		assertTrue(dialogText().startsWith("TIME OVER!|"));
		assertTrue(dialogText().endsWith("\n\nSCORE: 1\nBEST: 1"));
	}

	@Test
	public void bestScoreIsKeptAcrossLaunchesAndReplacedOnlyWhenBeaten() throws Exception {
		answer(true);
		answer(true);
		answer(false);
		assertTrue(dialogText().endsWith("SCORE: 2\nBEST: 2"));

		// Relaunching keeps the best score of 2 while the new game's score is 1.
		launch();
		answer(true);
		answer(false);
		assertTrue(dialogText().endsWith("SCORE: 1\nBEST: 2"));

		// The positive button starts a new game; three right answers then beat the stored best.
		press(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; i < 3; i++) {
			answer(true);
		}
		answer(false);
		assertTrue(dialogText().endsWith("SCORE: 3\nBEST: 3"));
	}

	@Test
	public void newStartsAFreshGame() throws Exception {
		answer(true);
		answer(false);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("[+0]", text(R.id.textViewLevel));
		assertEquals("GO....", ShadowToast.getTextOfLatestToast());
		answer(true);
		assertEquals("[+1]", text(R.id.textViewLevel));
	}

	@Test
	public void cancelIgnoresAnswersUntilStart() throws Exception {
		answer(false);
		// The negative button leaves only Start visible, and Yes and No clicks change nothing:
		// there is no new dialog even after 5 s, and the score stays at 0.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(!shown(R.id.buttonYes) && !shown(R.id.buttonNo) && shown(R.id.buttonStart));
		AlertDialog ended = dialog();
		click(R.id.buttonYes);
		click(R.id.buttonNo);
		idle(5000);
		assertEquals(ended, dialog());
		assertEquals("[+0]", text(R.id.textViewLevel));

		click(R.id.buttonStart);
		assertTrue(shown(R.id.buttonYes) && shown(R.id.buttonNo) && !shown(R.id.buttonStart));
		answer(true);
		assertEquals("[+1]", text(R.id.textViewLevel));
	}

	@Test
	public void elapsedTimeCountsSeconds() {
		idle(2000);
		// Elapsed time is formatted as hours, minutes and seconds and advances once per looper
		// second.
		assertEquals("[00:00:02]", text(R.id.textViewTotalTime));
	}

	@Test
	public void menuItemStartsAFreshGame() throws Exception {
		answer(true);
		idle(1000);
		// The settings menu item resets the score and the clock, and the clock then counts again
		// from zero.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.action_settings, 0);
		assertEquals("[+0]", text(R.id.textViewLevel));
		assertEquals("[00:00:00]", text(R.id.textViewTotalTime));
		idle(1000);
		assertEquals("[00:00:01]", text(R.id.textViewTotalTime));
	}

	@Test
	public void backStopsTheTimersAndFinishes() {
		// Back is sent as a down and up pair; afterwards no time-over dialog appears even after 5
		// s.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		idle(5000);
		assertNull(ShadowAlertDialog.getLatestDialog());
	}

	@Test
	public void destroyDuringAGameStopsTheTimers() {
		// After destroy the round and clock timers no longer fire, so the time label stays at
		// zero.
		controller.pause().stop().destroy();
		idle(5000);
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertEquals("[00:00:00]", text(R.id.textViewTotalTime));
	}

	@Test
	public void utilityFormatsNumbersAndHashesTheSigningCertificate() throws Exception {
		assertEquals("3.14", Utility.Number2String(3.14159, 2));

		byte[] certificate = { 1, 2, 3, 4, 5 };
		// Installs a single signature, so the expected value is the Base64 of that signature's
		// SHA-1 digest; the helper's output is trimmed before comparing.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
				new Signature[] { new Signature(certificate) };
		String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate));
		assertEquals(expected, Utility.printKeyHash(activity).trim());
	}

	@Test
	public void quizItemNames() {
		QuizItem item = new QuizItem();
		// Names are split on semicolons and commas and trimmed, and the empty pieces are dropped.
		item.addObjectName("en", " AUDI ; A ,, ;");
		assertEquals(Arrays.asList("AUDI", "A"), item.objectNames.get("en"));
		item.addObjectName("en", "KIA");
		// After a second add for the same language, getObjectName gives the new name; a language
		// that was never added gives null.
		assertEquals("KIA", item.getObjectName("en"));
		assertNull(item.getObjectName("fr"));
		item.question = "KIA";
		assertTrue(item.IsCorrect("en"));
		// The match is case-sensitive, so Kia does not match KIA.
		item.question = "Kia";
		assertFalse(item.IsCorrect("en"));
	}
}
