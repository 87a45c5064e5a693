package br.com.zenberel;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Design tokens and reusable widgets. */
public final class UiKit {
    public static final int SURFACE = Color.WHITE;
    public static final int NAVY = Color.rgb(5, 28, 46);
    public static final int NAVY_2 = Color.rgb(8, 67, 78);
    public static final int MINT = Color.rgb(65, 226, 166);
    public static final int TEAL = Color.rgb(4, 116, 103);
    public static final int INK = Color.rgb(19, 42, 52);
    public static final int MUTED = Color.rgb(87, 108, 117);
    public static final int PAGE = Color.rgb(246, 249, 250);
    public static final int BORDER = Color.rgb(222, 232, 235);
    public static final int SOFT_MINT = Color.rgb(232, 249, 243);
    public static final int SOFT_BLUE = Color.rgb(236, 246, 251);

    private UiKit() {}

    public static void applySystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.setStatusBarColor(NAVY);
        window.setNavigationBarColor(PAGE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    public static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable surface(View view, int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(view, radiusDp));
        if (strokeColor != Color.TRANSPARENT) drawable.setStroke(dp(view, 1), strokeColor);
        return drawable;
    }

    public static GradientDrawable gradient(View view, int start, int end, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            new int[] { start, end });
        drawable.setCornerRadius(dp(view, radiusDp));
        return drawable;
    }

    public static TextView text(Activity activity, String value, int sizeSp, int color, boolean bold) {
        TextView output = new TextView(activity);
        output.setText(value);
        output.setTextSize(sizeSp);
        output.setTextColor(color);
        output.setLineSpacing(0, 1.14f);
        output.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif",
            bold ? Typeface.BOLD : Typeface.NORMAL));
        return output;
    }

    public static LinearLayout card(Activity activity) {
        LinearLayout output = new LinearLayout(activity);
        output.setOrientation(LinearLayout.VERTICAL);
        output.setPadding(dp(output, 20), dp(output, 20), dp(output, 20), dp(output, 20));
        output.setBackground(surface(output, SURFACE, 26, BORDER));
        output.setElevation(dp(output, 1));
        return output;
    }

    public static Button button(Activity activity, String label, boolean filled) {
        Button output = new Button(activity);
        output.setText(label);
        output.setTextSize(16);
        output.setTextColor(filled ? NAVY : TEAL);
        output.setAllCaps(false);
        output.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        output.setMinHeight(dp(output, 58));
        output.setPadding(dp(output, 18), dp(output, 11), dp(output, 18), dp(output, 11));
        output.setStateListAnimator(null);
        GradientDrawable shape = surface(output, filled ? MINT : SOFT_MINT, 18,
            filled ? Color.TRANSPARENT : Color.rgb(190, 226, 216));
        output.setBackground(new RippleDrawable(
            ColorStateList.valueOf(filled ? Color.argb(45, 5, 28, 46) : Color.argb(38, 4, 116, 103)),
            shape, null));
        return output;
    }

    public static TextView badge(Activity activity, String label, int fill, int color) {
        TextView output = text(activity, label, 13, color, true);
        output.setGravity(Gravity.CENTER);
        output.setPadding(dp(output, 12), dp(output, 7), dp(output, 12), dp(output, 7));
        output.setBackground(surface(output, fill, 99, Color.TRANSPARENT));
        return output;
    }
}
