/*
 * Contract for a list-like store of elements, looked up by index, by equality or by a named
 * field's value.
 */
package tw.com.alvovik.light.model;

import java.util.List;

public interface DataStorage<E> {
    void add(E e);
    void add(E e, int index);
    void add(List<E> list);
    void remove(int i);
    void remove(E e);
    boolean contains(E e);
    boolean contains(String field, Object value);
    List<E> get();
    E get(int i);
    E get(String field, Object value);
    int size();
    boolean isEmpty();
    void clear();
}
