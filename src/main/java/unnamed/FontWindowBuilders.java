/*
 * Static one-line wrappers around constructors and setters of the platform's
 * Typeface.CustomFallbackBuilder, FontFamily.Builder, SurfaceControl.Transaction and
 * WindowInsets.Builder. Each method makes exactly one platform call and keeps no state.
 */
package unnamed;

import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class FontWindowBuilders {
  public static Typeface.CustomFallbackBuilder newCustomFallbackBuilder(FontFamily family) {
    return new Typeface.CustomFallbackBuilder(family);
  }

  public static void addFallbackFamily(
      Typeface.CustomFallbackBuilder builder, FontFamily fontFamily) {
    builder.addCustomFallback(fontFamily);
  }

  public static void setSystemFallbackName(
      Typeface.CustomFallbackBuilder customFallbackBuilder, String systemFallbackName) {
    customFallbackBuilder.setSystemFallback(systemFallbackName);
  }

  public static FontFamily.Builder newFontFamilyBuilder(Font font) {
    return new FontFamily.Builder(font);
  }

  /**
   * Identical to newFontFamilyBuilder; both build a FontFamily.Builder seeded with the given font.
   */
  public static FontFamily.Builder newFontFamilyBuilderFor(Font font) {
    return new FontFamily.Builder(font);
  }

  public static SurfaceControl.Transaction newSurfaceTransaction() {
    return new SurfaceControl.Transaction();
  }

  /**
   * Changes the builder in place and returns nothing, even though the platform setter returns the
   * builder.
   */
  public static void setSystemWindowInsetsCompat(
      WindowInsets.Builder builder, Insets systemWindowInsets) {
    builder.setSystemWindowInsets(systemWindowInsets);
  }

  public static WindowInsets.Builder newWindowInsetsBuilder() {
    return new WindowInsets.Builder();
  }

  public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {
    return new WindowInsets.Builder(insets);
  }

  public static void setStableInsetsCompat(WindowInsets.Builder builder, Insets stableInsets) {
    builder.setStableInsets(stableInsets);
  }

  /**
   * noOp and noOpAlternate have empty bodies and do nothing when called.
   */
  public static void noOp() {}

  public static void noOpAlternate() {}
}
