/*
 * Defines the "xpro" filter as a singleton. Its chain holds only an Xpro stage, with no bloom or
 * output stage, and its apply adds no effects to the context.
 */
package com.garralix.filters;

import com.garralix.image.processing.pipeline.FilterContext;
import com.garralix.image.processing.pipeline.operation.Operation;
import com.garralix.image.processing.pipeline.operation.stage.XproOperation;

import java.util.Arrays;
import java.util.List;

public class XproFilter extends Filter {
	public static final XproFilter INSTANCE = new XproFilter();

    static final List<Operation> operations = Arrays.asList(
    	new XproOperation()
	);

	@Override
	public String getName() {
		return "xpro";
	}

	@Override
	public List<Operation> getOperations() {
		return operations;
	}

	@Override
	public void apply(FilterContext context) {
	}
}
