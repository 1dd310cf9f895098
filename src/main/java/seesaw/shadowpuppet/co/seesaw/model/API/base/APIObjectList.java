/*
 * Gson-mapped page of API objects with a continuation key. Mutators create a LinkedList on demand
 * when objects is null, and lookups by id consider only elements that are APIObjects with a
 * non-null id. The single-object adds skip duplicates by equals, while the bulk adds do not.
 */
package seesaw.shadowpuppet.co.seesaw.model.API.base;

import com.google.gson.annotations.SerializedName;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import seesaw.shadowpuppet.co.seesaw.utils.StringUtils;

public class APIObjectList<T> implements Serializable {
	/**
	 * Read from last_key; hasMore is true whenever it is non-null.
	 */
	@SerializedName("last_key") public String nextToken;
	@SerializedName("objects") public List<T> objects = new ArrayList<>();

	/**
	 * Null with null is true and null with non-null false; otherwise an empty side gives false, so
	 * two empty lists are unequal, and the rest compare element by element with equals.
	 */
	public static boolean CompareList(APIObjectList list1, APIObjectList list2) {
		if (list1 == null && list2 == null) {
			return true;
		} else if ((list1 != null && list2 == null) || (list1 == null && list2 != null)) {
			return false;
		} else if (list1.isEmpty() || list2.isEmpty()) {
			return false;
		} else {
			return list1.objects.equals(list2.objects);
		}
	}

	public boolean addObject(T object) {
		if (object == null) return false;
		if (objects == null) {
			objects = new LinkedList<T>();
		}
		if (objects.contains(object)) return false;
		objects.add(object);
		return true;
	}

	public boolean addObjects(List<T> list) {
		if (list == null) return false;
		if (objects == null) {
			objects = new LinkedList<T>();
		}
		// No duplicate check here; returns true even for an empty list.
		objects.addAll(list);
		return true;
	}

	public boolean addObjects(int index, List<T> list) {
		if (list == null) return false;
		if (objects == null) {
			objects = new LinkedList<>();
		}
		// Returns false when list is empty; index must lie within 0..size().
		return objects.addAll(index, list);
	}

	public boolean addObject(int index, T object) {
		if (object == null) return false;
		if (objects == null) {
			objects = new LinkedList<>();
		}
		if (objects.contains(object)) return false;
		objects.add(index, object);
		return true;
	}

	public int findIndex(APIObject t) {
		if (objects == null || t == null) return -1;
		for(int i=0; i< objects.size(); i++) {
			T obj = objects.get(i);
			if ((obj instanceof APIObject) && ((APIObject) obj).id() != null) {
				// A null t.id() never matches, so the result is then -1.
				if (((APIObject) obj).id().equals(t.id())) {
					return i;
				}
			}
		}
		return -1;
	}

	public T findObjectById(String id) {
		if (StringUtils.isEmpty(id) || objects == null) return null;
		for(T o : objects) {
			if ((o instanceof APIObject) && ((APIObject) o).id() != null) {
				if (((APIObject) o).id().equals(id)) {
					return o;
				}
			}
		}
		return null;
	}

	public T get(int i) {
		return objects.get(i);
	}

	public boolean hasMore() {
		return nextToken != null;
	}

	public boolean isEmpty() {
		return objects == null || objects.size() == 0;
	}

	public boolean removeObject(T object) {
		if (object == null || objects == null) return false;
		return objects.remove(object);
	}

	public boolean removeObjectById(final String id) {
		if (id == null || objects == null) return false;
		// Removes every element with this id, not just the first; true if any was removed.
		return Iterables.removeIf(objects, new Predicate<T>() {
			@Override public boolean apply(T input) {
				return (input instanceof APIObject) && ((APIObject) input).id() != null && ((APIObject) input).id().equals(id);
			}
		});
	}

	public int size() {
		return objects == null ? 0 : objects.size();
	}

	public List<T> sortedObjects(Comparator<T> comparator) {
		// Sorts a copy, leaving objects in its original order; a null objects gives an empty list.
		List<T> sorted = new LinkedList<T>();
		if (objects != null) sorted.addAll(objects);
		Collections.sort(sorted, comparator);
		return sorted;
	}
}
