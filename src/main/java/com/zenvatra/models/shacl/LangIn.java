/*
 * Holds the language tags of an sh:languageIn constraint as quoted strings and renders them as a
 * Turtle list. The constructor and addValues both accept either one tag or a collection of tags,
 * and both pass each tag through normalizeLanguageToRdf, so every stored entry is normalized. For
 * a collection, the constructor replaces the initial list, while addValues always appends to the
 * current one.
 */
package com.zenvatra.models.shacl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@code ShaclNode} containing the list of languages for the sh:languageIn node.
 */
public class LangIn implements ShaclNode {
    private List<String> value = new ArrayList<>();

    public LangIn(ConstraintContext context) {
        Object languages = context.getConstraintValue();
        if (languages instanceof String) {
            value.add(normalizeLanguageToRdf((String) languages));
        } else if (languages instanceof Collection) {
            List<String> wrappedLangs = new ArrayList<>();
            ((Collection<String>) languages).forEach(singleLang ->
                    wrappedLangs.add(normalizeLanguageToRdf(singleLang)));
            this.value = wrappedLangs;
        } else {
            // Any other type, including null, fails here rather than leaving an empty list.
            throw new IllegalArgumentException(String.format("The value for this LangIn, %s, is neither a single language," +
                    " nor a language list!", languages));
        }
    }

    private String normalizeLanguageToRdf(String value) {
        // Trailing tildes are stripped before quoting, so en~ becomes "en", and an already quoted
        // "de" stays as it is.
        return StringUtils.wrapIfMissing(StringUtils.stripEnd(value, "~"), '"');
    }

    @Override
    public String getName() {
        return ShaclConstraint.LANG_IN.getLocalName();
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void addValues(Object values) {
        if (values instanceof String) {
            this.value.add(normalizeLanguageToRdf((String) values));
        } else if (values instanceof Collection) {
            List<String> wrappedLangs = new ArrayList<>();
            ((Collection<String>) values).forEach(singleLang ->
                    wrappedLangs.add(normalizeLanguageToRdf(singleLang)));
            this.value.addAll(wrappedLangs);
        } else {
            throw new IllegalArgumentException(String.format("Trying to add the value %s to a LangIn node, but it is " +
                    "neither a single language, nor a language list!", values));
        }
    }

    @Override
    public String toTurtle() {
        // The tags "en" and "de" join to sh:languageIn ("en" "de") ; while an empty collection
        // given to the constructor yields sh:languageIn () ; instead.
        return "sh:" + this.getName() + " " +
                value.stream().collect(Collectors.joining(" ", "(", ")")) + " ; ";
    }
}
