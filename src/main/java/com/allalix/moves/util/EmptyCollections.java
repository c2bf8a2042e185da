package com.allalix.moves.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Shared empty collections. They are shared by every caller, so they refuse additions.
 */
public class EmptyCollections {

	@SuppressWarnings("rawtypes")
	public static final ArrayList EMPTY_LIST = new EmptyList();

	@SuppressWarnings("rawtypes")
	private static class EmptyList extends ArrayList {

		private static final long serialVersionUID = 1L;

		EmptyList() {
			super(0);
		}

		@Override
		public boolean add(Object object) {
			throw new UnsupportedOperationException("shared empty list");
		}

		@Override
		public void add(int index, Object object) {
			throw new UnsupportedOperationException("shared empty list");
		}

		@Override
		public boolean addAll(Collection collection) {
			throw new UnsupportedOperationException("shared empty list");
		}

		@Override
		public boolean addAll(int index, Collection collection) {
			throw new UnsupportedOperationException("shared empty list");
		}

	}

}
