package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Brigadier's CommandDispatcher. It walks the registered trees word by word and runs
 * the command of the node the last word reaches.
 */
public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String command, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> choices = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : command.trim().split("\\s+")) {
            node = find(choices, word, source, arguments);
            choices = node.getChildren();
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Incomplete command: " + command);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * A node whose requirement the source does not meet is not seen. When no node takes the word,
     * the error of an argument that could not parse it is thrown before the unknown-word error.
     */
    private ArgumentBuilder<S, ?> find(List<ArgumentBuilder<S, ?>> choices, String word, S source,
                                       Map<String, Object> arguments) throws CommandSyntaxException {
        CommandSyntaxException error = new CommandSyntaxException("Unknown command at '" + word + "'");
        for (ArgumentBuilder<S, ?> child : choices) {
            if (!child.getRequirement().test(source)) {
                continue;
            }
            try {
                if (child.parse(word, arguments)) {
                    return child;
                }
            } catch (CommandSyntaxException exception) {
                error = exception;
            }
        }
        throw error;
    }
}
