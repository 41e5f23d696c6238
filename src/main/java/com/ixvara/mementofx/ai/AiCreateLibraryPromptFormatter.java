/*
 * Turns a user's wish into a prompt asking the AI for CREATE TABLE SQL, and parses the reply into
 * library definitions with SQLToLibrariesParser. formatInitPrompt frames a first request, while
 * formatPrompt asks for changes to tables produced earlier in the conversation.
 */
package com.ixvara.mementofx.ai;

import com.ixvara.ai.AiJob;
import com.ixvara.mementofx.controllers.AIToolbarController;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AiCreateLibraryPromptFormatter implements AIToolbarController.IPromptFormatter<SQLToLibrariesParser.LibraryDefinition>{
    private static final String DEFAULT_PROMPT = "Write an SQL query to create previous table(s) with these changes: #{PROMPT}.";
    private static final String DEFAULT_INIT_PROMPT = "Write an SQL query for the following: #{PROMPT}.";

    @Override
    public String formatPrompt(String prompt) {
        return DEFAULT_PROMPT.replace("#{PROMPT}", prompt);
    }

    @Override
    public String formatInitPrompt(String prompt) {
        return DEFAULT_INIT_PROMPT.replace("#{PROMPT}", prompt);
    }

    @Override
    public List<SQLToLibrariesParser.LibraryDefinition> parseAiResponse(String response) throws Exception {
        try {
            return new SQLToLibrariesParser().parse(response);
        }
        catch (Exception e){
            // When the raw reply does not parse, the text inside a ```sql fence is tried, then an
            // uppercase ```SQL fence. If neither fence is found, the first parse error is
            // rethrown; a failure while parsing the fenced text propagates instead.
            var substring = StringUtils.substringBetween(response, "```sql", "```");
            if (substring == null)
                substring = StringUtils.substringBetween(response, "```SQL", "```");
            if (substring!=null)
                return new SQLToLibrariesParser().parse(substring);
            throw e;
        }
    }

    @Override
    public AiJob getJob() {
        return AiJob.CREATE_LIBRARY;
    }
}
