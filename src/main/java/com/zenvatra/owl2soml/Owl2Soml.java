/*
 * Runs the command-line job in one of two modes. It either builds a SOML schema from OWL/RDF input
 * files and writes it to the output file, or it reads an existing SOML file when validateSchema is
 * set. Either way the text is then parsed and validated, with the result printed. If a SHACL path
 * was given, the schema is also converted to SHACL Turtle and written there. Unreadable or
 * unparsable input ends the process with exit code 1. SHACL and validation failures are only
 * printed.
 */
package com.zenvatra.owl2soml;

import com.zenvatra.models.ShaclSchema;
import com.zenvatra.models.SomlConversionException;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.extensions.OperationResponse;
import com.zenvatra.platform.owl2soml.ConversionException;
import com.zenvatra.platform.owl2soml.Owl2SomlConverter;
import com.zenvatra.platform.owl2soml.Utils;
import com.zenvatra.platform.shacl.generator.SomlToShaclShapesConverter;
import com.zenvatra.validator.SomlSchemaValidator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.rdf4j.model.Model;

public class Owl2Soml {

    /**
     * A leading byte order mark is stripped from read files so it never reaches the RDF or SOML
     * parsers.
     */
    private static final String UTF8_BOM = "\uFEFF";

    final String[] input;
    final String output;
    final String vocPfx;
    final String id;
    final String label;
    private final String lang;
    private final String stringMode;
    private final String shaclFile;
    /**
     * When non-null, convert validates this existing schema file instead of generating one.
     */
    final String validateSchema;

    public Owl2Soml(String[] input, String output, String vocPfx, String id, String label, String validateSchema, String lang, String stringMode,
                    String shacl) {
        this.input = input;
        this.output = output;
        this.vocPfx = vocPfx;
        this.id = id;
        this.label = label;
        this.validateSchema = validateSchema;
        this.lang = lang;
        this.stringMode = stringMode;
        this.shaclFile = shacl;
    }

    void convert() throws IOException,ConversionException {
        String soml;
        // In generate mode the freshly written schema is also parsed and validated, so a saved
        // file can still be reported as invalid.
        if (validateSchema == null) {
            soml = build();
            writeFile(soml, output);

            System.out.println("Schema saved to " + output);
        }else{
            try {
                soml = readFile(validateSchema);
            } catch (IOException ioe) {
                System.err.println("Could not read the schema to be validated");
                System.err.println(ioe.toString());
                System.exit(1);
                // Never reached after exit, but it lets the compiler treat soml as assigned.
                return;
            }
        }

        SomlSchema schema = parse(soml);
        validate(schema);

        if (shaclFile != null) {
            writeShacl(schema, shaclFile);
        }
    }

    private void writeShacl(SomlSchema schema, String shaclFile) {
        try {
            ShaclSchema shaclSchema = new SomlToShaclShapesConverter().convert(schema);
            writeFile(shaclSchema.toTurtle(), shaclFile);
        } catch (SomlConversionException ex) {
            System.err.println("Could not convert to SHACL:");
            ex.printStackTrace();
        } catch (IOException ioe) {
            System.err.println("Could write generated SHACL schema:");
            ioe.printStackTrace();
        }
    }

    private void validate(SomlSchema schema) {
        SomlSchemaValidator validator = new SomlSchemaValidator();
        OperationResponse resp = validator.validateSchema(schema);
        // Only failure messages are printed, and they go to standard output after the error line
        // on standard error. The run continues and the exit status is unaffected.
        if (!resp.isValid()) {
            System.err.println("Schema is not valid");
            resp.getMessages().stream().filter(OperationResponse.OperationMessage::isFailureMessage)
                    .forEach(message -> System.out.println(message.getMessage()));
        } else {
            System.out.println("Schema is valid!");
        }
    }

    private SomlSchema parse(String soml) {
        SomlSchemaParser schemaParser = new SomlSchemaParser();

        try {
            return schemaParser.parse(soml);
        } catch (Exception ex) {
            System.err.println("Schema is not parsable");
            System.err.println(ex.getMessage());
            System.exit(1);
            // Never reached after exit, but it satisfies the method's return requirement.
            return null;
        }
    }

    private String build() throws ConversionException{
        Owl2SomlConverter.Builder builder = new Owl2SomlConverter.Builder();
        // Each input file is parsed into an RDF model and added to one builder, so several
        // ontologies feed a single schema. One unreadable or unparsable file stops the whole run.
        for(String file:input){
            try {
                Model model = Utils.parseFile(readFile(file), file);
                builder.ontology(model);
            } catch (IOException ioe) {
                System.err.println(ioe.toString());
                System.exit(1);
            } catch (Exception ex) {
                System.err.println("File is not a valid RDF: " + file);
                System.err.println(ex.getMessage());
                System.exit(1);
            }
        }

        // Options the user left out are passed on as null.
        builder.id(id);
        builder.label(label);
        builder.vocPfx(vocPfx);
        builder.stringMode(stringMode);
        builder.lang(lang);
        Owl2SomlConverter somlConverter=null;
        try {
            somlConverter = builder.build();
        } catch( Owl2SomlConverter.InvalidArgumentException iae){
            System.err.println( iae.getMessage() );
            System.exit(1);
        }
        // somlConverter is non-null here because a failed build has already exited.
        Owl2SomlConverter.Result result = somlConverter.convert();
        // Conversion warnings do not stop the run. They are listed before the schema text is
        // returned.
        if(!result.getMessages().isEmpty()){
            System.out.println("Warnings:");
            result.getMessages().forEach(System.out::println);
        }

        return result.getSchema();
    }

    private String readFile(String fileName) throws IOException {
        // The bytes are decoded with the platform default charset.
        String content = new String(Files.readAllBytes(Paths.get(fileName)));
        if (content.startsWith(UTF8_BOM)) {
            content = content.substring(1);
        }

        return content;
    }

    private void writeFile(String content, String fileName) throws IOException {
        File file = Paths.get(fileName).toFile();
        // Any existing file is removed first so the new content replaces it completely.
        if (file.exists()) {
            file.delete();
        }

        // Encodes with the platform default charset, matching readFile.
        Files.write(file.toPath(), content.getBytes());
    }

}
