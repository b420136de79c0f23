package com.valdador.pwfl.workflow.xpdl;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a {@link DifferencesTree}: a message and its ordered child messages.
 * Siblings are reached through the parent's child list.
 */
public class DifferencesNode<T>
{
	private final DifferencesNode<T> parent;
	private final T data;
	private final List<DifferencesNode<T>> children = new ArrayList<DifferencesNode<T>>();

	public DifferencesNode(DifferencesNode<T> parent, T data)
	{
		this.parent = parent;
		this.data = data;
	}

	/** Appends a new child holding the given message and returns it. */
	public DifferencesNode<T> addChild(T childData)
	{
		DifferencesNode<T> child = new DifferencesNode<T>(this, childData);
		children.add(child);
		return child;
	}

	public DifferencesNode<T> removeChild(int index)
	{
		return children.remove(index);
	}

	public List<DifferencesNode<T>> getChildren()
	{
		return children;
	}

	public DifferencesNode<T> getParent()
	{
		return parent;
	}

	public T getData()
	{
		return data;
	}

	public boolean isLeaf()
	{
		return children.isEmpty();
	}

	public DifferencesNode<T> getLeftMostChild()
	{
		return children.isEmpty() ? null : children.get(0);
	}

	/** The next child of this node's parent, or null for the last child and the root. */
	public DifferencesNode<T> getRightSibling()
	{
		if (parent == null)
		{
			return null;
		}
		List<DifferencesNode<T>> siblings = parent.children;
		for (int i = 0; i < siblings.size() - 1; i++)
		{
			if (siblings.get(i) == this)
			{
				return siblings.get(i + 1);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return String.valueOf(data);
	}
}
