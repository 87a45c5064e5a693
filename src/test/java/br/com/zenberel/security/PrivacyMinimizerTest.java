/*
 * Checks the text minimizer: personal data is replaced by bracketed placeholders, other words are
 * kept, whitespace runs fold into single spaces, and the output is trimmed and length-capped.
 */
package br.com.zenberel.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrivacyMinimizerTest {
    private final PrivacyMinimizer minimizer = new PrivacyMinimizer();

    @Test public void masksPersonalDataAndKeepsTheScamWords() {
        // The newline before "código" comes out as a single space.
        assertEquals("Pague o Pix para [email], CPF [cpf], ligue [telefone] ou [telefone], cartão [cartao], código [codigo]",
            minimizer.minimize("Pague o Pix para joao.silva@mail.com.br, CPF 123.456.789-09, ligue (11) 98765-4321 ou "
                + "+55 21 3456-7890, cartão 4111 1111 1111 1111,\n código 482913"));
    }

    @Test public void boundsTheLengthAndFoldsSpace() {
        // The input is 600 characters; the output is exactly 280.
        assertEquals(280, minimizer.minimize("golpe ".repeat(100)).length());
        assertEquals("a b", minimizer.minimize("  a \n\t b "));
        // Null gives an empty string.
        assertEquals("", minimizer.minimize(null));
    }
}
