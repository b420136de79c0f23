package com.valdador.pwfl.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.springframework.context.support.StaticApplicationContext;

/**
 * The hook rules its callers rely on: a result comes from the first hook that gives one, none
 * gives null (the caller's own fallback runs), and a call without result reaches every hook.
 */
public class HookRegistryTest {

    public interface NameHook {
        String name(String user);

        void seen(String user);
    }

    static final List<String> seen = new ArrayList<String>();

    public static class Silent implements NameHook {
        public String name(String user) { return null; }
        public void seen(String user) { seen.add("silent:" + user); }
    }

    public static class Answering implements NameHook {
        public String name(String user) { return "answer:" + user; }
        public void seen(String user) { seen.add("answering:" + user); }
    }

    @Test
    public void firstResultWinsAndEveryHookHearsVoidCalls() {
        StaticApplicationContext ctx = new StaticApplicationContext();
        ctx.registerSingleton("silent", Silent.class);
        ctx.registerSingleton("answering", Answering.class);
        ctx.refresh();
        NameHook hook = new HookRegistry(ctx).invoke(NameHook.class);

        assertEquals("answer:jan", hook.name("jan"));
        seen.clear();
        hook.seen("ola");
        assertEquals(2, seen.size());

        StaticApplicationContext empty = new StaticApplicationContext();
        empty.refresh();
        assertNull(new HookRegistry(empty).invoke(NameHook.class).name("jan"));
    }
}
