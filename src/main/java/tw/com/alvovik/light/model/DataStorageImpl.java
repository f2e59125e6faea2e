/*
 * List-backed base for DataStorage. Single adds skip elements already present by equals, lookups
 * by field name use reflection over public fields, and index removal ignores out-of-range
 * positions. Subclasses share the one protected list.
 */
package tw.com.alvovik.light.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class DataStorageImpl<E> implements DataStorage<E> {
    /**
     * Insertion-ordered backing list. get() hands out this list itself, so changes made through it
     * skip the duplicate check.
     */
    protected List<E> data = new ArrayList<E>();

    @Override
    public void add(E e) {
        // The duplicate check runs equals over the whole list, so each add is linear.
        if(contains(e)) {
            return;
        }
        data.add(e);
    }

    @Override
    public void add(E e, int index) {
        if(contains(e)) {
            return;
        }
        data.add(0, e);
    }

    @Override
    public void add(List<E> list) {
        // Appends everything, duplicates included.
        data.addAll(list);
    }

    @Override
    public boolean contains(E e) {
        return data.contains(e);
    }

    @Override
    public boolean contains(String fieldName, Object value) {
        // getField finds only public fields, including inherited ones. Elements without such a
        // field, or whose value cannot be read, are skipped rather than ending the search.
        // Primitive fields come back boxed, so an int field equals an Integer argument but not a
        // Long.
        for (E e : data) {
            try {
                Class clazz = e.getClass();
                Field field = clazz.getField(fieldName);
                Object f = field.get(e);
                // A null field value matches only a null value.
                if (f == null ? value == null : f.equals(value)) {
                    return true;
                }
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
                continue;
            }
        }
        return false;
    }

    @Override
    public E get(String fieldName, Object value) {
        // Same matching as contains(String, Object); returns the first element that matches, or
        // null.
        for (E e : data) {
            try {
                Class clazz = e.getClass();
                Field field = clazz.getField(fieldName);
                Object f = field.get(e);
                if (f == null ? value == null : f.equals(value)) {
                    return e;
                }
            } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
                continue;
            }
        }
        return null;
    }

    @Override
    public List<E> get() {
        return data;
    }

    @Override
    public E get(int i) {
        return data.get(i);
    }

    @Override
    public void remove(int i) {
        // Out-of-range indices, negatives included, are ignored instead of throwing.
        if(i < 0 || i >= data.size()) {
            return;
        }
        data.remove(i);
    }

    @Override
    public void remove(E e) {
        data.remove(e);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public void clear() {
        data.clear();
    }
}
