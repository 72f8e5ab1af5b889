package dev.zenlenix.lang;

import dev.zenlenix.runtime.ExecutionContext;

/** Stand-in for ZenleNix's parsed script: statements run, expressions give a value. */
public interface Node {
    interface Statement {
        void run(ExecutionContext ctx);
    }

    interface Expression {
        Object eval(ExecutionContext ctx);
    }
}
