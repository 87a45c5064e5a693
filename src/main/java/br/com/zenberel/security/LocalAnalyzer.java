/*
 * Scores a message for scam signs with fixed regular expressions. analyze folds the text to
 * lowercase without accents, then tests each rule once and adds up the severity of every rule that
 * matches. It caps the total at 100 and names the category after the first matching rule. Rule
 * order therefore decides the category, and no rule counts twice however often its words appear.
 */
package br.com.zenberel.security;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Local scam rules for Portuguese messages. Runs on the device, with no network. */
public final class LocalAnalyzer {
    /**
     * One matched rule: its type and the points it added.
     */
    public record Signal(String type, int severity) {}

    /**
     * score runs from 0 to 100; signals follow rule order, so the first signal belongs to the rule
     * that named the category.
     */
    public record Result(int score, String category, List<Signal> signals) {
        /** The line from which the listener warns; a deep analysis is asked for from 35. */
        public boolean highRisk() {
            // Two rules reach 65 only when a 40-point rule meets a 30- or 40-point one (70 or 80);
            // 40 plus 20, or 30 plus 30, gives 60, below the line.
            return score >= 65;
        }
    }

    private record Rule(String type, int severity, String category, Pattern pattern) {
        /**
         * Compiles the pattern once, while RULES is built at class load, so analyze only runs
         * matchers.
         */
        Rule(String type, int severity, String category, String regex) {
            this(type, severity, category, Pattern.compile(regex));
        }
    }

    // Matched against the lowercased text with its accents removed; heaviest first, so the first match names the category.
    private static final List<Rule> RULES = List.of(
        new Rule("credential_request", 40, "Pedido de código ou senha",
            "\\b(envi[ea]|mand[ea]|me passa|passe|inform[ea]|digit[ea]|compartilh[ea]|confirm[ea])\\b.{0,40}\\b(codigo|senha|token)\\b"),
        new Rule("new_number", 40, "Falso parente com número novo",
            "\\b(troquei|mudei) (de )?(numero|celular|whats)|\\b(meu|esse e o meu) (numero|celular) novo\\b|\\bnumero novo\\b"),
        new Rule("payment_request", 30, "Pedido de pagamento",
            "\\b(pix|boleto|transferencia|transfer[ei]r?|transfira|deposit[eo]|pague|pagamento|chave)\\b"),
        new Rule("prize", 30, "Falso prêmio",
            "\\b(premio|sorteio|sorteado|ganhou|ganhador|brinde|resgat[ea]r?)\\b"),
        new Rule("impersonation", 20, "Falso banco ou empresa",
            "\\b(banco|nubank|itau|bradesco|caixa|santander|correios|receita federal|inss|serasa|central de seguranca)\\b"),
        new Rule("urgency", 20, "Urgência ou ameaça",
            "\\b(urgente|imediatamente|agora mesmo|ultima chance|hoje ainda|bloquead[ao]|suspens[ao]|cancelad[ao]|multa|processo)\\b"),
        new Rule("link", 20, "Link suspeito",
            "https?://|\\bwww\\.|\\b[a-z0-9-]+\\.(com|net|org|br|info|xyz|top|site|online|link|click)\\b"));

    /**
     * Null is treated as empty text, which matches no rule and gives score 0 and "Sem sinais de
     * golpe".
     */
    public Result analyze(String text) {
        // NFD splits a letter such as "ê" into a base letter and a combining mark, and removing
        // \p{M} leaves "e", so "transferência" matches "transferencia". Locale.ROOT keeps the
        // lowercasing the same on every device locale.
        String plain = Normalizer.normalize(text == null ? "" : text, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "")
            .toLowerCase(Locale.ROOT);
        List<Signal> signals = new ArrayList<>();
        int score = 0;
        Rule strongest = null;
        for (Rule rule : RULES) {
            // find stops at the first hit, so each rule adds its severity at most once.
            if (!rule.pattern().matcher(plain).find()) continue;
            signals.add(new Signal(rule.type(), rule.severity()));
            score += rule.severity();
            // Only the first match is kept; RULES is ordered 40, 40, 30, 30, 20, 20, 20.
            if (strongest == null) strongest = rule;
        }
        return new Result(Math.min(100, score), strongest == null ? "Sem sinais de golpe" : strongest.category(), signals);
    }
}
