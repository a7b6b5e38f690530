/*
 * Drives NativeKeyboardImpl under Robolectric, with HostActivity as the host, and checks the views
 * it builds and the events it reports. setUp builds a fresh activity and keyboard and calls init
 * before each test. A test then calls the public methods through show or directly, and runs the
 * main looper with idle so that work posted to the UI thread takes place. It finds the bar in the
 * view tree and asserts on its views and on the events and errors the shared listener recorded.
 * KeyboardDisplay fakes the soft keyboard by shrinking the visible display frame.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nl.ixdavia.plugins.nativekeyboard.example.HostActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeKeyboardImplTest.KeyboardDisplay.class)
public class NativeKeyboardImplTest {

  /** A display whose visible frame leaves a keyboard of the given height off the bottom. */
  @Implements(Display.class)
  public static class KeyboardDisplay extends ShadowDisplay {
    /**
     * Pixels taken off the bottom of the frame; static, so every display instance and every test
     * sees the same value until setUp resets it.
     */
    static int keyboardHeightPx;

    @Implementation
    protected void getRectSize(Rect outSize) {
      final Point size = new Point();
      ShadowDisplay.getDefaultDisplay().getSize(size);
      // Reports the full default-display size minus the keyboard. For example, with
      // keyboardHeightPx at 300, a screen of height H yields a frame of height H - 300.
      outSize.set(0, 0, size.x, size.y - keyboardHeightPx);
    }
  }

  private static final String NO_LICENSE = "No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.";

  private HostActivity activity;
  private NativeKeyboardImpl keyboard;
  /**
   * Filled by the listener in call order; it can hold null for calls that succeed with nothing to
   * report.
   */
  private final List<JSONObject> events = new ArrayList<JSONObject>();
  private final List<String> errors = new ArrayList<String>();
  private final OnNativeKeyboardEventListener listener = new OnNativeKeyboardEventListener() {
    @Override
    public void onSuccess(JSONObject result) {
      events.add(result);
    }

    @Override
    public void onError(String message) {
      errors.add(message);
    }
  };

  @Before
  public void setUp() {
    // Reset before the activity is built so a keyboard height set by an earlier test doesn't leak
    // into this one.
    KeyboardDisplay.keyboardHeightPx = 0;
    activity = Robolectric.setupActivity(HostActivity.class);
    keyboard = new NativeKeyboardImpl();
    keyboard.init(activity, activity.hostView);
  }

  private static JSONObject json(String text) throws Exception {
    return new JSONObject(text);
  }

  private static void idle() {
    shadowOf(getMainLooper()).idle();
  }

  private ViewGroup parent() {
    return (ViewGroup) activity.hostView.getParent();
  }

  /** The bar: left button (if any), field, right button (if any). */
  private ViewGroup bar() {
    // The host view is child 0 of its parent, so child 1 is the container added by showMessenger,
    // and the bar is that container's first child.
    return (ViewGroup) ((ViewGroup) parent().getChildAt(1)).getChildAt(0);
  }

  private EditText field() {
    // Searches rather than using a fixed index, since the field is at 0 or 1 depending on whether
    // a left button exists.
    for (int i = 0; i < bar().getChildCount(); i++) {
      if (bar().getChildAt(i) instanceof EditText) {
        return (EditText) bar().getChildAt(i);
      }
    }
    throw new AssertionError("no field");
  }

  /**
   * Indexes shift with the options: with no left button, the right button is at 1 rather than 2.
   */
  private TextView button(int index) {
    return (TextView) bar().getChildAt(index);
  }

  private void show(String options) throws Exception {
    keyboard.showMessenger(json(options), listener);
    // Runs posted UI work so the bar exists before the caller inspects it.
    idle();
  }

  private static void touch(View view) {
    // Only ACTION_DOWN is sent; the tests count that alone as a press.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
  }

  private void type(String text) {
    for (char c : text.toCharArray()) {
      // Appends one character at a time so each keystroke fires its own text change, as typing
      // would.
      field().append(String.valueOf(c));
    }
  }

  private JSONObject lastEvent() {
    return events.get(events.size() - 1);
  }

  private boolean reported(String key) {
    for (JSONObject event : events) {
      // Null events are skipped, since they carry no keys to test.
      if (event != null && event.has(key)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void showMessengerAddsTheBarUnderTheHostViewsParent() throws Exception {
    show("{text: 'Hello', placeholder: 'Say something', leftButton: {value: 'Cancel'}, rightButton: {value: 'Send'}}");

    assertEquals(2, parent().getChildCount());
    assertEquals(3, bar().getChildCount());
    assertEquals("Cancel", button(0).getText().toString());
    assertEquals("Hello", field().getText().toString());
    assertEquals("Say something", field().getHint().toString());
    assertEquals("Send", button(2).getText().toString());
    assertEquals(View.VISIBLE, button(2).getVisibility());
    // The first event reports the bar as ready.
    assertTrue(events.get(0).getBoolean("ready"));

    // A second show while the bar is up must fail with an error and must not add another
    // container.
    show("{}");
    assertEquals("[Already showing]", errors.toString());
    assertEquals(2, parent().getChildCount());
  }

  @Test
  public void typingReportsTheTextAndTogglesTheRightButton() throws Exception {
    show("{maxChars: 3, rightButton: {value: 'Send'}}");
    final TextView send = button(1);
    // With an empty field the right button starts invisible and appears once text exists.
    assertEquals(View.INVISIBLE, send.getVisibility());

    type("a");
    assertEquals("a", lastEvent().getString("textChanged"));
    assertEquals(View.VISIBLE, send.getVisibility());

    // maxChars is 3, so after "a" the later "bcd" keeps only "bc" and "d" is dropped, leaving
    // "abc".
    type("bcd");
    assertEquals("abc", field().getText().toString());
    assertEquals("abc", lastEvent().getString("textChanged"));

    field().getText().clear();
    assertEquals("", lastEvent().getString("textChanged"));
    assertEquals(View.INVISIBLE, send.getVisibility());
  }

  @Test
  public void theRightButtonAndTheDoneActionSendTheText() throws Exception {
    show("{rightButton: {value: 'Send'}}");
    events.clear();
    touch(button(1));
    // Pressing send with an empty field reports nothing.
    assertTrue(events.isEmpty());

    type("Hi");
    events.clear();
    touch(button(1));
    assertTrue(events.get(0).getBoolean("messengerRightButtonPressed"));
    assertEquals("Hi", events.get(0).getString("text"));
    // After a send the field is cleared for the next message.
    assertEquals("", field().getText().toString());

    type("Yo");
    events.clear();
    field().onEditorAction(EditorInfo.IME_ACTION_DONE);
    // The IME Done action sends the text as well, but marks the press as not from the right
    // button.
    assertEquals(false, events.get(0).getBoolean("messengerRightButtonPressed"));
    assertEquals("Yo", events.get(0).getString("text"));
  }

  @Test
  public void theLeftButtonReportsPressesUnlessTextIsEntered() throws Exception {
    show("{leftButton: {value: 'Cancel', disabledWhenTextEntered: true}, rightButton: {value: 'Send'}}");
    events.clear();
    touch(button(0));
    assertEquals(1, events.size());
    assertTrue(events.get(0).getBoolean("messengerLeftButtonPressed"));

    type("x");
    events.clear();
    touch(button(0));
    // With disabledWhenTextEntered, a left press after typing is ignored.
    assertTrue(events.isEmpty());
  }

  @Test
  public void iconButtonsUseTheIconFonts() throws Exception {
    show("{leftButton: {type: 'ion', value: 'i'}, rightButton: {type: 'fa', value: 'paper-plane'}}");
    // Comparing by identity relies on FontManager caching one Typeface per asset path.
    assertSame(FontManager.getTypeface(activity, "fonts/ionicons.ttf"), button(0).getTypeface());
    assertSame(FontManager.getTypeface(activity, "fonts/fontawesome-webfont.ttf"), button(2).getTypeface());
    assertEquals("\uf1d8", button(2).getText().toString());
    assertTrue(errors.isEmpty());

    // Hidden first because show while showing only reports an error.
    keyboard.hideMessenger(json("{}"), listener);
    show("{rightButton: {type: 'fa', value: 'no-such-icon'}}");
    // The icon name maps to a resource name with dashes turned into underscores. An unknown name
    // reports an error yet still shows a fallback glyph.
    assertTrue(errors.get(0).startsWith("Could not find fontawesome resource fa_no_such_icon"));
    assertEquals("\uf1d9", button(1).getText().toString());
  }

  @Test
  public void aGrowingFieldReportsItsHeight() throws Exception {
    show("{rightButton: {value: 'Send'}}");
    final int barHeight = bar().getHeight();
    events.clear();

    // Four lines make the field taller; idle lets the layout pass run and report the new heights.
    field().setText("one\ntwo\nthree\nfour");
    idle();

    assertTrue(reported("contentHeight"));
    assertTrue(reported("contentHeightDiff"));
    assertTrue(bar().getHeight() > barHeight);
    // The last event must carry the bar's measured height after growth.
    assertEquals(bar().getHeight(), lastEvent().getInt("messengerBarHeight"));
    assertTrue(lastEvent().getBoolean("messengerBarHeightChanged"));
  }

  @Test
  public void theKeyboardReportsWhenItShowsAndHides() throws Exception {
    show("{rightButton: {value: 'Send'}}");
    events.clear();

    // Shrinking the frame by 300 and relayouting stands in for the keyboard opening.
    KeyboardDisplay.keyboardHeightPx = 300;
    activity.hostView.requestLayout();
    idle();
    final JSONObject shown = events.get(0);
    assertTrue(shown.getBoolean("keyboardDidShow"));
    assertEquals(bar().getHeight(), shown.getInt("messengerBarHeight"));
    // The reported keyboard height includes the bar, so it is 300 plus the bar's height.
    assertEquals(300 + bar().getHeight(), shown.getInt("keyboardHeight"));

    events.clear();
    KeyboardDisplay.keyboardHeightPx = 0;
    activity.hostView.requestLayout();
    idle();
    assertTrue(events.get(0).getBoolean("keyboardDidHide"));
  }

  @Test
  public void updateMessengerSetsTextAndCaret() throws Exception {
    keyboard.updateMessenger(json("{text: 'x'}"), listener);
    // Updating before any show fails with this error.
    assertEquals("[Call 'showMessenger' first.]", errors.toString());

    show("{}");
    events.clear();
    keyboard.updateMessenger(json("{text: 'Hello', caretIndex: 2}"), listener);
    assertEquals("Hello", field().getText().toString());
    assertEquals(2, field().getSelectionStart());
    // A successful update reports null rather than an event.
    assertNull(lastEvent());

    keyboard.updateMessenger(json("{caretIndex: 6}"), listener);
    // Caret index 6 is past the end of "Hello", so the caret stays at 2.
    assertEquals(2, field().getSelectionStart());
  }

  @Test
  public void hideMessengerRemovesTheBar() throws Exception {
    show("{}");
    final EditText first = field();
    keyboard.hideMessenger(json("{}"), listener);
    assertEquals(1, parent().getChildCount());
    assertNull(lastEvent());
    keyboard.hideMessenger(json("{}"), listener);
    assertEquals("[Already hidden]", errors.toString());

    show("{}");
    // Each show builds a new field rather than reusing the old one.
    assertNotSame(first, field());
    keyboard.hideMessenger(json("{animated: true}"), listener);
    // An animated hide leaves the bar in place until the animation time passes; idling for one
    // second lets it finish.
    assertEquals(2, parent().getChildCount());
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, parent().getChildCount());

    show("{showKeyboard: true}");
    keyboard.hideMessenger(json("{}"), listener);
    // A plain hide after showing with showKeyboard still takes posted time before the bar is gone.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, parent().getChildCount());

    // From another thread, each call is checked before the UI thread runs the hide before it.
    show("{}");
    errors.clear();
    final JSONObject plain = json("{}");
    final JSONObject text = json("{text: 'x'}");
    final Thread plugin = new Thread(new Runnable() {
      @Override
      public void run() {
        keyboard.hideMessenger(plain, listener);
        keyboard.hideMessenger(plain, listener);
        keyboard.updateMessenger(text, listener);
      }
    });
    plugin.start();
    plugin.join();
    // Runs the hide queued by the first call, which is the only one of the three to do work.
    idle();
    assertEquals(1, parent().getChildCount());
    assertEquals("[Already hidden, Call 'showMessenger' first.]", errors.toString());
  }

  @Test
  public void theKeyboardCallsFocusAndHide() throws Exception {
    keyboard.showMessengerKeyboard(listener);
    keyboard.hideMessengerKeyboard(listener);
    // Both keyboard calls fail before a show, each with its own message, in call order.
    assertEquals("[Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost., Keyboard wasn't showing.]", errors.toString());

    show("{}");
    events.clear();
    keyboard.showMessengerKeyboard(listener);
    assertTrue(field().hasFocus());
    keyboard.hideMessengerKeyboard(listener);
    // Once the bar is up, focusing and hiding the keyboard each succeed with a null result.
    assertEquals(2, events.size());
    assertNull(events.get(0));
    assertNull(events.get(1));
  }

  @Test
  public void withoutALicenseTheCallsStopAfterFiveMinutes() throws Exception {
    final Field appStartTs = NativeKeyboardImpl.class.getDeclaredField("appStartTs");
    // appStartTs is not public, so the test must make it accessible before setting it.
    appStartTs.setAccessible(true);
    // Four minutes elapsed is under the five-minute limit, so show still works.
    appStartTs.setLong(keyboard, System.currentTimeMillis() - 4 * 60 * 1000);
    show("{}");
    assertEquals(2, parent().getChildCount());
    keyboard.hideMessenger(json("{}"), listener);

    // Five minutes and one second elapsed is past the limit, so show fails with the license
    // message and adds no bar.
    appStartTs.setLong(keyboard, System.currentTimeMillis() - 5 * 60 * 1000 - 1000);
    show("{}");
    assertEquals("[" + NO_LICENSE + "]", errors.toString());
    assertEquals(1, parent().getChildCount());
  }
}
