/*
 * Reads an RDF ontology model and records its metadata in the special prefixes: the ontology IRI,
 * the base IRI, and the vocabulary prefix and IRI. Call extract first, because it builds the Data
 * helper and then runs three steps in order, and the last two read the ontology IRI that the first
 * one stores. The vocabulary is taken from the first of four sources that succeeds: an explicit
 * vocab prefix, swc:identifier, the vann preferred namespace, or an existing prefix that matches
 * the ontology IRI. A ConversionException is thrown if none of them succeeds, and warnings are
 * added to the caller's messages list.
 */
package com.zenvatra.platform.owl2soml;

import com.zenvatra.models.Prefixes;
import com.zenvatra.models.SpecialPrefixes;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;

public class OntologyMetadata {

    /**
     * This list belongs to the caller, and warnings are appended to it while extraction runs.
     */
    private final List<Owl2SomlConverter.Message> messages;
    private final Model ontology;

    /**
     * Both fields stay null until extract runs, and ontologyIri also stays null when the model
     * declares no owl:Ontology.
     */
    private Data data;
    private Resource ontologyIri;

    public OntologyMetadata(Model ontology, List<Owl2SomlConverter.Message> messages) {
        this.ontology = ontology;
        this.messages = messages;
    }

    /**
     * The order of these calls matters, because the base IRI and vocabulary steps both depend on
     * ontologyIri being set by the first step.
     */
    void extract(Prefixes prefixes, SpecialPrefixes specialPrefixes) throws ConversionException {
        this.data = new Data(this.ontology, prefixes, this.messages);

        extractOwlOntologyFromMainOntology(specialPrefixes);
        extractBaseUrl(specialPrefixes);
        extractVocabAndBaseIri(prefixes, specialPrefixes);
    }

    private void extractOwlOntologyFromMainOntology(SpecialPrefixes specialPrefixes) {
        this.ontologyIri = this.getFirstOntology();

        if (ontologyIri != null) {
            specialPrefixes.put("ontology_iri", this.ontologyIri.stringValue());
        }
    }

    private Resource getFirstOntology() {
        Resource ontology = null;
        //sort the iris in case we have multiple ontologies and process the first one in the same order for each run
        List<IRI> ontologyClasses = this.data.getAllStatements(null, Utils.RDF_TYPE, this.data.iri("owl:Ontology"), Utils.subjectsAreIris()).stream()
                .map(Statement::getSubject)
                .map(IRI.class::cast)
                .sorted(Comparator.comparing(IRI::toString))
                .collect(Collectors.toList());
        if (!ontologyClasses.isEmpty()) {
            ontology = ontologyClasses.get(0);
        }
        // If, say, three subjects are typed owl:Ontology, the one whose string sorts first is used
        // and one warning naming it is added.
        if (ontologyClasses.size() > 1 && ontology != null) {
            this.messages.add(Owl2SomlConverter.Message.warning("ontologies.ambiguous", ontology.stringValue()));
        }
        return ontology;
    }

    /**
     * The swc:BaseUrl value on the ontology wins, and the default (empty) namespace prefix of the
     * model is only a fallback.
     */
    private void extractBaseUrl(SpecialPrefixes specialPrefixes) {
        if (this.ontologyIri == null) {
            return;
        }

        this.data.getFirstStatement(this.ontologyIri, this.data.iri("swc:BaseUrl"))
                .ifPresent(statement -> specialPrefixes.put("base_iri", statement.getObject().stringValue()));

        // This checks specialPrefixes rather than the statement, so the fallback is skipped
        // whenever any base IRI is already present.
        if (!specialPrefixes.getBaseIri().isPresent()) {
            this.ontology.getNamespace("").ifPresent(pfx -> specialPrefixes.put("base_iri", pfx.getName()));
        }
    }

    private void extractVocabAndBaseIri(Prefixes prefixes, SpecialPrefixes specialPrefixes) throws ConversionException {
        if (this.extractIriFromExplicitPrefix(specialPrefixes, prefixes)) {
            return;
        }

        // Only the explicit-prefix path works without an ontology IRI, because every later source
        // reads statements about it.
        if (this.ontologyIri == null) {
            throw new ConversionException("mainOntology.missing");
        }

        if (this.extractIriAndPrefixFromSwc(this.data, this.ontologyIri, specialPrefixes)) {
            return;
        }

        if (this.extractIriAndPrefixFromVann(this.data, this.ontologyIri, prefixes, specialPrefixes)) {
            return;
        }

        if (this.extractIriAndPrefixFromExistingPrefixes(prefixes, specialPrefixes)) {
            return;
        }

        // The error message carries the ontology IRI and every known prefix, one per line.
        throw new ConversionException(
                "voc.missingIri",
                this.ontologyIri.stringValue(),
                prefixes.entrySet().stream()
                        .map(Object::toString)
                        .collect(Collectors.joining(System.lineSeparator())));
    }

    /**
     * The explicit vocab prefix must already be bound in prefixes, and only vocab_iri is written
     * because the prefix is already known.
     */
    private boolean extractIriFromExplicitPrefix(SpecialPrefixes specialPrefixes, Prefixes prefixes) throws ConversionException {
        Optional<String> vocabPrefix = specialPrefixes.getVocabPrefix();
        if (vocabPrefix.isPresent()) {
            String vocPfx = vocabPrefix.get();
            String vocIri = prefixes.get(vocPfx);

            if (vocIri == null) {
                throw new ConversionException("voc.explicit.missingIri", vocPfx);
            }

            specialPrefixes.put("vocab_iri", vocIri);
            return true;
        }

        return false;
    }

    private boolean extractIriAndPrefixFromSwc(Data mainOntology, Resource ontologyIri, SpecialPrefixes specialPrefixes) {
        Optional<Statement> statement = mainOntology.getFirstStatement(ontologyIri, this.data.iri("swc:identifier"));

        if (statement.isPresent()) {

            String vocPfx = statement.get().getObject().stringValue();
            String vocIri = ontologyIri.stringValue() + "/";

            specialPrefixes.put("vocab_prefix", vocPfx);
            specialPrefixes.put("vocab_iri", vocIri);

            return true;
        }

        return false;
    }

    private boolean extractIriAndPrefixFromVann(Data mainOntology, Resource ontologyIri, Prefixes prefixes, SpecialPrefixes specialPrefixes)
            throws ConversionException {

        Optional<Statement> uri = mainOntology.getFirstStatement(ontologyIri, this.data.iri("vann:preferredNamespaceUri"));

        if (!uri.isPresent()) {
            return false;
        }

        // Both vann statements are required, and if either one is absent nothing is written and
        // the next source is tried.
        Optional<Statement> pfx = mainOntology.getFirstStatement(ontologyIri, this.data.iri("vann:preferredNamespacePrefix"));

        if (!pfx.isPresent()) {
            return false;
        }


        specialPrefixes.put("vocab_iri", uri.get().getObject().stringValue());
        specialPrefixes.put("vocab_prefix", pfx.get().getObject().stringValue());

        String vocPfx = specialPrefixes.getVocabPrefix().orElseThrow(ConversionException.genericException());
        String vocIri = specialPrefixes.getVocabIri().orElseThrow(ConversionException.genericException());

        if (!vocIri.equals(prefixes.getOrDefault(vocPfx, vocIri))) {
            throw new ConversionException("ontology.vann.conflict", vocPfx, vocIri, vocPfx, prefixes.get(vocPfx));
        }

        // The vann prefix is added to the shared prefixes only when it is unbound, so an existing
        // identical binding is kept.
        prefixes.putIfAbsent(vocPfx, vocIri);

        return true;
    }

    private boolean extractIriAndPrefixFromExistingPrefixes(Prefixes prefixes, SpecialPrefixes specialPrefixes) {
        Predicate<String> matchesOntology = Pattern.compile("^" + Pattern.quote(this.ontologyIri.stringValue()) + "[#/]?$").asPredicate();

        prefixes.entrySet().stream()
                .filter(entry -> matchesOntology.test(entry.getValue()))
                .findFirst()
                .ifPresent(ns -> {
                    specialPrefixes.put("vocab_prefix", ns.getKey());
                    specialPrefixes.put("vocab_iri", ns.getValue());
                });

        // The result comes from the current special prefixes, so vocabulary values set earlier
        // also count as success.
        return vocIsSet(specialPrefixes);
    }

    private boolean vocIsSet(SpecialPrefixes specialPrefixes) {
        return specialPrefixes.getVocabPrefix().isPresent() && specialPrefixes.getVocabIri().isPresent();
    }
}
