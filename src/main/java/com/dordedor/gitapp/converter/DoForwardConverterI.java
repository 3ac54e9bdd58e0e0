/*
 * Converter contract: subclasses give single-item conversion, and list conversion comes as a
 * default.
 */
package com.dordedor.gitapp.converter;

import java.util.List;
import java.util.stream.Collectors;

public interface DoForwardConverterI <T,E> {

    T doForward(E e);

    default List<T> doForwardList(List<E> entitesList){
        // Output keeps the input order; an empty list gives an empty list.
        return entitesList.stream().map(this::doForward).collect(Collectors.toList());
    }
}
