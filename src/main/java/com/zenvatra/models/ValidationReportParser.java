/*
 * Turns a SHACL validation report into a list of ShaclConstraintViolation objects. The report
 * arrives as Turtle text, possibly behind a one-line error header. parse converts the text to
 * RdfData through extractRdfFromRaw and locates the report node carrying sh:conforms false. It
 * strips that node's triples and treats every remaining distinct subject as one validation result.
 * processSingleViolation reads each result's constraint component, source shape, result path,
 * value and focus node. processClusterMismatches works separately: it copies semantic objects from
 * already parsed errors onto matching mismatch entries, and it tolerates failures when the schema
 * runs in a cluster.
 */
package com.zenvatra.models;

import com.zenvatra.models.shacl.ShaclConstraint;
import com.zenvatra.soaas.common.ErrorCode;
import com.zenvatra.soaas.common.exceptions.ShaclBindException;
import com.zenvatra.soaas.common.rdf.RdfData;
import com.zenvatra.soaas.common.rdf.SimpleRdfData;
import com.zenvatra.soaas.common.rdf.Triple;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.SHACL;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.Rio;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationReportParser {

    /**
     * When the raw text contains this marker, its first line is treated as a header and dropped
     * before Turtle parsing.
     */
    public static final String SHACL_FAILED_VALIDATION = "Failed SHACL validation";
    /**
     * Used to build the false literal for the conformance lookup and the blank nodes that name
     * anonymous source shapes.
     */
    private final ValueFactory vf = SimpleValueFactory.getInstance();
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationReportParser.class);

    /**
     * Returns an empty list when no conforms-false triple exists, which includes blank input. The
     * list order follows HashSet iteration, so it is not guaranteed to match report order.
     */
    public List<ShaclConstraintViolation> parse(String raw, ShaclSchema shacl) {
        RdfData rawReport = extractRdfFromRaw(raw, shacl.getSpecialPrefixes().getBaseIri());
        Collection<Triple> conformityTriple = rawReport.getTriples(null, SHACL.CONFORMS.stringValue(), vf.createLiteral(false));
        if (conformityTriple.isEmpty()) {
            // The SHACL sail does not itself return a report, it returns an error with a serialized report in the body
            // So if the sail returned an error and the report shows the data is valid, then the SHACL shapes are not at fault
            LOGGER.info("The SHACL sail returned an error response, but the data is valid!");
            return Collections.emptyList();
        }
        // If several report nodes claim non-conformance, only the first one found is stripped.
        String metaId = conformityTriple.iterator().next().getSubject();
        // remove all meta information from the triple set
        rawReport.getTriples(metaId, null, null).forEach(triple ->
                rawReport.remove(metaId, triple.getPredicate(), triple.getObject()));
        // all remaining nodes in the set should represent violations
        Set<String> violationIds = new HashSet<>();
        // A single result node has several triples, so the set keeps each subject once.
        rawReport.forEach(triple -> violationIds.add(triple.getSubject()));
        List<ShaclConstraintViolation> violationReport = new ArrayList<>();
        // Any result with more than one value for a checked predicate throws
        // IllegalArgumentException, which aborts the whole parse.
        violationIds.forEach(subject -> processSingleViolation(shacl, rawReport, violationReport, subject));
        return violationReport;
    }

    /**
     * Results whose constraint component maps to no ShaclConstraint are skipped without being
     * added, so the output may be shorter than the number of result nodes.
     */
    private void processSingleViolation(ShaclSchema shacl, RdfData rawReport, List<ShaclConstraintViolation> violationReport, String subject) {
        Prefixes prefixes = shacl.getPrefixes();
        Collection<Object> constraintSet = rawReport.get(subject, SHACL.SOURCE_CONSTRAINT_COMPONENT.stringValue());
        checkConstraintValidationSize(subject, constraintSet, "constraints");

        //I don't expect the following 'orElseThrow' ever to happen
        IRI constraint = (IRI) constraintSet.stream().findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Each validation must have a constraint component!"));
        // The component's local name is first mapped through the schema prefixes, then looked up
        // with forReport; a null result means the constraint is unsupported.
        ShaclConstraint constraintType = ShaclConstraint.forReport(prefixes.toName(constraint.getLocalName()));
        if (null == constraintType) {
            return; // parsing of the given constraint is not supported
        }
        Collection<Object> sourceShapeIdSet = rawReport.get(subject, SHACL.SOURCE_SHAPE.stringValue());
        checkConstraintValidationSize(subject, sourceShapeIdSet, "shapes");
        //I don't expect the following 'orElseThrow' ever to happen
        Object sourceShapeId = sourceShapeIdSet.stream().findFirst().orElseThrow(IllegalArgumentException::new);
        Object name = null;
        // An IRI shape becomes a plain name string, while a blank-node shape stays a BNode; any
        // other value leaves name null.
        if (sourceShapeId instanceof IRI) {
            name = prefixes.toName(((IRI) sourceShapeId).getLocalName());
        } else if (sourceShapeId instanceof BNode) {
            String blankNodeGen = ((BNode) sourceShapeId).getID();
            // The generated ID is cut so it starts at the first "node". For example, an ID
            // "x1node5" becomes "node5". This requires "node" to be present in the ID.
            String pureId = blankNodeGen.substring(blankNodeGen.indexOf("node"));
            name = vf.createBNode(pureId);
        }
        Collection<Object> propIriSet = rawReport.get(subject, SHACL.RESULT_PATH.stringValue());
        checkConstraintValidationSize(subject, propIriSet, "SOML properties");
        // The result path is optional, so propName stays null for results that are not tied to a
        // property.
        IRI propIri = (IRI) propIriSet.stream().findFirst().orElse(null);
        String propName = null;
        if (propIri != null) {
            propName = prefixes.toName(propIri.getLocalName());
        }
        Collection<Object> valueSet = rawReport.get(subject, SHACL.VALUE.stringValue());
        checkConstraintValidationSize(subject, valueSet, "values");
        Collection<Object> nodeSet = rawReport.get(subject, SHACL.FOCUS_NODE.stringValue());
        checkConstraintValidationSize(subject, nodeSet, "focused nodes");
        // The focus node is mandatory and must be an IRI.
        IRI node = (IRI) nodeSet.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Trying to insert a blank node triple!"));
        String nodeName = node.stringValue();
        // Falls back to the full IRI string when it cannot be shortened.
        try {
            nodeName = prefixes.toShortIri(nodeName);
        } catch (InvalidSchemaException e) {
            // keep the full IRI when it cannot be shortened
        }

        // The offending value is optional and may be null.
        Object value = valueSet.stream().findFirst().orElse(null);
        ShaclConstraintViolation violation =
                new ShaclConstraintViolation(constraintType, nodeName, name, propName, value);
        // resolve the value further when possible
        violation.parseTargetValue(shacl);
        violationReport.add(violation);
    }

    /**
     * Empty and single-element collections pass; only two or more values throw, and the message
     * includes the subject and all values.
     */
    public void checkConstraintValidationSize(String subject, Collection<Object> valueSet, String message) {
        if (valueSet.size() > 1) {
            throw new IllegalArgumentException(
                    String.format("SHACL violation '%s' matches multiple %s: '%s'", subject, message, valueSet));
        }
    }

    /**
     * With the marker present, everything up to and including the first newline is removed. For
     * "Failed SHACL validation\n<turtle>" only the Turtle remains. If there is no newline, indexOf
     * gives -1, the start index becomes 0, and the text is kept whole.
     */
    private RdfData extractRdfFromRaw(String raw, Optional<String> baseIri) {
        // extract the report part of the error-string
        if (raw.contains(SHACL_FAILED_VALIDATION)) {
            raw = raw.substring(raw.indexOf('\n') + 1);
        }
        if (StringUtils.isBlank(raw)) {
            // Blank input yields empty data, which makes parse return an empty list.
            return new SimpleRdfData();
        }
        Model model;
        try {
            model = Rio.parse(new StringReader(raw), baseIri.orElse(""), RDFFormat.TURTLE);
        } catch (IOException exception) {
            // An IOException from Rio is rethrown as ShaclBindException with the dedicated
            // report-parsing error code.
            throw new ShaclBindException("SHACL validation report parsing issue.", ErrorCode.COULD_NOT_PARSE_SHACL_VALIDATION_REPORT);
        }
        RdfData data = new SimpleRdfData();
        // Every parsed statement is copied into the RdfData structure that parse mutates.
        model.getStatements(null, null, null)
                .forEach(data::add);
        return data;
    }

    /**
     * Each mismatch takes the semantic object of the first error it duplicates for the same node,
     * and its target value is then re-resolved. A mismatch with no matching error is left as is
     * and only raises the warning flag.
     */
    public void processClusterMismatches(List<ShaclConstraintViolation> errors, List<ShaclConstraintViolation> mismatches, ShaclSchema shacl) {
        boolean shouldWarnAboutClusterErrors = false;
        for (ShaclConstraintViolation constraint : mismatches) {
            Optional<ShaclConstraintViolation> parsedError = errors.stream()
                    .filter(otherC -> otherC.hasDuplicatesForNode(constraint))
                    .findFirst();
            if (parsedError.isPresent()) {
                try {
                    constraint.setSemanticObject(
                            (String) parsedError.get().getSemanticObject()
                    );
                    constraint.parseTargetValue(shacl);
                } catch (IllegalArgumentException iae) {
                    // The IllegalArgumentException is rethrown unless isOperatingInCluster is
                    // exactly TRUE; a null value counts as not in a cluster.
                    if(!Boolean.TRUE.equals(shacl.isOperatingInCluster())){
                        throw iae;
                    }
                    shouldWarnAboutClusterErrors = true;
                }
            } else {
                shouldWarnAboutClusterErrors = true;
            }
        }
        // One warning is logged however many mismatches failed.
        if (shouldWarnAboutClusterErrors) {
            LOGGER.warn("Cannot obtain full information about SHACL error due to cluster synchronization issues!");
        }
    }
}
