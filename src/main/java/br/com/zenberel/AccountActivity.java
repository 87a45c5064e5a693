/*
 * Builds, in code, a screen that signs a person in with an e-mailed code, then shows the profile,
 * a list of past analyses, and buttons to sign out or delete the account. onCreate builds a fixed
 * frame once, and render rebuilds only the content column from whether ApiClient reports a
 * signed-in account. ApiClient answers through success and error callbacks. Each success path
 * posts back with runOnUiThread before it touches views, and error text goes to showMessage, which
 * posts itself.
 */
package br.com.zenberel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.zenberel.api.ApiClient;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account sign-in by e-mail code, profile, account history, sign out and deletion. */
public final class AccountActivity extends Activity {
    /**
     * One client per activity, made in onCreate; every button and the history load go through it.
     */
    private ApiClient api;
    /**
     * The column that render empties and refills; the header and message box above it are built
     * once and survive every render.
     */
    private LinearLayout content;
    /**
     * Shared status line for prompts and errors; it stays hidden until showMessage first sets it,
     * and is hidden again only after a successful code confirmation.
     */
    private TextView message;

    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        UiKit.applySystemBars(this);
        // The client must exist before render, which asks it whether an account is signed in.
        api = new ApiClient(this);
        setContentView(buildUi());
        render();
    }

    /**
     * Returns the scroll view for setContentView and, as a side effect, fills the message and
     * content fields, so it has to run before render or showMessage.
     */
    private ScrollView buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UiKit.PAGE);
        LinearLayout root = column();
        // On a screen with density 3, dp(18) gives 54 pixels and the 40 dp bottom padding gives
        // 120.
        root.setPadding(dp(18), dp(18), dp(18), dp(40));
        scroll.addView(root);

        LinearLayout header = column();
        header.setPadding(dp(20), dp(20), dp(20), dp(20));
        header.setBackground(UiKit.gradient(header, UiKit.NAVY, UiKit.NAVY_2, 28));
        header.addView(text("Minha conta de proteção", 26, Color.WHITE, true));
        header.addView(text("Histórico e sessão protegidos", 14, Color.rgb(199, 224, 226), false));
        root.addView(header, margin(0, 0, 0, 22));

        message = text("", 15, UiKit.INK, true);
        message.setBackground(UiKit.surface(message, UiKit.SOFT_BLUE, 18, UiKit.BORDER));
        message.setPadding(dp(16), dp(12), dp(16), dp(12));
        message.setVisibility(View.GONE);
        root.addView(message, margin(0, 0, 0, 14));

        content = column();
        root.addView(content);
        return scroll;
    }

    /**
     * Clears the previous step's views and picks a branch. It runs on first load, after a
     * confirmed code, after sign out whether that succeeded or failed, and after deletion, so the
     * screen follows ApiClient's sign-in state.
     */
    private void render() {
        content.removeAllViews();
        if (api.isAccountSignedIn()) showAccount(); else showSignIn();
    }

    /**
     * The name and e-mail are read from the fields when each callback runs, not kept in fields of
     * the activity.
     */
    private void showSignIn() {
        LinearLayout card = UiKit.card(this);
        card.addView(text("ENTRAR COM E-MAIL", 12, UiKit.TEAL, true));
        card.addView(text("Enviamos um código para confirmar que o e-mail é seu.", 15, UiKit.MUTED, false), margin(0, 8, 0, 8));
        EditText name = field("Seu nome", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText email = field("Seu e-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        card.addView(name, margin(0, 6, 0, 0));
        card.addView(email, margin(0, 6, 0, 0));
        Button send = UiKit.button(this, "Enviar código", true);
        // On success the e-mail and name are read again at that moment and handed to showCodeStep,
        // which adds the code entry below this same card instead of replacing it.
        send.setOnClickListener(v -> api.requestAccountCode(value(email), value(name),
            sent -> runOnUiThread(() -> showCodeStep(card, value(email), value(name))), this::showMessage));
        card.addView(send, margin(0, 14, 0, 0));
        content.addView(card);
    }

    /**
     * Appends to the existing sign-in card, so the name and e-mail fields stay visible above the
     * code field. The email and name strings are fixed here, so a later edit of the e-mail field
     * does not change which address the code is checked against.
     */
    private void showCodeStep(LinearLayout card, String email, String name) {
        showMessage("Enviamos um código para " + email + ".");
        EditText code = field("Código recebido", InputType.TYPE_CLASS_NUMBER);
        card.addView(code, margin(0, 14, 0, 0));
        Button confirm = UiKit.button(this, "Confirmar código", true);
        // A wrong or expired code arrives through the error callback and shows in the message box,
        // leaving the code field for another try; success hides the message, and render switches
        // to the account view.
        confirm.setOnClickListener(v -> api.verifyAccountCode(email, value(code), name,
            account -> runOnUiThread(() -> { message.setVisibility(View.GONE); render(); }), this::showMessage));
        card.addView(confirm, margin(0, 8, 0, 0));
    }

    private void showAccount() {
        // Reads the account saved on the device rather than asking the backend; when it is null,
        // the name and e-mail lines are shown empty.
        ApiClient.Account account = api.cachedAccount();
        LinearLayout profile = UiKit.card(this);
        profile.addView(text("CONTA CONECTADA", 12, UiKit.TEAL, true));
        profile.addView(text(account == null ? "" : account.displayName(), 21, UiKit.INK, true), margin(0, 8, 0, 4));
        profile.addView(text(account == null ? "" : account.email(), 15, UiKit.MUTED, false));
        content.addView(profile, margin(0, 0, 0, 14));

        LinearLayout historyCard = UiKit.card(this);
        historyCard.addView(text("HISTÓRICO DA CONTA", 12, UiKit.TEAL, true));
        TextView history = text("Carregando histórico…", 14, UiKit.MUTED, false);
        historyCard.addView(history, margin(0, 8, 0, 0));
        content.addView(historyCard, margin(0, 0, 0, 14));
        // History is fetched again each time this view is built; the placeholder stays until the
        // answer arrives, and on failure only the message box changes.
        api.fetchAccountHistory(items -> runOnUiThread(() -> history.setText(format(items))), this::showMessage);

        Button logout = UiKit.button(this, "Sair da conta", true);
        // Render runs whatever the logout answer, so the form returns only if ApiClient no longer
        // reports a signed-in account.
        logout.setOnClickListener(v -> api.logoutAccount(done -> runOnUiThread(this::render),
            error -> { showMessage(error); runOnUiThread(this::render); }));
        content.addView(logout, margin(0, 0, 0, 8));
        Button delete = UiKit.button(this, "Excluir conta", false);
        // The confirmation is set before render and survives it, because render clears only the
        // content column, not the message box.
        delete.setOnClickListener(v -> api.deleteAccount(done -> runOnUiThread(() -> {
            showMessage("Conta excluída.");
            render();
        }), this::showMessage));
        content.addView(delete);
    }

    /**
     * Turns each history object into one bullet line, joined by newlines, and skips entries that
     * are not objects. For example occurredAt in epoch milliseconds, riskScore 82 and category
     * "Pedido de pagamento" become "• <short date and time> — risco 82/100 — Pedido de pagamento";
     * missing fields fall back to 0 and an empty string through the opt getters.
     */
    private static String format(JSONArray items) {
        if (items.length() == 0) return "Nenhuma análise salva nesta conta.";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i); if (item == null) continue;
            if (out.length() > 0) out.append('\n');
            out.append("• ").append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(item.optLong("occurredAt"))))
                .append(" — risco ").append(item.optInt("riskScore")).append("/100 — ").append(item.optString("category"));
        }
        return out.toString();
    }

    /**
     * Can be passed straight in as an error callback from the client's threads, because it posts
     * the view changes with runOnUiThread itself.
     */
    private void showMessage(String value) {
        runOnUiThread(() -> { message.setText(value); message.setVisibility(View.VISIBLE); });
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(UiKit.INK);
        return field;
    }

    /**
     * Trims so stray spaces around the name, e-mail or code are not sent.
     */
    private static String value(EditText field) { return field.getText().toString().trim(); }
    private TextView text(String value, int sizeSp, int color, boolean bold) { return UiKit.text(this, value, sizeSp, color, bold); }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout.LayoutParams margin(int left, int top, int right, int bottom) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.setMargins(dp(left), dp(top), dp(right), dp(bottom)); return params; }
    /**
     * Rounds to the nearest pixel, so at density 2.625 a value of 18 gives 47.25, stored as 47.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
