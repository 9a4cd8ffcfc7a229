package com.lanrerel.util;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * A {@link SoftHolder} that keeps its value through a weak reference: the value is dropped as
 * soon as nothing else uses it.
 */
public class WeakHolder<T> extends SoftHolder<T>
{
	public WeakHolder(ValueRetriever<T> retriever)
	{
		super(retriever);
	}

	@Override
	protected Reference<T> createReference(T value)
	{
		return new WeakReference<T>(value);
	}
}
