/*
 * Keeps protobuf messages in memory in two levels: cache name, then numeric id, then message. The
 * single-argument save, update and delete methods use the message's simple class name as the cache
 * name and read its field named id through the descriptor. The overloads take an explicit cache
 * and id, as used with the SENT_ names. Writes are synchronized; reads are not locked and rely on
 * the concurrent maps. pushObject removes an entry while returning it. The class also holds the
 * current account number.
 */
package kz.peldarix.slim.core.service;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentMap;

import kz.peldarix.slim.proto.Markets;

/**
 * Cache of protobuf objects, grouped by cache name
 */
public class StradeService {

	public static final String SENT_TRANSITS_CACHE = "sent-transits";
	public static final String SENT_AUTO_REPO_TRANSITS_CACHE = "sent-auto-repo-transits";

    public static final String SENT_LIMIT_ORDERS_CACHE = "sent-limit-orders";
    public static final String SENT_AUTO_REPO_ORDERS_CACHE = "sent-auto-repo-orders";
    public static final String SENT_DIRECT_REPO_ORDERS_CACHE = "sent-direct-repo-orders";

	public static final String SENT_DIRECT_REPO_INFOS_CACHE = "sent-direct-repo-info";
	public static final String SENT_AUTO_REPO_INFOS_CACHE = "sent-auto-repo-info";
	
	private int currentAccount;
	/**
	 * Both levels are ConcurrentHashMaps created by Guava. An inner map is created only by
	 * saveObject(String, long, Message), under the instance lock, so two writers cannot each
	 * create one for the same cache.
	 */
	private ConcurrentMap<String, ConcurrentMap<Long, Message>> objects = Maps.newConcurrentMap();
	
	/**
	 * Searches every cache in the outer map's iteration order and returns the first message with
	 * this id. If two caches hold the same id, which one wins is not defined.
	 */
	public Message getObject(long id) {
		for (ConcurrentMap<Long, Message> objMap : objects.values()) {
			Message o = objMap.get(id);
			if (o != null) {
				return o;
			}
		}
		return null;
	}
	
	/**
	 * Take-and-remove. Unlike getObject(Class, long), a stored message of another type makes
	 * type.cast throw ClassCastException instead of returning null.
	 */
	public <T extends Message> T pushObject(String cache, Class<T> type, long id) {
		ConcurrentMap<Long, Message> objMap = objects.get(cache);
		if (objMap != null) {
			Message obj = objMap.remove(id);
			return obj != null ? type.cast(obj) : null;
		} else {
			return null;
		}	
	}
	
	/**
	 * A message with no usable id field is stored under 0, so such messages of one class overwrite
	 * each other and the last save wins.
	 */
	public synchronized void saveObject(Message obj) {
		Integer id = getId(obj);
		saveObject(obj.getClass().getSimpleName(), id != null ? id : 0, obj);
	}
	
	/**
	 * Replaces the whole stored message, or inserts it if absent, through saveObject; it does not
	 * merge. It does nothing when the message has no int or long id field.
	 */
	public synchronized void updateObject(Message obj) {
		Integer id = getId(obj);
		if (id != null) {
			saveObject(obj.getClass().getSimpleName(), id, obj);
		}
	}
	
	public synchronized void deleteObject(Message obj) {
		Integer id = getId(obj);
		if (id != null) {
			deleteObject(obj.getClass().getSimpleName(), id, obj);
		}
	}
	
	/**
	 * Lazily creates the inner map for a cache, then puts the message, replacing any previous one
	 * with the same id.
	 */
	public synchronized void saveObject(String cache, long id, Message obj) {
		ConcurrentMap<Long, Message> objMap = objects.get(cache);
		if (objMap == null) {
			objMap = Maps.newConcurrentMap();
			objects.put(cache, objMap);
		}
		objMap.put(id, obj);
    }
	
	/**
	 * Merges only into a message that already exists; if the cache or id is absent, nothing is
	 * stored. replace succeeds only if the entry is still the same instance that was read.
	 */
	public synchronized void updateObject(String cache, long id, Message newObj) {
		ConcurrentMap<Long, Message> objMap = objects.get(cache);

		if (objMap != null) {
            Message obj = objMap.get(id);
            if (obj != null) {
                objMap.replace(id, obj, merge(obj, newObj));
            }
		}
    }
	
	public synchronized void deleteObject(String cache, long id, Message obj) {
		Map<Long, Message> objMap = objects.get(cache);
		if (objMap != null) {
			objMap.remove(id);
		}
    }

	/**
	 * The cache is chosen by simple class name, so two message classes with the same simple name
	 * share one cache. The isInstance check makes an entry of the other class come back as null.
	 */
	public <T extends Message> T getObject(Class<T> type, long id) {
		Map<Long, Message> objMap = objects.get(type.getSimpleName());
		if (objMap != null) {
			Message obj = objMap.get(id);
			return obj != null && type.isInstance(obj) ? type.cast(obj) : null;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null, not an empty iterable, when the cache was never created. The result is a lazy
	 * view over the live map.
	 */
	public <T extends Message> Iterable<T> getAll(Class<T> type) {
		Map<Long, Message> objMap = objects.get(type.getSimpleName());
		return objMap != null ? Iterables.filter(objMap.values(), type) : null;
	}
	
	public <T extends Message> Iterable<T> getAll(Class<T> type, Predicate<T> predicate) {
		return getAll(type, predicate, null);
	}
	
	/**
	 * With a comparator the result is a sorted snapshot list. Without one it stays a lazy filtered
	 * view that reflects later changes to the cache.
	 */
	public <T extends Message> Iterable<T> getAll(Class<T> type, Predicate<T> predicate, Comparator<T> comparator) {
		Map<Long, Message> objMap = objects.get(type.getSimpleName());
		if (objMap == null) {
			return null;
		}
		Iterable<T> objs = Iterables.filter(objMap.values(), type);
        if (predicate != null) {
            objs = Iterables.filter(objs, predicate);
        }
		if (comparator != null) {
			return Ordering.from(comparator).sortedCopy(objs);
		} else {
			return objs;
		}
	}

    /**
     * Returns the first message in the map's iteration order, not the lowest id.
     */
    public <T extends Message> T getFirst(Class<T> type) {
        Iterable<T> items = getAll(type);
        return items != null && items.iterator().hasNext() ? items.iterator().next() : null;
    }

    /**
     * Filters by type only, then Iterables.find applies the predicate; no match throws
     * NoSuchElementException, which becomes null.
     */
    public <T extends Message> T getFirst(Class<T> type, Predicate<T> predicate) {
		Iterable<T> items = getAll(type);
        try {
            return items != null ? Iterables.find(items, predicate) : null;
        } catch (NoSuchElementException e) {
            return null;
        }
    }

	public int getCurrentAccount() {
		return currentAccount;
	}

	public void setCurrentAccount(int currentAccount) {
		this.currentAccount = currentAccount;
	}

	/**
	 * Looks for the first field named id. An int field is returned as is; a long field is narrowed
	 * to int, so, for example, 4294967297 becomes 1. Any other field type, or no id field, gives
	 * null. An unset id reads as its default value, 0.
	 */
	private Integer getId(Message mes) {
        Message.Builder builder = mes.toBuilder();
        List<Descriptors.FieldDescriptor>  fields = builder.getDescriptorForType().getFields();
        for (Descriptors.FieldDescriptor field : fields) {
            if ("id".equals(field.getName())) {
                Object value = builder.getField(field);
                if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.INT) {
                    return (Integer)value;
                } else if (field.getJavaType() == Descriptors.FieldDescriptor.JavaType.LONG) {
                    return (int)(long)(Long) value;
                }
                break;
            }
        }
		return null;
	}

    /**
     * Only fields set in both messages take the new value. Fields set only in newMessage are
     * dropped, and fields set only in oldMessage are kept. Protobuf does not allow hasField on
     * repeated fields, so a message type with one throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Message> T merge(T oldMessage, T newMessage) {
        // Overwrite fields set in both messages with the values from newMessage
        Message.Builder builder = oldMessage.toBuilder();
        List<Descriptors.FieldDescriptor>  fields = builder.getDescriptorForType().getFields();
        for (Descriptors.FieldDescriptor field : fields) {
            if (oldMessage.hasField(field) && newMessage.hasField(field)) {
                builder.setField(field, newMessage.getField(field));
            }
        }
        return (T) builder.build();
    }

    public static void main(String[] args) {
        Markets.Market market1 = Markets.Market.newBuilder()
                .setNameRu("Market 1")
                .setSymbol("mrkt1")
                .setId(112L)
                .build();

        System.out.println("market1 = " + market1);

        Markets.Market market2 = Markets.Market.newBuilder()
                .setId(153L)
                .build();

        System.out.println("market2 = " + market2);

        // Only id is set in both messages, so the result is market1's name and symbol with id 153
        // instead of 112.
        Markets.Market market3 = merge(market1, market2);

        System.out.println("market3 = " + market3);
    }
}
