package com.lanrerel.util;

import com.lanrerel.sql.SQLConstraint;

import java.util.Date;

/**
 * This class describes a range between a lower and an upper
 * bound object that both have to be {@link Comparable} and
 * of the same type such that they can check against one 
 * another. Both ends can be set or remain <b>null</b> in
 * which case the range is an open interval.<br/>
 * The bounds can be excluded or included by a 
 * {@link Boolean} flag called <b>inclusive</b>.<br>
 * Instances are immutable.
 */
public class Range<T extends Comparable<? super T>> implements SQLConstraint,Filter<T>
{
	private static final long serialVersionUID=5468642451767109198L;
	
	/**
	 * The lower boundary value or <b>null</b> in
	 * which case there is no lower boundary value.
	 */
	private final Comparable<? super T> lowerBound;
	
	/**
	 * The upper boundary value or <b>null</b> in
	 * which case there is no upper boundary value.
	 */
	private final Comparable<? super T> upperBound;
	
	/**
	 * If <b>true</b>, then the range can be considered
	 * to be inclusive of its end points. Otherwise, the
	 * open intervals (at one or both sides) are really
	 * open intervals. It does not state whether the range
	 * is considered closed which means that we have to
	 * check that both boundary values really exist
	 */
	private final boolean inclusive;
	
	/**
	 * Creates an empty and open range.
	 * 
	 * @see #Range(Comparable,Comparable)
	 */
	public Range()
	{
		// No bounds and exclusive. This range counts as empty, open and real, and it accepts every
		// value.
		this(null,null,false);
	}
	
	/**
	 * Creates an inclusive range that spans the values 
	 * from <code>lowerBound</code> to
	 * <code>upperBound</code>.<br>
	 * This essentially equals to a call to 
	 * {@link #Range(Comparable, Comparable, boolean)
	 * Range(lowerBound, upperBound, true)}
	 * 
	 * @param lowerBound the lower bound of the
	 * 	range or <b>null</b>.
	 * @param upperBound the upper bound of the
	 * 	range or <b>null</b>.
	 * 
	 * @see #Range(Comparable, Comparable, boolean)
	 */
	public Range(final Comparable<? super T> lowerBound,final Comparable<? super T> upperBound)
	{
		this(lowerBound,upperBound,true);
	}
	
	/**
	 * Creates a range that spans some kind of interval
	 * from the values <code>lowerBound</code> to
	 * <code>upperBound</code>.
	 * 
	 * @param lowerBound the lower bound of the
	 * 	range or <b>null</b>.
	 * @param upperBound the upper bound of the
	 * 	range or <b>null</b>.
	 * @param inclusive if <b>true</b>, then the
	 * 	upper and lower bound are included in the
	 * 	range. Please notice that infinite bounds
	 * 	can never be inclusive.
	 * 
	 * @see #isInclusive()
	 */
	public Range(final Comparable<? super T> lowerBound,final Comparable<? super T> upperBound,boolean inclusive)
	{
		this.lowerBound=lowerBound;
		this.upperBound=upperBound;
		this.inclusive=inclusive;
	}
	
	@Override
	public String toString() 
	{
		// For example "Range@1b6d3586: from 1 to 5; inclusive".
		return super.toString()+": from "+lowerBound+" to "+upperBound+"; "+(inclusive?"inclusive":"exclusive");
	}

	/**
	 * Gets the lower boundary of this range.
	 * 
	 * @return the lower boundary of this range
	 * 	when going left-to-right.
	 */
	public Comparable<? super T> getLowerBound()
	{
		return lowerBound;
	}
	
	/**
	 * Gets the upper boundary of this range.
	 * 
	 * @return the upper boundary of this range.
	 */
	public Comparable<? super T> getUpperBound()
	{
		return upperBound;
	}
	
	/**
	 * Gets the lower end if this range that keeps the 
	 * essential type of the boundary rather than destroying
	 * it by casting to the more general <code>Comparable</code>. 
	 * This method is a hybrid from the methods 
	 * {@link #getLowerBound()} and {@link #getBegin()}.
	 * 
	 * @return the low end of the range, which is the <b>same</b> 
	 * 	as the lower boundary or <b>null</b> if the range
	 * 	is open.
	 * 
	 * @see #getUpperEnd()
	 */
	@SuppressWarnings("unchecked")
	public T getLowerEnd()
	{
		// The cast is unchecked. A bound that is a Comparable of a supertype but not a T fails
		// with ClassCastException where the caller uses the result, not here.
		return (T)lowerBound;
	}
	
	/**
	 * Gets the upper end if this range that keeps the 
	 * essential type of the boundary rather than destroying
	 * it by casting to the more general <code>Comparable</code>. 
	 * This method is a hybrid from the methods 
	 * {@link #getUpperBound()} and {@link #getEnd()} and 
	 * will return the value of {@link #getUpperBound()}.
	 * 
	 * @return the upper end of the range, which is the <b>same</b> 
	 * 	as the upper boundary or <b>null</b> if the range
	 * 	is open.
	 * 
	 * @see #getLowerEnd()
	 */
	@SuppressWarnings("unchecked")
	public T getUpperEnd()
	{
		return (T)upperBound;
	}
	
	/**
	 * Almost equivalent to {@link #getLowerEnd()}. 
	 * See there for differences.
	 * 
	 * @return the low end of the range, which is the <b>same</b> 
	 * 	as the lower boundary or <b>null</b> if the range
	 * 	is open.
	 * 
	 * @see #getLowerEnd()
	 */
	public T getBegin()
	{
		return getLowerEnd();
	}
	
	/**
	 * Almost equivalent to {@link #getUpperEnd()}. 
	 * See there for differences.
	 * 
	 * @return the upper end of the range, which is the <b>same</b> 
	 * 	as the upper bound or <b>null</b> if the range
	 * 	is open.
	 * 
	 * @see #getUpperEnd()
	 */
	public T getEnd()
	{
		return getUpperEnd();
	}
	
	/**
	 * Describes an open range that is infinite in at least
	 * one direction -- if no value exists for the lower bound 
	 * or the upper bound or both are still <code>null</code>.
	 * 
	 * @return whether the range is open.
	 * 
	 * @see #isClosedRange()
	 */
	public boolean isOpenRange()
	{
		return !isClosedRange();
	}
	
	/**
	 * Describes a closed range that has boundaries on 
	 * both sides.
	 * 
	 * @return whether the range is closed.<br>
	 * 	This means that <code>{@link #getLowerBound()} != null &&
	 * 	{@link #getBegin()} != null && {@link #getUpperBound()} != null
	 * 	&& {@link #getEnd()} != null</code> must hold.
	 * 
	 * @see #isOpenRange()
	 */
	public boolean isClosedRange()
	{
		// Both bounds must be present, whatever the inclusive flag says.
		return upperBound != null && lowerBound != null;
	}
	
	/**
	 * Describes a range that does not have any bounds.
	 * All bound methods will return <code>null</code>.
	 * 
	 * @return whether the range is open in both directions
	 * 	<code>&lt;-infinite,infinite&gt;</code> only.
	 */
	public boolean isEmpty()
	{
		// Here "empty" means unbounded on both sides, so it contains every value and not none.
		return upperBound==null && lowerBound==null;
	}
	
	/**
	 * Determines whether this range indeed represents 
	 * a range containing values and not some empty one
	 * that would represent the numbers from e.g. "infinite" 
	 * to "-infinite", for instance. This means that the
	 * implementation will check whether {@link #isOpenRange()}
	 * does not hold and then it will check whether {@link #getLowerBound()}
	 * is larger than {@linkplain #getUpperBound()}. If so, the empty 
	 * range {@code false} will be returned
	 * 
	 * @return whether the range indeed represents a range
	 * 	that has values in it.<br>
	 * 	This is true if<br>
	 * 	{@code  isOpenRange() || getLowerBound().compareTo(getUpperBound()) < 0 ||
	 * 	 isInclusive() && getLowerBound().compareTo(getUpperBound()) == 0.}
	 * @see #isOpenRange()
	 * @see #getLowerBound()
	 * @see #getUpperBound()
	 * @see #getLowerEnd()
	 * @see #getUpperEnd()
	 */
	@SuppressWarnings("unchecked")
	public boolean isReal()
	{
		// A range with a missing bound always holds values.
		if(isOpenRange())
			return true;
		try
		{
			// For example, [5,5] is real when inclusive and not when exclusive, and [7,3] is never
			// real. Bounds that cannot be compared to each other raise ClassCastException, which
			// is treated as not real.
			int c=getLowerEnd().compareTo(getUpperEnd());
			if(c<0)
				return true;
			return isInclusive() && c==0;
		}
		catch (ClassCastException ex) 
		{
			return false;
		}
	}
	
	/**
	 * Gets whether the range is inclusive of its
	 * end points, if they are not unbounded.
	 * 
	 * @return whether the upper and lower bound is included
	 * 	in the range.
	 * @see #Range(Comparable, Comparable, boolean)
	 * @see #intersection(Range)
	 * @see #getLowerBound()
	 * @see #getUpperBound()
	 */
	public boolean isInclusive()
	{
		return inclusive;
	}
	
	/**
	 * Checks whether the boundary values of the range conform
	 * to the given type <code>type</code>. Boundaries that 
	 * are <code>null</code> are skipped.
	 * 
	 * @param type the type that all non-null 
	 * 	boundary elements must adhere to
	 * 
	 * @return <code>true</code> if every non-null 
	 * 	range boundary element is of the provided 
	 * 	type.<br>
	 * 	This is true if for the respective upper
	 * 	and lower bound elements <var>b</var> of
	 * 	the range either <var>b</var>==<b>null</b>
	 * 	or <var>b</var> is assignable to a variable
	 * 	of type <code>type</code>.
	 */
	public boolean isTyped(Class<? super T> type)
	{
		// A null bound passes for any type.
		if(lowerBound!=null && !type.isAssignableFrom(lowerBound.getClass()))
			return false;
		if(upperBound!=null && !type.isAssignableFrom(upperBound.getClass()))
			return false;
		return true;
	}
	
	@Override
	public int hashCode()
	{
		final int prime=31;
		int result=1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. Every field
		// compared in equals is included, so equal ranges hash alike.
		result=prime*result+(inclusive?1231:1237);
		result=prime*result+((lowerBound==null)?0:lowerBound.hashCode());
		result=prime*result+((upperBound==null)?0:upperBound.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this==obj)
			return true;
		if(obj==null)
			return false;
		// Exact class match, so an instance of a subclass never equals a plain Range with the same
		// bounds.
		if(getClass()!=obj.getClass())
			return false;
		Range<?> other=(Range<?>)obj;
		if(inclusive!=other.inclusive)
			return false;
		if(lowerBound==null)
		{
			if(other.lowerBound!=null)
				return false;
		}
		else if(!lowerBound.equals(other.lowerBound))
			return false;
		if(upperBound==null)
		{
			if(other.upperBound!=null)
				return false;
		}
		else if(!upperBound.equals(other.upperBound))
			return false;
		return true;
	}

	/**
	 * Determines whether the given range completely 
	 * lies within this range and is included in the
	 * latter.
	 * 
	 * @param range the range to check for inclusion
	 * 	in this range.
	 * 	
	 * @return if the intersection of of <code>range</code> 
	 * 	with <code>this</code> exist, then <code>intersection()</code> 
	 * 	is returned and then <code>true</code> is returned if 
	 * 	and only if the former is equal to <code>range</code>. 
	 * 	An <code>InconsistentContentException</code> is thrown if
	 * 		<code>{@link #overlapsWith(Range) overlapsWith}(range) 
	 * 		  = = !{@link #isReal() isReal}() &&
	 * 		  !range.{@link #isReal() isReal}()
	 * 		</code>
	 * @see #intersection(Range)
	 * @see #overlapsWith(Range)
	 */
	public boolean includes(final Range<T> range)
	{ 
		Range<T> intersection=intersection(range);
		// The inclusive flag is part of equality. For example, the exclusive range (0,10) does not
		// include the inclusive range [2,3], because their intersection is exclusive. Ranges that
		// are not real raise InconsistentContentException through intersection.
		return intersection==null?false:intersection.equals(range);
	}
	
	/**
	 * Gets the intersection of two ranges. The resulting range is
	 * inclusive only if both ranges are inclusive.
	 * 
	 * @param range the range to intersect with <code>this</code>
	 * @return the intersection of both ranges. If there such an 
	 * 	intersection does not exist, then <code>null</code> is 
	 * 	returned. This is the case iff<br>
	 * 		<code>{@link #overlapsWith(Range) overlapsWith}(range) == false</code><br>
	 * 	An <code>InconsistentContentException</code> is thrown if<br>
	 * 		<code>overlapsWith(range) == !isReal() && !range.isReal()</code>
	 * @see #overlapsWith(Range)
	 * @see #isReal()
	 */
	public Range<T> intersection(final Range<T> range) throws InconsistentContentException
	{
		// Both ranges must be real, otherwise the comparisons below could produce an inverted
		// result.
		if(isReal() && range.isReal())
		{
			if(!overlapsWith(range))
				return null;
			// The larger of the two lower bounds is kept, and a null bound counts as unbounded.
			// For example, [1,5] and [3,8] give 3.
			T begin=getBegin();
			if(begin==null)
				begin=range.getBegin();
			else if(range.lowerBound!=null)
				if(begin.compareTo(range.getBegin())<0)
					begin=range.getBegin();
			// The smaller of the two upper bounds is kept. In the same example this gives 5, so
			// the result is [3,5].
			T end=getEnd();
			if(end==null)
				end=range.getEnd();
			else if(range.upperBound!=null)
				if(end.compareTo(range.getEnd())>0)
					end=range.getEnd();
			
			// The result is inclusive only if both inputs are.
			return new Range<T>(begin,end,range.isInclusive() && isInclusive());
		}
		else
			throw new InconsistentContentException("ranges are not 'real'");
	}
	
	/**
	 * Determines whether the given range may overlap
	 * with this range.<br>
	 * 	<em>This method is intelligent in that it 
	 * 	attempts to verify the content of the
	 * 	range if required. See {@link #isReal()}
	 * 	for details.</em>
	 * 
	 * @param range the range to check for whether
	 * 	is overlaps with this range.
	 * 	
	 * @return if the intersection of of <code>range</code> 
	 * 	with <code>this</code> exist, then <code>true</code>.
	 * 	An <code>InconsistentContentException</code> is thrown if
	 * 		<code>{@link #overlapsWith(Range) overlapsWith}(range) 
	 * 		  == !{@link #isReal() isReal}() &&
	 * 		  !range.{@link #isReal() isReal}()
	 * 		</code>.
	 * @see #includes(Range)
	 * @see #intersection(Range)
	 * @see #isReal()
	 */
	public boolean overlapsWith(Range<T> range) throws InconsistentContentException
	{
		// Non-real ranges are rejected first, so the comparisons below always see ordered bounds.
		if(!isReal() || !range.isReal())
			throw new InconsistentContentException("ranges are not 'real'");
		
		// Take care of the first case where at least
		// one lower end is infinite
		if(lowerBound==null)
		{
			if(upperBound==null) // infinite range
				return true;
			// A range that is unbounded below shares every small enough value with this one.
			// Otherwise the strict comparison below counts a single touching point only when that
			// point is caught by the in-range checks that follow.
			if(range.getLowerBound()==null)
				return true; // definitely overlaps at the lower end
			// Range has two bounds and possibly overlaps
			// with this range at lower end
	    	if(getUpperEnd().compareTo(range.getLowerEnd())>0)
	    		return true;
		}
		else if(range.isInRange(getLowerEnd()))
				return true; // definitely overlaps at lower end
		
		// Take care of the case where at least
		// one upper end is infinite
		if(upperBound==null)
		{
			// Mirrors the lower-end case: both ranges unbounded above always overlap.
			if(range.getUpperBound()==null)
				return true; // definitely overlaps at the upper end
			// Range has two bounds and possibly overlaps
			// with this range at upper end
	    	if(getLowerEnd().compareTo(range.getUpperEnd())<0)
	    		return true;
		}
		else if(range.isInRange(getUpperEnd()))
				return true; // definitely overlaps at upper end
    	
		// Check whether the other range starts within this range or at the same lower bound
		if(isClosedRange() && range.isClosedRange() && (isInRange(range.getLowerEnd()) || getLowerEnd().compareTo(range.getLowerEnd())==0))
    		return true;
		
		// Neither end of this range lies in the other range, and the other range does not start
		// inside this one.
		return false;
	}
	
	/**
	 * Determines whether the given object can be
	 * contained in this range by comparing the 
	 * boundary elements to it.
	 * 
	 * @param obj the object to check for ones hierarchical
	 * 	level being within range. No type requirement.
	 * 
	 * @return <code>true</code> if this object is greater
	 * 	than (or equal to, if inclusive) the lower bound and
	 * 	smaller than (or equal to, if inclusive) the upper bound.
	 * 	<code>null</code>-values are not considered real boundaries.
	 */
	public boolean isInRange(final T obj)
	{
		// For example, [1,5] contains 5, while the exclusive range (1,5) does not. A null bound
		// never rejects a value.
		if(inclusive)
		{
			if(lowerBound!=null && lowerBound.compareTo(obj)>0)
				return false;
			if(upperBound!=null && upperBound.compareTo(obj)<0)
				return false;
		}
		else
		{
			if(lowerBound!=null && lowerBound.compareTo(obj)>=0)
				return false;
			if(upperBound!=null && upperBound.compareTo(obj)<=0)
				return false;
		}
		return true;
	}
	
	/**
	 * For this interface, this essentially invokes
	 * the method {@link #isInRange(Comparable)} to
	 * test whether the <code>entry</code> is within
	 * the range specified.
	 */
	public boolean accept(T entry)
	{
		// The filter view uses the same inclusive or exclusive rule as isInRange.
		return isInRange(entry);
	}
	
	/**
	 * Gets a new range type with a different content
	 * type {@code <>} than the current one but only
	 * if conversion is possible and allowed as 
	 * declared by the converter {@code c}. 
	 * This invokes {@link #convert(PatternExtractor)} 
	 * with {@link Converter.Adapter#toExtractor(Converter)} 
	 * as return argument.
	 * 	<p><b>Conversion Type: must</b></p>
	 * @param c the converter for the conversion
	 * @return the converted range
	 * @throws NullPointerException if {@code c==}<b>null</b>
	 * @throws ConversionFailedException if the conversion could
	 * 	not be completed because at least one end of the range
	 * 	contained an object that was not recognized by {@code c}
	 * @see #convert(PatternExtractor)
	 * @see Converter.Adapter#toExtractor(Converter)
	 */
	public<N extends Comparable<? super N>> Range<N> convert(Converter<T, N> c)
	{
		// The converter is adapted so that both conversion paths share the single implementation
		// below.
		return convert(Converter.Adapter.toExtractor(c));
	}
	
	/**
	 * Gets a new range type with a different content
	 * type {@code <>} than the current one but only
	 * if conversion is possible and allowed as 
	 * declared by the converter {@code pe}. The new
	 * range of type {@code <>} is filled with the 
	 * data from the current range converted with 
	 * {@code pe.extractPattern(<object at range end>)}.
	 * {@code pe} is the correct choice if and only
	 * if the conversion to the new pattern <b>does
	 * not lose info</b>. Please see 
	 * {@link PatternExtractor#extractPattern(Object)}
	 * for more details
	 * 	<p><b>Conversion Type: must</b></p>
	 * @param pe the pattern extractor for the conversion
	 * @return the converted range
	 * @throws NullPointerException if {@code pe==}<b>null</b>
	 * @throws ConversionFailedException if the conversion could
	 * 	not be completed because at least one end of the range
	 * 	contained an object that was not recognized by {@code pe}
	 * @see #convert(PatternExtractor)
	 */
	public<N extends Comparable<? super N>> Range<N> convert(PatternExtractor<T, N> pe)
	{
		// A null bound stays null and is never passed to pe. The result keeps the inclusive flag.
		return new Range<N>(	lowerBound==null?null:pe.extractPattern(getBegin()),
								upperBound==null?null:pe.extractPattern(getEnd()),inclusive);
	}
	
	/**
	 * This method checks whether a certain object 
	 * is in range and possibly casts the object to 
	 * the inner parameter 'T' and invokes 
	 * {@link #isInRange(Comparable)} to test 
	 * whether the <code>entry</code> is within
	 * the range specified.
	 * 
	 * @param obj the object to check. This must be an instance
	 * 	of the inner object T. No type check.
	 * @return {@code isInRange((T)(Object)entry)}.
	 */
	@SuppressWarnings("unchecked")
	public boolean isInRangeUnchecked(Object obj) throws ClassCastException
	{
		// The cast is erased at runtime, so a value of the wrong type fails with
		// ClassCastException inside compareTo rather than at this line.
		return isInRange((T)(Comparable<? super T>)obj);
	}
    
    /**
     * Returns the range that is represented by a {@link LifeCycleObject}
     * as a range of dates.
     * @param lco the object to return as range
     * @return the converted range where (l_0,l_1) is converted to [l_0,l_1]
     */
	public Range<Date> asRange(LifeCycleObject lco)
	{
		// Does not read this range at all. The result is always inclusive, and a null time leaves
		// that side open.
		return new Range<Date>(lco.getBeginTime(), lco.getEndTime());
	}	
}
