package satis.clientfe.virtualstorage;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * A sorted set that many threads read and change at once. Iterators and toArray see a
 * consistent snapshot of each element and never throw ConcurrentModificationException.
 */
public class SatisSyncTreeSet<E> extends ConcurrentSkipListSet<E> {

	private static final long serialVersionUID = 1L;

}
