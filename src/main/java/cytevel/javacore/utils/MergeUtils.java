package cytevel.javacore.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Compares two lists under a comparator and reports what is only in the first, only in the
 * second, and in both. Two items are the same when the comparator returns 0.
 */
public class MergeUtils<T> {

	public interface IDifference<E> {

		/** a is in the first list only */
		void first_diff_second(E a);

		/** b is in the second list only */
		void second_diff_first(E b);

		/** a from the first list matches b from the second */
		void intersection(E a, E b);
	}

	/**
	 * Sorts copies of both lists and walks them together; the lists given are left as they are.
	 * Each item is matched at most once.
	 */
	public void difference(List<T> first, List<T> second, Comparator<? super T> comparator,
			IDifference<T> callback) {
		List<T> a = new ArrayList<T>(first);
		List<T> b = new ArrayList<T>(second);
		Collections.sort(a, comparator);
		Collections.sort(b, comparator);
		int i = 0, j = 0;
		while (i < a.size() && j < b.size()) {
			int c = comparator.compare(a.get(i), b.get(j));
			if (c < 0) {
				callback.first_diff_second(a.get(i++));
			} else if (c > 0) {
				callback.second_diff_first(b.get(j++));
			} else {
				callback.intersection(a.get(i++), b.get(j++));
			}
		}
		while (i < a.size()) {
			callback.first_diff_second(a.get(i++));
		}
		while (j < b.size()) {
			callback.second_diff_first(b.get(j++));
		}
	}
}
