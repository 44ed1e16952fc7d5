/*
 * Parses the inline SOML text once into a model that every later step reuses. The steps are
 * printing its validation messages, the GraphQL SDL and the SHACL shapes, then building a
 * GraphQLSchema to parse the query and the mutation. Each parsed operation is validated against
 * the same model and the Visitor role set. The role set then goes straight to the RBAC
 * restrictions for a read check and a write check on the Animal shape.
 */
import com.zenvatra.graphql.parser.GraphQlQueryParser;
import com.zenvatra.models.Operation;
import com.zenvatra.models.OperationValidatorOptions;
import com.zenvatra.models.OperationValidators;
import com.zenvatra.models.SomlSchema;
import com.zenvatra.models.SomlSchemaParser;
import com.zenvatra.models.ValidationContext;
import com.zenvatra.models.query.Variables;
import com.zenvatra.models.security.Role;
import com.zenvatra.platform.SomlToGraphQlSchemaConverter;
import com.zenvatra.platform.shacl.generator.SomlToShaclShapesConverter;
import com.zenvatra.validator.SomlSchemaValidator;
import graphql.schema.GraphQLSchema;

import java.util.Set;

/**
 * The library in one pass: SOML schema, its validation, GraphQL SDL, SHACL shapes, a query and a
 * mutation parsed and validated, and what a role may read.
 */
public class LibraryExample {

    private static final String SOML = String.join("\n",
            "id: /soml/zoo",
            "specialPrefixes:",
            "  vocab_prefix: zoo",
            "  vocab_iri: http://example.org/zoo#",
            "  data_iri: http://example.org/data/",
            "objects:",
            "  Animal:",
            "    props:",
            "      nickname: {range: string, min: 1}",
            "      age: {range: int}",
            "      keeper: {range: Keeper}",
            "  Keeper:",
            "    props:",
            "      nickname: {range: string}",
            "rbac:",
            "  roles:",
            "    Visitor:",
            "      actions: [\"Animal/*/read\"]",
            "");

    public static void main(String[] args) throws Exception {
        SomlSchema soml = new SomlSchemaParser().parse(SOML);
        System.out.println("Schema validation: " + new SomlSchemaValidator().validateSchema(soml).getMessages());

        // One converter instance produces both the printed SDL and the GraphQLSchema below, so the
        // text that is parsed matches what is shown.
        SomlToGraphQlSchemaConverter graphQlConverter = new SomlToGraphQlSchemaConverter(true, false, false);
        System.out.println(graphQlConverter.convertSomlToGraphQlString(soml));
        System.out.println(new SomlToShaclShapesConverter().converSomlToShaclString(soml));

        GraphQLSchema graphQlSchema = graphQlConverter.convert(soml);
        // The parser needs both the GraphQL schema, to read the query text, and the SOML model, to
        // map fields back to shapes.
        GraphQlQueryParser parser = new GraphQlQueryParser(graphQlSchema, soml);
        // The same role set goes to operation validation and to the RBAC checks at the end, so
        // both answer for Visitor alone.
        Set<Role> roles = Set.of(new Role("Visitor"));
        String query = "{ animal(where: {age: {GT: 2}}, limit: 10) { id nickname keeper { nickname } } }";
        // The id lies under the schema's data_iri and the type uses its zoo vocabulary prefix, so
        // the values match the schema's declared prefixes.
        String mutation = "mutation { create_Animal(objects: [{id: \"http://example.org/data/leo\", "
                + "type: [\"zoo:Animal\"], nickname: \"Leo\", age: 5}]) { animal { id } } }";
        for (String text : new String[] {query, mutation}) {
            // Neither text declares variables, so an empty Variables is enough.
            for (Operation operation : parser.parse(text, null, new Variables())) {
                System.out.println(operation.getClass().getSimpleName() + ": " + operation.getArguments());
                // A new ValidationContext per operation binds the SOML model, the roles and
                // default validator options.
                System.out.println("  valid: " + new OperationValidators()
                        .validate(operation, new ValidationContext(soml, roles, new OperationValidatorOptions()))
                        .getMessages());
            }
        }

        System.out.println("Visitor may read Animal: "
                + soml.getRbac().getRestrictions().canRead(soml.getObjects().get("Animal"), roles));
        // Visitor's only action is a read action, so this checks the write side against a role
        // that declares none.
        System.out.println("Visitor may write Animal: "
                + soml.getRbac().getRestrictions().canWrite(soml.getObjects().get("Animal"), roles));
    }
}
