package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter group that always holds at least one filter: without filters it is a single
 * pass-through filter, so it can stand for "no filter".
 */
public class NonEmptyFilterGroup extends GPUImageFilterGroup {

    public NonEmptyFilterGroup() {
        this(null);
    }

    public NonEmptyFilterGroup(List<GPUImageFilter> filters) {
        super(filters == null || filters.isEmpty() ? passThrough() : filters);
    }

    private static List<GPUImageFilter> passThrough() {
        List<GPUImageFilter> filters = new ArrayList<>();
        filters.add(new GPUImageFilter());
        return filters;
    }
}
