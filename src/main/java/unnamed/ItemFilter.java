/*
 * Predicate returning true for each model object to be kept.
 */
package unnamed;

public interface ItemFilter {
    boolean accept(Object model);
}
