/*
 * Base state for a top-level query operation: a name, a return type that may be a list, its
 * resolved Shape, arguments, variables, an alias and the selection tree beneath it. It reports no
 * parent and answers the other Selectable questions with fixed values: mandatory, not
 * non-nullable, complex, requested by the user and outside any fragment. Setting selections links
 * each child back to this operation as its parent. When no schema was set, the schema is found
 * through the return shape's containers.
 */
package com.zenvatra.models;

import com.zenvatra.models.query.Arguments;
import com.zenvatra.models.query.SourceLocation;
import com.zenvatra.models.query.Variables;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class BaseOperation implements Operation {
	protected String name;
	protected String returnType;
	protected Arguments arguments;
	protected Variables variables;
	protected String alias;
	protected Shape returnTypeInstance;
	protected boolean returnTypeAsList;
	protected List<Selection> selections;
	protected List<Selection> whereSelections;
	protected SourceLocation location;
	/**
	 * Both flags start true: range checking is on, and the operation stays valid until invalidate
	 * is called.
	 */
	protected boolean rangeCheck = true;
	protected boolean isValid = true;

	private SelectableConstraints constraints;
	private SomlSchema somlSchema;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Override
	public String getType() {
		return getReturnType();
	}

	/**
	 * Reports the return type name, so the operation counts as defined in the type it returns.
	 */
	@Override
	public String getDefinedIn() {
		return returnType;
	}

	@Override
	public Shape getDefinedInType() {
		return returnTypeInstance;
	}

	@Override
	public boolean isCollection() {
		return isReturnTypeAsList();
	}

	@Override
	public boolean isMandatory() {
		return true;
	}

	@Override
	public boolean isNonNullable() {
		return false;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getReturnType() {
		return returnType;
	}

	public void setReturnType(String returnType) {
		this.returnType = returnType;
	}

	public boolean isReturnTypeAsList() {
		return returnTypeAsList;
	}

	public void setReturnTypeAsList(boolean returnTypeAsList) {
		this.returnTypeAsList = returnTypeAsList;
	}

	@Override
	public List<Selection> getSelections() {
		return selections;
	}

	/**
	 * The list is created on first access, so callers can append where-selections without a null
	 * check, and the same list is returned afterwards.
	 */
	@Override
	public List<Selection> getWhereSelections() {
		if (whereSelections == null) {
			whereSelections = new LinkedList<>();
		}

		return whereSelections;
	}

	@Override
	public Selectable getParent() {
		return null;
	}

	/**
	 * A null list is stored as is. Otherwise each selection's parent is pointed at this operation,
	 * so walking upward ends here.
	 */
	public void setSelections(List<Selection> selections) {
		this.selections = selections;
		if (selections != null) {
			this.selections.forEach(selection -> selection.setParent(this));
		}
	}

	@Override
	public Arguments getArguments() {
		return arguments;
	}

	@Override
	public void setArguments(Arguments arguments) {
		this.arguments = arguments;
	}

	@Override
	public Variables getVariables() {
		return variables;
	}

	public void setVariables(Variables variables) {
		this.variables = variables;
	}

	@Override
	public boolean isComplexType() {
		return true;
	}

	@Override
	public SourceLocation getLocation() {
		return location;
	}

	@Override
	public boolean isRangeCheck() {
		return rangeCheck;
	}

	@Override
	public boolean isRequestedByUser() {
		return true;
	}

	@Override
	public boolean isValid() {
		return isValid;
	}

	/**
	 * This is one-way: nothing in this class sets isValid back to true.
	 */
	@Override
	public void invalidate() {
		this.isValid = false;
	}

	@Override
	public boolean isInFragment() {
		return false;
	}

	public void setRangeCheck(boolean rangeCheck) {
		this.rangeCheck = rangeCheck;
	}

	public void setLocation(SourceLocation location) {
		this.location = location;
	}

	public Shape getReturnTypeInstance() {
		return returnTypeInstance;
	}

	public void setReturnTypeInstance(Shape returnTypeInstance) {
		this.returnTypeInstance = returnTypeInstance;
	}

	@Override
	public SelectableConstraints getConstraints() {
		return constraints;
	}

	@Override
	public void setConstraints(SelectableConstraints constraints) {
		this.constraints = constraints;
	}

	/**
	 * A schema set through setSchema takes priority. Otherwise the schema is the container of the
	 * container of the return Shape, which requires returnTypeInstance to be set.
	 */
	@Override
	public SomlSchema getSchema() {
		return somlSchema != null ? somlSchema : getDefinedInType().getContainedIn().getContainedIn();
	}

	public void setSchema(SomlSchema somlSchema) {
		this.somlSchema = somlSchema;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append("{\n\t")
				.append(getName());
		if (!getArguments().isEmpty()) {
			builder.append(getArguments().entrySet()
					.stream()
					.map(entry -> entry.getKey() + ": " + entry.getValue())
					.collect(Collectors.joining(", ", "(", ")")));
		}
		builder.append(" : ");
		if (isReturnTypeAsList()) {
			builder.append("[");
		}
		builder.append(getReturnType());
		if (isReturnTypeAsList()) {
			builder.append("]");
		}
		builder.append("}");
		builder
				.append(" @from(").append(getDefinedIn()).append(") ");
		if (getSelections() != null && !getSelections().isEmpty()) {
			builder
					.append(" {\n");
			getSelections().forEach(selection -> builder.append("\t\t").append(selection).append("\n"));
			builder.append("\t}");
		}

		return builder.toString();
	}

}
