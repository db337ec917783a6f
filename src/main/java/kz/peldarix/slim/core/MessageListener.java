/*
 * Receives object updates from Strade, which calls onObjectUpdateReceived only after acceptMessage
 * returns true for the type.
 */
package kz.peldarix.slim.core;

import kz.peldarix.slim.proto.Markets;

public interface MessageListener {

    public boolean acceptMessage(Markets.ObjectType objectType);
    
    public void onObjectUpdateReceived(Markets.ObjectType type,
                                Markets.ObjectAction action, Object obj);
}
