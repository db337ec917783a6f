/*
 * A predicate with a single method, matches, tested against a ConfigurableItem subtype.
 */
package kz.peldarix.slim.items;

public interface Filter<T extends ConfigurableItem> {

    public boolean matches(T obj);
}
