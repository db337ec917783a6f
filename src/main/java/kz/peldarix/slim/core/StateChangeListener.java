/*
 * Generic callback for enum states; Strade implements it and notifies the registered instances.
 */
package kz.peldarix.slim.core;

public interface StateChangeListener<State extends Enum>{

    void onStateChanged(State newState);

}
