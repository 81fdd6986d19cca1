/*
 * Defines the "brannan" filter as a singleton. Its operation chain runs the Brannan stage, then
 * bloom, then output. apply adds a bloom effect and then a "transform" curve effect to
 * context.effects, keeping that order. The bloom call passes 300 where the amaro filter passes
 * 800.
 */
package com.garralix.filters;

import com.garralix.image.processing.pipeline.Curves;
import com.garralix.image.processing.pipeline.FilterContext;
import com.garralix.image.processing.pipeline.effect.Effect;
import com.garralix.image.processing.pipeline.effect.param.value.FloatValue;
import com.garralix.image.processing.pipeline.operation.Operation;
import com.garralix.image.processing.pipeline.operation.post.OutputOperation;
import com.garralix.image.processing.pipeline.operation.stage.BloomOperation;
import com.garralix.image.processing.pipeline.operation.stage.BrannanOperation;

import java.util.Arrays;
import java.util.List;

public class BrannanFilter extends Filter {
	public static final BrannanFilter INSTANCE = new BrannanFilter();

    /**
     * A fixed-size list from Arrays.asList; adding to or removing from it throws, and all callers
     * share this one instance.
     */
    static final List<Operation> operations = Arrays.asList(
    	BrannanOperation.INSTANCE,
    	BloomOperation.INSTANCE,
    	OutputOperation.INSTANCE
	);

	@Override
	public String getName() {
		return "brannan";
	}

	@Override
	public List<Operation> getOperations() {
		return operations;
	}

	@Override
	public void apply(FilterContext context) {
		addEffect(context, "bloom", 300L, new FloatValue(1.0f), new FloatValue(-1.0f),
            BloomOperation.Mode.DEFAULT, 1.0f, 0.0f);

		Effect curveEffect = new Effect();
		curveEffect.name  = "transform";
		curveEffect.delay = 0;
		curveEffect.target = context.target;
		// Bypass picks the identity curve, so curveResource is not loaded when it is set.
		if (context.bypass) {
			curveEffect.setCurve(Curves.IDENTITY);
		}
		else {
			curveEffect.setCurve(Curves.load(curveResource));
		}
		context.effects.add(curveEffect);
	}
}
