/*
 * Growable array whose lookups compare by identity, not equals. add doubles the capacity when full
 * (8, 16, 32 …), and remove takes out the first identical element, shifts later ones left and
 * clears the freed tail slot, so order is kept.
 */
package ralrarex.android.util;

/**
 * ObjectList: 要素数に合わせて伸びる配列。
 */
public final class ObjectList
{
	public int size;

	public Object[] elements = new Object[8];

	public final void add(Object object)
	{
		if (this.size == this.elements.length)
		{
			Object[] grown = new Object[this.size * 2];
			System.arraycopy(this.elements, 0, grown, 0, this.size);
			this.elements = grown;
		}
		this.elements[this.size++] = object;
	}

	public final boolean contains(Object object)
	{
		return indexOf(object) >= 0;
	}

	public final void remove(Object object)
	{
		int index = indexOf(object);
		if (index >= 0)
		{
			System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
			this.elements[--this.size] = null;
		}
	}

	private int indexOf(Object object)
	{
		for (int i = 0; i < this.size; i++)
		{
			if (this.elements[i] == object) { return i; }
		}
		return -1;
	}
}
