package br.com.zenberel.security;

/** Masks personal data before an excerpt leaves the device; the words that show the scam stay. */
public final class PrivacyMinimizer {
    private static final int MAX_LENGTH = 280;

    public String minimize(String text) {
        if (text == null) return "";
        String masked = text
            .replaceAll("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+", "[email]")
            .replaceAll("\\b\\d{3}\\.\\d{3}\\.\\d{3}-\\d{2}\\b", "[cpf]")
            .replaceAll("\\b\\d{4}([ .-]?\\d{4}){3}\\b", "[cartao]")
            .replaceAll("(\\+?55\\s?)?\\(?\\b\\d{2}\\)?\\s?9?\\d{4}[-\\s]?\\d{4}\\b", "[telefone]")
            .replaceAll("\\d{4,}", "[codigo]")
            .replaceAll("\\s+", " ")
            .trim();
        return masked.length() <= MAX_LENGTH ? masked : masked.substring(0, MAX_LENGTH);
    }
}
