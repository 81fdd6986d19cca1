/*
 * Tests the filter presets through one helper that runs a filter on a fresh FilterContext aimed at
 * "photo", so each test reads back what the filter queued. The tests check the order, delays and
 * targets of the queued effects, and that bypass gives the identity curve without using the
 * filter's curve file. They also check that preset operation lists are shared and unmodifiable,
 * while NoFilter returns a new, modifiable list on each call.
 */
package com.garralix.filters;

import com.garralix.image.processing.pipeline.Curves;
import com.garralix.image.processing.pipeline.FilterContext;
import com.garralix.image.processing.pipeline.effect.Effect;
import com.garralix.image.processing.pipeline.operation.Operation;
import com.garralix.image.processing.pipeline.operation.post.OutputOperation;
import com.garralix.image.processing.pipeline.operation.stage.AmaroOperation;
import com.garralix.image.processing.pipeline.operation.stage.BloomOperation;
import com.garralix.image.processing.pipeline.operation.stage.XproOperation;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class FilterTest {

	/**
	 * A new context per call keeps one filter's effects from mixing with another's; the bypass
	 * flag is handed to the filter unchanged.
	 */
	private static FilterContext apply(Filter filter, boolean bypass) {
		FilterContext context = new FilterContext();
		context.target = "photo";
		context.bypass = bypass;
		filter.apply(context);
		return context;
	}

	@Test
	public void applyAddsBloomThenCurveEffectOnTheTarget() {
		List<Effect> effects = apply(AmaroFilter.INSTANCE, false).effects;
		assertEquals(2, effects.size());
		Effect bloom = effects.get(0);
		Effect curve = effects.get(1);
		assertEquals("bloom", bloom.name);
		assertEquals(800L, bloom.delay);
		assertEquals("photo", bloom.target);
		assertEquals("transform", curve.name);
		assertEquals(0L, curve.delay);
		assertEquals("photo", curve.target);
		// The curve comes from amaro.txt, whose red curve starts at 0 19.
		assertEquals(19, curve.curve.red[1]);

		// Brannan's first effect is delayed 300, against Amaro's 800, while NoFilter and Xpro
		// queue no effect at all.
		assertEquals(300L, apply(BrannanFilter.INSTANCE, false).effects.get(0).delay);
		assertTrue(apply(NoFilter.INSTANCE, false).effects.isEmpty());
		assertTrue(apply(XproFilter.INSTANCE, false).effects.isEmpty());
	}

	@Test
	public void bypassUsesIdentityCurveWithoutLoadingCurveData() {
		WillowFilter filter = new WillowFilter();
		// With bypass on, the curve must be the shared Curves.IDENTITY instance itself, so
		// whatever curveResource names is not used for it.
		filter.curveResource = "com/garralix/filters/curves/missing.txt";
		assertSame(Curves.IDENTITY, apply(filter, true).effects.get(1).curve);
	}

	@Test
	public void presetOperationsAreOneFixedSharedList() {
		List<Operation> amaro = AmaroFilter.INSTANCE.getOperations();
		assertEquals(Arrays.asList(AmaroOperation.INSTANCE, BloomOperation.INSTANCE, OutputOperation.INSTANCE), amaro);
		assertSame(amaro, AmaroFilter.INSTANCE.getOperations());
		assertThrows(UnsupportedOperationException.class, () -> amaro.add(OutputOperation.INSTANCE));

		List<Operation> xpro = XproFilter.INSTANCE.getOperations();
		assertEquals(1, xpro.size());
		assertTrue(xpro.get(0) instanceof XproOperation);
		assertThrows(UnsupportedOperationException.class, () -> xpro.remove(0));
	}

	@Test
	public void noFilterOperationsAreANewModifiableListEachCall() {
		List<Operation> operations = NoFilter.INSTANCE.getOperations();
		// Adding to this list must not change what the next call returns, which still comes back
		// empty.
		operations.add(OutputOperation.INSTANCE);
		assertEquals(1, operations.size());
		assertTrue(NoFilter.INSTANCE.getOperations().isEmpty());
	}
}
