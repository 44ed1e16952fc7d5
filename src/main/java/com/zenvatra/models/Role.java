package com.zenvatra.models;

import com.zenvatra.graphql.parser.WhereFilterSelectionGenerator;
import com.zenvatra.graphql.parser.argument.ArgumentParserContext;
import com.zenvatra.graphql.parser.argument.WhereArgumentParser;
import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.ExpressionValue;
import com.zenvatra.models.query.PassThroughInputValueConverter;
import com.zenvatra.models.query.Query;
import com.zenvatra.models.query.Variables;
import com.zenvatra.models.security.RbacRestrictions;
import com.zenvatra.models.yaml.YamlPrinter;
import com.zenvatra.models.yaml.YamlRepresentable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.yaml.snakeyaml.Yaml;

/**
 * A role of the schema (rbac.roles), holding the actions it is allowed and denied. An action reads
 * Object/property/action[/where: {...}]: action is read, write, delete or "*" (all of them); "*"
 * in the object or the property matches any characters of the object ids or property names.
 */
public class Role implements YamlRepresentable {

    public static final String ACTIONS = "actions";
    public static final String NOT_ACTIONS = "notActions";
    private static final String WILDCARD = "*";

    private String name;
    private List<RoleAction> actions = new ArrayList<>();
    private List<RoleAction> notActions = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<RoleAction> getActions() {
        return actions;
    }

    public void setActions(List<RoleAction> actions) {
        this.actions = actions;
    }

    public List<RoleAction> getNotActions() {
        return notActions;
    }

    public void setNotActions(List<RoleAction> notActions) {
        this.notActions = notActions;
    }

    /**
     * Parses every action and registers it with the restrictions of the schema the roles belong to,
     * on each matching shape and on each matching property of it. An allowed action is recorded on
     * its shapes whatever its property, a denied one only when it covers every property ("*").
     */
    public void expand(Roles roles) {
        Rbac rbac = roles.getContainedIn();
        Shapes shapes = rbac.getContainedIn().getObjects();
        RbacRestrictions restrictions = rbac.getRestrictions();
        forEach(actions, action -> register(action, shapes, true, restrictions::addAction, restrictions::addAction));
        forEach(notActions, action -> register(action, shapes, false, restrictions::addNotAction, restrictions::addNotAction));
    }

    private static void forEach(List<RoleAction> roleActions, Consumer<RoleAction> consumer) {
        if (roleActions != null) {
            roleActions.forEach(consumer);
        }
    }

    private void register(RoleAction action, Shapes shapes, boolean allowed,
            ShapeRegistrar shapeRegistrar, PropertyRegistrar propertyRegistrar) {
        parse(action);
        matching(shapes.values(), action.getObject(), Shape::getId).forEach(shape -> {
            action.addRelatedShape(shape);
            RoleAction shapeAction = action.isObjectRegex() ? generate(action, copy -> copy.setObject(shape.getId())) : action;
            // The where filter is built against each shape it applies to. An action whose filter
            // does not parse on the shape is not registered there, so that it grants nothing.
            if (action.hasFilter()) {
                shapeAction.setActionFilter(toActionFilter(shape, action.getFilter()));
                if (shapeAction.getActionFilter() == null) {
                    return;
                }
            }
            if (allowed || WILDCARD.equals(action.getProperty())) {
                shapeRegistrar.register(shape, shapeAction);
            }
            matching(shape.getAllProperties().values(), action.getProperty(), PropertyShape::getName).forEach(property -> {
                action.addRelatedPropertyShape(property);
                RoleAction propertyAction = action.getProperty().contains(WILDCARD)
                        ? generate(shapeAction, copy -> copy.setProperty(property.getName())) : shapeAction;
                propertyRegistrar.register(shape, property, propertyAction);
            });
        });
    }

    private void parse(RoleAction action) {
        action.setContainedIn(this);
        String[] parts = Objects.toString(action.getAction(), "").split("/", 4);
        try {
            if (parts.length < 3) {
                throw new IllegalArgumentException();
            }
            action.setActionType(RoleActionType.of(parts[2].trim()));
        } catch (IllegalArgumentException iae) {
            throw new InvalidSchemaException(ErrorMessages.get("rbac.action.invalid", action.getAction(), name));
        }
        action.setObject(parts[0].trim());
        action.setProperty(parts[1].trim());
        action.setFilter(parts.length == 4 ? parts[3].trim() : null);
    }

    /**
     * The filter text "where: {...}" is read as YAML and parsed like the where argument of a query
     * on the shape; its where-selections are generated on a query standing in for the shape. Null
     * when it does not parse, as on the passes that expand the schema before the base types are
     * merged into it.
     */
    @SuppressWarnings("unchecked")
    private static SimpleActionFilter toActionFilter(Shape shape, String filter) {
        Arguments arguments = new Arguments();
        try {
            Object where = ((Map<String, Object>) new Yaml().load(filter)).get(Arguments.WHERE);
            arguments.setWhere((ExpressionValue<?>) new WhereArgumentParser(PassThroughInputValueConverter.INSTANCE)
                    .parseArgument(where, new ArgumentParserContext(Arguments.WHERE, OperationType.QUERY, shape, arguments, null, new Variables())));
        } catch (RuntimeException e) {
            return null;
        }
        if (!arguments.getWhere().isPresent()) {
            return null;
        }
        Query query = new Query();
        query.setArguments(arguments);
        query.setSelections(new LinkedList<>());
        new WhereFilterSelectionGenerator(shape.getContainedIn().getContainedIn()).postProcess(query);
        return new SimpleActionFilter(arguments.<Object>getWhere().orElse(null), new LinkedList<>(query.getWhereSelections()));
    }

    private static RoleAction generate(RoleAction source, Consumer<RoleAction> concretize) {
        RoleAction generated = source.createDuplicate();
        concretize.accept(generated);
        generated.setWildcardGeneratedSourceAction(source.hasWildcardGeneratedParentAction() ? source.getWildcardGeneratedSourceAction() : source);
        return generated;
    }

    private static <T> Stream<T> matching(Collection<T> candidates, String pattern, Function<T, String> nameOf) {
        Pattern regex = Pattern.compile(Arrays.stream(pattern.split(Pattern.quote(WILDCARD), -1))
                .map(Pattern::quote).collect(Collectors.joining(".*")));
        return candidates.stream().filter(candidate -> regex.matcher(nameOf.apply(candidate)).matches());
    }

    @FunctionalInterface
    private interface ShapeRegistrar {
        void register(Shape shape, RoleAction action);
    }

    @FunctionalInterface
    private interface PropertyRegistrar {
        void register(Shape shape, PropertyShape property, RoleAction action);
    }

    @Override
    public String toYaml(YamlPrinter.Configuration configuration) {
        // Fields under a role key, which Roles prints at level 3.
        int printLevel = 4;
        return new YamlPrinter(configuration)
                .addArray(ACTIONS, actions, printLevel, name -> !actions.isEmpty())
                .addArray(NOT_ACTIONS, notActions, printLevel, name -> !notActions.isEmpty()).asString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Role role = (Role) obj;
        return Objects.equals(name, role.name) && Objects.equals(actions, role.actions) && Objects.equals(notActions, role.notActions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, actions, notActions);
    }

    @Override
    public String toString() {
        return "Role{name='" + name + "', actions=" + actions + ", notActions=" + notActions + '}';
    }
}
