/*
 * Guava predicate that accepts a position only when PositionItem.isMoney returns false for it, so
 * filtering with it drops those positions.
 */
package kz.peldarix.slim.core.service.predicate;

import com.google.common.base.Predicate;

import kz.peldarix.slim.items.PositionItem;
import kz.peldarix.slim.proto.Markets.Position;

public class NonMoneyPosition implements Predicate<Position> {
  @Override
  public boolean apply(Position position) {
    return !PositionItem.isMoney(position);
  }
}
