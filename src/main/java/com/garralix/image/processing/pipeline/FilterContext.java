package com.garralix.image.processing.pipeline;

import com.garralix.image.processing.pipeline.effect.Effect;

import java.util.ArrayList;
import java.util.List;

/**
 * What a filter is applied to: the target its effects act on, the bypass switch, and the effects
 * added so far, in the order they were added.
 */
public class FilterContext {
	public Object target;

	/**
	 * When set, curve effects use Curves.IDENTITY and no curve data is loaded.
	 */
	public boolean bypass;

	public final List<Effect> effects = new ArrayList<>();
}
