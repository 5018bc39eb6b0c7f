/*
 * Stand-in for the AI model service (kd.ai.nova), written from the project's calls:
 * fromNumber(code).sourceCode(s).parse() gives the ModelOptions of that model number.
 */
package kd.ai.nova.cosmic.chat;

import kd.ai.nova.chat.ModelOptions;

public class AiccModelParser {
    private final String number;
    private String sourceCode;

    private AiccModelParser(String number) {
        this.number = number;
    }

    public static AiccModelParser fromNumber(String number) {
        return new AiccModelParser(number);
    }

    public AiccModelParser sourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
        return this;
    }

    public ModelOptions parse() {
        return new ModelOptions(number, sourceCode);
    }
}
