package com.garralix.filters;

import com.garralix.image.processing.pipeline.FilterContext;
import com.garralix.image.processing.pipeline.effect.Effect;
import com.garralix.image.processing.pipeline.effect.param.value.FloatValue;
import com.garralix.image.processing.pipeline.operation.Operation;
import com.garralix.image.processing.pipeline.operation.stage.BloomOperation;

import java.util.List;

/**
 * A photo-filter preset: its name, its pipeline operations, and the effects apply adds to a
 * context.
 */
public abstract class Filter {
	/**
	 * Class-path name of the preset's curve file, e.g. com/garralix/filters/curves/amaro.txt.
	 */
	protected String curveResource = "com/garralix/filters/curves/" + getName() + ".txt";

	public abstract String getName();

	public abstract List<Operation> getOperations();

	public abstract void apply(FilterContext context);

	/**
	 * Adds an effect on context.target that starts after delay milliseconds and runs from one
	 * value to the other.
	 */
	protected void addEffect(FilterContext context, String name, long delay, FloatValue from, FloatValue to,
			BloomOperation.Mode mode, float intensity, float threshold) {
		Effect effect = new Effect();
		effect.name = name;
		effect.delay = delay;
		effect.target = context.target;
		effect.from = from;
		effect.to = to;
		effect.mode = mode;
		effect.intensity = intensity;
		effect.threshold = threshold;
		context.effects.add(effect);
	}
}
