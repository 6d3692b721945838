/*
 * Tests two iterators that merge several streams into lists holding one value per stream per step.
 * Each stream comes from a string split into one-character values, and each step is joined back
 * into a string. So "1a" is 1 from the first stream and a from the second.
 */
package com.beldetia.convoy.iterator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class IteratorsTest {

    private static List<Iterator<String>> streams(String... streams) {
        List<Iterator<String>> result = new ArrayList<Iterator<String>>();
        for (String stream : streams) {
            result.add(Arrays.asList(stream.split("")).iterator());
        }
        return result;
    }

    private static List<String> collect(Iterator<List<String>> iterator) {
        List<String> result = new ArrayList<String>();
        while (iterator.hasNext()) {
            StringBuilder step = new StringBuilder();
            for (String value : iterator.next()) {
                step.append(value);
            }
            result.add(step.toString());
        }
        return result;
    }

    @Test
    public void combinatorialIteratorGivesEveryCombinationInOrder() {
        assertEquals(Arrays.asList("1a", "1b", "2a", "2b"),
                collect(new CombinatorialIterator<String>(streams("12", "ab"))));
        // The last stream changes fastest, like the digits of a counter, so three streams of two
        // values give eight lists.
        assertEquals(Arrays.asList("1ax", "1ay", "1bx", "1by", "2ax", "2ay", "2bx", "2by"),
                collect(new CombinatorialIterator<String>(streams("12", "ab", "xy"))));
        List<Iterator<String>> withAnEmptyStream = streams("12");
        withAnEmptyStream.add(Collections.<String>emptyIterator());
        // With one stream empty there is no combination, so nothing is returned.
        assertEquals(Collections.emptyList(), collect(new CombinatorialIterator<String>(withAnEmptyStream)));
    }

    @Test(expected = IllegalArgumentException.class)
    public void combinatorialIteratorNeedsAStream() {
        // Building either iterator from no streams at all is refused.
        new CombinatorialIterator<String>(Collections.<Iterator<String>>emptyList());
    }

    @Test
    public void sequentialIteratorStepsTogetherRepeatingTheLastValueOfAnEndedStream() {
        // Steps run until the longer stream ends, and the shorter one then repeats its last value,
        // 2.
        assertEquals(Arrays.asList("1a", "2b", "2c"),
                collect(new SequentialIterator<String>(streams("12", "abc"))));
    }

    @Test(expected = IllegalArgumentException.class)
    public void sequentialIteratorNeedsAStream() {
        new SequentialIterator<String>(Collections.<Iterator<String>>emptyList());
    }
}
