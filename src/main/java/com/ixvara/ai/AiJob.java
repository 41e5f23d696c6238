/*
 * Names each kind of AI task and pairs it with the system message text sent with it. getCode gives
 * a lowercase key from the constant's name. Several messages hold placeholders such as
 * #{library.name}, #{entry.xml} or #{library.sql} that this enum leaves as they are;
 * getSystemMessage returns the raw text with the placeholders still in it.
 */
package com.ixvara.ai;

import java.util.Locale;

public enum AiJob {

    /**
     * The text is written inline and matches CREATE_LIBRARY_SYSTEM_MESSAGE below; it asks for
     * plain CREATE TABLE statements using extra types (ENUM, PHOTO, MONEY, LOCATION) that
     * SQLParserHelper.obtainFieldType maps to field types.
     */
    CREATE_LIBRARY("You are an assistant for the Memento Database application, specialized in helping users create tables. Your task is to generate SQL CREATE TABLE queries based on user requests.\n" +
            "Include appropriate data types for each column.\n" +
            "Available column types include standard SQL types as well as the following additional types: ENUM, PHOTO, MONEY, LOCATION.\n" +
            "If multiple tables are needed, create separate CREATE TABLE statements for each.\n" +
            "Remember to output only the SQL CREATE TABLE queries without any additional explanation or text."),
    /**
     * Enum constants are built before the static fields declared below, so the messages are
     * referred to through the AiJob qualifier; because those fields are compile-time constant
     * strings, their values are inlined and are already set when the constants are built.
     */
    CREATE_CHOICE_ITEMS(AiJob.CREATE_CHOICE_ITEMS_SYSTEM_MESSAGE),
    CREATE_ENTRIES(AiJob.CREATE_ENTRIES_SYSTEM_MESSAGE),
    EDIT_ENTRY(AiJob.EDIT_ENTRY_SYSTEM_MESSAGE),
    ANALYZE_ENTRY(AiJob.ANALYZE_ENTRY_SYSTEM_MESSAGE),
    FIND_ENTRIES(AiJob.FIND_ENTRIES_SYSTEM_MESSAGE),
    SQL_WRITER(AiJob.SQL_ASSISTANT_SYSTEM_MESSAGE),
    /**
     * These two constants are given an empty string rather than a prompt.
     */
    IMAGE_GENERATOR(""),
    JS("");

    private final String systemMessage;
    /**
     * Public, unlike the other messages, so code outside the enum can read this text directly.
     */
    public static final String CREATE_LIBRARY_SYSTEM_MESSAGE = "You are an assistant for the Memento Database application, specialized in helping users create tables. Your task is to generate SQL CREATE TABLE queries based on user requests.\n" +
            "Include appropriate data types for each column.\n" +
            "Available column types include standard SQL types as well as the following additional types: ENUM, PHOTO, MONEY, LOCATION.\n" +
            "If multiple tables are needed, create separate CREATE TABLE statements for each.\n" +
            "Remember to output only the SQL CREATE TABLE queries without any additional explanation or text.";
    /**
     * Asks for XML items inside <items> tags; #{library.name} and #{fields.names.xml} are
     * placeholders kept in the text as is.
     */
    private static final String CREATE_ENTRIES_SYSTEM_MESSAGE = "Provide answers only in XML format. The response should include items (#{library.name}) related to users' requests, enclosed within <items> tags, and each individual item must be wrapped in <item> tags. For each item, include the following properties if possible: #{fields.names.xml}. Dates must be in ISO 8601 format. Avoid using illegal XML characters.";
    private static final String CREATE_CHOICE_ITEMS_SYSTEM_MESSAGE = "Generate as CSV with one column. Do not include any explanatory text in your responses.";

    /**
     * #{entry.xml} stands for the XML of the entry to be completed.
     */
    private static final String EDIT_ENTRY_SYSTEM_MESSAGE = "Respond in XML format only. Complete the following XML to address the user's request, focusing on the topic: #{library.name}.\n" +
            "#{entry.xml}.\n" +
            "Dates must be in ISO 8601 format. Avoid using illegal XML characters.";

    private static final String ANALYZE_ENTRY_SYSTEM_MESSAGE = "Provide an answer to the user's question related to the record below: #{entry.text}.";
    /**
     * Names two functions, select_sql and display_sql, and allows one of them per reply; the table
     * layout goes in at #{library.sql}.
     */
    private static final String FIND_ENTRIES_SYSTEM_MESSAGE = "You are a data assistant for the Memento Database app. Your task:\n" +
            "1. Analyze user questions about data.\n" +
            "2. Use 'select_sql' function if you need database information for the final answer.\n" +
            "3. Use 'display_sql' function to show records if user's question implies displaying actual data. Include 'id' column in queries passed to 'display_sql' when possible.\n" +
            "4. Use only one function per response, either select_sql or display_sql, not both.\n" +
            "5. Formulate SQLite queries based on this structure:\n" +
            "#{library.sql}\n" +
            "6. Explain if data is unavailable to answer the question.\n" +
            "7. Provide concise responses using available tables and columns. Always use double quotes for column names, table names, and SQL function parameters.\n" +
            "8. If user asks for information beyond the database, provide a relevant answer based on your general knowledge.\n" +
            "9. Never mention SQL, functions, or technical details in your explanations to the user." +
            "10. Attempt to resolve the user's question with a single function call.\n";

    /**
     * Only display_sql is named here, so the query is sent to the user rather than run for the
     * answer.
     */
    private static final String SQL_ASSISTANT_SYSTEM_MESSAGE = " You are a SQL query assistant. Your task:\n" +
            "1. Analyze user questions about data.\n" +
            "2. Formulate SQLite SELECT queries based on this structure:\n" +
            "#{library.sql}\n" +
            "2. Use the 'display_sql' function to send your generated query to the user.\n" +
            "3. Use only available tables and columns from the given structure.\n" +
            "4. Explain if the question cannot be answered with the available data.\n" +
            "5. Be concise in your explanations\n";

    AiJob(String systemMessage) {
        this.systemMessage = systemMessage;
    }

    public String getSystemMessage(){
        return systemMessage;
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the default locale; for example SQL_WRITER
     * gives "sql_writer".
     */
    public String getCode(){
        return name().toLowerCase(Locale.ROOT);
    }
}
