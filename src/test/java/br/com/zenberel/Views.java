package br.com.zenberel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Finds what a screen shows, as a person reads it. */
public final class Views {
    private Views() {}

    /** Every visible TextView (EditTexts and buttons too) under the view, in order. */
    public static List<TextView> texts(View view) {
        List<TextView> out = new ArrayList<>();
        if (view instanceof TextView text && view.isShown()) out.add(text);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
        return out;
    }

    public static TextView find(View root, String textOrHint) {
        for (TextView view : texts(root)) {
            if (textOrHint.equals(view.getText().toString()) || textOrHint.equals(String.valueOf(view.getHint()))) return view;
        }
        return null;
    }

    public static boolean shows(View root, String fragment) {
        return texts(root).stream().anyMatch(view -> view.getText().toString().contains(fragment));
    }
}
