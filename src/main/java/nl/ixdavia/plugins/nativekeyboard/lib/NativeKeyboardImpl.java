/*
 * Builds a message input bar (an edit text between an optional left and right button), attaches it
 * at the bottom of the host view hierarchy, and reports events to an OnNativeKeyboardEventListener
 * as JSON objects. init must run first: it stores the activity and view, loads the icon fonts,
 * reads the display density and registers a global layout listener on the root view. showMessenger
 * builds the bar on the UI thread and records the container and listener. updateMessenger,
 * showMessengerKeyboard and hideMessengerKeyboard act on that bar, and hideMessenger removes it
 * through cleanup. The container field serves as the flag that the bar is showing. Most public
 * entry points and all button presses pass through a cached license check that has a five-minute
 * grace period, and heights sent to the listener are in density-independent units.
 */
package nl.ixdavia.plugins.nativekeyboard.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NativeKeyboardImpl {

  /**
   * Duration of the 160-pixel slide used both when showing the bar and when hiding it with
   * "animated".
   */
  private static final int MESSENGER_SLIDE_ANIMATION_MSEC = 500;

  /**
   * Either font may be null after init; configureCommonButtonProperties then reports an error and
   * keeps the system font.
   */
  private Typeface fontAwesomeFont, ioniconsFont;

  private Activity activity;
  private View view;
  private LinearLayout _accessorybarContainer;
  /**
   * Set by showMessenger and not cleared by cleanup. The global layout listener and
   * sendMessengerBarHeightChangedEvent send their events through it.
   */
  private OnNativeKeyboardEventListener _messengerEventListener;
  private EditText editText;
  private TextView leftButton, rightButton;

  /**
   * Pixels per density-independent unit. Every height sent to a listener is divided by this, so
   * 180 px at density 3 is reported as 60.
   */
  private float density; // pixel density

  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private View rootView;

  /**
   * Taken when this object is constructed, not when the process starts. The five-minute grace
   * period in checkLicense counts from here.
   */
  private long appStartTs = System.currentTimeMillis();
  /**
   * Three states: null means not checked yet, and the first checkLicense call fills it. Later
   * calls reuse the cached value.
   */
  private Boolean licenseIsValid;

  /**
   * Last bar height sent, in dp. cleanup does not reset it, so a new bar of the same height sends
   * no change event.
   */
  private int previousMessengerBarHeight = 0;

  /**
   * Must be called before any other method, because every other method reads activity and view,
   * and the fonts and density are set only here.
   */
  public void init(final Activity activity, final View view) {
    this.activity = activity;
    this.view = view;

    fontAwesomeFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
    ioniconsFont = FontManager.getTypeface(activity.getApplicationContext(), "fonts/ionicons.ttf");

    // get the diff between pixels and density-indep-pixels
    final DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;

    // listen for layout changes caused by the keyboard popping up or being dragged away
    rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();

    // The listener returns at once until showMessenger has set both the event listener and the
    // container, so registering it before any bar exists is harmless.
    layoutListener = new NKOnGlobalLayoutListener();
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Depends on rightButton having been set already by configureRightButton, which is why
   * showMessenger calls that method first. Replaces editText with a new instance on each call.
   */
  private void configureEditText(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    editText = new EditText(activity);

    // The input type set below includes the multi-line flag, and min and max lines let the field
    // grow from one to eight lines as text wraps.
    editText.setLines(4);
    editText.setSingleLine();
    editText.setMinLines(1);
    editText.setMaxLines(8);
    editText.setHorizontallyScrolling(false);
    editText.setText(options.optString("text"));

    editText.setHint(options.optString("placeholder"));
    editText.setHintTextColor(Color.parseColor(options.optString("placeholderColor", "#CCCCCC")));
    // Padding values are raw pixels and are not scaled by density.
    editText.setPadding(20, 0, 20, 20);
    editText.setTextColor(Color.parseColor(options.optString("textColor", "#444444")));
    editText.setGravity(Gravity.BOTTOM);
    editText.setBackgroundColor(Color.parseColor(options.optString("textViewBackgroundColor", "#F6F6F6")));

    // Points the private cursor-drawable field at the app's "cursor" drawable. If the field or the
    // resource is missing, the exception is swallowed and the platform's default cursor stays in
    // place.
    try {
      Field cursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
      cursorDrawableRes.setAccessible(true);
      int cursor = activity.getResources().getIdentifier("cursor", "drawable", activity.getPackageName());
      cursorDrawableRes.set(editText, cursor);
    } catch (Exception ignore) {
    }

    // Suggestions are suppressed unless the option is explicitly false. Both branches use the same
    // flags apart from NO_SUGGESTIONS.
    if (options.optBoolean("suppressSuggestions", true)) {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    } else {
      editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    }
    // The Done action is handled by the editor action listener below, which submits the text with
    // messengerRightButtonPressed set to false.
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    // An absent "maxChars" leaves no filter. A value that is present but not an int makes getInt
    // throw JSONException, which aborts showMessenger through its catch.
    if (options.has("maxChars")) {
      final int maxChars = options.getInt("maxChars");
      final InputFilter maxCharsFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
          // Decides only from the current length. With maxChars 10 and 10 characters present, any
          // insertion is replaced by empty text. With 9 present, the insertion is accepted as it
          // is.
          return dst.length() > maxChars - 1 ? "" : null;
        }
      };
      // setFilters replaces the whole filter array, so this is the only input filter on the field.
      editText.setFilters(new InputFilter[]{maxCharsFilter});
    }

    if (rightButton != null) {
      // layout and text changes are only tracked when there's a 'rightButton'
      editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // Layout changes are reported only while the field holds text. Clearing the field after
          // a submit shrinks it without sending contentHeight events.
          if (NativeKeyboardImpl.this.editText.getText().toString().length() > 0) {
            // Converted to dp, so a bottom edge moving from 300 to 360 px at density 3 gives a
            // diff of 20.
            final int contentHeightDiff = (int) ((bottom - oldBottom) / density);
            final int contentHeight = (int) (editText.getHeight() / density);
            try {
              JSONObject result = new JSONObject().put("contentHeight", contentHeight).put("contentHeightDiff", contentHeightDiff);
              eventListener.onSuccess(result);
              // Child 0 of the container is the accessory bar. Its height also feeds
              // sendMessengerBarHeightChangedEvent, which sends only when the value differs from
              // the last one sent.
              final int messengerBarHeight = (int) (_accessorybarContainer.getChildAt(0).getHeight() / density);
              sendMessengerBarHeightChangedEvent(messengerBarHeight);
            } catch (JSONException ignored) {
            }
          }
        }
      });

      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // The editable already holds the new text here, so the event carries the text after the
          // change.
          NativeKeyboardImpl.this.sendTextChangedEventToListener(eventListener);

          // Fades the right button in when the first character appears and out when the field
          // becomes empty. The visibility checks make repeated edits at the same state a no-op.
          if (NativeKeyboardImpl.this.editText.getText().toString().length() > 0) {
            if (NativeKeyboardImpl.this.rightButton.getVisibility() == View.INVISIBLE) {
              NativeKeyboardImpl.this.rightButton.setVisibility(View.VISIBLE);
              AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
              fadeIn.setDuration(400);
              NativeKeyboardImpl.this.rightButton.startAnimation(fadeIn);
            }
          } else {
            if (NativeKeyboardImpl.this.rightButton.getVisibility() == View.VISIBLE) {
              NativeKeyboardImpl.this.rightButton.setVisibility(View.INVISIBLE);
              AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
              fadeOut.setDuration(300);
              NativeKeyboardImpl.this.rightButton.startAnimation(fadeOut);
            }
          }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
      });
    }

    // Copies the host view's layout params. Weight 1 makes the field take the width left over
    // between the buttons, and the height is forced to wrap its content below.
    final LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(view.getLayoutParams());
    editTextLayoutParams.weight = 1;
    editText.setLayoutParams(editTextLayoutParams);
    editText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          NativeKeyboardImpl.this.sendEnteredTextToListener(false, eventListener);
        }
        // Returning false lets the default Done handling still run after the text is sent.
        return false;
      }
    });

    // This reads editText through the outer field when the delay expires. If cleanup runs within
    // those 400 ms, the field is null by then and nothing is done.
    if (options.optBoolean("showKeyboard", false)) {
      // request focus and show the keyboard after a short delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          if (NativeKeyboardImpl.this.editText != null) {
            NativeKeyboardImpl.this.editText.requestFocus();
            InputMethodManager imm = (InputMethodManager) NativeKeyboardImpl.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(NativeKeyboardImpl.this.editText, InputMethodManager.SHOW_IMPLICIT);
            NativeKeyboardImpl.this.editText.setSelection(NativeKeyboardImpl.this.editText.getText().length());
          }
        }
      }, 400);
    }
  }

  /**
   * Shared styling for both buttons. The "type" option selects FontAwesome, Ionicons or plain
   * text. The icon types use a 22 sp size and plain text uses 16 sp.
   */
  private void configureCommonButtonProperties(TextView button, JSONObject buttonOptions, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    button.setGravity(Gravity.CENTER);
    button.setTextColor(Color.parseColor(buttonOptions.optString("color", "#444444")));
    button.setPadding(30, 20, 30, 20);

    final String text = buttonOptions.optString("value", "");
    final String type = buttonOptions.optString("type", "text");

    if ("fa".equalsIgnoreCase(type) || "fontawesome".equalsIgnoreCase(type)) {
      if (fontAwesomeFont == null) {
        // just let it fail gracefully by using a system font instead
        eventListener.onError("FontAwesome font not found.");
      } else {
        button.setTypeface(fontAwesomeFont);
      }

      // Normalises the value to a string resource name, for example "paper-plane" becomes
      // "fa-paper-plane" and then "fa_paper_plane", while "fa-send" becomes "fa_send".
      String faResourceName = text.startsWith("fa-") ? text : "fa-" + text;
      faResourceName = faResourceName.replace('-', '_');

      // getIdentifier returns 0 when no such string exists, so getString throws NotFoundException
      // and the fallback icon is used.
      final int faResourceId = activity.getResources().getIdentifier(faResourceName, "string", activity.getPackageName());
      try {
        button.setText(activity.getResources().getString(faResourceId));
      } catch (Resources.NotFoundException e) {
        eventListener.onError("Could not find fontawesome resource " + faResourceName + ", you're probably trying to use a relatively new fa icon. Using fa-paper-plane-o as fallback.");
        final int fallbackFaResourceId = activity.getResources().getIdentifier("fa_paper_plane_o", "string", activity.getPackageName());
        button.setText(activity.getResources().getString(fallbackFaResourceId));
      }
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

    } else if ("ion".equalsIgnoreCase(type) || "ionicon".equalsIgnoreCase(type)) {
      if (ioniconsFont == null) {
        eventListener.onError("Ionicons font not found.");
      } else {
        button.setTypeface(ioniconsFont);
      }
      // For Ionicons the value is used as the glyph text directly, with no resource lookup.
      button.setText(text);
      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    } else {
      button.setText(text);

      // Any value other than "bold" or "italic" leaves the default typeface.
      final String textStyle = buttonOptions.optString("textStyle", "normal");
      if ("bold".equals(textStyle)) {
        button.setTypeface(null, Typeface.BOLD);
      } else if ("italic".equals(textStyle)) {
        button.setTypeface(null, Typeface.ITALIC);
      }

      button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
  }

  /**
   * Returns without touching leftButton when the option is absent, so the field keeps whatever
   * value it held before, which is null after cleanup.
   */
  private void configureLeftButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (!options.has("leftButton")) {
      return;
    }

    final JSONObject leftButtonOptions = options.getJSONObject("leftButton");
    leftButton = new TextView(activity);
    configureCommonButtonProperties(leftButton, leftButtonOptions, eventListener);
    leftButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // When true, presses are ignored while the field holds any text.
    final boolean leftButtonDisabledWhenTextEntered = leftButtonOptions.optBoolean("disabledWhenTextEntered", false);
    // A touch listener runs for each motion event of a gesture, and returning false leaves the
    // event to the view's normal handling. The press event is therefore sent on every event that
    // passes the checks.
    leftButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (!checkLicense()) {
          eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
          return false;
        }
        try {
          if (!leftButtonDisabledWhenTextEntered || editText.length() == 0) {
            final JSONObject result = new JSONObject().put("messengerLeftButtonPressed", true);
            eventListener.onSuccess(result);
          }
        } catch (JSONException e) {
          eventListener.onError(e.getMessage());
        }
        return false;
      }
    });
  }

  private void configureRightButton(final JSONObject options, final OnNativeKeyboardEventListener eventListener) throws JSONException {
    if (!options.has("rightButton")) {
      return;
    }

    final JSONObject rightButtonOptions = options.getJSONObject("rightButton");
    rightButton = new TextView(activity);
    configureCommonButtonProperties(rightButton, rightButtonOptions, eventListener);
    // Only the presence of the "text" key matters. An empty string still leaves the button visible
    // at first.
    if (!options.has("text")) {
      // without initial 'text' the 'rightButton' stays hidden until the user types something
      rightButton.setVisibility(View.INVISIBLE);
    }

    rightButton.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Sends and clears the text, so later motion events of the same gesture find the field
        // empty and send nothing. Returning true consumes every event.
        sendEnteredTextToListener(true, eventListener);
        // Unless "keepOpenAfterSubmit" is true, hides the soft keyboard and moves focus to the
        // host view.
        if (!options.optBoolean("keepOpenAfterSubmit", false)) {
          if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          }
          view.requestFocus();
        }
        return true;
      }
    });
  }

/*
  Shows the keyboard.
*/
  public void showMessengerKeyboard(final OnNativeKeyboardEventListener eventListener) {
    // The container check runs off the UI thread. If a hide has cleared editText before the
    // runnable executes, neither callback is invoked.
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }

    if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (NativeKeyboardImpl.this.editText != null) {
          NativeKeyboardImpl.this.editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) NativeKeyboardImpl.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(NativeKeyboardImpl.this.editText, InputMethodManager.SHOW_IMPLICIT);
          NativeKeyboardImpl.this.editText.setSelection(NativeKeyboardImpl.this.editText.getText().length());
          eventListener.onSuccess(null);
        }
      }
    });
  }

/*
  Hides the keyboard.
*/
  public void hideMessengerKeyboard(final OnNativeKeyboardEventListener eventListener) {
    // Not license-gated. It only hides the soft keyboard and leaves the bar in place.
    if (_accessorybarContainer == null) {
      eventListener.onError("Keyboard wasn't showing.");
    } else {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          NativeKeyboardImpl.this.hideKeyboard();
          eventListener.onSuccess(null);
        }
      });
    }
  }

/*
  Shows the keyboard accessory bar including the buttons and their configuration options.
*/
  public void showMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }

    // This check runs off the UI thread before the container is assigned, so it is repeated on the
    // UI thread.
    if (_accessorybarContainer != null) {
      // _accessorybarContainer is only set when showing and unset when hiding
      eventListener.onError("Already showing");
      return;
    }

    // All view building and attaching happens here, because views may only be changed on the UI
    // thread.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (NativeKeyboardImpl.this._accessorybarContainer != null) {
          eventListener.onError("Already showing");
          return;
        }
        try {
          // Order matters: configureEditText attaches its layout and text listeners only when
          // rightButton is already set.
          configureLeftButton(options, eventListener);
          configureRightButton(options, eventListener);
          configureEditText(options, eventListener);

          // the container accommodates the accessory bar (container + edit text + buttons)
          final LinearLayout container = new LinearLayout(activity);
          // ALIGN_PARENT_BOTTOM only takes effect when the parent that receives the container lays
          // out its children with RelativeLayout rules.
          final RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
          containerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          container.setGravity(Gravity.BOTTOM);
          container.setLayoutParams(containerLayoutParams);
          container.setOrientation(LinearLayout.HORIZONTAL);

          // the bar behind the text edit field
          final LinearLayout accessoryBar = new LinearLayout(activity);
          accessoryBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
          // set text 'field' margins
          final int leftMargin = 4;
          final int topMargin = 20;
          final int rightMargin = 4;
          final int bottomMargin = 28;
          accessoryBar.setPadding(leftMargin, topMargin, rightMargin, bottomMargin);
          accessoryBar.setGravity(Gravity.BOTTOM);
          addBackgroundColorAndBorder(accessoryBar);

          // Children are added left to right: optional left button, edit text, optional right
          // button.
          if (leftButton != null) {
            accessoryBar.addView(leftButton);
          }
          accessoryBar.addView(editText);
          if (rightButton != null) {
            accessoryBar.addView(rightButton);
          }

          container.addView(accessoryBar);

          // Stored before the container is assigned, so the layout listener starts reporting only
          // once both are set at the end of this block.
          NativeKeyboardImpl.this._messengerEventListener = eventListener;

          if (options.optBoolean("animated", false)) {
            // Slides the container from 160 pixels below its resting place up to it over
            // MESSENGER_SLIDE_ANIMATION_MSEC.
            TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.ABSOLUTE, 160f,
                Animation.ABSOLUTE, 0.0f
            );
            anim.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
            container.clearAnimation();
            container.setAnimation(anim);
            container.startLayoutAnimation();
          }

          // add the accessory bar (its container) as the last child of the content view, so it shows above the other children
          ViewGroup mainContentView = (ViewGroup) view.getParent();
          // When the view's parent has exactly two children and that parent is the only child of
          // its own parent, the grandparent receives the bar instead.
          if (mainContentView.getChildCount() == 2) {
            ViewGroup mainLayout = (ViewGroup) mainContentView.getParent();
            if (mainLayout.getChildCount() == 1) {
              // use the layout on top that spans the entire width
              mainContentView = mainLayout;
            }
          }
          mainContentView.addView(container);

          // Assigned only after the bar is attached, since this field is what the other methods
          // read as "the bar is showing".
          NativeKeyboardImpl.this._accessorybarContainer = container;

          eventListener.onSuccess(new JSONObject().put("ready", true)); // invoked only after the bar is set up for usage
        } catch (JSONException e) {
          eventListener.onError(e.getMessage());
        }
      }

      // Both gradient stops use the same colour, which gives a solid fill, drawn with a 3-pixel
      // light grey border. It reads options from the enclosing showMessenger call.
      private void addBackgroundColorAndBorder(LinearLayout accessoryBar) {
        GradientDrawable border = new GradientDrawable();
        border.setShape(GradientDrawable.RECTANGLE);
        final int backgroundColor = Color.parseColor(options.optString("backgroundColor", "#F6F6F6"));
        border.setColors(new int[]{backgroundColor, backgroundColor});
        border.setStroke(3, Color.LTGRAY);
        accessoryBar.setBackground(border);
      }
    });
  }

  /*
      After showMessenger was already called, you can update the text, the keyboard focus and the caret position
      of the messenger accessory bar by calling this method.
   */
  public void updateMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }

    if (_accessorybarContainer == null) {
      eventListener.onError("Call 'showMessenger' first.");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // editText is non-null only while _accessorybarContainer is set, and a hide may have run
        // since the check above.
        if (NativeKeyboardImpl.this._accessorybarContainer == null) {
          eventListener.onError("Call 'showMessenger' first.");
          return;
        }
        if (options.has("text")) {
          // setText fires the text watcher when a right button exists, so a textChanged event
          // follows and the right button's visibility updates.
          NativeKeyboardImpl.this.editText.setText(options.optString("text"));
        }

        if (options.optBoolean("showKeyboard", false)) {
          NativeKeyboardImpl.this.editText.requestFocus();
          InputMethodManager imm = (InputMethodManager) NativeKeyboardImpl.this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.showSoftInput(NativeKeyboardImpl.this.editText, InputMethodManager.SHOW_IMPLICIT);
        }

        // A value of -1 (the default) leaves the selection alone. Valid values run from 0 to the
        // length of the new text inclusive: for "hello", 5 puts the caret at the end and 6 is
        // ignored.
        int caretIndex = options.optInt("caretIndex", -1);
        if (caretIndex >= 0 && caretIndex <= NativeKeyboardImpl.this.editText.getText().length()) {
          NativeKeyboardImpl.this.editText.setSelection(caretIndex);
        }

        eventListener.onSuccess(null);
      }
    });
  }

/*
  Hides the keyboard accessory bar.
*/
  public void hideMessenger(final JSONObject options, final OnNativeKeyboardEventListener eventListener) {
    // Not license-gated, so the bar can always be removed.
    if (_accessorybarContainer == null) {
      eventListener.onError("Already hidden");
      return;
    }

    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (NativeKeyboardImpl.this._accessorybarContainer == null) {
          eventListener.onError("Already hidden");
          return;
        }
        if (options.optBoolean("animated", false)) {
          // The reverse of the show slide: from the resting place down by 160 pixels.
          final Animation slidedown = new TranslateAnimation(
              Animation.RELATIVE_TO_PARENT, 0.0f,
              Animation.RELATIVE_TO_PARENT, 0.0f,
              Animation.ABSOLUTE, 0.0f,
              Animation.ABSOLUTE, 160f
          );
          slidedown.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
          slidedown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // Removal is postponed until the slide ends, so the container field stays set during
              // those 500 ms and the other methods still treat the bar as showing.
              NativeKeyboardImpl.this.cleanup();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

          NativeKeyboardImpl.this._accessorybarContainer.clearAnimation();
          NativeKeyboardImpl.this._accessorybarContainer.setAnimation(slidedown);
          NativeKeyboardImpl.this._accessorybarContainer.startLayoutAnimation();
        } else {
          NativeKeyboardImpl.this.cleanup();
        }
        // Called right away in both branches, so with animation the listener hears of success
        // before the bar is actually removed.
        eventListener.onSuccess(null);
      }
    });
  }

  /**
   * Detaches the container from its parent and clears every view field, so the next showMessenger
   * rebuilds all of them. Calling it while the container is null throws NullPointerException.
   */
  private void cleanup() {
    ((ViewGroup) _accessorybarContainer.getParent()).removeView(_accessorybarContainer);
    _accessorybarContainer = null;
    editText = null;
    leftButton = null;
    rightButton = null;

    hideKeyboard();
  }

  /**
   * Hides the keyboard.
   */
  private void hideKeyboard() {
    // The window token comes from whichever view holds focus. With no focused view nothing is
    // hidden.
    if (activity.getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  private void sendTextChangedEventToListener(final OnNativeKeyboardEventListener eventListener) {
    try {
      final JSONObject result = new JSONObject()
          .put("textChanged", editText.getText().toString());
      eventListener.onSuccess(result);
    } catch (JSONException e) {
      eventListener.onError(e.getMessage());
    }
  }

  /**
   * Empty text sends nothing. Otherwise the listener receives the text before the field is
   * cleared, and clearing fires the text watcher, which sends an empty textChanged event and hides
   * the right button.
   */
  private void sendEnteredTextToListener(final boolean rightButtonPressed, final OnNativeKeyboardEventListener eventListener) {
    if (!checkLicense()) {
      eventListener.onError("No valid license found; usage of the native keyboard plugin is restricted to 5 minutes.");
      return;
    }

    final String text = editText.getText().toString();
    if (!"".equals(text)) {
      try {
        final JSONObject result = new JSONObject()
            .put("messengerRightButtonPressed", rightButtonPressed)
            .put("text", text);
        eventListener.onSuccess(result);
        editText.getText().clear();
      } catch (JSONException e) {
        eventListener.onError(e.getMessage());
      }
    }
  }

  private boolean checkLicense() {
    // The full check runs once per instance. The value is set to false first, so a missing
    // resource leaves it false.
    if (licenseIsValid == null) {

      licenseIsValid = false;
      final String appPackage = activity.getPackageName();
      final String appPackageUC = appPackage.toUpperCase();

      // Package names are compared in upper case, so the substring matches ignore case.
      if (appPackageUC.contains("PROTOTYPE") || appPackageUC.contains("TEST")) {
        licenseIsValid = true;

      } else if (appPackageUC.contains("COM.EXAMPLE.CUSTOMERONE")) {
        licenseIsValid = true;

      } else if (appPackageUC.contains("COM.EXAMPLE.CUSTOMERTWO")) {
        licenseIsValid = true;

      } else {

        // getIdentifier returns 0 for a missing resource, so getString throws NotFoundException,
        // which is caught and leaves the result false.
        final int licenseFault = activity.getResources().getIdentifier("NativeKeyboardPluginLicense", "string", appPackage);
        final int licenseFaultAlt = activity.getResources().getIdentifier("NativeKeyboardPluginLicenseAlt", "string", appPackage);
        try {
          String expectedLicense = getExpectedLicense(appPackageUC);

          // Matching either of the two resources is enough.
          licenseIsValid = expectedLicense.equals(activity.getResources().getString(licenseFault)) || expectedLicense.equals(activity.getResources().getString(licenseFaultAlt));

        } catch (Resources.NotFoundException ignore) {
        } catch (NoSuchAlgorithmException ignore2) {
          // treat the license as valid when SHA-256 is unavailable
          licenseIsValid = true;
        }
      }
    }

    // 5 * 60 * 1000 = 300000 ms, so before the license is known to be valid every check passes
    // only during the first five minutes after construction.
    return licenseIsValid || (System.currentTimeMillis() - appStartTs) < (5 * 60 * 1000);
  }

  /**
   * Hashes "pack:" plus the upper-cased package name. getBytes uses the platform default charset.
   */
  private String getExpectedLicense(String appPackageUC) throws NoSuchAlgorithmException {
    String expectedLicense;
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(("pack:" + appPackageUC).getBytes());
    byte[] digest = md.digest();
    StringBuilder hexString = new StringBuilder();
    for (byte aMessageDigest : digest) {
      // The mask makes each byte non-negative, so -1 becomes "ff". Single digits are left-padded,
      // so 0x0a becomes "0a", which keeps the hex string at 64 characters.
      String h = Integer.toHexString(0xFF & aMessageDigest);
      if (h.length() == 1) {
        hexString.append('0');
      }
      hexString.append(h);
    }
    // Skips the first two hex characters and keeps the next 20.
    expectedLicense = hexString.toString().substring(2, 22);
    return expectedLicense;
  }

  /**
   * Derives the keyboard height from how far the visible window frame falls short of the display
   * height, and reports show, hide and bar-height changes through the stored event listener.
   */
  private class NKOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Kept across bars for the lifetime of the listener. Early returns skip the update at the end,
     * so the value from the last bar stays in place while no bar is shown.
     */
    int previousKeyboardHeight = 0;

    @Override
    public void onGlobalLayout() {
      if (_messengerEventListener == null || _accessorybarContainer == null) {
        return;
      }

      final Rect r = new Rect();
      rootView.getWindowVisibleDisplayFrame(r);
      final int visibleFrameBottom = r.bottom;

      final Display display = activity.getWindowManager().getDefaultDisplay();
      final Point size = new Point();
      display.getSize(size);
      final int displayHeight = size.y;

      // Example: a 2400 px display with the visible frame ending at 1500 px gives 900 px, which is
      // 300 dp at density 3.
      final int keyboardHeightInPx = displayHeight - visibleFrameBottom;
      final int keyboardHeight = (int) (keyboardHeightInPx / density);

      final int messengerBarHeightInPx = _accessorybarContainer.getChildAt(0).getHeight();
      final int messengerBarHeight = (int) (messengerBarHeightInPx / density);

      // only height differences of more than 100 are treated as the keyboard showing or hiding
      if (keyboardHeight > 100 && keyboardHeight != previousKeyboardHeight) {
        // keyboard probably just became visible
        try {
          final JSONObject obj = new JSONObject()
              .put("keyboardDidShow", true)
              .put("keyboardHeight", keyboardHeight + messengerBarHeight) // includes the bar height
              .put("messengerBarHeight", messengerBarHeight);
          _messengerEventListener.onSuccess(obj);
        } catch (JSONException ignored) {
        }

      } else if (keyboardHeight != previousKeyboardHeight && previousKeyboardHeight - keyboardHeight > 100) {
        // keyboard probably just closed
        try {
          final JSONObject obj = new JSONObject()
              .put("keyboardDidHide", true);
          _messengerEventListener.onSuccess(obj);
        } catch (JSONException ignored) {
        }
      }

      // messengerBarHeight may have changed since the last check too
      sendMessengerBarHeightChangedEvent(messengerBarHeight);

      previousKeyboardHeight = keyboardHeight;
    }
  }

  /**
   * Sends only when the height differs from the last value sent. It relies on
   * _messengerEventListener, which is set before the container exists.
   */
  private void sendMessengerBarHeightChangedEvent(int messengerBarHeight) {
    if (messengerBarHeight != previousMessengerBarHeight) {
      previousMessengerBarHeight = messengerBarHeight;
      try {
        final JSONObject obj = new JSONObject()
            .put("messengerBarHeightChanged", true)
            .put("messengerBarHeight", messengerBarHeight);
        _messengerEventListener.onSuccess(obj);
      } catch (JSONException ignored) {
      }
    }
  }
}
