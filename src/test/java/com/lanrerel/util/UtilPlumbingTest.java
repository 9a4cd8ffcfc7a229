/*
 * Exercises small utilities one at a time: token splitting with quotes, iterator filtering and
 * conversion, range overlap and conversion, stopwatch formatting and parsing, picking the largest
 * map values, reading and writing XML, and revision tracking with listeners and vetoes. Each test
 * builds its inputs inline and asserts exact outputs, so the expected values record the behaviour
 * these utilities are relied on for.
 */
package com.lanrerel.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrerel.calendar.Stopwatch;
import com.lanrerel.util.revision.DefaultRevisable;
import com.lanrerel.util.revision.Revision;
import com.lanrerel.util.revision.RevisionException;
import com.lanrerel.util.revision.StatusString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Strings, the iterator and filter plumbing, Stopwatch, Sets, XmlHelper and revision tracking.
 */
public class UtilPlumbingTest
{
	@Test
	public void quotedTokensKeepTheLastToken()
	{
		// With quote handling on, the quoted token comes back as b c without its quotes, and the
		// final unquoted token d is still returned.
		assertArrayEquals(new String[] { "a", "b c", "d" }, Strings.getTokens("a,\"b c\",d", ",", true));
		// The empty field between the two semicolons is dropped, leaving only x and y.
		assertArrayEquals(new String[] { "x", "y" }, Strings.getTokens("x;;y", ";"));
	}

	@Test
	public void iteratorsFilterConvertAndEnd()
	{
		List<Integer> numbers = Arrays.asList(1, 2, 3, 4, 5, 6);
		Filter<Integer> even = new Filter<Integer>()
		{
			public boolean accept(Integer i)
			{
				return i % 2 == 0;
			}
		};
		// Filtering keeps 2, 4 and 6, and the converter then turns each one into its string form.
		Iterator<String> it = AbstractIterator.convert(AbstractIterator.filter(numbers.iterator(), even),
			Strings.STRING_EXTRACTOR);
		assertEquals(Arrays.asList("2", "4", "6"), AbstractIterator.list(it));

		// a null element ends an iteration unless null is allowed
		final Iterator<String> source = Arrays.asList("a", null, "b").iterator();
		AbstractIterator<String> ai = new AbstractIterator<String>()
		{
			@Override
			protected String getNextElement()
			{
				return source.next();
			}
		};
		// The source yields a and then null, so iteration stops after a and b is never reached.
		assertEquals(Collections.singletonList("a"), AbstractIterator.list(ai));

		// an exception ends it quietly, or surfaces as IterationException when propagated
		AbstractIterator<Object> failing = new AbstractIterator<Object>()
		{
			@Override
			protected Object getNextElement() throws Exception
			{
				throw new java.io.IOException("broken");
			}
		};
		// Without propagation, the IOException only makes hasNext answer false.
		assertFalse(failing.hasNext());
		failing = new AbstractIterator<Object>()
		{
			@Override
			protected Object getNextElement() throws Exception
			{
				throw new java.io.IOException("broken");
			}
		};
		// With propagation on, the same failure is wrapped in an IterationException whose cause
		// carries the original message.
		failing.setPropagateException(true);
		try
		{
			failing.hasNext();
			fail("IterationException expected");
		}
		catch (IterationException ex)
		{
			assertEquals("broken", ex.getCause().getMessage());
		}
	}

	@Test
	public void exclusiveRangesWithTheSameLowerBoundOverlap()
	{
		Range<Integer> range = new Range<Integer>(1, 5, false);
		// Both ranges start at 1 with their ends excluded, yet they count as overlapping because
		// they share the values just above 1.
		assertTrue(range.overlapsWith(new Range<Integer>(1, 3, false)));
		assertTrue(range.overlapsWith(new Range<Integer>(1, 5, false)));
	}

	@Test
	public void convertedExclusiveRangeStillExcludesItsEnds()
	{
		// The cast gives the method reference its target type. Converting the bounds to Long keeps
		// the range exclusive, so 5 stays outside.
		Range<Long> range = new Range<Integer>(1, 5, false).convert((PatternExtractor<Integer, Long>) Integer::longValue);
		assertFalse(range.isInRange(5L));
		assertTrue(range.isInRange(4L));
	}

	@Test
	public void stopwatchTextAndParseAreInverse() throws Exception
	{
		// 2 h 3 min 4 s in milliseconds: (2*60+3)*60+4 = 7384 s, which is 7,384,000 ms.
		long t = ((2 * 60 + 3) * 60 + 4) * 1000L;
		// The short form drops the extra 999 ms rather than rounding up to 2:03:05.
		assertEquals("2:03:04", Stopwatch.timeAsStringShort(t + 999));
		assertEquals(t, Stopwatch.parse(Stopwatch.timeAsStringShort(t)));
		// A two-part value is read as hours and minutes, so 1:00 is 3,600,000 ms.
		assertEquals(3600000L, Stopwatch.parse("1:00"));
		assertEquals("2 h 3 min 4.005 s", Stopwatch.timeAsString(t + 5));
		try
		{
			// 75 is out of range for the minutes part and must be rejected with a FormatException.
			Stopwatch.parse("1:75:00");
			fail("FormatException expected");
		}
		catch (FormatException expected)
		{
		}
	}

	@Test
	public void topValuesAddUpTheRest()
	{
		Map<Object, Double> map = new LinkedHashMap<Object, Double>();
		map.put("a", 1d);
		map.put("b", 5d);
		map.put("c", 3d);
		map.put("d", 2d);
		// Keeps the two largest values, b=5 and c=3, in descending order, and folds a=1 and d=2
		// into a rest entry.
		Map<Object, Double> top = Sets.topDoubleValues(map, 2, "rest");
		assertEquals(Arrays.asList("b", "c", "rest"), Sets.asList(top.keySet()));
		// The rest entry holds the sum 1 + 2 = 3.
		assertEquals(3d, top.get("rest"), 0d);
	}

	@Test
	public void xmlIsReadAndWritten() throws Exception
	{
		// a WebDAV reply as CarddavClient walks it: prefixed tags, direct children only, trimmed text
		XmlHelper xml = new XmlHelper("<D:multistatus xmlns:D='DAV:'><D:response><D:href>/a</D:href><D:propstat>"
				+ "<D:prop><D:getetag> \"e1\" </D:getetag></D:prop></D:propstat></D:response><D:response><D:href>/b</D:href></D:response></D:multistatus>");
		// Only the two direct response children are counted, matched by their prefixed tag names.
		assertEquals(2, xml.getChildElements("D:response", false).size());
		// The href texts are collected from every depth, in document order.
		assertArrayEquals(new String[] { "/a", "/b" }, xml.getAllTagText("D:href"));
		XmlHelper response = new XmlHelper(xml.getFirstChild("D:response", false));
		// getetag is not a direct child of response, so the non-recursive lookup returns null.
		assertEquals(null, response.getFirstChild("D:getetag", false));
		// Read through propstat, the tag text comes back without the surrounding spaces but keeps
		// its quotes.
		assertEquals("\"e1\"", new XmlHelper(response.getFirstChild("D:propstat", false)).getTagText("D:getetag"));

		XmlHelper doc = XmlHelper.createDocument("root");
		doc.setTagText("a", "1");
		// Setting the same tag a second time replaces its text rather than adding another element,
		// as countTags confirms after the round trip.
		doc.setTagText("a", "2");
		doc.addBinaryElement("bin", new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		// Serialising to a string and parsing it again checks that both text and binary content
		// survive the string form.
		XmlHelper read = new XmlHelper(doc.toDetailedString());
		assertEquals(1, read.countTags("a"));
		assertEquals("2", read.getTagText("a"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getBinaryTagData("bin"));
		// A missing tag yields the given default.
		assertEquals("none", read.getTagText("c", "none"));
	}

	@Test
	public void revisionsAreRecordedAndVetoed() throws Exception
	{
		DefaultRevisable r = new DefaultRevisable(new StatusString("new"));
		List<Revision> announced = new ArrayList<Revision>();
		// The listener records each revision it is told about, so the list shows which revisions
		// were accepted.
		r.addListener(ev -> announced.add(ev.getRevision()));
		// This revision is accepted before any veto exists and moves the status from new to draft.
		r.revise(this, "first", new StatusString("draft"), "one");
		// From here on, any revision to status final is refused by throwing a RevisionException.
		r.addRevisionVeto(rev -> {
			if ("final".equals(rev.getRevisionStatus().toString()))
				throw new RevisionException(rev, null, "no final yet");
		});
		try
		{
			r.revise(this, "second", new StatusString("final"), "two");
			fail("veto expected");
		}
		catch (RevisionException expected)
		{
		}
		// The refused revision left the status at draft.
		assertEquals("draft", r.getStatus().toString());
		// only the accepted revision is announced
		assertEquals(Collections.singletonList(r.getLastRevision()), announced);
		// Filters revisions by comment. Only the first revision carries the comment one, and its
		// changes text is first.
		Enumeration<Revision> e = r.getRevisions(rev -> "one".equals(rev.getRevisionComment()));
		assertTrue(e.hasMoreElements());
		assertEquals("first", e.nextElement().getRevisionChanges());
		assertFalse(e.hasMoreElements());
	}
}
