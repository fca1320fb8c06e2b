import java.text.CollationKey;
import java.text.Collator;
import java.util.Locale;

/**
 * Quicksort helpers. Each sort is in place and can carry a paired array along, swapping its
 * elements in step with the keys.
 */
class Sorter
{
	// interfaces and top-level sorts
	private static Comparer STRING_COMPARATOR = new Comparer()
	{
		public int compare(Object v1, Object v2)
		{
			return (((String)v1).compareTo((String)v2));
		}
	};

	private static Comparer KEY_COMPARATOR = new Comparer()
	{
		public int compare(Object v1, Object v2)
		{
			return ((Keyed)v1).compareKey(v2);
		}
	};

	public static void sort(String a[])
	{
		quickSort(a, null, 0, a.length-1, true, STRING_COMPARATOR);
	}

	public static void sortRange(String array[], int lo, int hi, boolean asc)
	{
		quickSort(array, null, lo, hi, asc, STRING_COMPARATOR);
	}

	public static void sortIgnoreCase(String array[])
	{
		sortRangeIgnoreCase(array, 0, array.length-1, true);
	}

	/**
	 * Compares lowercased copies and reorders a in step with them, so the original case is kept.
	 * Null elements are not allowed.
	 */
	public static void sortRangeIgnoreCase(String a[], int lo, int hi, boolean asc)
	{
		if (a == null || a.length < 2)
			return;
		String tmp[] = new String[a.length];
		for (int i=0; i<a.length; i++)
			tmp[i] = a[i].toLowerCase();
		quickSort(tmp, a, lo, hi, asc, STRING_COMPARATOR);
	}

	public static void sortNatural(String a[])
	{
		sortRangeLocale(a, 0, a.length-1, true, false, null);
	}

	public static void sortRangeCollated(String array[], int lo, int hi, boolean asc,
	  boolean ignoreCaseDiffs)
	{
		sortRangeLocale(array, lo, hi, asc, ignoreCaseDiffs, null);
	}

	/**
	 * Sorts collation keys and reorders array in step with them. Primary strength ignores
	 * differences of case and accents.
	 */
	public static void sortRangeLocale(String array[], int lo, int hi, boolean asc,
	  boolean ignoreCaseDiffs, Locale locale)
	{
		if (array == null || array.length < 2)
			return;
		Collator collator;
		if (locale == null)
			collator = Collator.getInstance();
		else
			collator = Collator.getInstance(locale);
		if (ignoreCaseDiffs)
			collator.setStrength(Collator.PRIMARY);

		CollationKey keys[] = new CollationKey[array.length];
		for (int i=0; i<array.length; i++)	// generate collation keys
			keys[i] = collator.getCollationKey(array[i]);
		quickSort(keys, array, lo, hi, asc, new Comparer()
			{
				public int compare(Object v1, Object v2)
				{
					return ((CollationKey)v1).compareTo((CollationKey)v2);
				}
			});
	}

	public static void sortKeyed(Keyed array[])
	{
		sortKeyedPaired(array, null, 0, array.length-1, true);
	}

	public static void sortKeyedRange(Keyed array[], int lo, int hi, boolean asc)
	{
		quickSort(array, null, lo, hi, asc, KEY_COMPARATOR);
	}

	public static void sortKeyedPaired(Keyed keys[], Object vals[], int lo, int hi, boolean asc)
	{
		quickSort(keys, vals, lo, hi, asc, KEY_COMPARATOR);
	}

	public static void sortWith(Object array[], Comparer comparer)
	{
		quickSort(array, null, 0, array.length-1, true, comparer);
	}

	public static void sortWithRange(Object array[], int lo, int hi, boolean asc,
	  Comparer comparer)
	{
		quickSort(array, null, lo, hi, asc, comparer);
	}

	/**
	 * lo and hi are inclusive bounds. Arrays shorter than 2 return at once. The recursion depth
	 * can reach the length of the range when the pivots are poor.
	 */
	public static void quickSort(Object array[], Object pairedArray[], int lo, int hi,
	  boolean asc, Comparer comparer)
	{
		if (array == null || array.length < 2)
			return;
		int hsave = hi;
		int lsave = lo;
		// The middle element is taken as the pivot. The scans compare pivot against each element,
		// so asc=false simply flips the signs.
		Object pivot = array[(lo+hi)/2];
		do
		{
			if (asc)
			{
				// first element not smaller than pivot
				while (lo < hsave && comparer.compare(pivot, array[lo]) > 0)
					++lo;
				// last element not bigger than pivot
				while (hi > lsave && comparer.compare(pivot, array[hi]) < 0)
					--hi;
			}
			else
			{
				// Descending order: the same scans as above with the comparisons reversed.
				while (lo < hsave && comparer.compare(pivot, array[lo]) < 0)
					++lo;
				while (hi > lsave && comparer.compare(pivot, array[hi]) > 0)
					--hi;
			}

			if (lo < hi)
			{
				// swap the two out-of-place elements
				Object t = array[lo];
				array[lo] = array[hi];
				array[hi] = t;
				if (pairedArray != null)
				{
					t = pairedArray[lo];
					pairedArray[lo] = pairedArray[hi];
					pairedArray[hi] = t;
				}
			}

			// Advancing past the pair even when lo == hi makes the indices cross, which ends the
			// partition loop.
			if (lo <= hi)
			{
				// step past the swapped pair
				++lo;
				--hi;
			}
		}
		while (lo <= hi);

		// After the partition, [lsave..hi] and [lo..hsave] are the two unsorted sides. Both are
		// sorted recursively.
		if (lsave < hi)
			quickSort(array, pairedArray, lsave, hi, asc, comparer);
		if (lo < hsave)
			quickSort(array, pairedArray, lo, hsave, asc, comparer);
	}

	// classes and interfaces

	/**
	* <CODE>Keyed</CODE> is an object that knows its own key.
	*/
	public static interface Keyed
	{
		/**
		* Compares this object's key with the given key.
		* @param key The object to compare against
		* @return <0 if object is less than this object's key,
		* 0 if they are equal, and
		* >0 if the object is greater.
		*/
		abstract public int compareKey(Object key);
	}

	/**
	* <CODE>Comparer</CODE> is an object that compares two other
	* objects. It is an alternative to the <CODE>Comparable</CODE>
	* interface.
	* @see java.lang.Comparable
	*/
	public static interface Comparer
	{
		/**
		* Compares the two objects.
		* @return <0 if v1 is less than v2,
		* 0 if they are equal, and
		* >0 if v1 is greater than v2.
		*/
		abstract public int compare(Object v1, Object v2);
	}
}
