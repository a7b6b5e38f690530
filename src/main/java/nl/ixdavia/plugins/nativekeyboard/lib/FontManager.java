package nl.ixdavia.plugins.nativekeyboard.lib;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets, once per asset path.
 */
public class FontManager {

  /**
   * Shared by every caller and only touched inside the synchronized getter. A path that fails to
   * load is never stored, so the next call tries it again.
   */
  private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

  /**
   * Returns the typeface in the given asset, or null when the asset can't be loaded.
   */
  public static synchronized Typeface getTypeface(Context context, String assetPath) {
    Typeface typeface = typefaces.get(assetPath);
    if (typeface == null) {
      try {
        typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
        typefaces.put(assetPath, typeface);
      } catch (RuntimeException e) {
        return null;
      }
    }
    return typeface;
  }
}
