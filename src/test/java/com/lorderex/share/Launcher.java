/*
 * Drives the app by hand from a terminal. It builds MainActivity as the launcher would, then reads
 * one command per line, acts on the top window, lets the app settle and prints the screen as text.
 * The parallel lists stack and codes hold the back stack; push adds to them and follow, called
 * from settle, opens the activities the app starts, closes the ones it finishes and delivers
 * results. show walks the top dialog's or activity's views to print them. Everything runs on the
 * test thread, with the main looper idled by hand and the real clock setting the pace.
 */
package com.lorderex.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrefen.airmboiutils.custom.CustomDialog;
import com.lorderex.share.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Not a test: start.sh runs it so that a person can use the app from the terminal, with
 * Robolectric as the host. It prints the screen, then runs one command a line from standard input;
 * the app's own output goes to standard error.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	/**
	 * Printed at start and again whenever command() returns false.
	 */
	static final String HELP = "commands: tap ID [ROW] | row N | long N | item N | button ID|ok|cancel | type ID TEXT | drag ID DX DY | scroll N | call ring|idle|out | back | menu N | wait N | quit";
	/**
	 * Captured before run() points System.out at standard error, so only this stream reaches
	 * standard output.
	 */
	private final PrintStream out = System.out;
	// the back stack: activities and the request codes they were started with
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Same indexes as stack: codes.get(i) is the request code of stack.get(i), and -1 means no
	 * result is to be delivered.
	 */
	private final List<Integer> codes = new ArrayList<>();
	/**
	 * How many toasts show() has already printed, so each new toast is printed once.
	 */
	private int toasts;
	// while a grid's cell is written: the images after its first (a selection overlay) are named
	private boolean grid;
	/**
	 * Counts the named, untappable ImageViews met in the current grid cell; reset to 0 before each
	 * cell.
	 */
	private int images;

	@Test
	public void run() throws Exception {
		// From here on the app's own prints go to standard error, while out still holds the
		// original standard output.
		System.setOut(System.err);
		// Every source reports a 180000 ms duration and no preparation delay, so any source can be
		// prepared without real media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		// a phone's player answers getDuration() before it has a source; the shadow needs media info for that
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(DataSource.toDataSource("none")));
		// Set before the first activity is built, so its startup already sees the router's Wi-Fi.
		Hosts.joinRouterWifi();
		// as the launcher icon does
		push(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), MainActivity.class), -1);
		show();
		out.println(HELP);
		// A fixed three seconds first, then the idle-based settle, so startup work that has not
		// yet opened anything gets time before busy() is judged.
		settle(3000);
		settle();
		show();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop also ends once follow() has removed the last finished activity.
		for (String line; !stack.isEmpty();) {
			// on a terminal a prompt; from a file or a pipe the line itself
			out.print(System.console() != null ? "> " : "");
			// End of input or quit ends the session; from here on line is the trimmed text.
			if ((line = in.readLine()) == null || (line = line.trim()).equals("quit"))
				break;
			// Echoing piped input keeps the transcript readable where no prompt is shown.
			out.print(System.console() != null || line.isEmpty() ? "" : "> " + line + "\n");
			try {
				// what the app's threads posted while the person typed
				shadowOf(Looper.getMainLooper()).idle();
				// At most three words: the command, its first argument and the rest, so type keeps
				// spaces in its text and drag gets "DX DY" as one word.
				if (!line.isEmpty() && !command(line.split(" +", 3)))
					out.println(HELP);
				settle();
			} catch (Throwable e) {
				// A failing command, such as a missing view or an unparsable number, is reported
				// on both streams and the session goes on.
				out.println(e);
				e.printStackTrace();
			}
			if (!stack.isEmpty())
				show();
		}
		out.println("(the app has ended)");
	}

	private boolean command(String[] w) throws Exception {
		View root = root();
		// n is -1 when there is no second word or it is not all digits.
		int n = w.length > 1 && w[1].matches("\\d+") ? Integer.parseInt(w[1]) : -1;
		// The first visible AdapterView found depth first, or null; row, item, long and scroll
		// need one on screen.
		AdapterView<?> list = (AdapterView<?>) find(root, v -> v instanceof AdapterView);
		switch (w[0]) {
		case "tap":
			// With a row number the id is looked up inside that row's view, e.g. "tap checkFile 3"
			// clicks the checkFile view of row 3.
			find(w.length > 2 ? row(list, Integer.parseInt(w[2])) : root, w[1]).performClick();
			break;
		case "row":
		case "item":
			// a gallery has no click: a swipe selects
			if (list.getOnItemClickListener() == null)
				list.setSelection(n);
			else
				list.performItemClick(row(list, n), n, list.getItemIdAtPosition(n));
			break;
		case "long":
			// Calls the listener directly; with no long-click listener this throws and the loop
			// prints the error.
			list.getOnItemLongClickListener().onItemLongClick(list, row(list, n), n, list.getItemIdAtPosition(n));
			break;
		case "button":
			// ok and cancel map to the ids of an AlertDialog's positive and negative buttons.
			find(root, w[1].equals("ok") ? "button1" : w[1].equals("cancel") ? "button2" : w[1]).performClick();
			break;
		case "drag":
			String[] d = w[2].split(" ");
			drag(find(root, w[1]), Integer.parseInt(d[0]), Integer.parseInt(d[1]));
			break;
		case "scroll":
			// where a fling ends: row n on the screen (Robolectric's smoothScrollToPosition only records its argument)
			list.setSelection(n);
			break;
		case "call":
			if (!w[1].matches("ring|idle|out"))
				return false;
			call(w[1]);
			break;
		case "type":
			((EditText) find(root, w[1])).setText(w.length > 2 ? w[2] : "");
			break;
		case "back":
			// A full down and up pair goes to the dialog if one shows, else the activity, so back
			// is handled as for a real key press.
			window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			break;
		case "menu":
			// n is a menu item's id, as show() prints it before each title.
			shadowOf(top()).clickMenuItem(n);
			break;
		case "wait":
			// N seconds of running; the loop's settle() still follows the command.
			settle(n * 1000L);
			break;
		default:
			return false;
		}
		return true;
	}

	/** A finger touches the middle of v, moves dx, dy pixels in five steps and lifts; the window hands the events on as the touch screen's. */
	private void drag(View v, int dx, int dy) {
		Window.Callback window = window();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Seven events: i 0 goes down at the centre, i 1 to 5 move to 1/5 to 5/5 of the offset,
		// and i 6 lifts at the full offset; e.g. dx 100 moves through 20, 40, 60, 80, 100.
		for (int i = 0; i <= 6; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 5) / 5f;
			// The shared down time marks all seven as one gesture; the last argument is meta state
			// 0.
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + dx * f, y + dy * f, 0);
			window.dispatchTouchEvent(e);
			e.recycle();
			// 20 ms of looper time between events lets handlers posted by the gesture run as they
			// would between real touches.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/**
	 * The phone's telephony: the call state changes and the system's broadcast reaches the manifest's
	 * receivers. A call that goes out is dialled, then off hook, as on a phone.
	 */
	private static void call(String what) {
		Context app = RuntimeEnvironment.getApplication();
		boolean ring = what.equals("ring"), out = what.equals("out");
		if (out)
			app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550100"));
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Only a ringing call carries a number; idle and off hook pass null.
		shadowOf(tm).setCallState(ring ? TelephonyManager.CALL_STATE_RINGING : out ? TelephonyManager.CALL_STATE_OFFHOOK
				: TelephonyManager.CALL_STATE_IDLE, ring ? "5550100" : null);
		// The extra matches the state set on the manager, so a receiver reading either one sees
		// the same state.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE,
				ring ? TelephonyManager.EXTRA_STATE_RINGING : out ? TelephonyManager.EXTRA_STATE_OFFHOOK : TelephonyManager.EXTRA_STATE_IDLE));
	}

	/** Lets the app work until 1.5 s pass with no activity opening or closing and no waiting dialog (30 s at most). */
	private void settle() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// busy is sampled before and after each 1.5 s run, and the loop stops only once a run has
		// both samples false, or the 30 s limit passes.
		for (boolean busy = true; busy && System.currentTimeMillis() < end;) {
			busy = busy();
			settle(1500);
			busy |= busy();
		}
	}

	private boolean busy() throws Exception {
		// follow() is evaluated first on every call, so each busy check also opens and closes
		// activities.
		return follow() | !stack.isEmpty() && dialog() instanceof CustomDialog;
	}

	/** Lets the app run for ms milliseconds; its clock moves on with the real one, and the screen shows a frame each step. */
	private void settle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// Each step moves the looper clock 50 ms and sleeps 50 ms of real time, so posted
			// delays and background threads keep roughly the same pace.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			frame();
			Thread.sleep(50);
		}
	}

	/** The display draws the window on top, which runs the views' scroll animations (computeScroll) as on a phone. */
	private void frame() {
		// With no activity left there is nothing to draw; a root not laid out yet has zero size
		// and is skipped, since a bitmap needs a positive width and height.
		View root = stack.isEmpty() ? null : root();
		if (root != null && root.getWidth() > 0 && root.getHeight() > 0)
			root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private void push(Intent intent, int requestCode) throws Exception {
		// Only intents with a component reach here; setup() takes the new activity through create,
		// start and resume until it is visible.
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		stack.add(Robolectric.buildActivity(c, intent).setup());
		// Added together with the activity so both lists keep the same indexes.
		codes.add(requestCode);
	}

	/** Does the system's part: opens started activities, closes finished ones, hands back results. */
	private boolean follow() throws Exception {
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		// Each started intent is taken from the current top, so one started by the activity just
		// pushed is picked up in the same loop.
		while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			// An intent with no component has no class to build; it is only reported and the loop
			// goes on.
			if (next.intent.getComponent() == null) {
				out.println("(the app asks the system to open " + next.intent.toUri(0) + ")");
				continue;
			}
			// Pause, build the new one, then stop: the order a phone follows when one activity
			// opens over another.
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			push(next.intent, next.requestCode);
			below.stop();
			changed = true;
		}
		// From the top down, so removing index i leaves the indexes still to visit unchanged.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			// Only the top activity is running; those below were already paused and stopped when
			// they were covered.
			if (wasTop)
				stack.get(i).pause().stop();
			stack.remove(i).destroy();
			int requestCode = codes.remove(i);
			if (wasTop && !stack.isEmpty()) {
				// A code of -1, as the launcher's activity has, means no result; e.g. an activity
				// started for result with code 5 hands its result code and intent to the new top
				// before that top restarts.
				if (requestCode >= 0)
					shadowOf(top()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				stack.get(stack.size() - 1).restart().resume();
			}
			changed = true;
		}
		return changed;
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	/** The window on top, which gets the keys and touches: the dialog, else the activity. */
	private Window.Callback window() {
		return dialog() != null ? dialog() : top();
	}

	/** The top activity's dialog that shows last, or null. */
	private Dialog dialog() {
		Dialog shown = null;
		// Dialogs come in the order they were shown, so the last one still showing wins; a dialog
		// with no owner counts for any activity.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top()))
				shown = d;
		return shown;
	}

	private View root() {
		return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	private void show() {
		Activity a = top();
		StringBuilder b = new StringBuilder("\n== " + a.getClass().getSimpleName());
		// Only a toast newer than the last one printed is shown.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			b.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
		}
		if (dialog() != null)
			b.append("\n-- dialog ").append(dialog().getClass().getSimpleName());
		walk(root(), b, "\n  ");
		// A fresh RoboMenu each time lists the options menu as the activity would build it now;
		// the ids printed here are what the menu command takes.
		Menu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			b.append(i == 0 ? "\n  menu:" : ",").append(" ").append(menu.getItem(i).getItemId()).append(" ").append(menu.getItem(i).getTitle());
		out.println(b);
	}

	/** Visible views in words: texts, <ids> that take a tap or text, rows numbered. */
	private void walk(View v, StringBuilder b, String sep) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = name(v);
		// An AdapterView with no adapter is walked as an ordinary group instead.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			int at = list.getSelectedItemPosition();
			// E.g. "12 rows of contents_listview (at 2), 0-7 on screen:", with the position part
			// left out when nothing is selected.
			b.append(sep).append(list.getCount()).append(" rows of ").append(id).append(at < 0 ? "" : " (at " + at + ")")
					.append(list.getChildCount() == 0 ? ":" : ", " + list.getFirstVisiblePosition() + "-" + list.getLastVisiblePosition() + " on screen:");
			// a list has a row a line; a grid's or gallery's cells five a line, the empty ones left out
			grid = !(list instanceof ListView);
			// Every row is printed, also those scrolled out of sight, since row() has the adapter
			// build them.
			for (int i = 0; i < list.getCount(); i++) {
				StringBuilder r = new StringBuilder();
				images = 0;
				walk(row(list, i), r, " ");
				// A grid drops empty cells while a list prints every row; in a grid cells 1 to 4
				// of each five join the line after three spaces, so cell 5 starts a new line.
				if (!grid || r.length() > 0)
					b.append(grid && i % 5 > 0 ? "   " : sep + "  ").append(i).append(":").append(r);
			}
			// Cleared so that views after the list are not treated as cell contents.
			grid = false;
			return;
		}
		// Newlines are flattened so that each view stays on one printed line.
		String t = v instanceof TextView ? ((TextView) v).getText().toString().trim().replace('\n', ' ') : "";
		if (v instanceof CompoundButton)
			t = (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + t;
		else if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate())
			t = ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax();
		// Only a view with an id name can be reached by a command, so an unnamed clickable view is
		// not marked.
		boolean tap = id != null && (v.hasOnClickListeners() || v instanceof EditText);
		// images++ > 0 skips the first such image of a cell and names each later one, e.g. a cell
		// with an icon and a check overlay prints only the overlay's id.
		if (grid && v instanceof ImageView && id != null && !tap && images++ > 0)
			b.append(" (").append(id).append(")");
		if (!t.isEmpty() || tap)
			b.append(sep).append(t.isEmpty() ? "" : "\"" + t + "\"").append(tap ? " <" + id + ">" : "").append(v.isEnabled() ? "" : " (disabled)");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (onScreen(v, ((ViewGroup) v).getChildAt(i)))
				walk(((ViewGroup) v).getChildAt(i), b, sep);
	}

	/** Whether child c lies at least partly inside parent p's box as p is scrolled (a parent not laid out shows all). */
	private static boolean onScreen(View p, View c) {
		// E.g. with scrollY 100 and height 500, a child spanning 550 to 650 overlaps and is
		// walked, while one ending at 90 is not.
		return p.getWidth() == 0 || c.getRight() > p.getScrollX() && c.getLeft() < p.getScrollX() + p.getWidth()
				&& c.getBottom() > p.getScrollY() && c.getTop() < p.getScrollY() + p.getHeight();
	}

	/** Row n as the list shows it, or as its adapter makes it when it is scrolled out. */
	private static View row(AdapterView<?> list, int n) {
		// getChildAt counts from the first visible row and gives null out of range, in which case
		// the adapter builds a detached view for the row.
		View shown = list.getChildAt(n - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(n, null, list);
	}

	private static View find(View v, String id) {
		// A missing id throws NullPointerException naming the id, which the command loop prints.
		return Objects.requireNonNull(find(v, x -> id.equals(name(x))), "no view " + id + " here");
	}

	/** The first visible view, depth first, that the test accepts. */
	private static View find(View v, Predicate<View> test) {
		// A hidden view and everything under it are skipped, and a visible match ends the search.
		if (v.getVisibility() != View.VISIBLE || test.test(v))
			return v.getVisibility() == View.VISIBLE ? v : null;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), test);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A view's id name; an EditText without one is called edit. */
	private static String name(View v) {
		// An id of zero or below, which includes NO_ID (-1), gives no name, except that every such
		// EditText is "edit", so find() picks the first visible one.
		if (v.getId() <= 0)
			return v instanceof EditText ? "edit" : null;
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
