package com.garralix.image.processing.pipeline.effect;

import com.garralix.image.processing.pipeline.Curves;
import com.garralix.image.processing.pipeline.effect.param.value.FloatValue;
import com.garralix.image.processing.pipeline.operation.stage.BloomOperation;

/**
 * One effect a filter adds to its context: a named effect on the context's target, starting after
 * delay milliseconds. A bloom effect runs between from and to with its mode, intensity and
 * threshold; a curve effect holds its tone curves.
 */
public class Effect {
	public String name;
	public long delay;
	public Object target;

	public FloatValue from;
	public FloatValue to;
	public BloomOperation.Mode mode;
	public float intensity;
	public float threshold;

	public Curves curve;

	public void setCurve(Curves curve) {
		this.curve = curve;
	}
}
