/*
 * Defines the "none" filter as a singleton with no operations and an apply that adds no effects.
 */
package com.garralix.filters;

import com.garralix.image.processing.pipeline.FilterContext;
import com.garralix.image.processing.pipeline.operation.Operation;

import java.util.ArrayList;
import java.util.List;

public class NoFilter extends Filter {
	public static final NoFilter INSTANCE = new NoFilter();

	@Override
	public List<Operation> getOperations() {
		// A fresh empty ArrayList on each call, so a caller can add to it without affecting other
		// callers.
		return new ArrayList<>();
	}

	@Override
	public String getName() {
		return "none";
	}

	@Override
	public void apply(FilterContext context) {
	}
}
