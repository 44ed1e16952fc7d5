package com.zenvatra.sparql;

import com.zenvatra.models.ScalarType;
import com.zenvatra.models.ScalarTypes;
import com.zenvatra.models.query.InputValueConverter;
import com.zenvatra.models.query.ValueConversionException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.datatypes.XMLDatatypeUtil;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.util.Literals;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.model.vocabulary.XSD;

/**
 * Converts input values to rdf4j values of the scalar type's {@code rdf} datatype: a literal per
 * scalar value (an IRI for the iri type), a list for a list, and a language-tagged literal for a
 * {@code {value, lang}} map. The text of a value must be valid for the datatype, including the range
 * of the bounded numeric types; otherwise a {@link ValueConversionException} is thrown.
 */
public class Rdf4jInputValueConverter implements InputValueConverter {

    private static final ValueFactory VF = SimpleValueFactory.getInstance();
    private static final String VALUE = "value";
    private static final String LANG = "lang";
    /**
     * A year alone, with an optional timezone, e.g. 2021 or 2021Z. For any date or time type it
     * gives an xsd:gYear literal.
     */
    private static final Pattern YEAR_ONLY = Pattern.compile("-?\\d{4,}(Z|[+\\-]\\d\\d:\\d\\d)?");
    /**
     * The float scalars with a sign bound; XSD has no datatype for them.
     */
    private static final Map<String, DoublePredicate> FLOAT_SIGN_BOUNDS = Map.of(
            ScalarTypes.POSITIVE_FLOAT, v -> v > 0,
            ScalarTypes.NON_NEGATIVE_FLOAT, v -> v >= 0,
            ScalarTypes.NEGATIVE_FLOAT, v -> v < 0,
            ScalarTypes.NON_POSITIVE_FLOAT, v -> v <= 0);

    @Override
    public Object convert(Object value, ScalarType type) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(element -> convert(element, type)).collect(Collectors.toList());
        }
        if (value instanceof Map) {
            return convertLangValue((Map<?, ?>) value, type);
        }
        return convertScalar(value, type);
    }

    @Override
    public Object convertComplexValue(Object value, ScalarType type) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(element -> convertComplexValue(element, type)).collect(Collectors.toList());
        }
        if (value instanceof Map && !((Map<?, ?>) value).containsKey(VALUE)) {
            Map<Object, Object> converted = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, entry) -> converted.put(key, convertComplexValue(entry, type)));
            return converted;
        }
        return convert(value, type);
    }

    private Object convertLangValue(Map<?, ?> value, ScalarType type) {
        Object lang = label(value.get(LANG));
        // an empty lang (as NONE gives in a where) is a value without a tag
        if (lang == null || lang.toString().isEmpty()) {
            return convertScalar(label(value.get(VALUE)), type);
        }
        if (value.get(VALUE) == null || !Literals.isValidLanguageTag(lang.toString())) {
            throw new ValueConversionException("Invalid language value " + value);
        }
        return VF.createLiteral(label(value.get(VALUE)).toString(), lang.toString());
    }

    /**
     * The parts of a where value and lang pair come already converted to literals.
     */
    private static Object label(Object value) {
        return value instanceof Literal ? ((Literal) value).getLabel() : value;
    }

    private Object convertScalar(Object value, ScalarType type) {
        if (value == null || value instanceof Date || value instanceof Map) {
            throw new ValueConversionException("Invalid " + type.getName() + " value " + value);
        }
        String raw = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        // Spaces around a number, a date or an IRI are dropped; a string keeps them.
        String text = raw.trim();
        if (type.getRdf() == null) {
            return convertUnionValue(value, type);
        }
        if (type.is(ScalarTypes.IRI)) {
            try {
                return VF.createIRI(text);
            } catch (IllegalArgumentException e) {
                throw new ValueConversionException("Invalid iri value " + value, e);
            }
        }
        IRI datatype = toDatatype(type.getRdf());
        if (RDF.LANGSTRING.equals(datatype)) {
            // A value without a language tag is a plain string.
            datatype = XSD.STRING;
        } else if (XMLDatatypeUtil.isCalendarDatatype(datatype) && YEAR_ONLY.matcher(text).matches()) {
            datatype = XSD.GYEAR;
        }
        if (!XSD.STRING.equals(datatype) && !(XMLDatatypeUtil.isValidValue(text, datatype) && inBounds(text, datatype, type))) {
            throw new ValueConversionException("Invalid " + type.getName() + " value " + value);
        }
        return VF.createLiteral(XSD.STRING.equals(datatype) ? raw : text, datatype);
    }

    /**
     * A union type takes the value as its first member type that accepts it.
     */
    private Object convertUnionValue(Object value, ScalarType type) {
        if (type.getUnionTypes() != null) {
            for (ScalarType member : type.getUnionTypes()) {
                try {
                    return convertScalar(value, member);
                } catch (ValueConversionException e) {
                    // tries the next member type
                }
            }
        }
        throw new ValueConversionException("Invalid " + type.getName() + " value " + value);
    }

    /**
     * Checks what the datatype's lexical check leaves out: the float range and the sign of the
     * signed float scalars.
     */
    private static boolean inBounds(String text, IRI datatype, ScalarType type) {
        DoublePredicate signBound = FLOAT_SIGN_BOUNDS.get(type.getName());
        if (!XSD.FLOAT.equals(datatype) && signBound == null) {
            return true;
        }
        double number = Double.parseDouble(text.replace("INF", "Infinity"));
        boolean floatOverflow = XSD.FLOAT.equals(datatype) && Float.isInfinite((float) number) && !Double.isInfinite(number);
        return !floatOverflow && (signBound == null || signBound.test(number));
    }

    private static IRI toDatatype(String rdf) {
        if (rdf.startsWith("xsd:")) {
            return VF.createIRI(XSD.NAMESPACE, rdf.substring(4));
        }
        if (rdf.startsWith("rdf:")) {
            return VF.createIRI(RDF.NAMESPACE, rdf.substring(4));
        }
        return VF.createIRI(rdf);
    }
}
