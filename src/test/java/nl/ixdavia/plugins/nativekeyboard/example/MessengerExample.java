package nl.ixdavia.plugins.nativekeyboard.example;

import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import nl.ixdavia.plugins.nativekeyboard.lib.NativeKeyboardImpl;
import nl.ixdavia.plugins.nativekeyboard.lib.OnNativeKeyboardEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Example: an app shows the messenger bar, types a message and sends it, printing each event.
 * Robolectric is the host. Run it with: mvn -q test -Dtest=MessengerExample
 */
@RunWith(RobolectricTestRunner.class)
public class MessengerExample {

  @Test
  public void run() throws Exception {
    final HostActivity activity = Robolectric.setupActivity(HostActivity.class);
    final NativeKeyboardImpl keyboard = new NativeKeyboardImpl();
    keyboard.init(activity, activity.hostView);

    final OnNativeKeyboardEventListener listener = new OnNativeKeyboardEventListener() {
      @Override
      public void onSuccess(JSONObject result) {
        System.out.println("event: " + result);
      }

      @Override
      public void onError(String message) {
        System.out.println("error: " + message);
      }
    };
    keyboard.showMessenger(new JSONObject()
        .put("placeholder", "Type a message")
        .put("leftButton", new JSONObject().put("type", "text").put("value", "Cancel"))
        .put("rightButton", new JSONObject().put("type", "fa").put("value", "paper-plane")), listener);
    // Runs the pending UI work, so the bar is attached and the ready event printed before the bar
    // is looked up.
    shadowOf(getMainLooper()).idle();

    // the bar is the last child of the host view's parent: left button, text field, right button
    final ViewGroup parent = (ViewGroup) activity.hostView.getParent();
    // The added overlay is the parent's last child and holds the bar. The field is at index 1 only
    // because both buttons are set.
    final ViewGroup bar = (ViewGroup) ((ViewGroup) parent.getChildAt(parent.getChildCount() - 1)).getChildAt(0);
    final EditText field = (EditText) bar.getChildAt(1);
    for (char c : "Hi!".toCharArray()) {
      field.append(String.valueOf(c));
    }
    // A single ACTION_DOWN fires the right button. With "Hi!" entered, it prints the send event
    // and clears the field.
    bar.getChildAt(2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    shadowOf(getMainLooper()).idle();
  }
}
