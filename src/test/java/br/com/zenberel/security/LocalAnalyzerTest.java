/*
 * Pins what the rule-based analyzer returns for sample Portuguese messages: the list of signal
 * types with its order, the score, the category and the high-risk flag. It runs without Android.
 */
package br.com.zenberel.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class LocalAnalyzerTest {
    private final LocalAnalyzer analyzer = new LocalAnalyzer();

    /**
     * Reduces a result to its signal types so the equality checks compare both which signals fired
     * and their order.
     */
    private List<String> types(LocalAnalyzer.Result result) {
        return result.signals().stream().map(LocalAnalyzer.Signal::type).toList();
    }

    @Test public void scamMessageScoresHighAndPlainOneLow() {
        LocalAnalyzer.Result scam = analyzer.analyze("Oi mãe, troquei de número. Preciso pagar um boleto urgente, faz um Pix?");
        assertEquals(List.of("new_number", "payment_request", "urgency"), types(scam));
        // Three signals (new number, payment, urgency) give 90.
        assertEquals(90, scam.score());
        assertEquals("Falso parente com número novo", scam.category());
        assertTrue(scam.highRisk());

        LocalAnalyzer.Result plain = analyzer.analyze("Vamos almoçar amanhã às 12h?");
        assertEquals(0, plain.score());
        assertEquals("Sem sinais de golpe", plain.category());
        assertTrue(plain.signals().isEmpty());
        assertFalse(plain.highRisk());
    }

    @Test public void eachRuleAddsItsWeightAndTheScoreStopsAt100() {
        // Asking for a code is a signal, while a message that merely contains a code, on the next
        // line, gives none.
        assertEquals(List.of("credential_request"), types(analyzer.analyze("Me passa o código que chegou por SMS")));
        assertEquals(List.of(), types(analyzer.analyze("Seu código de acesso é 123456")));
        LocalAnalyzer.Result prize = analyzer.analyze("PARABÉNS, você GANHOU um PRÊMIO! Resgate em www.premio-facil.xyz");
        assertEquals(List.of("prize", "link"), types(prize));
        assertEquals("Falso prêmio", prize.category());
        assertFalse("50 asks for a deep analysis but no warning", prize.highRisk());
        assertTrue(analyzer.analyze("Banco Itaú: conta bloqueada, pague o boleto em https://x.top e envie a senha").highRisk());
        // So many signals together would add up to more than 100, and the score is capped at 100.
        assertEquals(100, analyzer.analyze("Banco: troquei de número, ganhou prêmio, pague o Pix urgente em https://a.xyz e envie o código").score());
        // Null input scores 0 and does not throw.
        assertEquals(0, analyzer.analyze(null).score());
    }
}
