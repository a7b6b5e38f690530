package nl.ixdavia.plugins.nativekeyboard.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * An app's Activity: its layout holds the host view, where an app's web view would be.
 */
public class HostActivity extends Activity {

  /**
   * Public so that callers can pass it to init and find the parent that the bar is added to.
   */
  public View hostView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final RelativeLayout layout = new RelativeLayout(this);
    hostView = new View(this);
    // The library adds the bar as a sibling in this view's parent, so the host view must sit
    // inside a layout.
    layout.addView(hostView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(layout);
  }
}
