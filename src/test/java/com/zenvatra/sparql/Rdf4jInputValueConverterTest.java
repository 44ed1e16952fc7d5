/*
 * Tests `Rdf4jInputValueConverter`, which turns GraphQL input values into RDF4J literals typed by
 * a SOML scalar's RDF datatype. The cases cover strings and numbers, range checks, lists,
 * language-tagged maps and dates, and bad input must raise `ValueConversionException`.
 */
package com.zenvatra.sparql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zenvatra.models.ScalarType;
import com.zenvatra.models.query.ValueConversionException;

import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.XSD;
import org.junit.jupiter.api.Test;

class Rdf4jInputValueConverterTest {

    private final Rdf4jInputValueConverter converter = new Rdf4jInputValueConverter();

    /**
     * Builds a scalar from a SOML type name and its RDF datatype, written with a prefix such as
     * "xsd:int".
     */
    private static ScalarType scalar(String name, String rdf) {
        ScalarType type = new ScalarType(true);
        type.setName(name);
        type.setRdf(rdf);
        return type;
    }

    @Test
    void convertsToLiteralOfScalarDatatype() {
        ScalarType intType = scalar("int", "xsd:int");
        Literal five = SimpleValueFactory.getInstance().createLiteral("5", XSD.INT);
        assertEquals(five, converter.convert("5", intType));
        // The string "5" and the number 5 both give the same `xsd:int` literal.
        assertEquals(five, converter.convert(5, intType));
        assertThrows(ValueConversionException.class, () -> converter.convert("x", intType));
    }

    @Test
    void checksRangesAndConvertsListsLangValuesAndDates() {
        // 200 is outside the signed byte range of -128 to 127.
        assertThrows(ValueConversionException.class, () -> converter.convert(200, scalar("byte", "xsd:byte")));
        assertThrows(ValueConversionException.class, () -> converter.convert(-1, scalar("unsignedInt", "xsd:unsignedInt")));
        // The datatype is plain `xsd:float`, yet "0" fails, so the positive-range check follows
        // the scalar's name "positiveFloat".
        assertThrows(ValueConversionException.class, () -> converter.convert("0", scalar("positiveFloat", "xsd:float")));
        // 1e39 is above the largest finite float, about 3.4e38.
        assertThrows(ValueConversionException.class, () -> converter.convert("1e39", scalar("float", "xsd:float")));

        SimpleValueFactory vf = SimpleValueFactory.getInstance();
        // A list input gives a list of literals, one for each element, in the same order.
        assertEquals(List.of(vf.createLiteral("a"), vf.createLiteral("b")),
                converter.convert(List.of("a", "b"), scalar("string", "xsd:string")));
        // Leading and trailing spaces are kept; a string is not trimmed.
        assertEquals(vf.createLiteral("  two spaces  "), converter.convert("  two spaces  ", scalar("string", "xsd:string")));
        // A map with "value" and "lang" keys becomes a language-tagged literal.
        assertEquals(vf.createLiteral("hi", "en"),
                converter.convert(Map.of("value", "hi", "lang", "en"), scalar("langString", "rdf:langString")));

        ScalarType date = scalar("date", "xsd:date");
        assertEquals(2020, ((Literal) converter.convert("2020-03-04", date)).calendarValue().getYear());
        // An integer given for a date becomes a `gYear` literal rather than a full date.
        assertEquals(XSD.GYEAR, ((Literal) converter.convert(2020, date)).getDatatype());
        // Month 13 is invalid, so the string is rejected even though it has the shape of a date.
        assertThrows(ValueConversionException.class, () -> converter.convert("2020-13-01", date));
    }
}
