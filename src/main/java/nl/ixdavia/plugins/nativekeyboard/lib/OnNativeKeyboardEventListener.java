package nl.ixdavia.plugins.nativekeyboard.lib;

import org.json.JSONObject;

/**
 * Receives the events of NativeKeyboardImpl. The app that calls the library implements it.
 */
public interface OnNativeKeyboardEventListener {

  /**
   * An event, or the success of a call; the result is null where a call has nothing to report.
   */
  void onSuccess(JSONObject result);

  /**
   * Gets a readable reason when a call is refused, such as "Already hidden".
   */
  void onError(String message);
}
