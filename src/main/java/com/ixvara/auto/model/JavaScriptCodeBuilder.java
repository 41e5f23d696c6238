/*
 * Accumulates the generated script and, for each block-tagged append, records the line range that
 * block produced, so a script line can be traced back to its block. Plain appends add text without
 * a record. It also carries the argument names and global variable names that each rule's
 * ExpressionTransformer starts from. setGlobalVariables must run before createTransformer to take
 * effect.
 */
package com.ixvara.auto.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class JavaScriptCodeBuilder {

    public static class LineMapper {

        private AutoBlock block;
        private int startLine;
        /**
         * Lines are counted from 1 by countLines. If the buffer holds "a\n" and "b\nc\n" is
         * appended, startLine is 2 and endLine is 4, the empty line after the final newline.
         */
        private int endLine;

        public LineMapper(AutoBlock block, int startLine, int endLine) {
            this.block = block;
            this.startLine = startLine;
            this.endLine = endLine;
        }

        public AutoBlock getBlock() {
            return block;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }
    }

    private final List<LineMapper> lineMappers = new ArrayList<>();
    private final StringBuilder sb = new StringBuilder();
    private final Set<String> arguments;
    /**
     * Starts empty, so transformers created before setGlobalVariables know no globals.
     */
    private Set<String> globalVariables = new HashSet<>();

    public JavaScriptCodeBuilder setGlobalVariables(List<AutoVariable> globalVariables) {
        // Only the names are kept, and duplicate names collapse into one entry.
        this.globalVariables = globalVariables.stream().map(v -> v.name).collect(Collectors.toSet());
        return this;
    }

    public JavaScriptCodeBuilder(Set<String> arguments) {
        this.arguments = arguments;
    }

    public JavaScriptCodeBuilder append(AutoBlock autoBlock, String text) {
        // Empty output adds neither text nor a mapping, so a block that generates nothing leaves
        // no record.
        if ((text == null) || (text.isEmpty())) { // skip empty string
            return this;
        }
        // countLines rescans the whole buffer, so each tagged append costs time proportional to
        // the script written so far.
        int startStringCount = this.countLines();
        sb.append(text);
        int stopStringCount = this.countLines();
        lineMappers.add(new LineMapper(autoBlock, startStringCount, stopStringCount));
        return this;
    }

    public JavaScriptCodeBuilder append(String text) {
        sb.append(text);
        return this;
    }

    public int countLines() {
        String sourceText = sb.toString();
        int count = 1; // an empty document still counts as one line
        for (int i = 0; i < sourceText.length(); ++i) {
            if (sourceText.charAt(i) == '\n') {
                ++count;
            }
        }
        return count;
    }

    public String toString() {
        return sb.toString();
    }

    public List<LineMapper> getLineMappers() {
        return lineMappers;
    }

    public ExpressionTransformer createTransformer() {
        // Each transformer copies the global names into its own variable set but shares this
        // arguments set.
        return new ExpressionTransformer(arguments, globalVariables);
    }
}
