package ru.alritro.knowledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NavigationStackTest {
    @Test
    public void returningToThePreviousEntryCollapsesTheCurrentOne() {
        NavigationStack stack = new NavigationStack();
        stack.record("A");
        stack.record("B");
        stack.record("B");
        stack.record("A");
        assertEquals("A", stack.current());
        assertFalse(stack.canGoBack());
        assertNull(stack.popBackTarget());
    }

    @Test
    public void keepsOnlyTheNewestFiftyEntries() {
        NavigationStack stack = new NavigationStack();
        for (int i = 0; i <= 50; i++) stack.record("page" + i);
        String oldest = null;
        while (stack.canGoBack()) oldest = stack.popBackTarget();
        assertEquals("page1", oldest);
    }
}
