/*
 * get wraps each Map item in a new proxy of itemClass on every call and passes other items through
 * as they are. size, set, add and remove act directly on the backing list. Writes therefore store
 * raw values and change the caller's list, not proxies.
 */
package com.sap.cds.impl;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

/**
 * A list over the given list whose map items are read as proxies of the item class.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProxyList extends AbstractList<Object> {

	private final List list;
	private final Class<?> itemClass;

	public ProxyList(List list, Class<?> itemClass) {
		this.list = list;
		this.itemClass = itemClass;
	}

	@Override
	public Object get(int index) {
		Object item = list.get(index);
		return item instanceof Map ? ProxyCreator.createProxy((Map<String, Object>) item, itemClass) : item;
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public Object set(int index, Object element) {
		return list.set(index, element);
	}

	@Override
	public void add(int index, Object element) {
		list.add(index, element);
	}

	@Override
	public Object remove(int index) {
		return list.remove(index);
	}
}
