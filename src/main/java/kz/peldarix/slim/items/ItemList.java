package kz.peldarix.slim.items;

import com.google.protobuf.GeneratedMessage;

import java.util.List;

/**
 * Класс, хранящий список объектов и дополнительно имя кэша, в котором они лежат
 */
public class ItemList {

	/**
	 * Holds the caller's list itself. cacheName stays null when the one-argument constructor is
	 * used.
	 */
	private List<? extends GeneratedMessage> items;
	private String cacheName;
	
	public ItemList(List<? extends GeneratedMessage> items) {
		this.items = items;
	}
	
	public ItemList(List<? extends GeneratedMessage> items, String cacheName) {
		this.items = items;
		this.cacheName = cacheName;
	}

	/**
	 * @return the items
	 */
	public List<? extends GeneratedMessage> getItems() {
		return items;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(List<? extends GeneratedMessage> items) {
		this.items = items;
	}

	/**
	 * @return the cacheName
	 */
	public String getCacheName() {
		return cacheName;
	}

	/**
	 * @param cacheName the cacheName to set
	 */
	public void setCacheName(String cacheName) {
		this.cacheName = cacheName;
	}
}
