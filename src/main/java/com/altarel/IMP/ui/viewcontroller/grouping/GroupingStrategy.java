package com.altarel.IMP.ui.viewcontroller.grouping;

/**
 * A way of grouping entities that GeneratorGroupingRules.groupEntitiesWith applies instead of the
 * rules' own default.
 */
public interface GroupingStrategy {
}
